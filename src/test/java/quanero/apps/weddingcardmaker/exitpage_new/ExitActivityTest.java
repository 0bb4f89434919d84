/*
 * Robolectric tests of the exit screen. Each test writes the ads file at the path
 * ExitAdLoader.adsFile gives, or leaves it untouched, and starts the activity through start(). It
 * then checks the six app tiles, their store links, and the rate banner and dialog. start() must
 * clear FileProvider's cached roots and turn activity contexts on only for the build. idle()
 * drives the timed banner by moving the main looper's clock forward.
 */
package quanero.apps.weddingcardmaker.exitpage_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.SimpleRatingBar;

/** The exit screen and its file branches: valid JSON, empty file. Native graphics for the icons, so ImageView decodes their URIs. */
@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {

    /**
     * The order matches ExitAdLoader.APP_NAMES and PLAY_STORE_LINKS, so TITLES[i] shows entry i.
     */
    private static final int[] TITLES = {R.id.app_title_1, R.id.app_title_2, R.id.app_title_3,
            R.id.app_title_4, R.id.app_title_5, R.id.app_title_6};

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within ms, delayed posts included, without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static File adsFile() {
        return ExitAdLoader.adsFile(RuntimeEnvironment.getApplication());
    }

    private static void writeAdsFile(String text) throws Exception {
        File file = adsFile();
        // The folder may not exist yet in fresh app storage. Files.write then creates or truncates
        // the file, so each call replaces the whole content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** FileProvider keeps its roots per authority for the JVM; each test has its own storage folders. */
    static void forgetFileProviderRoots() throws Exception {
        // The private static field is read by reflection. getDeclaredField throws if the
        // FileProvider class in use has no field with this name.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    private static ExitActivity start() throws Exception {
        forgetFileProviderRoots();
        // an activity context with a display, as on a device (the feedback mail reads Activity.getDisplay())
        System.setProperty("robolectric.createActivityContexts", "true");
        try {
            return Robolectric.buildActivity(ExitActivity.class).setup().get();
        } finally {
            // Cleared in finally so that later builds in the same JVM get Robolectric's default
            // contexts, even when setup throws.
            System.clearProperty("robolectric.createActivityContexts");
        }
    }

    @Test
    public void emptyFileShowsTheBuiltInSixAndATileOpensItsStoreLink() throws Exception {
        writeAdsFile("");
        ExitActivity exit = start();
        for (int i = 0; i < 6; i++) {
            assertEquals(ExitAdLoader.APP_NAMES[i], ((TextView) exit.findViewById(TITLES[i])).getText().toString());
        }
        // app_image_2 is the second tile, so its link is at index 1.
        exit.findViewById(R.id.app_image_2).performClick();
        Intent view = shadowOf(exit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ExitAdLoader.PLAY_STORE_LINKS[1], view.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void validJsonFileGivesTitlesLinksAndLocalIcons() throws Exception {
        // The icon sits two folders above the ads file, under icons/. The JSON below names it by
        // absolute path in local_path_for_app_icon.
        File icon = new File(adsFile().getParentFile().getParentFile(), "icons/one.png");
        icon.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(icon)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file has only two entries. The first has a local icon file; the second has none and
        // an icon link of just "x".
        writeAdsFile("{\"exit_ads\":[\n"
                + "{\"app_name\":\"First App\",\"app_icon_link\":\"https://files.example/exit/icons/app_1.png\","
                + "\"app_play_store_link\":\"market://details?id=com.example.first\",\"version_number\":3,"
                + "\"local_path_for_app_icon\":\"" + icon.getAbsolutePath() + "\"},\n"
                + "{\"app_name\":\"Second App\",\"app_icon_link\":\"x\",\"app_play_store_link\":\"market://details?id=com.example.second\",\"version_number\":1}]}");
        ExitActivity exit = start();
        assertEquals("First App", ((TextView) exit.findViewById(R.id.app_title_1)).getText().toString());
        assertEquals("Second App", ((TextView) exit.findViewById(R.id.app_title_2)).getText().toString());
        // When the file has entries, the unused third tile stays blank instead of falling back to
        // a built-in name.
        assertEquals("", ((TextView) exit.findViewById(R.id.app_title_3)).getText().toString());
        assertTrue(((ImageView) exit.findViewById(R.id.app_image_1)).getDrawable() instanceof BitmapDrawable);
        // The second entry has no local file, so its image is not a decoded bitmap.
        assertFalse(((ImageView) exit.findViewById(R.id.app_image_2)).getDrawable() instanceof BitmapDrawable);

        exit.findViewById(R.id.app_image_2).performClick();
        assertEquals("market://details?id=com.example.second", shadowOf(exit).getNextStartedActivity().getDataString());
        // no market app: the web listing is tried with the id after '='
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        exit.findViewById(R.id.app_image_1).performClick();
        assertEquals(exit.getString(R.string.no_app_found), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateBannerAlternatesAndRateDialogSendsFeedbackOrOpensStore() throws Exception {
        ExitActivity exit = start();
        View rateText = exit.findViewById(R.id.rate_us);
        View rateLayout = exit.findViewById(R.id.rate_us_relative_layout);
        // every 1.5 s the hidden one is revealed, then the other one removed: over 6 s the screen
        // switches between "only the text" and "only the banner layout" at least 3 times
        java.util.List<String> seen = new java.util.ArrayList<>();
        // 60 steps of 100 ms cover 6 s, which is four 1.5 s periods.
        for (int i = 0; i < 60; i++) {
            boolean text = rateText.getVisibility() == View.VISIBLE;
            boolean layout = rateLayout.getVisibility() == View.VISIBLE;
            // Moments when both or neither view is visible, between a reveal and the following
            // removal, are skipped.
            String only = text && !layout ? "text" : layout && !text ? "layout" : null;
            if (only != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(only))) {
                seen.add(only);
            }
            idle(100);
        }
        // Four recorded runs, for example text, layout, text, layout, mean three switches.
        assertTrue(seen.toString(), seen.size() >= 4);

        // rate dialog: 2 stars -> feedback mail
        rateLayout.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        SimpleRatingBar bar = dialog.findViewById(R.id.simple_rating_bar);
        TextView submit = dialog.findViewById(R.id.rate_5_stars);
        // The listener is called directly with 2 stars and fromUser true, instead of touching the
        // bar.
        exit.onRatingChanged(bar, 2f, true);
        assertEquals(exit.getString(R.string.feedback), submit.getText().toString());
        submit.performClick();
        Intent chooser = shadowOf(exit).getNextStartedActivity();
        // The mail intent arrives wrapped in a chooser under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // Sending feedback leaves the dialog open; only the 5-star path below closes it.
        assertTrue(dialog.isShowing());

        // 5 stars -> store, dialog closes
        exit.onRatingChanged(bar, 5f, true);
        assertEquals(exit.getString(R.string.rate_5_star), submit.getText().toString());
        submit.performClick();
        assertEquals("market://details?id=" + exit.getPackageName(), shadowOf(exit).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
        // A 5-star submit is recorded as RateClick in the RatePreference file.
        assertTrue(exit.getSharedPreferences("RatePreference", 0).getBoolean("RateClick", false));

        // no rating -> store as well
        rateText.performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        ((TextView) second.findViewById(R.id.rate_5_stars)).performClick();
        assertEquals("market://details?id=" + exit.getPackageName(), shadowOf(exit).getNextStartedActivity().getDataString());

        // The exit button finishes the activity.
        exit.findViewById(R.id.exit).performClick();
        assertTrue(exit.isFinishing());
    }
}
