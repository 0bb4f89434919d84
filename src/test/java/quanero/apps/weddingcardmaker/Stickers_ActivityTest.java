/*
 * Drives the portrait and landscape sticker pickers under Robolectric against a local content
 * server. setUp installs that server, fakes an active Wi-Fi network and seeds the sticker folder
 * with one earlier download. open, cell and tap then start a picker, wait for its grid adapter,
 * lay the whole grid out and click one cell. The tests check the grid size and the returned
 * extras, a successful and a failed download, two downloads in flight at once, and the landscape
 * picker's own host. setUp runs before each activity is built, so the seeded file and the network
 * state already exist when onCreate runs.
 */
package quanero.apps.weddingcardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The two sticker pickers (bundled, downloaded, downloadable; download; result). */
@RunWith(RobolectricTestRunner.class)
public class Stickers_ActivityTest {

    private Context context;
    private File stickersDir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ContentServer.install();
        // Reset before getStorageDirectory is called below, so a value held in the static field
        // from an earlier test does not carry over into this one.
        StorageHelper.storageDirectory = null;
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // The default network is marked active and given a Wi-Fi transport, so a connectivity
        // check made by the pickers finds a usable connection before they download.
        shadowOf(cm).setDefaultNetworkActive(true);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        stickersDir = new File(StorageHelper.getStorageDirectory(context), "WEDDING CARD MAKER/.Wedding Stickers");
        // mkdirs returns false when the folder already exists, so isDirectory is what accepts a
        // folder left over from an earlier run.
        assertTrue(stickersDir.mkdirs() || stickersDir.isDirectory());
        // one sticker downloaded earlier (older than anything downloaded in the test)
        File old = new File(stickersDir, "20.png");
        Files.copy(new File(ContentServer.root(), "assets.example/stickers/20.png").toPath(), old.toPath());
        // One hour (3,600,000 ms) back: any file written during a test is newer, which is what
        // lets the tests expect it after 20.png among the on-device stickers.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 3600000L));
    }

    /**
     * Alternates a 10 ms real sleep, which gives background download threads time to run, with 50
     * ms of simulated main-looper time, which runs posted callbacks and toasts. After at most 500
     * rounds, about 5 s of real time, the assertion fails with the given message.
     */
    private static void waitUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static <T extends AppCompatActivity> T open(Class<T> type) {
        // setup() takes the activity through create, start and resume; the grid's adapter may be
        // attached later than that, so the wait follows.
        T activity = Robolectric.buildActivity(type).setup().get();
        RecyclerView grid = activity.findViewById(R.id.grid_recycler);
        waitUntil("grid never filled", () -> grid.getAdapter() != null);
        return activity;
    }

    private static View cell(Activity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.grid_recycler);
        // An exact 40000-pixel height lays out every cell at once, so
        // findViewHolderForAdapterPosition finds a holder for any of the 78 positions and not only
        // for those that would fit on screen.
        grid.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 360, 40000);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        assertNotNull("no cell at " + position, holder);
        return holder.itemView.findViewById(R.id.card_view);
    }

    private static void tap(Activity activity, int position) {
        cell(activity, position).performClick();
        // Runs whatever the click posted to the main looper, such as finishing and setting the
        // result, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gridListsBundledDownloadedAndUrlStickersAndReturnsThePick() {
        Stickers_Activity activity = open(Stickers_Activity.class);
        RecyclerView grid = activity.findViewById(R.id.grid_recycler);
        // 10 bundled + 20.png + the 67 URLs not on disk
        assertEquals(78, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

        // Position 3 lies among the bundled stickers; the expected downloaded_size of 11 counts
        // the 10 bundled ones plus 20.png.
        tap(activity, 3);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(3, result.getIntExtra("position", -1));
        assertEquals(11, result.getIntExtra("downloaded_size", -1));
    }

    @Test
    public void tapOnUrlDownloadsItThenItIsPickedByItsPath() {
        Stickers_Activity activity = open(Stickers_Activity.class);
        RecyclerView grid = activity.findViewById(R.id.grid_recycler);
        tap(activity, 11); // the first URL: .../11.png
        File saved = new File(stickersDir, "11.png");
        // The toast is the signal the test waits on; the size comparison after it then checks that
        // the whole file arrived.
        waitUntil("download never finished", () -> "Sticker Downloaded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new File(ContentServer.root(), "assets.example/stickers/11.png").length(), saved.length());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // Still 78: the URL cell was turned into a file cell in place, so the count does not grow.
        assertEquals(78, grid.getAdapter().getItemCount());

        // the new file takes the last on-device cell, and the result list agrees with the grid
        tap(activity, 11);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(11, result.getIntExtra("position", -1));
        assertEquals(12, result.getIntExtra("downloaded_size", -1));
        ArrayList<String> paths = result.getStringArrayListExtra("downloadedStickers");
        // downloadedStickers holds only on-device files, with the older 20.png first, so grid
        // position 11 minus the 10 bundled cells gives index 1.
        assertEquals(saved.getAbsolutePath(), paths.get(11 - 10));
    }

    @Test
    public void failedDownloadIsReportedAndNotCountedAsDownloaded() {
        Stickers_Activity activity = open(Stickers_Activity.class);
        // the sticker folder is cleared away while the picker is open, so the file cannot be written
        for (File f : stickersDir.listFiles()) assertTrue(f.delete());
        assertTrue(stickersDir.delete());
        tap(activity, 11);
        waitUntil("no failure message", () -> "Sticker Download Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // items still holds the URL string at position 11, showing that the failed download did
        // not replace its cell with a file.
        assertEquals("https://assets.example/stickers/11.png", ReflectionHelpers.<List<Object>>getField(activity, "items").get(11));
    }

    @Test
    public void twoDownloadsStartedTogetherEachTakeTheirOwnCell() {
        Stickers_Activity activity = open(Stickers_Activity.class);
        // With trampoline as the io scheduler, download work runs on the calling thread, so the
        // two downloads finish in click order; the reset in finally keeps the swap from reaching
        // other tests.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            // Both cells are fetched before either click, so each View still belongs to its
            // original position when it is clicked.
            View far = cell(activity, 15), first = cell(activity, 11); // 15.png, then 11.png before 15 is done
            far.performClick();
            first.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            RxJavaPlugins.reset();
        }
        List<Object> items = ReflectionHelpers.getField(activity, "items");
        // 78 again: two URL cells were replaced by two file cells rather than added to.
        assertEquals(78, items.size());
        // both files take the on-device cells 11 and 12; the URLs 12.png on follow, 15.png is gone
        assertTrue(((String) items.get(11)).endsWith("/15.png") && ((String) items.get(12)).endsWith("/11.png"));
        assertEquals("https://assets.example/stickers/12.png", items.get(13));
        assertFalse(items.contains("https://assets.example/stickers/15.png"));
    }

    @Test
    public void landscapePickerDownloadsFromItsHost() {
        Stickers_ActivityLandscape activity = open(Stickers_ActivityLandscape.class);
        tap(activity, 12); // cdn.example/stickers/12.png
        waitUntil("download never finished", () -> "Sticker Downloaded".equals(ShadowToast.getTextOfLatestToast()));
        // The size is compared with the copy under the cdn host folder, which shows that the file
        // came from the landscape picker's host.
        assertEquals(new File(ContentServer.root(), "cdn.example/stickers/12.png").length(),
                new File(stickersDir, "12.png").length());
    }
}
