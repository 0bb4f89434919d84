/*
 * Callback for down, up and move touches on a StickerView2, each passed its MotionEvent.
 */
package sticker;

import android.view.MotionEvent;

public interface ItemTouchListener 
{
	public void onTouchDown(StickerView2 view, MotionEvent event);
	public void onTouchUp(StickerView2 view, MotionEvent event);
	public void onTouchMove(StickerView2 view, MotionEvent event);
}
