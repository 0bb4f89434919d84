/*
 * Checks the landscape hand-crop screen end to end. A solid blue photo is registered in
 * TestMediaStore, the activity opens it from the "hand_crop_imagePath" extra, and a traced square
 * is confirmed with the OK button. The cropView and traceSquare helpers come from
 * HandCropImageActivityTest, so both orientations are traced with the same gestures. One test
 * follows a finished crop to the PNG returned under "final_hand_crop"; the other presses OK with
 * nothing drawn.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quanero.apps.weddingcardmaker.activities.HandCropImageActivityTest.cropView;
import static quanero.apps.weddingcardmaker.activities.HandCropImageActivityTest.traceSquare;
import static quanero.apps.weddingcardmaker.TestMediaStore.idleUntil;
import static quanero.apps.weddingcardmaker.TestMediaStore.solid;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import quanero.apps.weddingcardmaker.CropView;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TestMediaStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandCropImageActivityLandScapeTest {

    @Test
    public void tracedPartIsSavedAndReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestMediaStore store = TestMediaStore.install();
        Uri blue = store.addImage("1", "Camera", 1, solid(150, 150, Color.BLUE));
        Intent intent = new Intent(app, HandCropImageActivityLandScape.class).putExtra("hand_crop_imagePath", blue.toString());
        HandCropImageActivityLandScape activity = Robolectric.buildActivity(HandCropImageActivityLandScape.class, intent).setup().get();
        // Waits until the CropView is added and laid out; traced points sent to a zero-width view
        // would not land on the image.
        idleUntil(() -> cropView(activity) != null && cropView(activity).getWidth() > 0);
        CropView view = cropView(activity);

        // Traces the square from (30,30) to (80,80), 50 px a side.
        traceSquare(view, 30, 50);
        activity.findViewById(R.id.ib_ok).performClick();
        // Saving happens after the click returns, so the test idles until finish() is called
        // before reading the result.
        idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("final_hand_crop");
        assertEquals(new File(activity.getCacheDir(), "finalResult.png").getAbsolutePath(), path);
        Bitmap saved = TestMediaStore.readPng(path);
        // The 50..82 range allows the 50 px outline plus up to 16 px of soft edge in all; the
        // centre pixel must still be the opaque blue of the source.
        assertTrue("width " + saved.getWidth(), saved.getWidth() >= 50 && saved.getWidth() <= 82);
        assertEquals(Color.BLUE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
    }

    @Test
    public void okBeforeDrawingAsksToDrawAndHidesTheSpinner() throws Exception {
        Uri photo = TestMediaStore.install().addImage("1", "Camera", 1, solid(150, 150, Color.BLUE));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HandCropImageActivityLandScape.class)
                .putExtra("hand_crop_imagePath", photo.toString());
        HandCropImageActivityLandScape activity = Robolectric.buildActivity(HandCropImageActivityLandScape.class, intent).setup().get();
        idleUntil(() -> cropView(activity) != null);

        activity.findViewById(R.id.ib_ok).performClick();

        // With no outline, OK is refused: the toast asks the user to draw, the spinner is hidden
        // again and the activity stays open.
        assertEquals(activity.getString(R.string.please_draw), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_main).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
