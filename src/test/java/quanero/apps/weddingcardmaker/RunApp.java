/*
 * Starts the launcher activity under Robolectric and follows the screens the app opens by itself.
 * It stops when one that is not SplashActivity appears, or when run.maxMs passes. It then prints
 * that screen's visible texts and saves a PNG of it. Robolectric only records started intents, so
 * each one is read with getNextStartedActivity and built explicitly with buildActivity from the
 * same Intent. The main looper is paused, so every wait pairs idle calls with real sleeps.
 */
package quanero.apps.weddingcardmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a user would (launcher intent → SplashActivity → the screen it opens), prints that
 * screen's visible texts and saves a PNG of it (default target/screen-launcher.png; -Dscreenshot.dir=DIR).
 * Not a test of its own (no *Test name): run it with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        ContentServer.install();
        // Limits the launcher intent to this package and resolves it through the package manager,
        // so the manifest's launcher entry picks the first screen.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // Makes the intent explicit with the resolved component, like the one a launcher would
        // send.
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        System.out.println("launcher activity: " + info.activityInfo.name + ", online: " + NetworkUtils.isNetworkAvailable(RuntimeEnvironment.getApplication()));

        // Robolectric's first activity in a JVM takes seconds to set up (class loading, first native draw). The splash
        // timer would tick on meanwhile, which no device does, so warm up with a plain activity first.
        Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().destroy();

        Activity current = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // follow the screens the app opens by itself (the splash timer runs on a real thread)
        long end = System.currentTimeMillis() + Long.getLong("run.maxMs", 15000);
        while (System.currentTimeMillis() < end) {
            // idle runs only tasks already due. The 50 ms real sleep per round lets the splash
            // timer's thread fire between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            // Intents without a component are not followed.
            if (next != null && next.getComponent() != null) {
                System.out.println("opens: " + next.getComponent().getClassName());
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // A splash that opens another splash keeps the loop following; the first other
                // screen ends it.
                if (!"SplashActivity".equals(current.getClass().getSimpleName())) {
                    break;
                }
            }
            Thread.sleep(50);
        }
        // let image loads on background threads (Glide) finish and post back
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View root = current.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screen: " + current.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }

        // Math.max(1, …) keeps createBitmap from throwing when the decor view has a width or
        // height of 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts fully transparent, so a white fill gives any undrawn areas
        // a solid background.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshot.dir", "target"));
        dir.mkdirs();
        // Named from the lower-cased simple class name; for example, SplashActivity gives
        // screen-splashactivity.png.
        File png = new File(dir, "screen-" + current.getClass().getSimpleName().toLowerCase() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * Depth-first walk that skips a whole subtree when its root is not VISIBLE, so visible
     * children of a GONE parent are dropped too. Texts are trimmed, and blank ones are left out.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
