/*
 * Exercises the portrait hand-crop activity. It loads a solid red photo from TestMediaStore,
 * traces an outline on the CropView with synthetic touches, presses OK, and reads the PNG that the
 * activity writes to finalResult.png in the cache directory and returns under "final_hand_crop".
 * The static helpers cropView and traceSquare are shared with the landscape test. setUp deletes
 * any earlier result file, so a saved file can only come from the current test.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quanero.apps.weddingcardmaker.TestMediaStore.idleUntil;
import static quanero.apps.weddingcardmaker.TestMediaStore.solid;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import quanero.apps.weddingcardmaker.CropView;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TestMediaStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandCropImageActivityTest {

    private Application app;
    private TestMediaStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = TestMediaStore.install();
        // Removing the previous result keeps a stale file from passing the size checks of a later
        // test.
        new File(app.getCacheDir(), "finalResult.png").delete();
    }

    /**
     * Returns null instead of failing, so idleUntil can keep polling while the activity is still
     * adding the view.
     */
    static CropView cropView(Activity activity) {
        ViewGroup relative = activity.findViewById(R.id.relative);
        for (int i = 0; i < relative.getChildCount(); i++) {
            if (relative.getChildAt(i) instanceof CropView) return (CropView) relative.getChildAt(i);
        }
        return null;
    }

    private static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each call sends one event whose down time equals its event time; gestures are built by
        // calling this in sequence.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Traces the outline of the square [left, left+side]² with 4 points per edge; lifting closes it. */
    static void traceSquare(View view, int left, int side) {
        // Corners in drawing order are top-left, top-right, bottom-right and bottom-left; x and y
        // both start at left, so the square sits on the diagonal.
        int[][] corners = {{left, left}, {left + side, left}, {left + side, left + side}, {left, left + side}};
        touch(view, MotionEvent.ACTION_DOWN, left, left);
        for (int c = 0; c < 4; c++) {
            int[] from = corners[c];
            int[] to = corners[(c + 1) % 4];
            // s runs 1..4, so each edge adds its quarter points and ends on the next corner; e.g.
            // left 40 and side 60 give x 55, 70, 85, 100 along the top edge, 16 moves in all.
            for (int s = 1; s <= 4; s++) {
                touch(view, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * s / 4f, from[1] + (to[1] - from[1]) * s / 4f);
            }
        }
        // Lifts a few pixels from the start, at (left+1, left+5), so the path ends close to where
        // it began.
        touch(view, MotionEvent.ACTION_UP, left + 1, left + 5);
    }

    @Test
    public void tracedPartIsSavedTrimmedToTheOutline() throws Exception {
        Uri photo = store.addImage("1", "Camera", 1, solid(200, 200, Color.RED));
        Intent intent = new Intent(app, HandCropImageActivity.class).putExtra("hand_crop_imagePath", photo.toString());
        HandCropImageActivity activity = Robolectric.buildActivity(HandCropImageActivity.class, intent).setup().get();
        idleUntil(() -> cropView(activity) != null && cropView(activity).getWidth() > 0);
        CropView view = cropView(activity);
        // A view wider than 150 px is needed so the square from 40 to 100 fits inside it.
        assertTrue(view.getWidth() > 150);

        traceSquare(view, 40, 60);
        activity.findViewById(R.id.ib_ok).performClick();
        idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("final_hand_crop");
        assertEquals(new File(activity.getCacheDir(), "finalResult.png").getAbsolutePath(), path);
        Bitmap saved = TestMediaStore.readPng(path);
        // The 60 px outline plus its soft edge (8 px blur: under 16 px a side), not the whole picture.
        assertTrue("width " + saved.getWidth(), saved.getWidth() >= 60 && saved.getWidth() <= 92);
        assertTrue("height " + saved.getHeight(), saved.getHeight() >= 60 && saved.getHeight() <= 92);
        // Less than half the view width shows the result was trimmed to the outline and is not the
        // whole image.
        assertTrue(saved.getWidth() < view.getWidth() / 2);
        int middle = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // The centre pixel is fully opaque red: inside the outline the source colour is untouched
        // by the soft edge.
        assertEquals(255, Color.alpha(middle));
        assertEquals(255, Color.red(middle));
    }

    @Test
    public void outlineAwayFromTheCornerCropsOnlyWhatItEncloses() throws Exception {
        Uri photo = store.addImage("1", "Camera", 1, solid(200, 200, Color.RED));
        Intent intent = new Intent(app, HandCropImageActivity.class).putExtra("hand_crop_imagePath", photo.toString());
        HandCropImageActivity activity = Robolectric.buildActivity(HandCropImageActivity.class, intent).setup().get();
        idleUntil(() -> cropView(activity) != null && cropView(activity).getWidth() > 0);
        CropView view = cropView(activity);

        // a 40 px square traced by its corners, lifted at the last one (too few points to be closed)
        touch(view, MotionEvent.ACTION_DOWN, 100, 60);
        touch(view, MotionEvent.ACTION_MOVE, 140, 60);
        touch(view, MotionEvent.ACTION_MOVE, 140, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        // Even unclosed, the crop must stay within the 40 px box plus its soft edge, 40 + 2 × 16 =
        // 72, hence the bound below.
        activity.findViewById(R.id.ib_ok).performClick();
        idleUntil(activity::isFinishing);

        Bitmap saved = TestMediaStore.readPng(shadowOf(activity).getResultIntent().getStringExtra("final_hand_crop"));
        assertTrue("width " + saved.getWidth(), saved.getWidth() <= 72);
        assertTrue("height " + saved.getHeight(), saved.getHeight() <= 72);
    }
}
