/*
 * Does all its work on release and nothing on touch-down or move, so pressing and dragging on the
 * handle has no effect until the finger lifts.
 */
package sticker;

import android.view.MotionEvent;

/** Delete handle: on release removes the selected sticker (onStickerRemoved is reported). */
public class DeleteAction implements ItemTouchListener {
    @Override
    public void onTouchDown(StickerView2 view, MotionEvent event) {
    }

    @Override
    public void onTouchUp(StickerView2 view, MotionEvent event) {
        view.removeCurrentSticker();
    }

    @Override
    public void onTouchMove(StickerView2 view, MotionEvent event) {
    }
}
