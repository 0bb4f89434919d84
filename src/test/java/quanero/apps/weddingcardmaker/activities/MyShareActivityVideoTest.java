/*
 * Robolectric tests for MyShareActivityVideo in its two launch modes. Source mode gets one video
 * URI in share_path. List mode gets a Media list with a 1-based position. Each test seeds
 * TestMediaStore and builds the activity through setup(). It then calls settle() so posted work
 * runs and the window has a real size before any click. The assertions read started intents, the
 * latest dialog, the fragment list and the result intent. RxJava's io scheduler is forced to
 * trampoline in setUp and restored in tearDown, so background loads and deletes complete inside
 * the test thread.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import quanero.apps.weddingcardmaker.LoopingViewPager;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.VideoPreviewFragment;
import quanero.apps.weddingcardmaker.TestMediaStore;
import quanero.apps.weddingcardmaker.media.Media;

@RunWith(RobolectricTestRunner.class)
public class MyShareActivityVideoTest {

    /**
     * Recreated by TestMediaStore.install() before every test. Tests use it to add videos, look up
     * a row or file by id, and toggle requireConsent.
     */
    private TestMediaStore store;

    @Before
    public void setUp() {
        // Trampoline runs io-scheduled work inline on the subscribing thread, so a load or delete
        // has finished by the next assertion. It must be set before the activity is built, or the
        // activity's first subscriptions would use the real scheduler.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        store = TestMediaStore.install();
    }

    @After
    public void tearDown() {
        // Undoes the scheduler override so it cannot leak into other test classes sharing the JVM.
        RxJavaPlugins.reset();
    }

    /**
     * Runs three rounds of idling 300 ms and then measuring and laying out the decor view at
     * 1080x1920. A view added by work that finishes in one round is sized in a later round, so
     * pager pages and fragment views exist before a test clicks or reads them.
     */
    private static void settle(Activity activity) {
        for (int i = 0; i < 3; i++) {
            TestMediaStore.idle(300);
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
    }

    /**
     * Registers a minimal PackageInfo with the shadow package manager so the activity sees that
     * package as installed. A share button whose package is never registered starts nothing, as
     * the first test checks.
     */
    private static void install(Activity activity, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * isFrom=true together with the URI string in share_path selects the single-video layout:
     * share_image_view visible and the pager gone.
     */
    private MyShareActivityVideo sourceMode(Uri video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyShareActivityVideo.class)
                .putExtra("isFrom", true)
                .putExtra("share_path", video.toString());
        MyShareActivityVideo activity = Robolectric.buildActivity(MyShareActivityVideo.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    /**
     * Adds n videos to the app bucket and wraps each one as a Media. Each id is parsed from the
     * numeric last segment of its content URI, so a URI ending in /5 gives id 5. Tests can then
     * map list entries back to store rows and files. A non-numeric segment would make
     * Long.parseLong throw.
     */
    private ArrayList<Media> videos(int n) throws Exception {
        ArrayList<Media> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Uri uri = store.addVideo(TestMediaStore.APP_BUCKET, "video_" + i + ".mp4", 1000 + i);
            Media media = new Media();
            media.setPath(uri.toString());
            media.setId(Long.parseLong(uri.getLastPathSegment()));
            list.add(media);
        }
        return list;
    }

    /**
     * position is 1-based: media_object is list.get(position - 1), so position 2 sends the second
     * video while the full list goes as media_object_paths. For position 2, the pager's current
     * item is asserted to be 2 and its indicator count to be the list size.
     */
    private MyShareActivityVideo listMode(ArrayList<Media> list, int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyShareActivityVideo.class)
                .putExtra("isFrom", false)
                .putExtra("isCreationFrames", true)
                .putExtra("position", position)
                .putExtra("media_object", list.get(position - 1))
                .putParcelableArrayListExtra("media_object_paths", list);
        MyShareActivityVideo activity = Robolectric.buildActivity(MyShareActivityVideo.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    // ---- source mode --------------------------------------------------------------

    @Test
    public void sourceModeSharesTheVideoUriToTheChosenApp() throws Exception {
        Uri video = store.addVideo(TestMediaStore.APP_BUCKET, "video_1.mp4", 1000);
        MyShareActivityVideo activity = sourceMode(video);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_image_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.viewpager).getVisibility());

        // Only the registered package receives an ACTION_SEND. It carries type video/mp4, is
        // addressed to that package and holds the same URI as EXTRA_STREAM.
        install(activity, "com.whatsapp");
        activity.findViewById(R.id.whats_app_constraint_layout).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/mp4", sent.getType());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(video, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // This button's package was never installed, so no activity starts and a toast names the
        // missing app instead.
        activity.findViewById(R.id.face_book_constraint_layout).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Facebook"));

        // The generic share wraps the send intent in ACTION_CHOOSER. The inner EXTRA_INTENT must
        // still hold the video URI.
        activity.findViewById(R.id.more_constraint_layout).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent more = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(video, more.getParcelableExtra(Intent.EXTRA_STREAM));

        // Home both starts Launcher and finishes this screen.
        activity.findViewById(R.id.home).performClick();
        assertEquals(Launcher.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // ---- list mode, delete, deleted_list ------------------------------------------

    @Test
    public void listDeleteRemovesTheVideoAndBackReturnsTheDeletedList() throws Exception {
        // Position 2 shows list index 1. Confirming the delete removes that row and its file and
        // drops the indicators from 3 to 2. Back then finishes with RESULT_OK and a deleted_list
        // holding exactly that one id.
        ArrayList<Media> list = videos(3);
        MyShareActivityVideo activity = listMode(list, 2);
        LoopingViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, pager.getIndicatorCount());

        activity.findViewById(R.id.delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The screen works on the very list it was given (extras are not parcelled here).
        long shownId = list.get(1).getId();
        // The file is resolved before the confirm click so its existence can still be checked once
        // the store row is gone.
        File file = store.file(shownId);
        dialog.findViewById(R.id.yes).performClick();
        settle(activity);

        assertNull(store.row(shownId));
        assertTrue(!file.exists());
        assertEquals(2, pager.getIndicatorCount());

        // The result is checked after Back, so deleted_list must hold every deletion made while
        // the screen was open.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<Media> deleted = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("deleted_list");
        assertEquals(1, deleted.size());
        assertEquals(shownId, (long) deleted.get(0).getId());
    }

    @Test
    public void afterAConsentDeleteOfTheLastVideoThePagerGoesToTheFirst() throws Exception {
        ArrayList<Media> list = videos(3);
        MyShareActivityVideo activity = listMode(list, 3);
        LoopingViewPager pager = activity.findViewById(R.id.viewpager);
        long lastId = list.get(2).getId();
        // With consent required, confirming is expected to raise an IntentSender request with code
        // 40045 instead of deleting at once.
        store.requireConsent = true;

        activity.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(request);
        assertEquals(40045, request.requestCode);

        // Consent is treated as granted from here on, matching the RESULT_OK delivered for the
        // same request code.
        store.requireConsent = false;
        shadowOf(activity).callOnActivityResult(40045, Activity.RESULT_OK, null);
        settle(activity);

        assertNull(store.row(lastId));
        // Deleting the third of three leaves two indicators, and the pager lands on item 1, the
        // first video, rather than on a position past the end.
        assertEquals(2, pager.getIndicatorCount());
        assertEquals(1, pager.getCurrentItem());
    }

    // ---- play ---------------------------------------------------------------------

    @Test
    public void playOpensThePreviewWithAPlayerOnTheVideoAndMillisecondTimeLabels() throws Exception {
        Uri video = store.addVideo(TestMediaStore.APP_BUCKET, "video_1.mp4", 1000);
        // Registers a duration of 90000 ms for this exact URI with the shadow retriever. The
        // preview's tvDuration label is expected to read it: 90 s gives 01:30.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        MyShareActivityVideo activity = sourceMode(video);

        activity.findViewById(R.id.play_layout_image).performClick();
        settle(activity);

        // Keeps the last VideoPreviewFragment in the manager's list; preview stays null if play
        // added none.
        VideoPreviewFragment preview = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoPreviewFragment) {
                preview = (VideoPreviewFragment) f;
            }
        }
        assertNotNull(preview);
        // The player must already have the tapped video as its current item and be set to play
        // when ready.
        Player player = preview.playerView.getPlayer();
        assertNotNull(player);
        assertEquals(video, player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.getPlayWhenReady());
        // 90 000 ms read from the file's metadata: the label shows 01:30, not 00:00.
        assertEquals("01:30", ((TextView) preview.getView().findViewById(R.id.tvDuration)).getText().toString());

        // Back removes the preview. The idle lets the fragment transaction commit before the
        // fragment list is checked.
        activity.onBackPressed();
        TestMediaStore.idle(300);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof VideoPreviewFragment));
        // Closing the preview released its player: its playback thread ends.
        Thread playback = ((ExoPlayer) player).getPlaybackLooper().getThread();
        // Waits up to 2 s for the playback looper's thread; if it is still alive, closing the
        // preview did not release the player.
        playback.join(2000);
        assertFalse(playback.isAlive());
        // Final release of the reference the test obtained, so no player is left after the test.
        player.release();
    }

    @Test
    public void playInListModeOpensTheFullScreenPagerOnTheShownVideo() throws Exception {
        // In list mode, play starts VideoFullScreenActivity for result with request code 100
        // instead of the inline preview. videoPosition is 0-based (1 for position 2), and the
        // whole three-item list is sent.
        ArrayList<Media> list = videos(3);
        MyShareActivityVideo activity = listMode(list, 2);

        activity.findViewById(R.id.play_layout_image).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoFullScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(100, started.requestCode);
        assertEquals(1, started.intent.getIntExtra("videoPosition", -1));
        ArrayList<Media> sent = started.intent.getParcelableArrayListExtra("media_list");
        assertEquals(3, sent.size());

        // Returning videoPosition 2 moves the pager to item 3, so the pager item is the returned
        // position plus one.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("videoPosition", 2));
        settle(activity);
        assertEquals(3, ((LoopingViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
