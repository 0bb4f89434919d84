/*
 * Static checks of Build.VERSION.SDK_INT against fixed API levels. The private constructor keeps
 * the class from being instantiated.
 */
package util;

import android.os.Build;

/**
 * The one place for the SDK level checks the app makes.
 */
public final class DeviceCheck {

    private DeviceCheck() {
    }

    /** Android 11 (API 30) or newer. */
    public static boolean isAtLeastR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** Scoped storage (API 29 and newer): MediaStore RELATIVE_PATH and BUCKET_DISPLAY_NAME instead of file paths. */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
