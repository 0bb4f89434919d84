package gesture;

import android.view.MotionEvent;
import android.view.View;

/**
 * Makes a view draggable with one finger. A view that implements {@link GestureCallback} is told
 * when a drag starts, moves and ends.
 */
public class GestureAttacher {

    private boolean enabled = true;
    private float downRawX;
    private float downRawY;
    private float startX;
    private float startY;

    public GestureAttacher setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /** Returns the touch listener to set on the view. */
    public View.OnTouchListener attachTo(View view) {
        return (v, event) -> {
            if (!enabled) {
                return false;
            }
            GestureCallback callback = view instanceof GestureCallback ? (GestureCallback) view : null;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    startX = view.getX();
                    startY = view.getY();
                    if (callback != null) {
                        callback.onTouchDown(view);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    view.setX(startX + event.getRawX() - downRawX);
                    view.setY(startY + event.getRawY() - downRawY);
                    if (callback != null) {
                        callback.onTouchMove(view);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (callback != null) {
                        callback.onTouchUp(view);
                    }
                    return true;
                default:
                    return true;
            }
        };
    }

    public interface GestureCallback {
        void onTouchDown(View view);

        void onTouchUp(View view);

        void onTouchMove(View view);
    }
}
