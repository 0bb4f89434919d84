package quanero.apps.weddingcardmaker.custom_gallery;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A MediaStore stand-in for the crop and gallery tests: images written as PNG files on disk and
 * listed under content://media/external/images/media with their bucket.
 */
public class GalleryMediaStore extends ContentProvider {

    private static final class Row {
        long id;
        String bucketId;
        String bucketName;
        long dateTaken;
        File file;
    }

    private final List<Row> rows = new ArrayList<>();
    private File dir;

    public static GalleryMediaStore install(Context context) {
        GalleryMediaStore store = Robolectric.setupContentProvider(GalleryMediaStore.class, "media");
        store.dir = new File(context.getFilesDir(), "gallery-test");
        store.dir.mkdirs();
        return store;
    }

    /** Writes the bitmap as a PNG on disk and lists it in the given bucket; returns its content Uri. */
    public Uri addImage(String bucketId, String bucketName, long dateTaken, Bitmap bitmap) throws IOException {
        Row row = new Row();
        row.id = rows.size() + 1;
        row.bucketId = bucketId;
        row.bucketName = bucketName;
        row.dateTaken = dateTaken;
        row.file = new File(dir, "img" + row.id + ".png");
        try (FileOutputStream out = new FileOutputStream(row.file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        rows.add(row);
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.id);
        // Streams are served straight from the file (no ParcelFileDescriptor, whose close needs
        // --add-opens java.base/java.io on JDK 17).
        File file = row.file;
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Left half red, right half blue. */
    public static Bitmap halves(int width, int height) {
        Bitmap bitmap = solid(width, height, Color.RED);
        for (int y = 0; y < height; y++) {
            for (int x = width / 2; x < width; x++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        return bitmap;
    }

    /** Reads a saved PNG through a plain stream. */
    public static Bitmap readPng(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            return android.graphics.BitmapFactory.decodeStream(in);
        }
    }

    /** Runs the main looper (and lets worker threads progress) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Row> found = new ArrayList<>();
        for (Row row : rows) {
            if (selection == null || row.bucketId.equals(selectionArgs[0])) {
                found.add(row);
            }
        }
        // Both queries of the gallery ask for the newest first.
        found.sort((a, b) -> Long.compare(b.dateTaken, a.dateTaken));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Row row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Images.Media._ID: values[i] = row.id; break;
                    case MediaStore.Images.Media.BUCKET_ID: values[i] = row.bucketId; break;
                    case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: values[i] = row.bucketName; break;
                    case MediaStore.Images.Media.DATE_TAKEN: values[i] = row.dateTaken; break;
                    default: values[i] = null;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        long id = ContentUris.parseId(uri);
        for (Row row : rows) {
            if (row.id == id) {
                return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new java.io.FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
