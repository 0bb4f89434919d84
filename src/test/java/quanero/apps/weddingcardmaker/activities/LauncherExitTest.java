/*
 * Tests the Launcher's exit path. Back starts ExitActivity for result with request code 40, and
 * any result that comes back, even a canceled one with no data, finishes home. The second test
 * serves exit-ad data through ContentServer and resets the static Launcher.exitAdsReady flag. It
 * then starts a Launcher online and polls until the flag is set. Finally it builds ExitActivity
 * and checks the titles and an image it shows. Native graphics mode makes Robolectric run real
 * bitmap code, which the image check relies on.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.exitpage_new.ExitActivity;

/** From the home screen, Back opens the exit screen for result 40, any result closes home; exit ads fetched by ExitAdLoader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherExitTest {

    @Test
    public void backOpensExitScreenAndAnyResultClosesHome() throws Exception {
        Launcher home = LauncherTestSupport.startHome();
        home.onBackPressed();
        ShadowActivity.IntentForResult exit = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ExitActivity.class.getName(), exit.intent.getComponent().getClassName());
        assertEquals(40, exit.requestCode);
        // A canceled result with null data still finishes home, so the Launcher does not look at
        // the code or the data.
        shadowOf(home).receiveResult(exit.intent, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitAdsAreDownloadedAndShownOnTheExitScreen() throws Exception {
        ContentServer.install();
        // The flag is static and outlives earlier tests in the same process, so it is cleared
        // before waiting on it.
        Launcher.exitAdsReady = false;
        LauncherTestSupport.grantMedia();
        // startHome builds this first Launcher offline, so it does not start the download.
        Launcher home = LauncherTestSupport.startHome();
        // online with the permission: the home screen starts the exit-ads download
        LauncherTestSupport.setOnline(true);
        // Only this second Launcher, built after going online with the permission granted, starts
        // the download.
        Launcher online = Robolectric.buildActivity(Launcher.class, new android.content.Intent(home, Launcher.class)).setup().get();
        // Polls for up to 10 s, alternating a real 50 ms sleep for background threads with 10 ms
        // of main-looper time for their posted callbacks.
        long end = System.currentTimeMillis() + 10000;
        while (!Launcher.isExitAdsReady() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            LauncherTestSupport.idle(10);
        }
        assertTrue(Launcher.isExitAdsReady());

        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        // The titles in slots 1 and 6 show the downloaded entries' names.
        assertEquals("Birthday Wishes Maker", ((TextView) exit.findViewById(R.id.app_title_1)).getText().toString());
        assertEquals("Funny Voice Changer", ((TextView) exit.findViewById(R.id.app_title_6)).getText().toString());
        assertTrue(((ImageView) exit.findViewById(R.id.app_image_3)).getDrawable() instanceof BitmapDrawable);
        // The online Launcher is finished explicitly because the test built it outside startHome.
        online.finish();
    }
}
