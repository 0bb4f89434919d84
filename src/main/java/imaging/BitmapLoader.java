package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images scaled down so that the longer side is at most {@link #maxSize} pixels
 * (power-of-two sampling, then an exact scale). Callers lower maxSize and retry after an
 * OutOfMemoryError; the value stays until changed again.
 */
public final class BitmapLoader {

    /** Longest side, in pixels, of a decoded bitmap. */
    public static int maxSize = 800;

    private BitmapLoader() {
    }

    /** A file path, or a file:// or content:// Uri string. Returns null when it cannot be decoded. */
    public static Bitmap loadBitmap(String path) {
        if (path == null) {
            return null;
        }
        File file = path.startsWith("file://") ? new File(Uri.parse(path).getPath()) : new File(path);
        return decode(() -> new FileInputStream(file), maxSize);
    }

    /** Reads the Uri through the content resolver (content://, file://, android.resource://). */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        return loadBitmap(context, uri, maxSize);
    }

    /** As {@link #loadBitmap(Context, Uri)} with an explicit longest side. */
    public static Bitmap loadBitmap(Context context, Uri uri, int maxSide) {
        if (context == null || uri == null) {
            return null;
        }
        if (uri.getScheme() == null) {
            File file = new File(uri.toString());
            return decode(() -> new FileInputStream(file), maxSide);
        }
        return decode(() -> context.getContentResolver().openInputStream(uri), maxSide);
    }

    private interface StreamSource {
        InputStream open() throws IOException;
    }

    private static Bitmap decode(StreamSource source, int maxSide) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = source.open()) {
                if (in == null) {
                    return null;
                }
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            if (width <= 0 || height <= 0) {
                return null;
            }
            int limit = maxSide > 0 ? maxSide : Math.max(width, height);
            int sample = 1;
            while (Math.max(width, height) / (sample * 2) >= limit) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = source.open()) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longest > limit) {
                float scale = (float) limit / longest;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            return bitmap;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
