/*
 * Checks the saved-creations screen, CreationDisplay. It has a cards tab (CreationFragment) and a
 * videos tab (VideoCreationFragment), each filled from the app's media bucket in a TestMediaStore.
 * Each test seeds the store, launches with a "current_fragment" tab, settles the load and layout,
 * and then acts through views, dialogs and activity results. The covered paths are tab content,
 * share-screen hand-off, multi-select and delete, back handling and rotation. setUp makes RxJava
 * IO work synchronous and clears the MediaRepository singleton, and tearDown undoes both, so no
 * test sees another's cached media.
 */
package quanero.apps.weddingcardmaker.creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import quanero.apps.weddingcardmaker.MediaRepository;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TestMediaStore;
import quanero.apps.weddingcardmaker.activities.MyShareActivity;
import quanero.apps.weddingcardmaker.activities.MyShareActivityVideo;
import quanero.apps.weddingcardmaker.media.Media;

@RunWith(RobolectricTestRunner.class)
public class CreationDisplayTest {

    /**
     * Reinstalled for each test; its rows back the grids and its files are what the delete tests
     * check.
     */
    private TestMediaStore store;

    @Before
    public void setUp() {
        // With the trampoline, IO work runs on the calling thread, so loads finish within the idle
        // calls instead of on background threads.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The repository is a static singleton. Clearing it makes the screen query this test's
        // store instead of keeping a list from an earlier test.
        MediaRepository.instance = null;
        store = TestMediaStore.install();
    }

    @After
    public void tearDown() {
        // Restores the default schedulers so the trampoline does not leak into other test classes.
        RxJavaPlugins.reset();
        MediaRepository.instance = null;
    }

    // ---- helpers -------------------------------------------------------------------------

    private static Intent intent(int currentFragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreationDisplay.class);
        // The banner ad is turned off so no ad view takes part in the layout.
        intent.putExtra("show_banner_ad", false);
        // 0 opens the cards tab and 1 the videos tab.
        intent.putExtra("current_fragment", currentFragment);
        return intent;
    }

    private static ActivityController<CreationDisplay> launch(Intent intent) {
        ActivityController<CreationDisplay> controller = Robolectric.buildActivity(CreationDisplay.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Lets the load chain finish and lays the screen out so the grids bind their items. */
    static void settle(Activity activity) {
        // Three rounds, because the load result is posted, then the adapters update, and only a
        // layout after that binds the view holders.
        for (int i = 0; i < 3; i++) {
            TestMediaStore.idle(300);
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
    }

    /**
     * Returns the first attached fragment of the given type, and fails the test instead of
     * returning null, so callers never get a null page.
     */
    private static <T extends Fragment> T fragment(CreationDisplay activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView cardsGrid(CreationDisplay activity) {
        return fragment(activity, CreationFragment.class).gridView;
    }

    private static RecyclerView videosGrid(CreationDisplay activity) {
        return fragment(activity, VideoCreationFragment.class).gridView;
    }

    private static int count(RecyclerView grid) {
        // A grid with no adapter yet counts as empty, so a missing load shows up as a count
        // mismatch instead of an exception.
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    private static View card(RecyclerView grid, int position) {
        // Only holders that are laid out are found, so this relies on settle having laid the grid
        // out.
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        // A missing holder fails with the position in the message.
        assertNotNull("no holder at " + position, holder);
        return holder.itemView.findViewById(R.id.card);
    }

    /**
     * Compares lists by id, because Media items rebuilt from a new query are different objects.
     */
    private static List<Long> ids(List<Media> list) {
        List<Long> ids = new ArrayList<>();
        for (Media m : list) {
            ids.add(m.getId());
        }
        return ids;
    }

    private static boolean deleteControlsShown(CreationDisplay activity) {
        // Delete mode shows the delete button and hides the title text; both must hold.
        return activity.findViewById(R.id.delete).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.textCreation).getVisibility() == View.GONE;
    }

    private static String deleteCount(CreationDisplay activity) {
        return ((TextView) activity.findViewById(R.id.delete_count)).getText().toString();
    }

    // ---- two tabs, the app's own items, two columns, empty tab ---------------------

    @Test
    public void cardsTabListsOnlyTheAppsImagesAndVideosTabTheAppsVideos() throws Exception {
        // The two bucket names differ only in case, and both images are expected on the cards tab,
        // while the Camera items are expected on neither tab.
        store.addImage("Wedding Card Maker", "square_1.jpg", 1000);
        store.addImage("WEDDING CARD MAKER", "vertical_2.jpg", 2000);
        store.addImage("Camera", "IMG_3.jpg", 3000);
        store.addVideo("Wedding Card Maker", "video_4.mp4", 4000);
        store.addVideo("Camera", "VID_5.mp4", 5000);

        CreationDisplay activity = launch(intent(0)).get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Wedding Card Maker", tabs.getTabAt(0).getText().toString());
        assertEquals("Wedding Video Maker", tabs.getTabAt(1).getText().toString());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

        RecyclerView cards = cardsGrid(activity);
        assertEquals(2, count(cards));
        // Both grids are expected to use two columns.
        assertEquals(2, ((GridLayoutManager) cards.getLayoutManager()).getSpanCount());
        assertEquals(1, count(videosGrid(activity)));
        assertEquals(2, ((GridLayoutManager) videosGrid(activity).getLayoutManager()).getSpanCount());
    }

    @Test
    public void opensOnTheVideosTabAndTheEmptyCardsTabSaysSo() throws Exception {
        // Only a video is seeded, so the cards tab has nothing to show.
        store.addVideo(TestMediaStore.APP_BUCKET, "video_1.mp4", 1000);

        CreationDisplay activity = launch(intent(1)).get();

        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(1, count(videosGrid(activity)));
        // The hidden cards tab must still show its empty-state view, even though the screen opened
        // on the videos tab.
        View noImage = fragment(activity, CreationFragment.class).getView().findViewById(R.id.noImage);
        assertEquals(View.VISIBLE, noImage.getVisibility());
    }

    // ---- open the share screen, deleted_list leaves the grid ----------------------

    @Test
    public void tapOpensShareScreenWithExtrasAndDeletedItemsLeaveTheGrid() throws Exception {
        // Dates 3000, 2000, 1000, so the grid order by date is square_1, square_2, square_3.
        store.addImage(TestMediaStore.APP_BUCKET, "square_1.jpg", 3000);
        store.addImage(TestMediaStore.APP_BUCKET, "square_2.jpg", 2000);
        store.addImage(TestMediaStore.APP_BUCKET, "square_3.jpg", 1000);
        CreationDisplay activity = launch(intent(0)).get();
        RecyclerView cards = cardsGrid(activity);
        assertEquals(3, count(cards));

        // Tapping outside delete mode opens the share screen for a result.
        card(cards, 1).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        Intent open = started.intent;
        assertEquals(MyShareActivity.class.getName(), open.getComponent().getClassName());
        // The extra defaults to true here, so reading false shows the screen set it explicitly.
        assertFalse(open.getBooleanExtra("isFrom", true));
        // The position extra is one past the tapped index: tapping index 1 gives 2.
        assertEquals(2, open.getIntExtra("position", 0));
        ArrayList<Media> list = open.getParcelableArrayListExtra("media_object_paths");
        assertEquals(3, list.size());
        // The item passed on its own must be the tapped one out of the full list.
        Media shown = open.getParcelableExtra("media_object");
        assertEquals(list.get(1).getId(), shown.getId());

        ArrayList<Media> deleted = new ArrayList<>();
        deleted.add(shown);
        // Simulates the share screen returning the items it deleted. The screen must drop them
        // from its list and grid without a new store query.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("deleted_list", deleted));
        settle(activity);

        List<Long> left = ids(fragment(activity, CreationFragment.class).getMediaList());
        assertEquals(2, left.size());
        assertFalse(left.contains(shown.getId()));
        assertEquals(2, count(cards));
    }

    @Test
    public void tapOnAVideoOpensTheVideoShareScreen() throws Exception {
        store.addVideo(TestMediaStore.APP_BUCKET, "video_1.mp4", 1000);
        CreationDisplay activity = launch(intent(1)).get();

        card(videosGrid(activity), 0).performClick();

        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MyShareActivityVideo.class.getName(), open.getComponent().getClassName());
        // Index 0 gives position 1, by the same one-past rule as the cards tab.
        assertEquals(1, open.getIntExtra("position", 0));
        assertFalse(open.getBooleanExtra("isFrom", true));
    }

    // ---- select and delete --------------------------------------------------------

    @Test
    public void multiSelectDeleteRemovesTheRowsAndTheFilesAfterConsent() throws Exception {
        store.addImage(TestMediaStore.APP_BUCKET, "square_1.jpg", 3000);
        store.addImage(TestMediaStore.APP_BUCKET, "square_2.jpg", 2000);
        store.addImage(TestMediaStore.APP_BUCKET, "square_3.jpg", 1000);
        CreationDisplay activity = launch(intent(0)).get();
        RecyclerView cards = cardsGrid(activity);
        CreationFragment fragment = fragment(activity, CreationFragment.class);
        long firstId = fragment.getMediaList().get(0).getId();
        long secondId = fragment.getMediaList().get(1).getId();
        // The files are looked up before deleting, because once a row is gone its id no longer
        // resolves.
        java.io.File firstFile = store.file(firstId);
        java.io.File secondFile = store.file(secondId);

        // A long press starts delete mode and selects the pressed card. It returns true, which
        // shows the press was consumed.
        assertTrue(card(cards, 0).performLongClick());
        assertTrue(deleteControlsShown(activity));
        assertEquals("1", deleteCount(activity));
        // In delete mode a tap adds to the selection instead of opening the share screen.
        card(cards, 1).performClick();
        assertEquals("2", deleteCount(activity));

        activity.findViewById(R.id.delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The confirmation dialog's yes button starts the delete.
        dialog.findViewById(R.id.yes).performClick();

        // API 30+: one system consent for the whole selection.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(request);
        // The pending request holds both selected items, so one consent covers the whole
        // selection.
        assertEquals(2, store.pendingDeleteRequest.size());
        // Approving in the store first means the rows and files are gone when the screen gets the
        // result.
        store.approveDeleteRequest();
        // Delivers the consent result under the request code the screen used, which is how the
        // screen knows the delete went through.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        settle(activity);

        // Three items minus two deleted leaves one, and delete mode must end.
        assertEquals(1, count(cards));
        assertNull(store.row(firstId));
        assertNull(store.row(secondId));
        assertEquals(1, store.count());
        assertFalse(deleteControlsShown(activity));
        assertFalse(firstFile.exists());
        assertFalse(secondFile.exists());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void singleDeleteRemovesTheRowAndTheFileAtOnce() throws Exception {
        // Two videos, so one is left after deleting one.
        store.addVideo(TestMediaStore.APP_BUCKET, "video_1.mp4", 2000);
        store.addVideo(TestMediaStore.APP_BUCKET, "video_2.mp4", 1000);
        CreationDisplay activity = launch(intent(1)).get();
        RecyclerView videos = videosGrid(activity);

        // The long press selects the first shown video; its id is then read from the fragment's
        // selection, not assumed from the seed order.
        card(videos, 0).performLongClick();
        long selectedId = fragment(activity, VideoCreationFragment.class).selectedMedia.get(0).getId();
        java.io.File file = store.file(selectedId);
        activity.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // Unlike the multi-select test, no consent result is delivered, yet the row and the file
        // must be gone after settle.
        settle(activity);

        assertEquals(1, count(videos));
        assertNull(store.row(selectedId));
        assertEquals(1, store.count());
        assertFalse(file.exists());
    }

    @Test
    public void cancelAndBackClearTheSelectionBeforeLeaving() throws Exception {
        store.addImage(TestMediaStore.APP_BUCKET, "square_1.jpg", 1000);
        store.addVideo(TestMediaStore.APP_BUCKET, "video_1.mp4", 1000);
        CreationDisplay activity = launch(intent(0)).get();

        card(cardsGrid(activity), 0).performLongClick();
        // The cancel icon must empty the selection and leave delete mode.
        activity.findViewById(R.id.cancel_image_view).performClick();
        assertTrue(fragment(activity, CreationFragment.class).selectedMedia.isEmpty());
        assertFalse(deleteControlsShown(activity));

        card(cardsGrid(activity), 0).performLongClick();
        // The first back only clears the selection and keeps the screen open.
        activity.onBackPressed();
        assertTrue(fragment(activity, CreationFragment.class).selectedMedia.isEmpty());
        assertFalse(activity.isFinishing());

        // With nothing selected, back closes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOnASelectedItemKeepsItSelectedOnce() throws Exception {
        store.addImage(TestMediaStore.APP_BUCKET, "square_1.jpg", 1000);
        store.addVideo(TestMediaStore.APP_BUCKET, "video_2.mp4", 1000);
        CreationDisplay activity = launch(intent(0)).get();

        card(cardsGrid(activity), 0).performLongClick();
        // A second long press on a card that is already selected must not add it twice, so the
        // count stays "1".
        card(cardsGrid(activity), 0).performLongClick();
        assertEquals("1", deleteCount(activity));
        // one tap unselects it and leaves delete mode
        card(cardsGrid(activity), 0).performClick();
        assertFalse(deleteControlsShown(activity));

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle(activity);
        card(videosGrid(activity), 0).performLongClick();
        card(videosGrid(activity), 0).performLongClick();
        assertEquals("1", deleteCount(activity));
        card(videosGrid(activity), 0).performClick();
        assertFalse(deleteControlsShown(activity));
    }

    // ---- rotation -----------------------------------------------------------------

    /** Rotates, follows the relaunch the screen makes, and returns the relaunched screen. */
    private static CreationDisplay rotate(ActivityController<CreationDisplay> controller, boolean processDeath) {
        // recreate stands in for a rotation. The screen is expected to finish itself and start a
        // fresh copy flagged "restart", and the helper launches that copy.
        controller.recreate();
        CreationDisplay recreated = controller.get();
        assertTrue(recreated.isFinishing());
        Intent relaunch = shadowOf(recreated).getNextStartedActivity();
        assertNotNull(relaunch);
        assertTrue(relaunch.getBooleanExtra("restart", false));
        if (processDeath) {
            // Clearing the singleton before the relaunch stands in for process death, so the
            // relaunched screen has no cached lists.
            MediaRepository.instance = null;
        }
        return launch(relaunch).get();
    }

    @Test
    public void rotationKeepsTheTabTheItemsAndTheSelection() throws Exception {
        store.addImage(TestMediaStore.APP_BUCKET, "square_1.jpg", 2000);
        store.addImage(TestMediaStore.APP_BUCKET, "square_2.jpg", 1000);
        store.addVideo(TestMediaStore.APP_BUCKET, "video_3.mp4", 3000);
        ActivityController<CreationDisplay> controller = launch(intent(0));
        CreationDisplay activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle(activity);
        card(videosGrid(activity), 0).performLongClick();
        // The card ids are recorded before rotating, so the relaunched cards tab can be compared
        // item for item.
        List<Long> cardIds = ids(fragment(activity, CreationFragment.class).getMediaList());

        CreationDisplay rotated = rotate(controller, false);

        assertEquals(1, ((ViewPager) rotated.findViewById(R.id.viewpager)).getCurrentItem());
        // Each grid keeps its own items (the cards tab used to get the videos list).
        assertEquals(cardIds, ids(fragment(rotated, CreationFragment.class).getMediaList()));
        assertEquals(2, count(cardsGrid(rotated)));
        assertEquals(1, count(videosGrid(rotated)));
        // The videos tab's selection of one item must be restored.
        assertEquals(1, fragment(rotated, VideoCreationFragment.class).selectedMedia.size());
        // The videos tab's selection count comes back in the header.
        assertTrue(deleteControlsShown(rotated));
        assertEquals("1", deleteCount(rotated));
    }

    @Test
    public void relaunchAfterProcessDeathQueriesTheMediaStoreAgain() throws Exception {
        store.addImage(TestMediaStore.APP_BUCKET, "square_1.jpg", 2000);
        store.addVideo(TestMediaStore.APP_BUCKET, "video_2.mp4", 3000);
        ActivityController<CreationDisplay> controller = launch(intent(0));

        // With the repository cleared, the counts below must come from a new store query.
        CreationDisplay rotated = rotate(controller, true);

        assertEquals(1, count(cardsGrid(rotated)));
        assertEquals(1, count(videosGrid(rotated)));
    }

    // ---- slips ---------------------------------------------------------------------------

    @Test
    public void cardsNamedAsTheEditorsSaveThemOpenTheCardsTab() throws Exception {
        // the editors save <label>_<millis>.jpg
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Names built from the string resources plus "_<millis>.jpg" must be listed as cards, not
        // as videos or dropped.
        store.addImage(TestMediaStore.APP_BUCKET, context.getString(R.string.vertical_save) + "_1000.jpg", 1000);
        store.addImage(TestMediaStore.APP_BUCKET, context.getString(R.string.horizontal_save) + "_2000.jpg", 2000);
        store.addImage(TestMediaStore.APP_BUCKET, context.getString(R.string.square_save) + "_2500.jpg", 2500);
        store.addVideo(TestMediaStore.APP_BUCKET, "video_3.mp4", 3000);

        CreationDisplay activity = launch(intent(0)).get();

        // The screen must stay on the tab asked for (0), whatever media the store holds.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(3, count(cardsGrid(activity)));
    }

    @Test
    public void backOnTheVideosTabItOpenedOnClearsTheSelectionFirst() throws Exception {
        store.addVideo(TestMediaStore.APP_BUCKET, "video_1.mp4", 1000);
        CreationDisplay activity = launch(intent(1)).get();

        card(videosGrid(activity), 0).performLongClick();
        assertTrue(deleteControlsShown(activity));
        // The first back on the tab the screen opened on must clear the selection and not close
        // the screen.
        activity.onBackPressed();

        assertFalse(activity.isFinishing());
        assertTrue(fragment(activity, VideoCreationFragment.class).selectedMedia.isEmpty());
        assertFalse(deleteControlsShown(activity));
    }
}
