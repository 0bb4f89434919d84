/*
 * Robolectric tests for SelectShapeActivity. start() launches it with the video_creation flag and
 * advances the main looper 3 s so the delayed reveal has finished. click() taps a shape button,
 * idles, and checks that ShapeImagesActivityDownloadMain was started with main=true. The tests pin
 * the key each shape sends (square 3, vertical 2, horizontal 1). They also check that video mode
 * leaves horizontal invisible and forwards its flag, and that Back finishes.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import quanero.apps.weddingcardmaker.R;

@RunWith(RobolectricTestRunner.class)
public class SelectShapeActivityTest {

    private SelectShapeActivity start(boolean video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectShapeActivity.class)
                .putExtra("video_creation", video);
        ActivityController<SelectShapeActivity> controller =
                Robolectric.buildActivity(SelectShapeActivity.class, intent).setup();
        // the reveal starts 20 ms after create; each bump animation then runs to its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return controller.get();
    }

    /**
     * Idles after the click so a start posted to the main looper, not only an immediate one, is
     * seen by getNextStartedActivity.
     */
    private Intent click(SelectShapeActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ShapeImagesActivityDownloadMain.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("main", false));
        return next;
    }

    @Test
    public void revealThenEachShapeOpensTheGridWithItsKey() {
        SelectShapeActivity activity = start(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_main_square).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_main_vertical).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_main_horizontal).getVisibility());

        Intent square = click(activity, R.id.ib_main_square);
        assertEquals(3, square.getIntExtra("key", -1));
        // The lookup defaults to true, so reading false proves the activity put false explicitly
        // rather than leaving the extra out.
        assertEquals(false, square.getBooleanExtra("video_creation", true));
        assertEquals(2, click(activity, R.id.ib_main_vertical).getIntExtra("key", -1));
        // horizontal goes through the interstitial stand-in, which calls back at once
        assertEquals(1, click(activity, R.id.ib_main_horizontal).getIntExtra("key", -1));
    }

    @Test
    public void videoModeRevealsSquareAndVerticalAndForwardsTheFlag() {
        SelectShapeActivity activity = start(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_main_vertical).getVisibility());
        // INVISIBLE rather than GONE: in video mode the horizontal button keeps its place but is
        // not revealed.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ib_main_horizontal).getVisibility());
        // The default here is false, so true can only come from the flag being forwarded.
        assertTrue(click(activity, R.id.ib_main_vertical).getBooleanExtra("video_creation", false));
    }

    @Test
    public void backFinishes() {
        SelectShapeActivity activity = start(false);
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
