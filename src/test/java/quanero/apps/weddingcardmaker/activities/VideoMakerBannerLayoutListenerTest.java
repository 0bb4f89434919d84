/*
 * Checks how InvitationVideoMakerActivity sizes its card container after layout for two card
 * modes, and that the banner stays hidden. start builds the activity with a mode in the "value"
 * extra and a drawable in "selected_image", then idles the main looper. That idle lets the
 * post-layout sizing run before the layout params are read.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import quanero.apps.weddingcardmaker.R;

@RunWith(RobolectricTestRunner.class)
public class VideoMakerBannerLayoutListenerTest {

    private InvitationVideoMakerActivity start(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvitationVideoMakerActivity.class);
        // The mode number picks the card shape: 2 is the portrait case and 3 the square case in
        // the tests below.
        intent.putExtra("value", mode);
        intent.putExtra("selected_image", R.drawable.square_1);
        ActivityController<InvitationVideoMakerActivity> controller = Robolectric.buildActivity(InvitationVideoMakerActivity.class, intent).setup();
        // The container is sized from the measured layout, so the params are final only after the
        // posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void portraitCardIsThreeByFiveWithinTheMeasuredContainer() {
        // Mode 2 is expected to produce a 3:5 portrait card.
        InvitationVideoMakerActivity activity = start(2);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) InvitationVideoMakerActivity.getStickerContainer(activity).getLayoutParams();
        // 320 px wide screen: 320 * 5/3 = 533 is taller than the space left, so the height is
        // capped to the container and the width is three fifths of it.
        assertTrue(params.height < screenWidth * 5 / 3);
        // Integer maths matches the code under test: the width is height * 3 / 5, truncated, not a
        // rounded ratio.
        assertEquals(params.height * 3 / 5, params.width);
        // The banner container is expected to be gone, so its space is not taken from the card's
        // height.
        assertEquals(View.GONE, InvitationVideoMakerActivity.getBannerContainer(activity).getVisibility());
        // The card sits directly above the bottom bar, which is what caps its height.
        assertEquals(R.id.bottom_linear_layout, params.getRule(RelativeLayout.ABOVE));
    }

    @Test
    public void squareCardIsAsWideAsTheScreen() {
        InvitationVideoMakerActivity activity = start(3);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) InvitationVideoMakerActivity.getStickerContainer(activity).getLayoutParams();
        // For a square card both sides equal the screen width; there is no container cap in this
        // case.
        assertEquals(screenWidth, params.width);
        assertEquals(screenWidth, params.height);
    }
}
