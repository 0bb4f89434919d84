/*
 * Formats millisecond durations as clock text and chooses an app-specific storage directory. The
 * directory is looked up once and then cached in a static field.
 */
package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageHelper {
    public static String storageDirectory;

    public static String formatDuration(long millis) {
        // Anything under one second prints as "00:00".
        if (millis < 1000) {
            return String.format("%02d:%02d", 0, 0);
        }
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long hourSeconds = hours * 3600;
        // Seconds are what remains after whole hours and minutes. For 3,725,000 ms: 3725 s gives 1
        // hour and (3725 − 3600) / 60 = 2 minutes, leaving 3725 − 3720 = 5, so the result is
        // "01:02:05". 65,000 ms gives "01:05".
        long seconds = totalSeconds - (hourSeconds + ((totalSeconds - hourSeconds) / 60) * 60);
        long minutes = (totalSeconds % 3600) / 60;
        if (hours == 0) {
            return String.format("%02d:%02d", minutes, seconds);
        }
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static String getStorageDirectory(Context context) {
        // The first caller's context decides the cached path, and later calls ignore their
        // context.
        if (storageDirectory == null) {
            storageDirectory = findStorageDirectory(context);
        }
        return storageDirectory;
    }

    public static String findStorageDirectory(Context context) {
        String path;
        // "mounted" is the value of `Environment.MEDIA_MOUNTED`. `getExternalFilesDir` can still
        // return null, and in that case, as when storage is not mounted, internal app storage is
        // used.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                path = context.getFilesDir().getAbsolutePath();
            } else {
                path = externalFilesDir.getAbsolutePath();
            }
        } else {
            path = context.getFilesDir().getAbsolutePath();
        }
        return path;
    }
}
