/*
 * Robolectric tests for the shape card grid ShapeImagesActivityDownloadMain. They read and
 * download cards from files under ContentServer.root(), which is installed fresh for every test.
 * Each test fixes the network state through the shadow ConnectivityManager and opens the grid with
 * key, main and video_creation extras. It then polls with real sleeps and main-looper idling until
 * the asynchronous data step, the delayed grid setup or a TaskRunner download has finished. Cells
 * are laid out on a very tall RecyclerView so every one is bound; tests then tap them and check
 * the started editor intents, badges, dialogs and files in the shape's storage folder.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.example.contentserver.ContentServer;

import io.reactivex.Observable;
import io.reactivex.internal.operators.observable.ObservableMap;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.StorageHelper;
import quanero.apps.weddingcardmaker.TaskRunner;

@RunWith(RobolectricTestRunner.class)
public class ShapeImagesActivityDownloadMainTest {

    private Context context;
    /**
     * Kept so recreate() and newIntent() act on the same activity, and so awaitGrid() can fetch
     * the current instance afterwards.
     */
    private ActivityController<ShapeImagesActivityDownloadMain> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ContentServer.install();
        // the storage folder is cached per class loader; every test has its own files dir
        StorageHelper.storageDirectory = null;
        // Every test starts online; offline tests switch after opening the grid.
        setOnline(true);
    }

    /**
     * Going online marks the default network active and gives the active network a wifi transport
     * capability. Going offline only marks the default network inactive.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setDefaultNetworkActive(online);
        if (online) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        }
    }

    /**
     * Folder for one shape's downloaded cards, named like ".square" under WEDDING CARD MAKER. It
     * is created so tests can place files there before the grid loads and look for downloads
     * afterwards.
     */
    private File shapeFolder(String name) {
        File dir = new File(StorageHelper.getStorageDirectory(context), "WEDDING CARD MAKER/" + name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Path of a card file as kept by ContentServer. Tests copy from it or compare a download's
     * length against it.
     */
    private static File served(String path) {
        return new File(ContentServer.root(), "storage.example/cards/" + path);
    }

    private Intent gridIntent(int key, boolean main, boolean video) {
        return new Intent(context, ShapeImagesActivityDownloadMain.class)
                .putExtra("key", key).putExtra("main", main).putExtra("video_creation", video);
    }

    private ShapeImagesActivityDownloadMain open(Intent intent) {
        controller = Robolectric.buildActivity(ShapeImagesActivityDownloadMain.class, intent).setup();
        return awaitGrid();
    }

    /** Idles the main looper (and its clock) until the data step and the 1.5 s grid setup ran. */
    private ShapeImagesActivityDownloadMain awaitGrid() {
        ShapeImagesActivityDownloadMain activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.grid_view);
        // Up to 300 rounds of 10 ms real sleep plus 100 ms of looper time: about 3 s of wall time
        // and 30 s of virtual time. The sleep lets the off-thread data step finish, and the
        // virtual time covers the delayed grid setup.
        for (int i = 0; i < 300 && grid.getAdapter() == null; i++) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull("grid never set up", grid.getAdapter());
        // One more second lets work posted after the adapter is set run, such as the relaunch
        // scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Up to 500 rounds of 10 ms (about 5 s) waiting for TaskRunner to go idle, idling the main
     * looper each time so a task's main-thread callbacks run. The last idle flushes the callback
     * posted by the final task.
     */
    private static void awaitTasks() {
        for (int i = 0; i < 500 && !TaskRunner.isIdle(); i++) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("task never finished", TaskRunner.isIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An interrupt becomes an AssertionError so the wait helpers need no checked exception.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lays the whole grid out (tall enough for every cell) and returns the cell at position. */
    private View cell(ShapeImagesActivityDownloadMain activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.grid_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        // 320 wide by 20000 tall makes RecyclerView bind every holder.
        // findViewHolderForAdapterPosition only returns bound cells, so a shorter layout would
        // fail the assertion for later positions.
        grid.layout(0, 0, 320, 20000);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        assertNotNull("no cell at " + position, holder);
        return holder.itemView;
    }

    private void tap(ShapeImagesActivityDownloadMain activity, int position) {
        // Taps the cell's image_view and idles so a click handler that posts work has run before
        // the test checks its effects.
        cell(activity, position).findViewById(R.id.image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(ShapeImagesActivityDownloadMain activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static int visibility(View cell, int id) {
        return cell.findViewById(id).getVisibility();
    }

    // Bundled cards, then downloaded files or URLs, with an ad slot every 13th place.
    @Test
    public void gridListsBundledDownloadedAndUrlCards() throws Exception {
        // square_9 is placed in the folder before opening, so slot 8 is listed as a downloaded
        // file rather than a URL cell.
        File square = shapeFolder(".square");
        Files.copy(served("square/square_9.jpg").toPath(), new File(square, "square_9.jpg").toPath());

        ShapeImagesActivityDownloadMain activity = open(gridIntent(3, true, false));
        RecyclerView grid = activity.findViewById(R.id.grid_view);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // 6 bundled + 24 cards + ad slots at 12 and 25
        assertEquals(32, grid.getAdapter().getItemCount());
        // Ad slots sit 13 places apart and span both grid columns, as the span of 2 at position 12
        // shows.
        assertEquals(ShapeImagesActivityDownloadMain.ITEM_TYPE_AD, grid.getAdapter().getItemViewType(12));
        assertEquals(ShapeImagesActivityDownloadMain.ITEM_TYPE_AD, grid.getAdapter().getItemViewType(25));
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup().getSpanSize(12));

        assertEquals(View.GONE, visibility(cell(activity, 0), R.id.download_ic));       // bundled square_1
        assertEquals(View.VISIBLE, visibility(cell(activity, 6), R.id.download_ic));    // URL square_7
        assertEquals(View.GONE, visibility(cell(activity, 8), R.id.download_ic));       // file square_9

        // the downloaded card opens from its file, the bundled one by its drawable id
        tap(activity, 8);
        assertEquals(new File(square, "square_9.jpg").getAbsolutePath(),
                nextStarted(activity, InvitationEditActivity.class).getStringExtra("selected_imagePath"));
        tap(activity, 0);
        assertEquals(R.drawable.square_1,
                nextStarted(activity, InvitationEditActivity.class).getIntExtra("selected_image", -1));
    }

    // A URL cell downloads through the content stand-in into the shape's folder.
    @Test
    public void downloadLandsInShapeFolderAndMarksTheCellNew() throws Exception {
        ShapeImagesActivityDownloadMain activity = open(gridIntent(3, true, false));
        tap(activity, 6);
        // The tap must show a progress dialog before the background download finishes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        awaitTasks();

        File saved = new File(shapeFolder(".square"), "square_7.jpg");
        assertTrue(saved.isFile());
        // The saved card must be a regular file of the same byte length as the served one, with no
        // partial write.
        assertEquals(served("square/square_7.jpg").length(), saved.length());
        assertFalse(dialog.isShowing());
        View cell = cell(activity, 6);
        // After the download the cell flips: the new badge shows and the download icon is gone.
        assertEquals(View.VISIBLE, visibility(cell, R.id.new_card_view));
        assertEquals(View.GONE, visibility(cell, R.id.download_ic));

        // the cell now opens its file
        tap(activity, 6);
        assertEquals(saved.getAbsolutePath(),
                nextStarted(activity, InvitationEditActivity.class).getStringExtra("selected_imagePath"));
    }

    @Test
    public void failedFetchOnlyClosesTheDialog() {
        ShapeImagesActivityDownloadMain activity = open(gridIntent(2, true, false));
        // a folder where the file should go makes the fetch fail
        assertTrue(new File(shapeFolder(".vertical"), "vertical_7.jpg").mkdirs());
        tap(activity, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        awaitTasks();
        // A failed fetch only closes the dialog: the cell keeps its download icon and gets no
        // badge.
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, visibility(cell(activity, 6), R.id.download_ic));
        assertEquals(View.GONE, visibility(cell(activity, 6), R.id.new_card_view));
    }

    // A connection that drops mid-download must not leave a partial card under the card's name.
    @Test
    public void droppedDownloadLeavesNoPartialCard() throws Exception {
        // Binds an ephemeral loopback port with a backlog of 1. The thread reads the request once,
        // sends a chunked 200 with one 16-byte chunk (hex size 10) and no final zero-size chunk,
        // then closes the socket. The client therefore sees the body end early.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[8192]);
                    // one chunk of a longer body, then the connection closes
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "10\r\n0123456789abcdef\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            ShapeImagesActivityDownloadMain activity = open(gridIntent(3, true, false));
            // The private map is reached by reflection, and the square_7 URL is pointed at the
            // local socket so the tap downloads from it.
            Map<String, String> urls = ReflectionHelpers.getField(activity, "downloadUrlByFallbackUrl");
            urls.put("https://storage.example/cards/square/square_7.jpg",
                    "http://127.0.0.1:" + server.getLocalPort() + "/cards/square/square_7.jpg");
            tap(activity, 6);
            awaitTasks();
        }
        // Checked after the socket is closed and the task has ended: no file may exist under the
        // card's own name.
        assertFalse(new File(shapeFolder(".square"), "square_7.jpg").exists());
    }

    @Test
    public void offlineTapShowsNoInternet() {
        // The grid opens online and goes offline before the tap. Expected result: a No Internet
        // toast, no dialog, and no file in the horizontal folder.
        ShapeImagesActivityDownloadMain activity = open(gridIntent(1, true, false));
        setOnline(false);
        tap(activity, 6);
        assertEquals("No Internet", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new File(shapeFolder(".horizontal"), "horizontal_7.jpg").exists());
    }

    // Which screen a tap opens, with which extras.
    @Test
    public void horizontalCardOpensTheLandscapeEditorAtOnce() {
        // Key 1 is horizontal: a bundled card opens InvitationLandscapeEditActivity directly with
        // value 1, fromMain true, and FLAG_ACTIVITY_REORDER_TO_FRONT set.
        ShapeImagesActivityDownloadMain activity = open(gridIntent(1, true, false));
        tap(activity, 0);
        Intent next = nextStarted(activity, InvitationLandscapeEditActivity.class);
        assertEquals(1, next.getIntExtra("value", -1));
        assertTrue(next.getBooleanExtra("fromMain", false));
        assertEquals(R.drawable.horizontal_1, next.getIntExtra("selected_image", -1));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void verticalVideoCardOpensDetailsAndBackReopensTheEditor() throws Exception {
        File vertical = shapeFolder(".vertical");
        Files.copy(served("portrait/vertical_7.jpg").toPath(), new File(vertical, "vertical_7.jpg").toPath());
        // main=false with video_creation=true: the vertical card at 6, already in the folder,
        // opens DetailsActivity by path with fromMain false.
        ShapeImagesActivityDownloadMain activity = open(gridIntent(2, false, true));
        tap(activity, 6);
        Intent next = nextStarted(activity, DetailsActivity.class);
        assertEquals(2, next.getIntExtra("value", -1));
        assertFalse(next.getBooleanExtra("fromMain", true));
        assertEquals(new File(vertical, "vertical_7.jpg").getAbsolutePath(), next.getStringExtra("selected_imagePath"));

        // not from the main screen: Back reopens the editor with the picked card
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(new File(vertical, "vertical_7.jpg").getAbsolutePath(),
                nextStarted(activity, DetailsActivity.class).getStringExtra("selected_imagePath"));
    }

    // Slip: key/main/video_creation must survive recreation.
    @Test
    public void recreatedGridKeepsItsShapeAndFlags() {
        // key 2 with main and video set, so after recreate a tap on bundled cell 0 must still open
        // DetailsActivity with vertical_1.
        open(gridIntent(2, true, true));
        controller.recreate();
        ShapeImagesActivityDownloadMain activity = awaitGrid();
        tap(activity, 0);
        Intent next = nextStarted(activity, DetailsActivity.class);
        assertEquals(2, next.getIntExtra("value", -1));
        assertEquals(R.drawable.vertical_1, next.getIntExtra("selected_image", -1));
    }

    // Brought to front with another shape: the grid is that shape's (items, folder and URLs).
    @Test
    public void newIntentWithAnotherShapeReloadsTheGrid() {
        ShapeImagesActivityDownloadMain activity = open(gridIntent(3, true, false));
        RecyclerView grid = activity.findViewById(R.id.grid_view);
        RecyclerView.Adapter<?> squares = grid.getAdapter();
        controller.newIntent(gridIntent(2, true, false).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        // Waits until the adapter object differs from the square grid's, since a non-null adapter
        // is already present.
        for (int i = 0; i < 300 && grid.getAdapter() == squares; i++) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(activity, 0);
        assertEquals(R.drawable.vertical_1,
                nextStarted(activity, InvitationEditActivity.class).getIntExtra("selected_image", -1));
    }

    // Back (from an editor, for a video) before the data is prepared: no card to send yet.
    @Test
    public void backBeforeTheDataIsReadyFinishes() {
        // the data step never runs
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(task -> { }));
        try {
            ShapeImagesActivityDownloadMain activity = Robolectric.buildActivity(
                    ShapeImagesActivityDownloadMain.class, gridIntent(2, false, true)).setup().get();
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        } finally {
            // Reset in finally so the executor that drops every task cannot reach later tests even
            // when an assertion fails.
            RxJavaPlugins.reset();
        }
    }

    // A failed data step still hides the spinner and sets up the grid.
    @Test
    public void failedDataStepStillSetsUpTheGrid() {
        // While this hook is set, every ObservableMap assembled is replaced by an error, so the
        // data step fails.
        RxJavaPlugins.setOnObservableAssembly(o -> o instanceof ObservableMap
                ? Observable.error(new IllegalStateException("no data")) : o);
        try {
            ShapeImagesActivityDownloadMain activity = Robolectric.buildActivity(
                    ShapeImagesActivityDownloadMain.class, gridIntent(3, true, false)).setup().get();
            View spinner = activity.findViewById(R.id.progress_bar);
            // Polls until the spinner hides, up to about 3 s of wall time.
            for (int i = 0; i < 300 && spinner.getVisibility() == View.VISIBLE; i++) {
                sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals(View.GONE, spinner.getVisibility());
            assertNotNull(((RecyclerView) activity.findViewById(R.id.grid_view)).getLayoutManager());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    // Slip: a relaunch after a download scrolls back to the downloaded card.
    @Test
    public void relaunchScrollsToTheDownloadedPosition() {
        // Relaunch with restart and scrollPosition 28; the test only checks that the first visible
        // position has moved past 0.
        ShapeImagesActivityDownloadMain activity = open(gridIntent(3, true, false)
                .putExtra("restart", true).putExtra("scrollPosition", 28));
        RecyclerView grid = activity.findViewById(R.id.grid_view);
        assertTrue(((GridLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    // Slip: tapping another card must not hide the "new" badge of the downloaded one (the tall
    // screen keeps every cell bound, so the downloaded cell is the last one bound).
    @Test
    @Config(qualifiers = "w320dp-h4000dp")
    public void tapElsewhereKeepsTheNewBadge() {
        ShapeImagesActivityDownloadMain activity = open(gridIntent(3, true, false));
        // Cell 7 is the square_8 URL, just after square_7 at 6. The wait lets its download finish
        // and set the new badge.
        tap(activity, 7);
        awaitTasks();
        assertEquals(View.VISIBLE, visibility(cell(activity, 7), R.id.new_card_view));
        // Tapping bundled cell 0 opens an editor; afterwards cell 7's badge must still be visible.
        tap(activity, 0);
        assertEquals(View.VISIBLE, visibility(cell(activity, 7), R.id.new_card_view));
    }
}
