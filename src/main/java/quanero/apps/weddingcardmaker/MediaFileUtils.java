/*
 * Static helpers to copy files, save bitmaps as JPEGs to a "WEDDING CARD MAKER" pictures folder,
 * delete media, and test the API level. Saving depends on `DeviceCheck.isScopedStorage`: scoped
 * storage inserts a MediaStore row with a relative path and a pending flag, while the legacy path
 * writes a file at an absolute path. The delete helpers return an `IntentSender` when the system
 * needs the user's consent, and null otherwise. Successful copies and saves pass the result to
 * `SingleFileScanner` for indexing.
 */
package quanero.apps.weddingcardmaker;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import util.DeviceCheck;

import quanero.apps.weddingcardmaker.media.Media;

public class MediaFileUtils {

    /**
     * Creates the target directory before checking the source. The copy keeps the source file's
     * name and overwrites any file of that name already in the directory.
     */
    public static String copyFileToDirectory(Context context, File file, File directory) throws IOException {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        if (!file.exists()) {
            throw new IllegalArgumentException("sourceDir does not exist");
        }
        return copyFile(context, file, new File(directory, file.getName()));
    }

    /**
     * Creates the destination if it is missing, copies the whole source through channels, and
     * returns the destination's absolute path.
     */
    private static String copyFile(Context context, File source, File destination) throws IOException {
        if (!destination.exists()) {
            destination.createNewFile();
        }
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(destination).getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
        } catch (Throwable th) {
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
            throw th;
        }
        // `inputChannel` cannot be null here, because reaching this point means both channel
        // assignments succeeded.
        inputChannel.close();
        if (outputChannel != null) {
            outputChannel.close();
        }
        // The scan starts only after both channels are closed, so it sees the finished file.
        new SingleFileScanner(context, destination.getAbsolutePath());
        return destination.getAbsolutePath();
    }

    /**
     * Deletes the row whose `_id` matches the media id from the media's URI. Returns null on
     * success and on any failure other than a recoverable security exception.
     */
    public static IntentSender deleteMedia(Context context, Media media) {
        IntentSender sender = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = Uri.parse(media.getUri());
            String[] selectionArgs = new String[1];

            selectionArgs[0] = media.getId().toString();
            contentResolver.delete(uri, "_id=?", selectionArgs);
        } catch (SecurityException e) {
            // Newer releases report media owned by other apps with an intent asking the user for consent.
            if (isApiAbove(28) && e instanceof RecoverableSecurityException) {
                RecoverableSecurityException recoverable = (RecoverableSecurityException) e;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sender = recoverable.getUserAction().getActionIntent().getIntentSender();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return sender;
    }

    /**
     * `MediaStore.createDeleteRequest` builds one system consent request for all URIs. Nothing is
     * deleted until the caller launches the returned sender and the user accepts; any exception
     * yields null.
     */
    public static IntentSender deleteMediaBatch(Context context, List<Media> list) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            List<Uri> uris = new ArrayList<>();
            for (Media media : list) {
                uris.add(Uri.parse(media.getUri()));
            }
            return MediaStore.createDeleteRequest(contentResolver, uris).getIntentSender();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when SDK_INT is strictly greater, e.g. 28 gives true on 29 and later. For 30, the
     * answer comes from DeviceCheck.isAtLeastR() instead.
     */
    public static boolean isApiAbove(Integer num) {
        // `num` is unboxed for both comparisons, so passing null throws `NullPointerException`.
        if (30 == num) {
            if (DeviceCheck.isAtLeastR()) {
                return true;
            }
            return false;
        } else if (Build.VERSION.SDK_INT > num) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Names the image `fileName_timestamp.jpg` and stores `timestamp` unchanged in the date
     * columns. Returns the new content URI, or null if any step fails.
     */
    public static Uri saveBitmapToGallery(Context context, String fileName, Bitmap bitmap, long timestamp) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            File file;
            ContentValues contentValues;
            Uri uri;
            if (DeviceCheck.isScopedStorage()) {
                // `Environment.DIRECTORY_PICTURES` is just the folder name, so this forms the
                // relative path "Pictures/WEDDING CARD MAKER", written below with a trailing
                // separator as MediaStore expects.
                file = new File(Environment.DIRECTORY_PICTURES, "WEDDING CARD MAKER");
                contentValues = new ContentValues();
                contentValues.put("_display_name", fileName + "_" + timestamp + ".jpg");
                contentValues.put("date_added", Long.valueOf(timestamp));
                contentValues.put("datetaken", Long.valueOf(timestamp));
                contentValues.put("mime_type", "image/jpg");
                contentValues.put("date_modified", Long.valueOf(timestamp));
                contentValues.put("relative_path", file + File.separator);
                // A pending row is hidden from other apps while its bytes are written; the flag is
                // set back to 0 after compressing.
                contentValues.put("is_pending", Integer.valueOf(1));
                Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                try {
                    // If `insert` returned null, opening the stream throws, which the outer catch
                    // turns into a null result.
                    OutputStream openOutputStream = contentResolver.openOutputStream(imageUri);
                    // Quality 90 of 100 trades a little JPEG detail for a smaller file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, openOutputStream);
                    contentValues.clear();
                    contentValues.put("is_pending", Integer.valueOf(0));
                    contentResolver.update(imageUri, contentValues, null, null);
                    openOutputStream.flush();
                    openOutputStream.close();
                    // The scanner is given the content URI string rather than a file path.
                    new SingleFileScanner(context, imageUri.toString());
                    uri = imageUri;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    uri = null;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    uri = null;
                }
                return uri;
            }
            OutputStream fileOutputStream;
            // Legacy storage writes directly to the public Pictures directory, creating the app
            // folder if needed.
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WEDDING CARD MAKER");
            if (!file.exists()) {
                file.mkdirs();
            }
            String displayName = fileName + "_" + timestamp + ".jpg";
            File imageFile = new File(file, displayName);
            ContentValues contentValues2 = new ContentValues();
            // `_data` gives MediaStore the absolute file path. The row is inserted before the file
            // exists and is updated with the same values once the bytes are written.
            contentValues2.put("_data", imageFile.getAbsolutePath());
            contentValues2.put("_display_name", fileName + "_" + timestamp + ".jpg");
            contentValues2.put("date_added", Long.valueOf(timestamp));
            contentValues2.put("mime_type", "image/jpg");
            contentValues2.put("date_modified", Long.valueOf(timestamp));
            Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues2);
            try {
                fileOutputStream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                contentResolver.update(imageUri, contentValues2, null, null);
                fileOutputStream.flush();
                fileOutputStream.close();
                new SingleFileScanner(context, imageUri.toString());
                return imageUri;
            } catch (FileNotFoundException e3) {
                e3.printStackTrace();
                return null;
            } catch (IOException e4) {
                e4.printStackTrace();
                return null;
            }
        } catch (Exception e5) {
            // Any other failure, such as a failed insert or a null bitmap, is only logged and
            // yields null.
            e5.printStackTrace();
        }
        return null;
    }
}
