/*
 * Drives PermissionHelper in a Robolectric activity, once with READ_MEDIA_IMAGES granted
 * beforehand and once without. A shared PermissionResultCallback appends one word per callback to
 * events, so a whole sequence of results can be checked as a single string. The denied test feeds
 * four permission results in turn and shows which of them reach the callback, and in what order.
 */
package permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** PermissionHelper's granted and denied branches. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    /**
     * An instance field, and JUnit creates a new test instance for each test method, so every test
     * starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    private final PermissionHelper.PermissionResultCallback results = new PermissionHelper.PermissionResultCallback() {
        @Override
        public void onGranted() {
            events.add("granted");
        }

        @Override
        public void onAlreadyGranted() {
            events.add("already");
        }

        @Override
        public void onDenied(PermissionHelper.PermissionType permissionType) {
            events.add("denied " + permissionType);
        }

        @Override
        public void onDismissed() {
            events.add("dismissed");
        }
    };

    @Test
    public void grantedRunsAtOnceWithoutAsking() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        PermissionHelper.init(activity, "Wedding Card Maker");
        assertTrue(PermissionHelper.hasPermissions(activity));
        // With the permission already granted, the Runnable runs at once, giving exactly one
        // event, and no request is sent to the system.
        PermissionHelper.checkPermissions(activity, () -> events.add("callback"));
        assertEquals(1, events.size());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deniedAsksThenReportsTheDeniedType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper.init(activity, "Wedding Card Maker");
        assertFalse(PermissionHelper.hasPermissions(activity));
        // Without the permission, the Runnable is held back and a request goes out with
        // PermissionHelper.REQUEST_CODE for READ_MEDIA_IMAGES.
        PermissionHelper.checkPermissions(activity, () -> events.add("callback"));
        assertTrue(events.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionHelper.REQUEST_CODE, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);

        // A denied result reaches onDenied with the permission type.
        PermissionHelper.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED}, results);
        // An empty grantResults array, which is what a cancelled request delivers, maps to
        // onDismissed.
        PermissionHelper.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions,
                new int[0], results);
        // The shadow is given the permission before the granted result arrives, so the app's
        // permission state matches what the result reports.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        PermissionHelper.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED}, results);
        // A result under any other request code, 7 here, is ignored: the expected string has no
        // fourth entry.
        PermissionHelper.onRequestPermissionsResult(activity, 7, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED}, results);
        assertEquals("[denied READ_13_IMAGE, dismissed, granted]", events.toString());
    }
}
