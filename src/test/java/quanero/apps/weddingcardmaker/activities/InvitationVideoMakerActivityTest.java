/*
 * Robolectric tests for the video maker, run with native graphics. setUp installs a test media
 * store and registers pass-through codecs, so every encoder and decoder copies its input to its
 * output unchanged. createVideo opens the activity with a generated tune, two photos and names,
 * presses create, and polls the looper until the share screen starts. It then checks the media
 * store row and that the file ends with the tune's bytes. assertFramesShowTheCard uses the known
 * frame size to find the last video frame and checks that it is not a flat colour. tearDown clears
 * the codecs so the registrations do not carry into other tests.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TestMediaStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvitationVideoMakerActivityTest {
    /**
     * The test fields are set in setUp, except activity, which createVideo sets so that the tests
     * can measure its views afterwards.
     */
    private Application context;
    private TestMediaStore store;
    private InvitationVideoMakerActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = TestMediaStore.install();
        // The host's encoder: a pass-through codec (frames go to the muxer as they are drawn).
        int frameBytes = 720 * 720 * 3 / 2;
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
        // The tune (MP3) goes through a decoder and the AAC encoder: pass-through too.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() {
        // Codecs registered in setUp are removed after each test, so every test starts with only
        // its own encoders.
        ShadowMediaCodec.clearCodecs();
    }

    private String photo(String name, int color) throws Exception {
        // The photo is a 40x40 solid colour PNG written to the cache directory, and its absolute
        // path is returned for the intent.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Makes the video of a card in the given mode; returns the file's bytes, the tune's last. */
    private byte[] createVideo(int mode, int background) throws Exception {
        File tune = new File(context.getCacheDir(), "tune.mp3");
        byte[] tuneSamples = new byte[10000];
        // The 10000 bytes follow i*7+3 cut to a byte (0 gives 3, 1 gives 10, 37 gives 262, which
        // becomes 6), so the tail of the output can be matched exactly.
        for (int i = 0; i < tuneSamples.length; i++) tuneSamples[i] = (byte) (i * 7 + 3);
        Files.write(tune.toPath(), tuneSamples);
        // The extractor will report a mono 22050 Hz MPEG audio track whose samples are exactly
        // these bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, Uri.fromFile(tune), null), MediaFormat.createAudioFormat("audio/mpeg", 22050, 1), tuneSamples);
        // The media player will report a 2000 ms duration with no preparation delay for the tune.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(tune)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent intent = new Intent(context, InvitationVideoMakerActivity.class);
        // Tests pass mode 3 with a square background and mode 2 with a vertical one.
        intent.putExtra("value", mode);
        intent.putExtra("audio_sample", tune.getAbsolutePath());
        intent.putExtra("selected_image", background);
        intent.putExtra("fin_crop_image", photo("groom.png", Color.BLUE));
        intent.putExtra("fin_crop_image2", photo("bride.png", Color.RED));
        intent.putExtra("groomName", "Arun");
        intent.putExtra("brideName", "Meera");
        intent.putExtra("venue_date", "Sunday 01st June 2025");
        intent.putExtra("venue_time", "06:30 PM");
        intent.putExtra("venue_name", "Rose Garden");
        intent.putExtra("Welcome", "You are invited");
        activity = Robolectric.buildActivity(InvitationVideoMakerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.create_video_button).performClick();
        Intent share = null;
        // The loop polls up to 3000 rounds. Each round advances the main looper by 12 ms and
        // sleeps 2 ms of real time so that background encoding can progress. It stops as soon as
        // an activity has been started.
        for (int i = 0; i < 3000 && share == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12));
            share = shadowOf(activity).getNextStartedActivity();
            if (share == null) Thread.sleep(2);
        }
        assertNotNull("share screen not opened", share);
        assertEquals(MyShareActivityVideo.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("isFrom", false));
        Uri video = Uri.parse(share.getStringExtra("share_path"));
        long id = ContentUris.parseId(video);
        ContentValues row = store.row(id);
        assertNotNull(row);
        assertEquals("Movies/WEDDING CARD MAKER", row.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        // IS_PENDING 0 means the row was published once writing had finished.
        assertEquals(Integer.valueOf(0), row.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        assertEquals("video/mp4", row.getAsString(MediaStore.Video.Media.MIME_TYPE));

        // The progress dialog has been closed by the time the share screen opens.
        assertEquals(false, InvitationVideoMakerActivity.getDialog(activity).isShowing());
        byte[] bytes = Files.readAllBytes(store.file(id).toPath());
        // The audio is written after the video and passed through unchanged, so the file's last
        // 10000 bytes are the tune itself.
        assertArrayEquals(tuneSamples, Arrays.copyOfRange(bytes, bytes.length - tuneSamples.length, bytes.length));
        return bytes;
    }

    /**
     * The pass-through encoders hand the drawn frames (YUV 4:2:0) and then the tune's samples to
     * the muxer: the file holds all frames, and the last one shows more than one flat colour.
     */
    private static void assertFramesShowTheCard(byte[] bytes, int width, int height) {
        // Output length must be TOTAL_FRAMES full frames plus the 10000 tune bytes. For a 720x720
        // frame that is 777600 bytes per frame.
        int frameBytes = width * height * 3 / 2;
        int videoBytes = InvitationVideoMakerActivity.TOTAL_FRAMES * frameBytes;
        assertEquals(videoBytes + 10000, bytes.length);
        int[] counts = new int[256];
        // The first width*height bytes of the last frame are its luma plane, and each of these
        // bytes is counted by value.
        for (int i = 0; i < width * height; i++) {
            counts[bytes[videoBytes - frameBytes + i] & 0xff]++;
        }
        int distinctLuma = 0;
        int mostCommon = 0;
        for (int count : counts) {
            distinctLuma += count > 0 ? 1 : 0;
            mostCommon = Math.max(mostCommon, count);
        }
        // More than 8 distinct luma levels shows that something beyond a plain background was
        // drawn.
        assertTrue("last frame has " + distinctLuma + " luma levels", distinctLuma > 8);
        // Pixels that differ from the most common luma value must be more than 2% of the frame.
        assertTrue("last frame is mostly one colour", width * height - mostCommon > width * height / 50);
    }

    @Test
    public void createWritesTheDrawnCardIntoMediaStoreAndOpensTheShareScreen() throws Exception {
        byte[] bytes = createVideo(3, R.drawable.square_1);
        // & ~1 clears the lowest bit, so an odd width such as 721 becomes 720. YUV 4:2:0 frames
        // need even sides.
        int side = activity.getResources().getDisplayMetrics().widthPixels & ~1;
        assertFramesShowTheCard(bytes, side, side);
    }

    @Test
    public void verticalCardShowsAtThreeToFiveUnderTheTitleAndInTheVideo() throws Exception {
        byte[] bytes = createVideo(2, R.drawable.vertical_1);
        View card = activity.findViewById(R.id.sticker_container);
        assertTrue(card.getHeight() > 0);
        // The card's height is within 2 pixels of width*5/3.
        assertEquals(card.getWidth() * 5 / 3, card.getHeight(), 2);
        // The card starts at or below the bottom of the title bar.
        assertTrue(card.getTop() >= activity.findViewById(R.id.video_maker_bar).getBottom());
        assertFramesShowTheCard(bytes, card.getWidth() & ~1, card.getHeight() & ~1);
    }

    @Test
    public void closedScreenLeavesNoFireworksLaunching() {
        // This run has no tune or photos. It only opens the screen and lets the fireworks run for
        // 2 s of looper time.
        Intent intent = new Intent(context, InvitationVideoMakerActivity.class).putExtra("value", 3).putExtra("selected_image", R.drawable.square_1);
        ActivityController<InvitationVideoMakerActivity> controller = Robolectric.buildActivity(InvitationVideoMakerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After destroy and 2 more seconds, Duration.ZERO from getNextScheduledTaskTime means
        // nothing is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
