/*
 * Shared static helpers for the launcher tests, all acting on the Robolectric application, its
 * shadows and the main looper. startHome combines the others: it forces offline, resolves the
 * launcher intent, builds the splash, waits for the splash's next start, and builds the Launcher
 * from that intent. Because the helpers change the shared application and its shadows, a call such
 * as grantMedia or setOnline affects every activity built later in the same test.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

/** Helpers for the launcher tests: start the app from its launcher intent, network on/off, media permission. */
final class LauncherTestSupport {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private LauncherTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline only clears the active flag; capabilities set by an earlier online call
        // are left in place.
        shadowOf(cm).setDefaultNetworkActive(online);
        if (online) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            // A Wi-Fi transport is added so code that reads the network's capabilities sees a
            // usable network.
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        }
    }

    static void grantMedia() {
        // Only READ_MEDIA_IMAGES is granted, the permission the home cards ask for.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** The intent a home screen sends: MAIN/LAUNCHER of this package, resolved through the manifest. */
    static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // The manifest must declare a MAIN/LAUNCHER activity in this package; if none resolves,
        // info is null and the next line throws.
        ResolveInfo info = app().getPackageManager().resolveActivity(main, 0);
        // Setting the resolved class makes the intent explicit, so buildActivity receives a
        // concrete component.
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return main;
    }

    static void idle(long ms) {
        // idleFor advances the looper clock, so delayed messages due within ms also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets real threads run (the splash Timer, Rx io, loader threads) while the main looper is idled; stops when found. */
    static Intent waitForStarted(android.app.Activity from, long maxMs) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        // Each round idles the looper, checks the start queue, then sleeps 50 ms so real threads
        // can post; 5000 ms allows about 100 rounds before returning null.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the launcher intent offline (the splash then leaves after ~1 s) and builds the Launcher it opens. */
    static Launcher startHome() throws InterruptedException {
        // Going offline first sends the splash down its offline path.
        setOnline(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        Intent next = waitForStarted(splash, 5000);
        // A timeout fails here with a message instead of passing null to buildActivity.
        if (next == null) {
            throw new AssertionError("splash opened nothing");
        }
        return Robolectric.buildActivity(Launcher.class, next).setup().get();
    }
}
