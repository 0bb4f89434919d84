/*
 * Pairs a drawable with a touch action and a centre point that StickerView2 sets through setX and
 * setY. Drawing is split in two. The circle is painted at (x, y) in view coordinates, while the
 * icon goes through the matrix from TransformableItem, so the two line up only when that matrix
 * places the icon over (x, y). Touch callbacks forward to the action and are ignored when none is
 * set.
 */
package sticker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/**
 * A corner handle of the selected sticker in StickerView2: an icon drawn through its own matrix
 * over a circle, with its centre (x, y) in view coordinates used for hit testing. Touches on it
 * are passed to its action.
 */
public class StickerHandle extends TransformableItem {

    /** Hit radius in pixels; StickerView2 accepts touches within twice this distance. */
    private static final float DEFAULT_RADIUS = 30f;

    private final Drawable icon;
    private final int type;
    private float x;
    private float y;
    /**
     * There is no setter, so every handle keeps the default hit radius.
     */
    private float radius = DEFAULT_RADIUS;
    private ItemTouchListener action;

    public StickerHandle(Drawable icon, int type) {
        this.icon = icon;
        this.type = type;
        if (icon != null) {
            icon.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    public void setAction(ItemTouchListener action) {
        this.action = action;
    }

    public ItemTouchListener getAction() {
        return action;
    }

    public int getType() {
        return type;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public int getWidth() {
        // Falls back to 60 px, twice the radius, when there is no icon or the drawable reports no
        // intrinsic size (-1).
        return icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (2 * DEFAULT_RADIUS);
    }

    @Override
    public int getHeight() {
        return icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (2 * DEFAULT_RADIUS);
    }

    @Override
    public Drawable getDrawable() {
        return icon;
    }

    /** The circle under the icon uses the given paint (the view's border paint). */
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawCircle(x, y, radius, paint);
        draw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        if (icon == null) {
            return;
        }
        // save and restore keep the handle's matrix from affecting anything drawn after it.
        canvas.save();
        canvas.concat(getMatrix());
        // Bounds are reapplied on every draw, so the icon always fills getWidth by getHeight.
        icon.setBounds(0, 0, getWidth(), getHeight());
        icon.draw(canvas);
        canvas.restore();
    }

    public void onDown(StickerView2 view, MotionEvent event) {
        if (action != null) {
            action.onTouchDown(view, event);
        }
    }

    public void onMove(StickerView2 view, MotionEvent event) {
        if (action != null) {
            action.onTouchMove(view, event);
        }
    }

    public void onUp(StickerView2 view, MotionEvent event) {
        if (action != null) {
            action.onTouchUp(view, event);
        }
    }
}
