/*
 * Exercises CropImageActivity on photos stored in TestMediaStore: dragging the photo before
 * saving, replacing it through the gallery, and the long-press prompt. Each test opens the
 * activity with the photo's content Uri in crop_imagePath and waits until the square preview has a
 * positive, equal width and height. It then drives the activity with clicks or synthetic touches,
 * and reads the saved PNG back from the path in the final extra.
 */
package quanero.apps.weddingcardmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quanero.apps.weddingcardmaker.TestMediaStore.halves;
import static quanero.apps.weddingcardmaker.TestMediaStore.idleUntil;
import static quanero.apps.weddingcardmaker.TestMediaStore.solid;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.custom_gallery.GalleryActivity;
import quanero.apps.weddingcardmaker.TestMediaStore;

/**
 * NATIVE graphics mode is needed for the pixel checks on the saved PNGs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    private Application app;
    private TestMediaStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh provider for each test, so ids and rows from one test never reach another.
        store = TestMediaStore.install();
    }

    private static void touch(View target, int action, float x, float y) {
        // Down time and event time are the same instant; recycle returns the event to the pool
        // once the target has handled it.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pannedPhotoIsSavedInTheCircleWithFrameAsResult3() throws Exception {
        // Left half red, right half blue: centred in the square, the seam runs down the middle.
        Uri photo = store.addImage("1", "Camera", 1, halves(400, 200));
        Intent intent = new Intent(app, CropImageActivity.class)
                .putExtra("crop_imagePath", photo.toString())
                .putExtra("image_no", 1);
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        View square = activity.findViewById(R.id.my_view_relative_layout);
        idleUntil(() -> square.getWidth() > 0 && square.getWidth() == square.getHeight());
        int size = square.getWidth();

        // Drag the photo a quarter of the square to the right: the seam moves to 3/4.
        touch(square, MotionEvent.ACTION_DOWN, size / 2f, size / 2f);
        // The drag is split into two moves of an eighth each, ending a quarter of the size to the
        // right of where it started.
        touch(square, MotionEvent.ACTION_MOVE, size / 2f + size / 8f, size / 2f);
        touch(square, MotionEvent.ACTION_MOVE, size / 2f + size / 4f, size / 2f);
        touch(square, MotionEvent.ACTION_UP, size / 2f + size / 4f, size / 2f);

        activity.findViewById(R.id.ib_done).performClick();
        idleUntil(activity::isFinishing);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra("final");
        assertEquals(new File(activity.getCacheDir(), "result3.png").getAbsolutePath(), path);

        Bitmap saved = TestMediaStore.readPng(path);
        assertEquals(size, saved.getWidth());
        assertEquals(size, saved.getHeight());
        // Default shape is the circle: the photo inside (red left of the moved seam), nothing in the corners.
        assertEquals(Color.RED, saved.getPixel(size * 5 / 8, size / 2));
        // 7/8 minus 1/16 is 13/16 of the size (325 for 400): right of the moved seam, and 5/16
        // from the centre, inside the circle's radius of one half.
        assertEquals(Color.BLUE, saved.getPixel(size * 7 / 8 - size / 16, size / 2));
        // Both corners lie outside the circle, so they stay transparent.
        assertEquals(0, Color.alpha(saved.getPixel(2, 2)));
        assertEquals(0, Color.alpha(saved.getPixel(size - 3, size - 3)));
    }

    @Test
    public void galleryButtonRepicksThePhoto() throws Exception {
        Uri red = store.addImage("1", "Camera", 1, solid(120, 120, Color.RED));
        Uri green = store.addImage("1", "Camera", 2, solid(120, 120, Color.GREEN));
        Intent intent = new Intent(app, CropImageActivity.class).putExtra("crop_imagePath", red.toString());
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        View square = activity.findViewById(R.id.my_view_relative_layout);
        idleUntil(() -> square.getWidth() > 0 && square.getWidth() == square.getHeight());

        activity.findViewById(R.id.ib_gallery).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), started.intent.getComponent().getClassName());
        // The long-press route below must start the gallery with this same request code.
        assertEquals(10012, started.requestCode);
        // Answers as the gallery does, with the new photo's Uri in img_uri.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("img_uri", green.toString()));
        // With a condition that is already true the loop is skipped, and only the final idle runs,
        // letting the activity load the new photo.
        idleUntil(() -> true);

        activity.findViewById(R.id.ib_done).performClick();
        idleUntil(activity::isFinishing);
        String path = shadowOf(activity).getResultIntent().getStringExtra("final");
        // No image_no: the second slot.
        assertEquals(new File(activity.getCacheDir(), "result5.png").getAbsolutePath(), path);
        Bitmap saved = TestMediaStore.readPng(path);
        // Green at the centre shows that the second photo replaced the first.
        assertEquals(Color.GREEN, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
    }

    @Test
    public void longPressOnThePhotoOffersAnotherOne() throws Exception {
        Uri red = store.addImage("1", "Camera", 1, solid(120, 120, Color.RED));
        Intent intent = new Intent(app, CropImageActivity.class).putExtra("crop_imagePath", red.toString());
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        View square = activity.findViewById(R.id.my_view_relative_layout);
        idleUntil(() -> square.getWidth() > 0 && square.getWidth() == square.getHeight());

        touch(square, MotionEvent.ACTION_DOWN, 20, 20);
        // Moving the clock past the long-press timeout, with 100 ms to spare, lets the view's
        // pending long-press callback fire before the up event arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(square, MotionEvent.ACTION_UP, 20, 20);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Choosing yes leads to the gallery with the same request code as the gallery button.
        dialog.findViewById(R.id.yes).performClick();
        assertEquals(10012, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
