/*
 * Tests MyShareActivity for a single card (isFrom true) and for a list shown in a LoopingViewPager
 * (isFrom false), plus MediaFileUtils.deleteMedia directly. setUp swaps the Rx io scheduler for
 * trampoline so background work runs inline on the calling thread, and tearDown restores it. The
 * static helpers media, install and clickShare are shared with LandScapeMyShareActivityTest. The
 * delete tests go through TestMediaStore, whose flags decide whether a delete needs consent or is
 * refused, and whose deletes counter records each attempt.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import quanero.apps.weddingcardmaker.ExpandImageDialog;
import quanero.apps.weddingcardmaker.LoopingViewPager;
import quanero.apps.weddingcardmaker.MediaFileUtils;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TestMediaStore;
import quanero.apps.weddingcardmaker.media.Media;

@RunWith(RobolectricTestRunner.class)
public class MyShareActivityTest {

    @Before
    public void setUp() {
        // With trampoline, work subscribed on io runs inside the click or idle that triggers it,
        // so results are in place when the assertions run.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Resetting restores the real schedulers for other test classes in the same process.
        RxJavaPlugins.reset();
    }

    static Media media(long id) {
        Media media = new Media();
        media.setUri("content://media/external/images/media/" + id);
        media.setName(id + ".jpg");
        media.setId(id);
        return media;
    }

    static void install(Activity activity, String packageName) {
        // A minimal PackageInfo is enough for the shadow package manager to report the package as
        // installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Clicks a share button; returns the ACTION_SEND intent it started (unwrapping a chooser). */
    static Intent clickShare(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // getNextStartedActivity removes the intent from the queue, so each call sees only what
        // this click started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        // A chooser is unwrapped to its inner intent; a direct send is returned as it is.
        if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
            started = started.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, started.getAction());
        // Both paths must send the card as image/png.
        assertEquals("image/png", started.getType());
        return started;
    }

    /**
     * pagerItem counts from 1: with pagerItem 2, media_object is list index 1 (id 2) and the pager
     * then reports current item 2.
     */
    private MyShareActivity startList(ArrayList<Media> list, int pagerItem) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyShareActivity.class)
                .putExtra("media_object", list.get(pagerItem - 1))
                .putParcelableArrayListExtra("media_object_paths", list)
                .putExtra("position", pagerItem)
                .putExtra("isFrom", false);
        MyShareActivity activity = Robolectric.buildActivity(MyShareActivity.class, intent).setup().get();
        // Idling runs the work the activity posts during setup, so the pager is populated before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void singleImageShareButtonsSendTheCardOrSayTheAppIsMissing() {
        Media saved = media(7);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyShareActivity.class)
                .putExtra("media_object", saved)
                .putExtra("isFrom", true);
        MyShareActivity activity = Robolectric.buildActivity(MyShareActivity.class, intent).setup().get();
        Uri uri = Uri.parse(saved.getUri());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_image_view).getVisibility());
        // A single card uses the plain image view and hides the pager.
        assertEquals(View.GONE, activity.findViewById(R.id.viewpager).getVisibility());

        int[] buttons = {R.id.face_book_constraint_layout, R.id.whats_app_constraint_layout,
                R.id.twitter_constraint_layout, R.id.inst_constraint_layout};
        int[] toasts = {R.string.facebook_content, R.string.whatsapp_content, R.string.twitter_content,
                R.string.instagram_content};
        String[] packages = {"com.facebook.katana", "com.whatsapp", "com.twitter.android", "com.instagram.android"};
        // For each app, the first tap with the app missing starts nothing and toasts; after the
        // install, the same tap sends the card to that package.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());

            install(activity, packages[i]);
            Intent sent = clickShare(activity, buttons[i]);
            assertEquals(packages[i], sent.getPackage());
            assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        Intent more = clickShare(activity, R.id.more_constraint_layout);
        // The More button names no package, so any app can receive the card.
        assertNull(more.getPackage());
        assertEquals(uri, more.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.home).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), home.getComponent().getClassName());
        // Only the two flags are masked out, so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                home.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listDeleteRemovesTheShownCardAndBackReturnsIt() {
        TestMediaStore.install();
        ArrayList<Media> list = new ArrayList<>();
        for (long id = 1; id <= 3; id++) {
            list.add(media(id));
        }
        MyShareActivity activity = startList(list, 2);
        LoopingViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(3, pager.getIndicatorCount());
        assertEquals(2, pager.getCurrentItem());

        // share follows the shown card
        install(activity, "com.whatsapp");
        // The pager is on card 2, so the share carries id 2's uri, not the intent's first item.
        Intent sent = clickShare(activity, R.id.whats_app_constraint_layout);
        assertEquals(Uri.parse("content://media/external/images/media/2"), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming in the dialog is what starts the delete.
        dialog.findViewById(R.id.yes).performClick();
        // 200 ms of looper time lets the delete's posted updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // One indicator fewer shows the card left the pager.
        assertEquals(2, pager.getIndicatorCount());
        assertEquals(activity.getString(R.string.delete_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(!dialog.isShowing());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        // Back returns RESULT_OK with deleted_list, so the caller learns which cards were removed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<Media> deleted = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("deleted_list");
        assertEquals(1, deleted.size());
        // The one entry is id 2, the card that was shown when Delete was tapped.
        assertEquals(Long.valueOf(2), deleted.get(0).getId());
    }

    @Test
    public void deleteOfTheLastCardAfterConsentWrapsToTheFirst() {
        TestMediaStore store = TestMediaStore.install();
        // requireConsent makes the first delete ask for user consent instead of completing.
        store.requireConsent = true;
        ArrayList<Media> list = new ArrayList<>();
        for (long id = 1; id <= 3; id++) {
            list.add(media(id));
        }
        MyShareActivity activity = startList(list, 3);
        LoopingViewPager pager = activity.findViewById(R.id.viewpager);

        activity.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, store.deletes);
        // One attempt was made, but the pager still holds three cards because the delete waits for
        // consent.
        assertEquals(3, pager.getIndicatorCount());

        store.requireConsent = false;
        // The consent result arrives under request code 40045; with consent no longer required,
        // the retry succeeds and the counter reaches 2.
        activity.onActivityResult(40045, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(2, store.deletes);
        assertEquals(2, pager.getIndicatorCount());
        // The removed card was the last of three, so the pager wraps to item 1, the first card.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void deleteRefusedWithNoConsentToAskReturnsNoPrompt() {
        TestMediaStore store = TestMediaStore.install();
        // refuseDelete makes the store refuse the delete without asking for consent.
        store.refuseDelete = true;

        // as for any failure but consent: null, not a failed cast escaping to the caller
        assertNull(MediaFileUtils.deleteMedia(RuntimeEnvironment.getApplication(), media(1)));
        // One attempt and no retry: the refusal is not treated as a consent request.
        assertEquals(1, store.deletes);
    }

    @Test
    public void viewerOpensAtTheTappedCardAndClosesBackToTheViewedOne() {
        ArrayList<Media> list = new ArrayList<>();
        for (long id = 1; id <= 3; id++) {
            list.add(media(id));
        }
        MyShareActivity activity = startList(list, 2);
        LoopingViewPager pager = activity.findViewById(R.id.viewpager);

        // the expand icon on the page being shown
        View shownPage = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page in view is the child whose left edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                shownPage = pager.getChildAt(i);
            }
        }
        assertNotNull(shownPage);
        shownPage.findViewById(R.id.expand_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ExpandImageDialog viewer = (ExpandImageDialog) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(viewer);
        LoopingViewPager viewerPager = viewer.requireView().findViewById(R.id.images_viewpager);
        // The viewer opens on the same item, 2, as the pager behind it.
        assertEquals(2, viewerPager.getCurrentItem());

        viewerPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // getPosition follows the viewer's pager as it moves from 2 to 3.
        assertEquals(3, viewer.getPosition());

        viewer.requireView().findViewById(R.id.bt_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertTrue(!activity.isFinishing());
        // Closing carries the viewer's position back, so the share pager now shows item 3.
        assertEquals(3, pager.getCurrentItem());
    }
}
