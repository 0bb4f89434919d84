/*
 * Acts only on release, passing the fixed direction code FLIP_HORIZONTALLY to
 * StickerView2.flipCurrent; down and move do nothing, so each release flips once.
 */
package sticker;

import android.view.MotionEvent;

/** Flip handle: on release mirrors the selected sticker horizontally. */
public class FlipAction implements ItemTouchListener {
    private static final int FLIP_HORIZONTALLY = 1;

    @Override
    public void onTouchDown(StickerView2 view, MotionEvent event) {
    }

    @Override
    public void onTouchUp(StickerView2 view, MotionEvent event) {
        view.flipCurrent(FLIP_HORIZONTALLY);
    }

    @Override
    public void onTouchMove(StickerView2 view, MotionEvent event) {
    }
}
