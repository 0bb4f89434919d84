/*
 * Runs AdsManager with no ad ever loaded and checks the fallbacks. The close listener passed to
 * showInterstitial runs exactly once and at once. showAppOpenAd with nothing available opens
 * Launcher from the application context. Both tests use the application's shared AdsManager.
 */
package quanero.apps.weddingcardmaker.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import quanero.apps.weddingcardmaker.activities.Launcher;
import quanero.apps.weddingcardmaker.application.WeddingCardMakerApplication;

/** AdsManager with no ad: the close listener still runs (once, at once); the app-open path still opens Launcher. */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    @Test
    public void closeListenerRunsOnceWithoutAnAd() {
        WeddingCardMakerApplication app = WeddingCardMakerApplication.getInstance();
        AdsManager ads = app.getAdsManager();
        // Loading is started and the looper idled for 1 s, so any callback from the failed load
        // has run before the listener is checked.
        ads.loadAds();
        ads.loadInterstitial();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        AtomicInteger closed = new AtomicInteger();
        // The listener must have run by the time the call returns; the count goes up by one for
        // each call, whatever the second argument.
        ads.showInterstitial(closed::incrementAndGet, 0);
        assertEquals(1, closed.get());
        ads.showInterstitial(closed::incrementAndGet, 1);
        assertEquals(2, closed.get());
        // Idling again shows that no delayed second call of the listener was queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, closed.get());
    }

    @Test
    public void appOpenWithoutAnAdOpensLauncher() {
        WeddingCardMakerApplication app = WeddingCardMakerApplication.getInstance();
        AdsManager ads = app.getAdsManager();
        // Precondition: with no app-open ad, the next call has to take the fallback path.
        assertFalse(ads.isAppOpenAdAvailable());
        ads.showAppOpenAd();
        // The start is recorded on the application, because no activity is involved.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
    }
}
