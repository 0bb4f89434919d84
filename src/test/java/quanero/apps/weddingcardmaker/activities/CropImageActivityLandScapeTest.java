/*
 * Checks in landscape that the mask chosen in CropImageActivityLandScape decides which pixels the
 * saved image keeps. saveWithShape opens the activity on a stored red photo, waits for the square
 * preview to be laid out, presses a shape and then done, and reads back the PNG named in the
 * result. The test saves once with the square and once with the ellipse, then compares one corner
 * point and the centre of the two results.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static quanero.apps.weddingcardmaker.TestMediaStore.idleUntil;
import static quanero.apps.weddingcardmaker.TestMediaStore.solid;

import android.app.Activity;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.TestMediaStore;

/**
 * NATIVE graphics mode draws real pixels into bitmaps, so saved images can be compared pixel by
 * pixel; the land qualifier starts each activity in a landscape configuration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class CropImageActivityLandScapeTest {

    /** Saves the photo with the given shape button and returns the saved square. */
    private static Bitmap saveWithShape(Uri photo, int shapeButtonId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivityLandScape.class)
                .putExtra("crop_imagePath", photo.toString());
        CropImageActivityLandScape activity = Robolectric.buildActivity(CropImageActivityLandScape.class, intent).setup().get();
        View square = activity.findViewById(R.id.my_view_relative_layout);
        // Saving before layout would crop a zero-sized view, so the wait requires a positive width
        // equal to the height.
        idleUntil(() -> square.getWidth() > 0 && square.getWidth() == square.getHeight());

        activity.findViewById(shapeButtonId).performClick();
        activity.findViewById(R.id.ib_done).performClick();
        idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("final");
        // The intent carries no image_no, and in that case the activity writes result5.png.
        assertEquals(new File(activity.getCacheDir(), "result5.png").getAbsolutePath(), path);
        // Decoded at once, because the next call writes the same file over again.
        Bitmap saved = TestMediaStore.readPng(path);
        assertEquals(square.getWidth(), saved.getWidth());
        return saved;
    }

    @Test
    public void theChosenMaskLimitsTheSavedPixels() throws Exception {
        Uri photo = TestMediaStore.install()
                .addImage("1", "Camera", 1, solid(300, 300, Color.RED));

        // Button 12 is the plain square, button 7 the wide ellipse.
        Bitmap square = saveWithShape(photo, R.id.shape_button12);
        Bitmap ellipse = saveWithShape(photo, R.id.shape_button7);
        int size = square.getWidth();
        // A point inside the square but outside the ellipse (normalised -0.75, -0.65).
        int x = (int) (size * 0.125f);
        // With a size of 400, the point is (50, 70).
        int y = (int) (size * 0.175f);

        assertEquals(Color.RED, square.getPixel(x, y));
        // An alpha of 0 shows that the ellipse mask cleared this pixel while the square kept it.
        assertEquals(0, Color.alpha(ellipse.getPixel(x, y)));
        assertEquals(Color.RED, ellipse.getPixel(size / 2, size / 2));
    }
}
