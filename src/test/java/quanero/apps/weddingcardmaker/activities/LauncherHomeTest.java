/*
 * Walks the home screen in one long test after startHome. It covers the three-colour titles, the
 * slider's timed cycling and page tap, and the drawer's open, Back-close and delayed home-close.
 * It then covers the share chooser, store links, more apps, the six promotion tiles, and the
 * fallback when no app handles a link. Each click's start is taken off Robolectric's queue with
 * getNextStartedActivity before the next click, so the order of the steps matters. checkActivities
 * is switched on last because it changes how every later start behaves.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.SliderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import quanero.apps.weddingcardmaker.R;

/** The home screen (titles, slider, drawer, share, rate/store, more apps, promotion tiles, slider tap). */
@RunWith(RobolectricTestRunner.class)
public class LauncherHomeTest {

    /** Lets the drawer's slide run, one 16 ms frame at a time (Robolectric draws no frames by itself). */
    private static void frames(DrawerLayout drawer, long ms) {
        // For 1000 ms this runs about 63 rounds; computeScroll advances the drawer's settle
        // animation and idle(16) runs the callbacks due in that frame.
        for (long t = 0; t < ms; t += 16) {
            drawer.computeScroll();
            LauncherTestSupport.idle(16);
        }
    }

    @Test
    public void homeScreenWorks() throws Exception {
        Launcher home = LauncherTestSupport.startHome();
        // One second of looper time lets the work posted at start run before anything is checked.
        LauncherTestSupport.idle(1000);

        // three-colour titles
        for (int id : new int[]{R.id.app_name, R.id.main_title}) {
            CharSequence title = ((TextView) home.findViewById(id)).getText();
            assertEquals("Wedding Card Maker", title.toString());
            // Each title must carry exactly three foreground colour spans.
            assertEquals(3, ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class).length);
        }

        // slider: three banners, auto cycle every 3 s, back and forth
        SliderView slider = home.findViewById(R.id.imageSlider);
        // The slider's first child is the ViewPager that holds the banners.
        ViewPager pager = (ViewPager) slider.getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        LauncherTestSupport.idle(3000);
        assertEquals(1, pager.getCurrentItem());
        LauncherTestSupport.idle(3000);
        assertEquals(2, pager.getCurrentItem());
        LauncherTestSupport.idle(3000);
        // After 0 → 1 → 2 the next step goes back to 1, so the slider reverses at the last banner
        // instead of wrapping to 0.
        assertEquals(1, pager.getCurrentItem());

        // slider page tap toast
        View page = null;
        // The pager's children can include neighbouring pages; the first one holding the slider
        // image is tapped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.findViewById(R.id.iv_auto_image_slider) != null) {
                page = child;
                break;
            }
        }
        assertNotNull(page);
        page.performClick();
        // Only the prefix is checked because the toast text ends with the tapped position.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This is item in position "));

        // drawer: hamburger opens, Back closes it first, home closes after 300 ms
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        View drawerView = home.findViewById(R.id.drawer_scrollview);
        home.findViewById(R.id.navigation).performClick();
        frames(drawer, 1000);
        assertTrue(drawer.isDrawerOpen(drawerView));
        // With the drawer open, Back only closes it; the null start below shows home did not
        // leave.
        home.onBackPressed();
        frames(drawer, 1000);
        assertFalse(drawer.isDrawerOpen(drawerView));
        assertNull(shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.navigation).performClick();
        frames(drawer, 1000);
        home.findViewById(R.id.home).performClick();
        frames(drawer, 200);
        // 200 ms is under the close delay, so the drawer is still open; after another 1000 ms it
        // has closed.
        assertTrue(drawer.isDrawerOpen(drawerView));
        frames(drawer, 1000);
        assertFalse(drawer.isDrawerOpen(drawerView));

        // share
        home.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=quanero.apps.weddingcardmaker"));

        // rate, store listing, more apps, promotion tiles
        home.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=quanero.apps.weddingcardmaker", shadowOf(home).getNextStartedActivity().getDataString());
        home.findViewById(R.id.card4).performClick();
        // Card 4 opens the same store listing as Rate.
        assertEquals("market://details?id=quanero.apps.weddingcardmaker", shadowOf(home).getNextStartedActivity().getDataString());
        home.findViewById(R.id.more).performClick();
        assertEquals(home.getString(R.string.more_link), shadowOf(home).getNextStartedActivity().getDataString());
        String[] promoted = {"com.visu.birthday.wishes.maker", "com.visu.voicediary", "com.visu.diary",
                "com.app2game.romantic.photo.frames", "bestfreelivewallpapers.funny_photo_editor", "com.visu.funny.voice.changer"};
        int[] tiles = {R.id.ad1, R.id.ad2, R.id.ad3, R.id.ad4, R.id.ad5, R.id.ad6};
        // promoted and tiles are parallel arrays, so tile i must open the listing for promoted[i].
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("market://details?id=" + promoted[i], view.getDataString());
        }

        // with no app for market:// nor https, the fallbacks end in the no_app_found toast
        shadowOf(LauncherTestSupport.app()).checkActivities(true);
        home.findViewById(R.id.rate).performClick();
        assertEquals(home.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
        // The toast is reset so the tile check cannot pass on the toast left by Rate.
        ShadowToast.reset();
        home.findViewById(R.id.ad3).performClick();
        assertEquals(home.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
    }
}
