/*
 * Checks the first three home cards and the consent blocker of the Launcher, each test reaching
 * home through LauncherTestSupport.startHome. Card 1 asks for READ_MEDIA_IMAGES and starts
 * SelectShapeActivity with video_creation false only after a granted result. Card 2, with the
 * permission already granted, goes straight to the shapes screen with video_creation true. Card 3
 * looks in TestMediaStore and opens CreationDisplay with a tab and banner flag chosen by what it
 * found. The consent test resets process-wide singletons by reflection before starting home.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TestMediaStore;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;
import quanero.apps.weddingcardmaker.creation.CreationDisplay;

/** The home cards behind the media permission, my-creations MediaStore lookup, and the consent blocker. */
@RunWith(RobolectricTestRunner.class)
public class LauncherCardsTest {

    @Test
    public void photoCardAsksForPermissionThenOpensShapesAndDeniedOpensNothing() throws Exception {
        Launcher home = LauncherTestSupport.startHome();
        home.findViewById(R.id.card1).performClick();
        // A recorded request shows the click asked for the permission instead of opening the
        // shapes screen.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        // only the system permission dialog opens
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        // The queue is now empty, so the permission dialog was the only start.
        assertNull(shadowOf(home).getNextStartedActivity());

        // A denied result leaves the user on home with nothing started.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(home).getNextStartedActivity());

        // The shadow app is granted the permission too, so the app's state matches the granted
        // result about to be delivered.
        LauncherTestSupport.grantMedia();
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent shapes = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectShapeActivity.class.getName(), shapes.getComponent().getClassName());
        // The default is true, so a missing extra fails this assertion as well as a wrong one.
        assertFalse(shapes.getBooleanExtra("video_creation", true));
    }

    @Test
    public void videoCardWithPermissionOpensVideoShapes() throws Exception {
        LauncherTestSupport.grantMedia();
        Launcher home = LauncherTestSupport.startHome();
        home.findViewById(R.id.card2).performClick();
        Intent shapes = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectShapeActivity.class.getName(), shapes.getComponent().getClassName());
        // The default is false, so only an explicit true passes.
        assertTrue(shapes.getBooleanExtra("video_creation", false));
    }

    @Test
    public void myCreationsLooksForImagesThenVideos() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        LauncherTestSupport.grantMedia();
        Launcher home = LauncherTestSupport.startHome();

        // Two videos and no images: the lookup falls through to videos, giving tab 1 with the
        // banner on.
        store.addVideo(TestMediaStore.APP_BUCKET, "card_0", 0);
        store.addVideo(TestMediaStore.APP_BUCKET, "card_1", 1);
        home.findViewById(R.id.card3).performClick();
        // The lookup completes through the threads that waitForStarted lets run, so the started
        // intent is polled for up to 5 s.
        Intent creations = LauncherTestSupport.waitForStarted(home, 5000);
        assertEquals(CreationDisplay.class.getName(), creations.getComponent().getClassName());
        assertTrue(creations.getBooleanExtra("show_banner_ad", false));
        assertEquals(1, creations.getIntExtra("current_fragment", -1));

        // Images are added while the videos remain, and tab 0 is chosen, so images are checked
        // first.
        for (int i = 0; i < 3; i++) {
            store.addImage(TestMediaStore.APP_BUCKET, "card_" + i, i);
        }
        home.findViewById(R.id.card3).performClick();
        creations = LauncherTestSupport.waitForStarted(home, 5000);
        assertTrue(creations.getBooleanExtra("show_banner_ad", false));
        assertEquals(0, creations.getIntExtra("current_fragment", -1));

        // With the store empty the banner extra is false; the default of true makes a missing
        // extra fail.
        store.clear();
        home.findViewById(R.id.card3).performClick();
        creations = LauncherTestSupport.waitForStarted(home, 5000);
        assertFalse(creations.getBooleanExtra("show_banner_ad", true));
    }

    @Test
    public void consentBlockerIsHiddenOnceConsentAllowsAds() throws Exception {
        // one ConsentManager per process: the one an earlier test made reads that test's app
        java.lang.reflect.Field instance = consent.ConsentManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next getInstance build a manager bound to this
        // test's application.
        instance.set(null, null);
        java.lang.reflect.Field field = WeddingCardMakerApplication.class.getDeclaredField("consentManager");
        field.setAccessible(true);
        // The application's cached consentManager is replaced with the fresh one, so the Launcher
        // reads the same instance.
        field.set(WeddingCardMakerApplication.getInstance(), consent.ConsentManager.getInstance(WeddingCardMakerApplication.getInstance()));
        Launcher home = LauncherTestSupport.startHome();
        // the consent stand-in answers at once: the blocker shown for the request is hidden again
        assertEquals(View.GONE, home.findViewById(R.id.blocker_layout).getVisibility());
        // The stored can_request_ads flag is what the second Launcher below starts from.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("can_request_ads", false));

        // next start: consent already allows ads, no blocker
        Launcher again = Robolectric.buildActivity(Launcher.class, new Intent(home, Launcher.class)).setup().get();
        // The blocker stays hidden on the second start.
        assertEquals(View.GONE, again.findViewById(R.id.blocker_layout).getVisibility());
    }
}
