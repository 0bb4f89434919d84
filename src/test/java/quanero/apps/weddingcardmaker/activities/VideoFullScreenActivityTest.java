/*
 * Checks the full-screen video pager: it opens on the requested page, plays that page's video with
 * working controls, and returns the page on back. It also checks that a rotation and a
 * pause/resume cycle keep the player, and that closing the screen stops the scheduled updates.
 * setUp adds two videos to a TestMediaStore and registers durations of 65 000 ms and 130 000 ms
 * for them with the metadata shadow. The videos become the "media_list" extra. launch passes that
 * list and a start page, then settle lays the screen out. playing finds the page fragment that
 * owns the player.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import quanero.apps.weddingcardmaker.PreviewVideoFragment;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TestMediaStore;
import quanero.apps.weddingcardmaker.media.Media;

@RunWith(RobolectricTestRunner.class)
public class VideoFullScreenActivityTest {

    /**
     * Fake media store installed per test; it supplies the content URIs and ids the Media items
     * carry.
     */
    private TestMediaStore store;
    /**
     * Filled by setUp in store order, so index 0 and 1 match the "videoPosition" values the tests
     * pass.
     */
    private final ArrayList<Media> list = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        store = TestMediaStore.install();
        // Two videos with dates 1000 and 1001. Their durations are 65000 * (i + 1), which gives 65
        // 000 ms ("01:05") and 130 000 ms ("02:10").
        for (int i = 0; i < 2; i++) {
            Uri uri = store.addVideo(TestMediaStore.APP_BUCKET, "video_" + i + ".mp4", 1000 + i);
            // The duration is keyed on the same data source the screen builds from the URI, so the
            // metadata lookup for each video finds its own value.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(65000 * (i + 1)));
            Media media = new Media();
            media.setPath(uri.toString());
            // The id comes from the last segment of the content URI, so it matches the row the
            // store created.
            media.setId(Long.parseLong(uri.getLastPathSegment()));
            list.add(media);
        }
    }

    /**
     * Three rounds of idling 300 ms, then a fixed 1080x1920 measure and layout. A pass can post
     * more work (pager pages attaching, player setup), so one round may not be enough.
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
     * The extras "media_list" and "videoPosition" are the ones the screen reads. The position is
     * also what it hands back on back.
     */
    private ActivityController<VideoFullScreenActivity> launch(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoFullScreenActivity.class)
                .putParcelableArrayListExtra("media_list", list)
                .putExtra("videoPosition", position);
        ActivityController<VideoFullScreenActivity> controller = Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** The page fragment whose player is set up (the one the pager shows). */
    private static PreviewVideoFragment playing(VideoFullScreenActivity activity) {
        // Keeps the last match rather than the first, and skips fragments with no view or no
        // player. The pager can keep a neighbour page alive without a player, and that page must
        // not be taken for the shown one.
        PreviewVideoFragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreviewVideoFragment && ((PreviewVideoFragment) f).playerView != null
                    && ((PreviewVideoFragment) f).playerView.getPlayer() != null) {
                found = (PreviewVideoFragment) f;
            }
        }
        // Null when no page has a player, which the callers assert against.
        return found;
    }

    private static String label(PreviewVideoFragment fragment, int id) {
        // Reads the text of a TextView inside the page's view; the page must be attached or
        // getView() is null.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheChosenVideoWithControlsAndReturnsThePosition() {
        VideoFullScreenActivity activity = launch(1).get();
        // Position 1 must land the pager on the second page and not on the default first page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.video_view_pager)).getCurrentItem());

        PreviewVideoFragment page = playing(activity);
        assertNotNull(page);
        Player player = page.playerView.getPlayer();
        // The player's current item must be the second video's URI, so the shown page, not a
        // neighbour, got the player.
        assertEquals(Uri.parse(list.get(1).getPath()), player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.getPlayWhenReady());
        // Total time from the metadata (130 000 ms), in mm:ss.
        assertEquals("02:10", label(page, R.id.tvDuration));

        // Seek bar: releasing it seeks the player to the bar's position (ms).
        SeekBar seekBar = page.getView().findViewById(R.id.sbPlayTime);
        // The range is set to the 130 000 ms duration explicitly, so a progress of 5000 is 5000 ms
        // whatever max the screen had set yet.
        seekBar.setMax(130000);
        seekBar.setProgress(5000);
        // The release handler is called directly, because Robolectric does not simulate a drag.
        // Only the release is meant to seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(5000, player.getCurrentPosition());

        // Play/pause: a pause from the player swaps the button to the play icon; the button then
        // resumes playback and the controls hide 600 ms later.
        player.setPlayWhenReady(false);
        ImageButton button = page.getView().findViewById(R.id.playbutton);
        // The play icon must appear from a player-side pause alone, with no button press, so the
        // page listens to the player's state.
        assertEquals(R.drawable.ic_play2, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertTrue(player.getPlayWhenReady());
        assertEquals(R.drawable.ic_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Idling 700 ms passes the 600 ms hide delay set off by the click.
        TestMediaStore.idle(700);
        assertEquals(View.GONE, page.getView().findViewById(R.id.play_relative).getVisibility());

        // The controls show on a tap of the video and hide on a tap of the controls.
        page.getView().findViewById(R.id.videoView_relative).performClick();
        page.getView().findViewById(R.id.play_relative).performClick();
        assertEquals(View.GONE, page.getView().findViewById(R.id.play_relative).getVisibility());
        page.getView().findViewById(R.id.videoView_relative).performClick();
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.play_relative).getVisibility());

        // Back ends the screen with RESULT_OK and a "videoPosition" equal to the page shown, 1
        // here.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("videoPosition", -1));
    }

    @Test
    public void afterRotationTheShownPageStillGetsThePlayer() {
        ActivityController<VideoFullScreenActivity> controller = launch(0);
        // recreate stands in for a rotation. Fragments come back from saved state, so the player
        // must be given again to the restored page.
        controller.recreate();
        VideoFullScreenActivity activity = controller.get();
        // The recreated activity needs its own settle before its pages have views and a player.
        settle(activity);

        PreviewVideoFragment page = playing(activity);
        assertNotNull(page);
        assertTrue(page.isAdded());
        assertEquals(Uri.parse(list.get(0).getPath()), page.playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri);
        // "01:05" is the first video's 65 000 ms, which shows the restored page also reloaded its
        // metadata.
        assertEquals("01:05", label(page, R.id.tvDuration));
    }

    @Test
    public void pausedScreenPlaysOnFromTheSamePointAndClosedScreenStopsTheUpdates() {
        ActivityController<VideoFullScreenActivity> controller = launch(1);
        PreviewVideoFragment page = playing(controller.get());
        SeekBar seekBar = page.getView().findViewById(R.id.sbPlayTime);
        seekBar.setMax(130000);
        seekBar.setProgress(5000);
        // Moves playback to 5000 ms, so the resume below can be checked against a known position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);

        // After pause and resume the player must be prepared again (not idle), still playing, and
        // back at 5000 ms.
        controller.pause().resume();
        Player player = page.playerView.getPlayer();
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());
        assertEquals(5000, player.getCurrentPosition());

        // A full teardown. After a short idle the main looper must have no task left, so the
        // periodic progress updates stopped with the screen.
        controller.pause().stop().destroy();
        TestMediaStore.idle(300);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
