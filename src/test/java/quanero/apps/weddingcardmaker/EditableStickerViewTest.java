/*
 * Robolectric tests of EditableStickerView on a 600 by 1000 canvas. setUp builds each one fresh,
 * with a 200 by 200 bitmap and one draw pass. The listener records each callback's name in calls,
 * and assertions look for names, not exact sequences. Positions are read back through corner,
 * which maps the bitmap's own corners through the view's current matrix. That way the checks hold
 * for whatever scale and translation the view chooses.
 */
package quanero.apps.weddingcardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** An image sticker on the canvas (placement on the card, move). */
@RunWith(RobolectricTestRunner.class)
public class EditableStickerViewTest {

    private EditableStickerView view;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RelativeLayout canvas = new RelativeLayout(activity);
        activity.setContentView(canvas);
        // a 600x1000 card, wider than the 320 px test display
        view = new EditableStickerView(activity, 600, 1000, 2);
        canvas.addView(view, new RelativeLayout.LayoutParams(600, 1000));
        view.setOperationListener(new EditableStickerView.OperationListener() {
            @Override public void onChanged(EditableStickerView sticker) { calls.add("changed"); }
            @Override public void onFlip(EditableStickerView sticker) { calls.add("flip"); }
            @Override public void onDelete() { calls.add("delete"); }
            @Override public void onFlipBitmap(Bitmap bitmap) { calls.add("edit"); }
        });
        view.setBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        // Draws once into an off-screen bitmap the size of the card before any test reads the
        // matrix.
        view.draw(new Canvas(Bitmap.createBitmap(600, 1000, Bitmap.Config.ARGB_8888)));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sends the event straight to onTouchEvent, bypassing dispatchTouchEvent and the parent.
        // Then it recycles the event, since obtain takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    /** Corner of the drawn image: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. */
    private float[] corner(int i) {
        // Index parity picks x and i < 2 picks y. For example, 3 gives {200, 200}, the bitmap's
        // bottom-right in its own pixels, which mapPoints rewrites in place as view coordinates.
        float[] p = {i % 2 == 0 ? 0 : 200, i < 2 ? 0 : 200};
        view.getCurrentMatrix().mapPoints(p);
        return p;
    }

    @Test
    public void newStickerIsCentredOnTheCardAtHalfSize() {
        float[] a = corner(0), d = corner(3);
        // The centre x is the mean of opposite corners, and 300 is half the 600-wide card. The
        // width of 100 is half the 200 px bitmap; both are checked within half a pixel.
        assertEquals(300f, (a[0] + d[0]) / 2, 0.5f);
        assertEquals(100f, d[0] - a[0], 0.5f);
    }

    // On an xhdpi screen, with the handle icons decoded at its density (native graphics): they
    // must leave the middle of the 100 px sticker free.
    @Test
    @Config(qualifiers = "xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dragMovesTheSticker() {
        float[] a = corner(0), d = corner(3);
        // Presses the image's centre, away from the corners where handles sit.
        float cx = (a[0] + d[0]) / 2, cy = (a[1] + d[1]) / 2;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx + 50, cy + 20);
        touch(MotionEvent.ACTION_UP, cx + 50, cy + 20);
        // A drag of 50 by 20 must move the top-left corner by exactly that amount, with no change
        // in scale.
        assertEquals(a[0] + 50, corner(0)[0], 0.5f);
        assertEquals(a[1] + 20, corner(0)[1], 0.5f);
        assertTrue(calls.toString(), calls.contains("changed"));
    }

    // A sticker out of edit shows no handles, and its corners do not act as them.
    @Test
    public void hiddenHandlesDoNotAct() {
        // With edit mode off, a tap on the top-right corner must not raise onDelete.
        view.setInEdit(false);
        float[] closeCorner = corner(1);
        touch(MotionEvent.ACTION_DOWN, closeCorner[0], closeCorner[1]);
        touch(MotionEvent.ACTION_UP, closeCorner[0], closeCorner[1]);
        assertFalse(calls.toString(), calls.contains("delete"));
    }

    // Out of memory on every decode: the fallbacks give up quietly, the app does not crash.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void decodeOutOfMemoryTwiceIsOnlyPrinted() {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // A Resources subclass whose openRawResource throws OutOfMemoryError on every call. A
        // ContextWrapper returns it in place of the application's resources, so every decode the
        // view tries fails.
        Resources noMemory = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id, TypedValue value) {
                throw new OutOfMemoryError();
            }
        };
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return noMemory;
            }
        };
        // Passes only if setImageResource returns without the error escaping; there is no
        // assertion.
        new EditableStickerView(context, 600, 1000, 2).setImageResource(R.drawable.sticker1);
    }
}
