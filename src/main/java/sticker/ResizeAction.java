/*
 * Passes every move event to StickerView2.transformCurrentSticker, so the transform follows the
 * finger continuously. On release it reports only when both an operation listener and a current
 * sticker exist; otherwise the release is silent.
 */
package sticker;

import android.view.MotionEvent;

/**
 * Resize handle: dragging scales and rotates the selected sticker about its centre; on release
 * the listener gets onStickerScaled.
 */
public class ResizeAction implements ItemTouchListener {
    @Override
    public void onTouchDown(StickerView2 view, MotionEvent event) {
    }

    @Override
    public void onTouchUp(StickerView2 view, MotionEvent event) {
        if (view.getOnStickerOperationListener() != null && view.getCurrentSticker() != null) {
            view.getOnStickerOperationListener().onStickerScaled(view.getCurrentSticker());
        }
    }

    @Override
    public void onTouchMove(StickerView2 view, MotionEvent event) {
        view.transformCurrentSticker(event);
    }
}
