/*
 * Robolectric tests that drive StickerView2 with synthetic MotionEvents on a 1000 by 1000 view and
 * record each listener callback by name in calls. setUp adds one TextSticker, draws once so the
 * handles are placed, and then clears calls, so each test sees only its own events. corner() turns
 * a handle index into a point from computeCornerPoints, and touch() and tap() dispatch events
 * through the view as a finger would. The last two tests use StickerView instead, each laid out in
 * a RelativeLayout of its own.
 */
package sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The handles of StickerView2 reach its listener (flip, resize). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerView2Test {

    private StickerView2 view;
    private TextSticker sticker;
    /**
     * Callbacks are kept in the order they arrive, but the tests check only membership, not order.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        view = new StickerView2(activity);
        activity.setContentView(view);
        // The view is measured and laid out by hand, so it has its full size before the sticker is
        // aligned in it.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
        view.setOnStickerOperationListener(new StickerView2.StickerOperationListener() {
            @Override public void onStickerReleased(TransformableItem s) { calls.add("released"); }
            @Override public void onStickerTapped(TransformableItem s) { calls.add("tapped"); }
            @Override public void onStickerSelected(TransformableItem s) { calls.add("selected"); }
            @Override public void onStickerEditRequested() { calls.add("edit"); }
            @Override public void onStickerScaled(TransformableItem s) { calls.add("scaled"); }
            @Override public void onStickerFlipped(TransformableItem s) { calls.add("flipped"); }
            @Override public void onStickerDoubleTapped(TransformableItem s) { calls.add("doubleTapped"); }
            @Override public void onStickerAdded(TransformableItem s) { calls.add("added"); }
            @Override public void onStickerRemoved(TransformableItem s) { calls.add("removed"); }
        });
        sticker = new TextSticker(activity, 400, 100, 20);
        sticker.setText("Anna weds Ben");
        sticker.applyChanges();
        view.alignSticker(5, sticker, 2, "Center", 0);
        // There is exactly one sticker and it is the selected one, so the handles are drawn around
        // it.
        assertEquals(1, view.getStickersCount());
        assertSame(sticker, view.getCurrentSticker());
        draw(); // places the handles around the selection
        calls.clear();
    }

    private void draw() {
        // Draws into an off-screen bitmap of the view's size; nothing is shown on screen.
        view.draw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)));
    }

    /** Corner i of the selected sticker in view coordinates: 0 edit, 1 delete, 2 flip, 3 resize. */
    private float[] corner(int i) {
        float[] pts = new float[8];
        view.computeCornerPoints(sticker, pts);
        // pts holds x,y pairs for the four corners, so corner 3 is pts[6], pts[7].
        return new float[]{pts[2 * i], pts[2 * i + 1]};
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and metaState is 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // The event is recycled after dispatch because it came from the shared pool.
        e.recycle();
    }

    private void tap(float[] p) {
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // A down and an up at one point, with no move between them, read as a tap.
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
    }

    @Test
    public void flipHandleMirrorsTheSticker() {
        float[] before = new float[9];
        sticker.getMatrix().getValues(before);
        tap(corner(2));
        assertTrue(calls.toString(), calls.contains("flipped"));
        float[] after = new float[9];
        sticker.getMatrix().getValues(after);
        // Index 0 of the matrix values is the x scale. Its sign turning over while its size stays
        // the same means a horizontal mirror.
        assertEquals(-before[0], after[0], 1e-4f);
    }

    @Test
    public void resizeHandleScalesAndReportsIt() {
        float[] p = corner(3);
        float[] q = corner(0);
        // The centre is the midpoint of the diagonal from corner 0 to corner 3.
        float cx = (p[0] + q[0]) / 2, cy = (p[1] + q[1]) / 2;
        // The horizontal gap from corner 0 to corner 1 equals the width only while the sticker is
        // not turned.
        float widthBefore = Math.abs(corner(1)[0] - q[0]);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // twice as far from the centre, same direction
        touch(MotionEvent.ACTION_MOVE, cx + 2 * (p[0] - cx), cy + 2 * (p[1] - cy));
        touch(MotionEvent.ACTION_UP, cx + 2 * (p[0] - cx), cy + 2 * (p[1] - cy));
        assertTrue(calls.toString(), calls.contains("scaled"));
        // For example, with corner 3 at (700, 550) and the centre at (500, 500), the finger moves
        // to (900, 600), and the width must double to within 1 px.
        assertEquals(2 * widthBefore, Math.abs(corner(1)[0] - corner(0)[0]), 1f);
    }

    @Test
    public void tapOnTheBodyReportsATapNotAHandle() {
        float[] q = corner(0), p = corner(3);
        // The diagonal midpoint lies inside the body, away from all four handles.
        tap(new float[]{(p[0] + q[0]) / 2, (p[1] + q[1]) / 2});
        assertTrue(calls.toString(), calls.contains("tapped"));
        // A tap on the body also reports a selection.
        assertNotEquals(-1, calls.indexOf("selected"));
        assertTrue(!calls.contains("edit") && !calls.contains("removed"));
    }

    /** A StickerView (the package's image sticker) laid out in a parent of its own. */
    private StickerView stickerView() {
        StickerView sv = new StickerView(view.getContext());
        RelativeLayout parent = new RelativeLayout(view.getContext());
        // The parent is measured and laid out at 1000 by 1000, so sv gets a size and has a height
        // to grow from.
        parent.addView(sv);
        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1000, 1000);
        return sv;
    }

    @Test
    public void stickerViewResizeOnATurnedStickerProjectsTheDrag() {
        StickerView sv = stickerView();
        // The view is turned 30 degrees, so a drag along the screen axes does not run along the
        // sticker's own axes.
        sv.setRotation(30);
        // The resize handle is found by its tag, not by an id.
        View handle = sv.findViewWithTag("scale_iv");
        int height = sv.getHeight();
        long now = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, 40, 0));
        // the drag (30, 40) is 50 long at 23.13 degrees to the sticker's axis: 45 across, 19 down
        assertEquals(height + 2 * 19, sv.getLayoutParams().height);
    }

    @Test
    public void stickerViewRestoresItsSavedTilt() {
        StickerView saved = stickerView();
        // setRatationx stores the tilt, which getComponentInfo then carries over to the next view.
        saved.setRatationx(30);
        StickerView restored = stickerView();
        restored.setComponentInfo(saved.getComponentInfo());
        // Compared exactly: the restored mainImage must have the same rotationX.
        assertEquals(30f, restored.mainImage.getRotationX(), 0f);
    }
}
