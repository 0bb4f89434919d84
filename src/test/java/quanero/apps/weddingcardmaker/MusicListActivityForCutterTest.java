/*
 * End-to-end Robolectric tests of MusicListActivityForCutter. They cover returning a bundled tune,
 * downloading one from the test content server, picking a device song by folder, and back
 * navigation. setUp installs ContentServer, clears the stored storage directory, reports an active
 * Wi-Fi network, and puts two songs in different folders into a TestMediaStore. Each test starts
 * the activity, settles background work and the main looper, clicks rows by adapter position, and
 * checks the result Intent the activity finishes with.
 */
package quanero.apps.weddingcardmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.contentserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicListActivityForCutterTest {
    private Application context;
    private TestMediaStore store;
    private Uri vows;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ContentServer.install();
        // A static field, reset to null so one test's directory does not carry into the next.
        StorageHelper.storageDirectory = null;
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Marks the default network active with Wi-Fi transport, so any connectivity check in the
        // activity sees it as online.
        shadowOf(cm).setDefaultNetworkActive(true);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        store = TestMediaStore.install();
        // Keeps the content Uri of the Vows row, which the folder test compares with the returned
        // path.
        vows = store.addAudio("Vows", "Music", 180000, 30);
        store.addAudio("Dance", "Download", 240000, 20);
    }

    private MusicListActivityForCutter start() throws InterruptedException {
        MusicListActivityForCutter activity = Robolectric.buildActivity(MusicListActivityForCutter.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Alternates 20 ms of looper time with 5 ms of real sleep, giving real threads time to finish
     * and post back. It stops once TaskRunner.isIdle() is true after at least seven rounds (i >
     * 5), or after 400 rounds, about 2 s of sleep. A last 100 ms of looper time then runs whatever
     * the final task posted.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (TaskRunner.isIdle() && i > 5) break;
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View row(Activity activity, int listId, int position, int viewId) {
        RecyclerView list = activity.findViewById(listId);
        // Returns null for a row that is not laid out, so the assertion names the row instead of
        // failing with a NullPointerException.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView.findViewById(viewId);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // try-with-resources closes the stream even when readAllBytes throws.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void returnsABundledTune() throws Exception {
        // Registers a 2000 ms duration for the raw resource's Uri with the shadow MediaPlayer. The
        // result's duration extra is later checked against that 2000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("android.resource://quanero.apps.weddingcardmaker/" + R.raw.wedding_music_1)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        MusicListActivityForCutter activity = start();
        RecyclerView custom = activity.findViewById(R.id.custom_songs_recycler_view);
        assertEquals(13, custom.getAdapter().getItemCount());
        row(activity, R.id.custom_songs_recycler_view, 0, R.id.song_selection_layout).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        File tune = new File(result.getStringExtra("SELECTED_AUDIO_PATH"));
        // A bundled tune is copied under WEDDING CARD MAKER in the storage directory. The byte
        // comparison below shows the copy is complete.
        assertEquals(new File(StorageHelper.getStorageDirectory(context), "WEDDING CARD MAKER/wedding_music_1.mp3"), tune);
        assertArrayEquals(readAll(context.getResources().openRawResource(R.raw.wedding_music_1)), Files.readAllBytes(tune.toPath()));
        // The default here is true, so a false result proves the extra was written as false, not
        // left out.
        assertFalse(result.getBooleanExtra("from_local", true));
        assertEquals(2000L, result.getLongExtra("duration", 0));
    }

    @Test
    public void downloadsATuneThenReturnsIt() throws Exception {
        MusicListActivityForCutter activity = start();
        // Row 2 is a remote tune. Its download icon is visible, and clicking the row before
        // downloading does not finish the activity.
        View download = row(activity, R.id.custom_songs_recycler_view, 2, R.id.downloadImage);
        assertEquals(View.VISIBLE, download.getVisibility());
        row(activity, R.id.custom_songs_recycler_view, 2, R.id.song_selection_layout).performClick();
        assertFalse("a URL row is not picked", activity.isFinishing());

        download.performClick();
        settle();
        File file = new File(StorageHelper.getStorageDirectory(context), "WEDDING CARD MAKER/.Music/weddingmusic_3.mp3");
        // The saved file in the hidden .Music folder must match the server's file under
        // files.example/musics byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(ContentServer.root(), "files.example/musics/weddingmusic_3.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(View.VISIBLE, row(activity, R.id.custom_songs_recycler_view, 2, R.id.downloaded_text).getVisibility());

        // Registered only after the download, when the path exists. The 1000 ms comes back as the
        // duration extra.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(activity, R.id.custom_songs_recycler_view, 2, R.id.song_selection_layout).performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(file.getAbsolutePath(), result.getStringExtra("SELECTED_AUDIO_PATH"));
        assertEquals(1000L, result.getLongExtra("duration", 0));
    }

    @Test
    public void returnsADeviceSongPickedFromItsFolder() throws Exception {
        MusicListActivityForCutter activity = start();
        activity.findViewById(R.id.drop_down_image_view).performClick();
        settle();
        RecyclerView folders = activity.findViewById(R.id.folders_recycler_view);
        assertEquals(View.VISIBLE, folders.getVisibility());
        // One folder per song's folder: Download at position 0 and Music, clicked next, at
        // position 1.
        assertEquals(2, folders.getAdapter().getItemCount());
        TextView firstFolder = (TextView) row(activity, R.id.folders_recycler_view, 0, R.id.folder_name_text_view);
        assertEquals("Download", firstFolder.getText().toString());
        row(activity, R.id.folders_recycler_view, 1, R.id.folder_root_layout).performClick();
        settle();

        // Back from the song list's folder view returns to the songs first.
        RecyclerView songs = activity.findViewById(R.id.songs_recycler_view);
        assertEquals(View.VISIBLE, songs.getVisibility());
        assertEquals(View.GONE, folders.getVisibility());
        // After Music is picked, only its one song is listed, and the header shows the folder
        // name.
        assertEquals(1, songs.getAdapter().getItemCount());
        assertEquals("Music", ((TextView) activity.findViewById(R.id.folder_name_text_view)).getText().toString());
        assertEquals("Vows", ((TextView) row(activity, R.id.songs_recycler_view, 0, R.id.song_name_text_view)).getText().toString());
        row(activity, R.id.songs_recycler_view, 0, R.id.song_selection_layout).performClick();

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        // A device song returns its content Uri, not a file path. from_local defaults to false
        // here, so true proves the extra was set.
        assertEquals(vows.toString(), result.getStringExtra("SELECTED_AUDIO_PATH"));
        assertEquals("Vows", result.getStringExtra("song_name"));
        assertTrue(result.getBooleanExtra("from_local", false));
    }

    @Test
    public void backClosesTheFolderListFirst() throws Exception {
        MusicListActivityForCutter activity = start();
        activity.findViewById(R.id.drop_down_image_view).performClick();
        settle();
        // Back with the folder list open hides the list and shows the songs again, without
        // finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.folders_recycler_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.songs_recycler_view).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
