package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission for the user's pictures: READ_MEDIA_IMAGES on Android 13+, READ_EXTERNAL_STORAGE
 * below (and WRITE_EXTERNAL_STORAGE up to Android 10, where the app still writes files itself).
 */
public final class PermissionHelper {

    public static final int REQUEST_CODE = 1001;

    public enum PermissionType { READ, WRITE, READ_13_IMAGE, OTHER }

    public interface PermissionCallback {
        void onGranted();
    }

    public interface PermissionResultCallback {
        void onGranted();

        void onAlreadyGranted();

        void onDenied(PermissionType permissionType);

        void onDismissed();
    }

    private PermissionHelper() {
    }

    public static void init(Activity activity, String name) {
    }

    public static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    public static boolean hasPermissions(Activity activity) {
        for (String permission : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Runs the callback at once when everything is granted, else asks the user; the answer comes to the activity's onRequestPermissionsResult. */
    public static void checkPermissions(Activity activity, PermissionCallback callback) {
        if (hasPermissions(activity)) {
            callback.onGranted();
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Sorts the system answer to {@link #checkPermissions}: all granted, already granted (empty answer while
     * the permissions are there), the first denied permission, or dismissed (empty answer without them).
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults, PermissionResultCallback callback) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (grantResults == null || grantResults.length == 0) {
            if (hasPermissions(activity)) {
                callback.onAlreadyGranted();
            } else {
                callback.onDismissed();
            }
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied(typeOf(i < permissions.length ? permissions[i] : null));
                return;
            }
        }
        callback.onGranted();
    }

    static PermissionType typeOf(String permission) {
        if (Manifest.permission.READ_MEDIA_IMAGES.equals(permission)) {
            return PermissionType.READ_13_IMAGE;
        }
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
            return PermissionType.READ;
        }
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return PermissionType.WRITE;
        }
        return PermissionType.OTHER;
    }
}
