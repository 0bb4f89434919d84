/*
 * Passes touches that land outside a dialog's content area on to the dialog as outside events. The
 * hit area is the content view's bounds shifted by the left and top of the rect given at
 * construction. Touches inside it return false, so normal dispatch goes on. Other touches are
 * copied, rewritten and handed to Dialog.onTouchEvent, whose return value is returned.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {
  private final int touchSlop;
  private final Dialog dialog;
  private final int insetLeft;
  private final int insetTop;

  public OutsideTouchListener(Dialog dialog, Rect rect) {
    this.dialog = dialog;
    this.insetLeft = rect.left;
    this.insetTop = rect.top;
    // The scaled window touch slop decides how far outside the window the rewritten event is
    // placed on older API levels.
    touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    View contentView = view.findViewById(android.R.id.content);
    // The content's left and top are offset by the insets, e.g. inset (24, 40) and content at (0,
    // 0) sized 300x200 give the area (24, 40) to (324, 240).
    int left = insetLeft + contentView.getLeft();
    int right = contentView.getWidth() + left;
    int top = insetTop + contentView.getTop();
    int bottom = contentView.getHeight() + top;
    RectF contentRect = new RectF(left, top, right, bottom);
    if (contentRect.contains(motionEvent.getX(), motionEvent.getY())) {
      return false;
    }
    // The copy is what gets rewritten, so the event passed in keeps its action and location.
    MotionEvent event = MotionEvent.obtain(motionEvent);
    // A release outside the content becomes ACTION_OUTSIDE. Below API 28 the event is turned
    // into an ACTION_DOWN moved beyond the touch slop, so that no view is affected by it.
    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
      event.setAction(MotionEvent.ACTION_OUTSIDE);
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      event.setAction(MotionEvent.ACTION_DOWN);
      event.setLocation(-(touchSlop + 1), -(touchSlop + 1));
    }
    view.performClick();
    return dialog.onTouchEvent(event);
  }
}
