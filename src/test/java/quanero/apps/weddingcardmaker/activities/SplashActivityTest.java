/*
 * Drives the splash screen through Robolectric and checks when, and how often, it hands off to
 * Launcher. Each test builds a SplashActivity from the launcher intent and switches the
 * connectivity state with LauncherTestSupport first. It then measures wall-clock time or idles the
 * main looper before reading the next started activity. The timing checks assume the splash timer
 * ticks about once a second, and they depend on an activity having been warmed up first. The last
 * test checks that a splash started on top of an existing task closes during onCreate.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import quanero.apps.weddingcardmaker.exitpage_new.ExitActivity;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;

/** Process start, splash timer to Launcher (offline: 2nd tick; online with ads: 6th tick via showInterstitial). */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void processStartsAndOfflineSplashOpensLauncherOnSecondTick() throws Exception {
        // The application singleton must already exist with its consent and ads managers when the
        // first test runs, and the config must have ads on, so the offline path below skips ads
        // because of connectivity and not because of config.
        WeddingCardMakerApplication app = WeddingCardMakerApplication.getInstance();
        assertNotNull(app);
        assertNotNull(app.getConsentManager());
        assertNotNull(app.getAdsManager());
        assertTrue(app.getConfig().isAdsEnabled());

        // Offline is set before the splash is built, because the tick checks read the state that
        // is in place when they run.
        LauncherTestSupport.setOnline(false);
        Intent main = LauncherTestSupport.launcherIntent();
        // Confirms that the intent handed to the splash is the one whose main component is
        // SplashActivity, so the test exercises the real entry point.
        assertEquals(SplashActivity.class.getName(), main.getComponent().getClassName());
        // Same warm-up as in the online test, so activity setup time does not push the first tick
        // late.
        Robolectric.buildActivity(ExitActivity.class).setup();
        // Timed from before the build, so the splash's own setup counts against the 3000 ms bound.
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        Intent next = LauncherTestSupport.waitForStarted(splash, 5000);
        long took = System.currentTimeMillis() - start;
        assertNotNull(next);
        assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
        // The bound is loose (about 1 s expected, 3 s allowed), so it catches the online path's
        // roughly 5 s wait but not small jitter.
        assertTrue("second tick is ~1 s, took " + took, took < 3000);
        // Extra idling lets the splash run the finish it performs after starting Launcher.
        LauncherTestSupport.idle(2000);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onlineWithAdsOpensLauncherOnSixthTickThroughInterstitial() throws Exception {
        // The first activity of a test JVM takes seconds to set up; meanwhile the splash timer would tick
        // past 6 with the UI thread blocked (the checks then run late), so warm up first.
        Robolectric.buildActivity(ExitActivity.class).setup();
        // Online with ads enabled routes the hand-off through showInterstitial, which with no
        // loaded ad calls its close listener at once.
        LauncherTestSupport.setOnline(true);
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, LauncherTestSupport.launcherIntent()).setup().get();
        Intent next = LauncherTestSupport.waitForStarted(splash, 9000);
        long took = System.currentTimeMillis() - start;
        assertNotNull(next);
        assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
        // Only a lower bound: 4500 ms allows the sixth tick to come slightly early, yet fails if
        // Launcher opened on any earlier tick.
        assertTrue("sixth tick is ~5 s, took " + took, took >= 4500);
    }

    // A lagging UI thread: the ticks' checks queue up and run together, past the second (offline) or
    // sixth (online) tick; the splash still opens Launcher, and only once.
    @Test
    public void lateChecksOpenLauncherOnce() throws Exception {
        // Both modes run in one test, so each splash starts fresh and the second case covers the
        // online path.
        for (boolean online : new boolean[] {false, true}) {
            LauncherTestSupport.setOnline(online);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, LauncherTestSupport.launcherIntent()).setup().get();
            // Sleeping without idling the looper lets wall-clock time pass the second (about 1 s)
            // or sixth (about 5 s) tick with nothing run. The idle below then runs every queued
            // check back to back.
            Thread.sleep(online ? 6500 : 2500);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
            // A second started intent would mean two of the bunched checks each opened Launcher.
            assertNull(shadowOf(splash).getNextStartedActivity());
        }
    }

    @Test
    public void secondLauncherStartOnTopOfTaskFinishesAtOnce() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, LauncherTestSupport.launcherIntent());
        // Marking the activity as not the task root, before onCreate runs, simulates a launcher
        // start landing on a task that already exists.
        shadowOf(controller.get()).setIsTaskRoot(false);
        // Only create is driven, so the assertion shows that the splash finishes from onCreate
        // itself.
        controller.create();
        assertTrue(controller.get().isFinishing());
    }
}
