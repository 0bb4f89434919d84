/*
 * Robolectric tests of the gallery picker. A fake media store is filled first, then the activity
 * is built, and each test idles until the folder and grid RecyclerViews have adapters and laid-out
 * children before it asserts. The path checked runs from the album list to the chosen album's grid
 * and then to a tap on a cell. That tap finishes the activity with RESULT_OK and puts the image
 * URI, as a string, in the "img_uri" extra.
 */
package quanero.apps.weddingcardmaker.custom_gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quanero.apps.weddingcardmaker.TestMediaStore.idleUntil;
import static quanero.apps.weddingcardmaker.TestMediaStore.solid;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TestMediaStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    private TestMediaStore store;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Both the newer and the older media permission are granted, so the test does not depend
        // on which one the runtime API level asks for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A new store is installed before each test; the empty-gallery test counts on nothing
        // having been added.
        store = TestMediaStore.install();
    }

    @Test
    public void albumsThenTappedImageIsReturnedAsImgUri() throws Exception {
        // Camera holds the images at 100 and 300, and Download holds the one at 200. Camera
        // therefore ranks first by its newest image, and Download sits at position 1.
        store.addImage("1", "Camera", 100, solid(40, 40, Color.RED));
        store.addImage("1", "Camera", 300, solid(40, 40, Color.GREEN));
        Uri download = store.addImage("2", "Download", 200, solid(40, 40, Color.BLUE));

        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView folders = activity.findViewById(R.id.folders_recycler_view);
        RecyclerView grid = activity.findViewById(R.id.gridGallery);
        // Loading finishes later on the main looper. Waiting for two laid-out children makes
        // findViewByPosition(1) below return a view rather than null.
        idleUntil(() -> folders.getAdapter() != null && folders.getChildCount() == 2);

        // One entry per bucket; the album with the newest image comes first and fills the grid.
        assertEquals(2, folders.getAdapter().getItemCount());
        assertEquals(2, grid.getAdapter().getItemCount());

        folders.getLayoutManager().findViewByPosition(1).performClick();
        // The grid reloads after the click, so the test waits until the single Download image is
        // bound.
        idleUntil(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);
        assertEquals(1, grid.getAdapter().getItemCount());

        View cell = grid.getLayoutManager().findViewByPosition(0);
        // The click goes to the grid_relative child of the cell, not to the cell itself.
        cell.findViewById(R.id.grid_relative).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The extra holds a String, so it is compared with the string form of the Uri that
        // addImage returned.
        assertEquals(download.toString(), shadowOf(activity).getResultIntent().getStringExtra("img_uri"));
    }

    @Test
    public void emptyGalleryShowsItsNoImagesText() throws Exception {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView folders = activity.findViewById(R.id.folders_recycler_view);
        idleUntil(() -> folders.getAdapter() != null);

        assertEquals(0, folders.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_no_gallery_image).getVisibility());
    }

    @Test
    public void twoFoldersOfTheSameNameAreBothListed() throws Exception {
        store.addImage("1", "Camera", 100, solid(40, 40, Color.RED));
        // The two images share a display name but have different first arguments. Both albums are
        // counted, so albums are not merged by name.
        store.addImage("2", "Camera", 200, solid(40, 40, Color.BLUE));

        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView folders = activity.findViewById(R.id.folders_recycler_view);
        idleUntil(() -> folders.getAdapter() != null);

        assertEquals(2, folders.getAdapter().getItemCount());
    }
}
