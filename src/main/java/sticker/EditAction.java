/*
 * Acts only on release, through StickerView2.notifyEditRequested; touch-down and move are empty,
 * so nothing happens while the handle is held.
 */
package sticker;

import android.view.MotionEvent;

/** Edit handle: on release asks the listener to edit the selected sticker (onStickerEditRequested). */
public class EditAction implements ItemTouchListener {
    @Override
    public void onTouchDown(StickerView2 view, MotionEvent event) {
    }

    @Override
    public void onTouchUp(StickerView2 view, MotionEvent event) {
        view.notifyEditRequested();
    }

    @Override
    public void onTouchMove(StickerView2 view, MotionEvent event) {
    }
}
