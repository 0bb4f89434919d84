/*
 * A FrameLayout that draws a list of stickers above its children and lets the user select, drag,
 * pinch-zoom, rotate and flip them. A down on a handle or sticker is intercepted; handleTouchDown
 * records the start point, pivot and the selected sticker's matrix, onTouchMove rebuilds that
 * matrix from the saved copy on each move according to touchMode, and handleTouchUp reports taps,
 * double taps and releases to the listener. drawStickers paints every sticker, then the selected
 * one's border and corner handles, whose drawn positions are what findTouchedHandle tests.
 * Stickers join through placeSticker, which positions and scales them.
 */
package sticker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.StyleableAttrs;

public class StickerView2 extends FrameLayout {

    /**
     * Gesture state set on down and pointer down: DRAG moves the selected sticker, ZOOM_AND_ROTATE
     * pinches it about the two-finger midpoint, DRAG_HANDLE forwards moves to the active handle,
     * and NORMAL ignores moves.
     */
    private static final int TOUCH_MODE_NORMAL = 0;
    private static final int TOUCH_MODE_DRAG = 1;
    private static final int TOUCH_MODE_ZOOM_AND_ROTATE = 2;
    private static final int TOUCH_MODE_DRAG_HANDLE = 3;

    /**
     * Handle types; drawStickers puts edit on the first corner in cornerPoints order, delete on
     * the second, flip on the third and resize on the fourth.
     */
    private static final int HANDLE_EDIT = 0;
    private static final int HANDLE_DELETE = 1;
    private static final int HANDLE_FLIP = 2;
    private static final int HANDLE_RESIZE = 3;

    /**
     * Alignment bits for adjustStickerPosition; top is tested before bottom and left before right,
     * and CENTER has no test of its own, so it takes the centring branches on both axes.
     */
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_TOP = 2;
    private static final int ALIGN_LEFT = 4;
    private static final int ALIGN_RIGHT = 8;
    private static final int ALIGN_BOTTOM = 16;

    /**
     * Bit flags for flipSticker; passing 3 flips both ways.
     */
    private static final int FLIP_HORIZONTALLY = 1;
    private static final int FLIP_VERTICALLY = 2;

    /**
     * Chooses the scale formula in fitSticker: 2 divides the fit ratios by 1.5, 1 multiplies them
     * by 1.6, and any other value widens only the horizontal ratio by 1.5.
     */
    public int scaleMode;
    /**
     * Position of the first pointer at touch down; drags and the tap test measure from it, and
     * findTouchedHandle and findStickerAt hit-test it.
     */
    private float downX;
    private float downY;
    /**
     * Reused on each draw for the selected sticker's four mapped corners as x,y pairs.
     */
    private final float[] cornerPoints = new float[8];
    private final List<TransformableItem> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint();
    private final RectF bounds = new RectF();
    /**
     * Copy of the selected sticker's matrix at touch down; every move restarts from it, so
     * movement is the total since down rather than accumulated per event.
     */
    private final Matrix savedMatrix = new Matrix();
    private final Matrix moveMatrix = new Matrix();
    private final float[] tmpPoints = new float[8];
    private final float[] tmpXY = new float[2];
    private final PointF tmpPointF = new PointF();
    /**
     * Scratch pair shared by isPointInSticker and getMappedCenter; each call overwrites it.
     */
    private final float[] touchPoint = new float[2];
    private final int touchSlop;
    private final boolean bringToFrontOnTouch;
    /**
     * Pivot for zoom and rotate: the selected sticker's mapped centre after a down, replaced by
     * the two-finger midpoint on pointer down. computeStickerCenter and computeTouchMidPoint write
     * into this object and return it.
     */
    private PointF midPoint = new PointF();
    /**
     * Pivot-to-pointer distance and angle at gesture start; later moves scale by their ratio to
     * initialDistance and rotate by their difference from initialAngle.
     */
    private float initialDistance = 0f;
    private float initialAngle = 0f;
    private int touchMode = TOUCH_MODE_NORMAL;
    private StickerOperationListener listener;
    private TransformableItem currentSticker;
    /**
     * When set, touches go to FrameLayout's own handling and no border or handles are drawn.
     */
    private boolean locked;
    /**
     * When set, a drag shifts the sticker back so its centre stays inside the view.
     */
    private boolean constrained;
    private int id;
    private final List<StickerHandle> handles = new ArrayList<>(4);
    /**
     * Handle found at touch down; it receives onDown, onMove and onUp while touchMode is
     * DRAG_HANDLE.
     */
    private StickerHandle activeHandle;
    /**
     * Uptime of the previous touch up of any kind, which sets the start of the double-tap window.
     */
    private long lastTouchTime = 0L;

    /**
     * Target of the runnable that placeSticker posts before layout.
     */
    private void fitStickerNow(TransformableItem sticker, int alignment, float zoom, int cardType, int position) {
        fitSticker(sticker, alignment, zoom, cardType, position);
    }

    /**
     * Ends a one-finger gesture. A handle drag passes the up to its handle; a drag that moved less
     * than touchSlop on both axes is a tap. The time is stored after every up, so a double tap is
     * any tap within 200 ms of the previous up.
     */
    protected void handleTouchUp(MotionEvent event) {
        long now = SystemClock.uptimeMillis();
        if (touchMode == TOUCH_MODE_DRAG_HANDLE) {
            if (activeHandle != null && currentSticker != null) {
                activeHandle.onUp(this, event);
            }
        }
        if (touchMode == TOUCH_MODE_DRAG && Math.abs(event.getX() - downX) < touchSlop &&
                Math.abs(event.getY() - downY) < touchSlop && currentSticker != null) {
            // Clearing DRAG here makes the release check below skip taps, so only real drags
            // report onStickerReleased.
            touchMode = TOUCH_MODE_NORMAL;
            try {
                if (listener != null) {
                    listener.onStickerTapped(currentSticker);
                }
                // a second tap within 200 ms of the last one counts as a double tap
                if ((now - lastTouchTime) < 200) {
                    if (listener != null) {
                        listener.onStickerDoubleTapped(currentSticker);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (touchMode == TOUCH_MODE_DRAG && currentSticker != null) {
            if (listener != null) {
                listener.onStickerReleased(currentSticker);
            }
        }
        touchMode = TOUCH_MODE_NORMAL;
        lastTouchTime = now;
    }

    /**
     * Does nothing for null or for a sticker not in the list, so removeCurrentSticker with no
     * selection is a no-op. Removing the selected sticker clears the selection, which hides its
     * border and handles on the redraw.
     */
    public void removeSticker(TransformableItem tsticker, boolean byUser) {
        if (!stickers.contains(tsticker))
            return;
        try {
            stickers.remove(tsticker);
            if (byUser && listener != null) {
                listener.onStickerRemoved(tsticker);
            }
            if (currentSticker == tsticker) {
                currentSticker = null;
            }
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeCurrentSticker() {
        removeSticker(currentSticker, true);
    }

    /**
     * Translates the sticker to a share of the free space left by its unscaled size; fitSticker
     * calls this before scaling about the view centre. Horizontally, a 1080 px view and a 480 px
     * sticker leave 600 px: left gives 150, right 450, otherwise 300.
     */
    protected void adjustStickerPosition(TransformableItem sticker, int alignment, int cardType, int position) {
        try {
            float width = getWidth();
            float height = getHeight();
            float offsetX = width - sticker.getWidth();
            float offsetY = height - sticker.getHeight();
            // Top alignment takes a fraction of the free space chosen by card type and position, then
            // multiplies by 1.3; negative fractions lift the sticker above the top edge. Card type 1,
            // position 1 with 800 px free gives -160, then -208. Any other card type keeps the full free
            // space before the 1.3.
            if ((alignment & ALIGN_TOP) > 0) {
                if (cardType == 1 || cardType == 3) {
                    if (position == 1)
                        offsetY = ((offsetY / 5f) * -1);
                    else if (position == 2)
                        offsetY = ((offsetY / 25f) * -1);
                    else if (position == 3)
                        offsetY = (offsetY / 6f);
                    else if (position == 5)
                        offsetY = (offsetY * 0.6f);
                    else if (position == 6)
                        offsetY = (offsetY * 0.85f);
                    else
                        offsetY = (offsetY / 4f);
                } else if (cardType == 2) {
                    // Card type 2, position 1 with 800 px free gives -53.3, then -69.3 after the
                    // 1.3.
                    if (position == 1)
                        offsetY = ((offsetY / 15f) * -1);
                    else if (position == 2)
                        offsetY = (offsetY / 11.25f);
                    else if (position == 3)
                        offsetY = (offsetY / 4.35f);
                    else if (position == 5)
                        offsetY = (offsetY * 0.55f);
                    else if (position == 6)
                        offsetY = (offsetY * 0.73f);
                    else
                        offsetY = (offsetY / 4f);
                }
                offsetY = (offsetY * 1.3f);
            } else if ((alignment & ALIGN_BOTTOM) > 0) {
                // Bottom puts three quarters of the free height above the sticker: 800 px free
                // gives 600; with neither bit it is half, 400.
                offsetY = (offsetY * 0.75f);
            } else {
                offsetY = offsetY / 2;
            }
            if ((alignment & ALIGN_LEFT) > 0) {
                offsetX = offsetX / 4;
            } else if ((alignment & ALIGN_RIGHT) > 0) {
                offsetX = (offsetX * 0.75f);
            } else {
                offsetX = offsetX / 2;
            }
            sticker.getMatrix().postTranslate(offsetX, offsetY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void transformCurrentSticker(MotionEvent event) {
        transformSticker(currentSticker, event);
    }

    /**
     * One-pointer scale and rotate about midPoint: the sticker grows by the ratio of the pointer's
     * distance from midPoint now to that at touch down. A down 100 px from the centre dragged out
     * to 200 px doubles it; moving from 30° to 45° around it turns it 15°. Like onTouchMove, it
     * rebuilds from savedMatrix on each call.
     */
    public void transformSticker(TransformableItem sticker, MotionEvent event) {
        if (sticker != null) {
            try {
                float newDistance = distance(midPoint.x, midPoint.y, event.getX(), event.getY());
                float newRotation = angle(midPoint.x, midPoint.y, event.getX(), event.getY());
                moveMatrix.set(savedMatrix);
                moveMatrix.postScale(newDistance / initialDistance, newDistance / initialDistance, midPoint.x, midPoint.y);
                moveMatrix.postRotate(newRotation - initialAngle, midPoint.x, midPoint.y);
                sticker.setMatrix(moveMatrix);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only "Center" and "Top" are recognised, ignoring case; any other value adds nothing. zoom is
     * passed on as fitSticker's zoom divisor.
     */
    public void alignSticker(float zoom, TransformableItem sticker, int cardType, String align, int position) {
        if (align.equalsIgnoreCase("Center")) {
            placeSticker(sticker, ALIGN_CENTER, zoom, cardType, position);
        } else if (align.equalsIgnoreCase("Top")) {
            placeSticker(sticker, ALIGN_TOP, zoom, cardType, position);
        }
    }

    /**
     * Before layout the view's size is 0, which would give fitSticker a scale of 0, so the fit is
     * posted to run later on the UI thread.
     */
    public void placeSticker(TransformableItem sticker, int alignment, float zoom, int cardType, int position) {
        if (ViewCompat.isLaidOut(this)) {
            fitSticker(sticker, alignment, zoom, cardType, position);
        } else {
            post(() -> fitStickerNow(sticker, alignment, zoom, cardType, position));
        }
    }

    /**
     * Positions, then scales by the smaller of the width and height ratios so both fit, divided by
     * zoom, about the view centre. View 1080×1920, drawable 540×960, scaleMode 0: 1620/540 = 3 and
     * 1920/960 = 2, so 2; zoom 2 gives 1. The sticker becomes selected and is appended, so it
     * draws on top and is hit first.
     */
    protected void fitSticker(TransformableItem sticker, int alignment, float zoom, int cardType, int position) {
        try {
            adjustStickerPosition(sticker, alignment, cardType, position);
            float scaleX;
            float scaleY;
            if (scaleMode == 2) {
                scaleX = (float) getWidth() / sticker.getDrawable().getIntrinsicWidth() / 1.5f;
                scaleY = (float) getHeight() / sticker.getDrawable().getIntrinsicHeight() / 1.5f;
            } else if (scaleMode == 1) {
                scaleX = (float) getWidth() / sticker.getDrawable().getIntrinsicWidth() * 1.6f;
                scaleY = (float) getHeight() / sticker.getDrawable().getIntrinsicHeight() * 1.6f;
            } else {
                scaleX = (getWidth() * 1.5f) / sticker.getDrawable().getIntrinsicWidth();
                scaleY = (float) getHeight() / sticker.getDrawable().getIntrinsicHeight();
            }
            float scale = (scaleX > scaleY ? scaleY : scaleX) / zoom;
            sticker.getMatrix().postScale(scale, scale, getWidth() / 2, getHeight() / 2);
            currentSticker = sticker;
            stickers.add(sticker);
            // Raises this whole view among its parent's children.
            bringToFront();
            if (listener != null) {
                listener.onStickerAdded(sticker);
            }
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawStickers(canvas);
    }

    /**
     * Selects the listed item that equals the argument; no redraw is requested, so the border
     * moves on the next draw.
     */
    public void selectSticker(TransformableItem sticker) {
        int index = stickers.indexOf(sticker);
        currentSticker = stickers.get(index);
    }

    /**
     * Euclidean distance in double precision, used for pinch spans and pivot-to-pointer distances.
     */
    protected float distance(float x, float y, float x2, float y2) {
        double x3 = x - x2;
        double y3 = y - y2;
        return (float) Math.sqrt(x3 * x3 + y3 * y3);
    }

    /**
     * Span between pointers 0 and 1; it is 0 when fewer than two are down.
     */
    protected float spacing(MotionEvent event) {
        if (event == null || event.getPointerCount() < 2)
            return 0f;
        float x = event.getX(0);
        float y = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);
        return distance(x, y, x2, y2);
    }

    public TransformableItem getCurrentSticker() {
        return currentSticker;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * The id is kept only in this class's field; this method does not call the superclass.
     */
    @Override
    public void setId(int id) {
        this.id = id;
    }

    public float getMidPoint_X() {
        return midPoint.x;
    }

    public float getMidPoint_Y() {
        return midPoint.y;
    }

    /**
     * Shared working matrix; the next move or transform overwrites it.
     */
    public Matrix getMoveMatrix() {
        return moveMatrix;
    }

    public StickerOperationListener getOnStickerOperationListener() {
        return listener;
    }

    /**
     * The live list in draw order, last topmost; changes made through it affect drawing and hit
     * tests.
     */
    public List<TransformableItem> getStickers() {
        return stickers;
    }

    public int getStickersCount() {
        return stickers.size();
    }

    /**
     * Writes the selected sticker's mapped centre into midPoint and returns that same object, or
     * (0,0) when nothing is selected.
     */
    protected PointF computeStickerCenter() {
        if (currentSticker == null) {
            midPoint.set(0f, 0f);
            return midPoint;
        }
        currentSticker.getMappedCenter(midPoint, tmpXY, touchPoint);
        return midPoint;
    }

    /**
     * Midpoint of pointers 0 and 1, written into midPoint: pointers at (100,200) and (300,400)
     * give (200,300).
     */
    protected PointF computeTouchMidPoint(MotionEvent event) {
        if (event == null || event.getPointerCount() < 2) {
            midPoint.set(0f, 0f);
            return midPoint;
        }
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        midPoint.set(x, y);
        return midPoint;
    }

    /**
     * Direction from the second point to the first in degrees, from -180 to 180: angle(0,0,10,10)
     * is atan2(-10,-10) = -135. A move across ±180 gives a difference near 360, which postRotate
     * turns into the same orientation.
     */
    protected float angle(float x, float y, float x2, float y2) {
        double x3 = x - x2;
        double y3 = y - y2;
        double radians = Math.atan2(y3, x3);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Angle of pointer 0 as seen from pointer 1; it is 0 with fewer than two pointers.
     */
    protected float rotation(MotionEvent event) {
        if (event == null || event.getPointerCount() < 2)
            return 0f;
        float x = event.getX(0);
        float y = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);
        return angle(x, y, x2, y2);
    }

    /**
     * Builds the four handles with their icons and actions. The list order edit, resize, flip,
     * remove is the order findTouchedHandle tries them in; clearing first keeps repeated calls
     * from adding duplicates.
     */
    public void initHandles() {
        try {
            StickerHandle editHandle =
                    new StickerHandle(AppCompatDrawableManager.get().getDrawable(getContext(), R.mipmap.ic_edit),
                            HANDLE_EDIT);
            editHandle.setAction(new EditAction());
            StickerHandle resizeHandle =
                    new StickerHandle(AppCompatDrawableManager.get().getDrawable(getContext(), R.mipmap.ic_resize),
                            HANDLE_RESIZE);
            resizeHandle.setAction(new ResizeAction());
            StickerHandle removeHandle =
                    new StickerHandle(AppCompatDrawableManager.get().getDrawable(getContext(), R.mipmap.ic_cancel),
                            HANDLE_DELETE);
            removeHandle.setAction(new DeleteAction());
            StickerHandle flipHandle =
                    new StickerHandle(AppCompatDrawableManager.get().getDrawable(getContext(), R.mipmap.ic_flip),
                            HANDLE_FLIP);
            flipHandle.setAction(new FlipAction());
            handles.clear();
            handles.add(editHandle);
            handles.add(resizeHandle);
            handles.add(flipHandle);
            handles.add(removeHandle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the handle's centre for hit tests and builds its matrix: rotate the icon about its
     * own centre, then move that centre onto (cx, cy).
     */
    protected void placeHandle(StickerHandle handle, float cx, float cy, float angle) {
        try {
            handle.setX(cx);
            handle.setY(cy);
            handle.getMatrix().reset();
            handle.getMatrix().postRotate(angle, handle.getWidth() / 2, handle.getHeight() / 2);
            handle.getMatrix().postTranslate(cx - handle.getWidth() / 2, cy - handle.getHeight() / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pulls only the mapped centre back into the view, so edges may still hang out. With width
     * 1080, a centre x of 1100 gives deltaX -20 and a centre x of -20 gives +20.
     */
    protected void keepInside(TransformableItem sticker) {
        try {
            int width = getWidth();
            int height = getHeight();
            sticker.getMappedCenter(tmpPointF, tmpXY, touchPoint);
            float deltaX = 0f;
            float deltaY = 0f;
            if (tmpPointF.x > width) {
                deltaX = width - tmpPointF.x;
            } else if (tmpPointF.x < 0) {
                deltaX = -tmpPointF.x;
            }
            if (tmpPointF.y > height) {
                deltaY = height - tmpPointF.y;
            } else if (tmpPointF.y < 0) {
                deltaY = -tmpPointF.y;
            }
            sticker.getMatrix().postTranslate(deltaX, deltaY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No redraw is requested here.
     */
    public void clearSelection() {
        currentSticker = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (locked) {
            return super.onInterceptTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return findTouchedHandle() != null || findStickerAt() != null;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            try {
                bounds.left = left;
                bounds.top = top;
                bounds.right = right;
                bounds.bottom = bottom;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return super.onTouchEvent(event);
        }
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                try {
                    if (!handleTouchDown(event))
                        return false;
                    if (currentSticker != null && listener != null)
                        listener.onStickerSelected(currentSticker);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MotionEvent.ACTION_UP:
                handleTouchUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                try {
                    // A second finger restarts the pinch from its current span, angle and
                    // midpoint; the mode switches only if that finger is on the selected sticker
                    // and the first finger's down point is not on a handle.
                    initialDistance = spacing(event);
                    initialAngle = rotation(event);
                    midPoint = computeTouchMidPoint(event);
                    if (currentSticker != null &&
                            isPointInSticker(currentSticker, event.getX(1), event.getY(1))
                            && findTouchedHandle() == null) {
                        touchMode = TOUCH_MODE_ZOOM_AND_ROTATE;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (touchMode == TOUCH_MODE_ZOOM_AND_ROTATE && currentSticker != null &&
                        listener != null) {
                    listener.onStickerScaled(currentSticker);
                }
                // Back to NORMAL after a finger lifts, so the remaining finger neither drags nor
                // pinches until the next down.
                touchMode = TOUCH_MODE_NORMAL;
                break;
        }
        return true;
    }

    /**
     * Paints all stickers in list order, then, unless locked, the selected sticker's outline and
     * handles. Handle positions are set here, so hit tests use where the handles were last drawn.
     */
    protected void drawStickers(Canvas canvas) {
        try {
            for (int i = 0; i < stickers.size(); i++) {
                TransformableItem sticker = stickers.get(i);
                if (sticker != null) {
                    sticker.draw(canvas);
                }
            }
            if (currentSticker != null && !locked) {
                computeCornerPoints(currentSticker, cornerPoints);
                float x1 = cornerPoints[0];
                float y1 = cornerPoints[1];
                float x2 = cornerPoints[2];
                float y2 = cornerPoints[3];
                float x3 = cornerPoints[4];
                float y3 = cornerPoints[5];
                float x4 = cornerPoints[6];
                float y4 = cornerPoints[7];
                // The lines join corners 1–2, 1–3, 2–4 and 3–4, so corners 1 and 4 are diagonal,
                // as are 2 and 3.
                canvas.drawLine(x1, y1, x2, y2, borderPaint);
                canvas.drawLine(x1, y1, x3, y3, borderPaint);
                canvas.drawLine(x2, y2, x4, y4, borderPaint);
                canvas.drawLine(x4, y4, x3, y3, borderPaint);
                // The edge from corner 3 to corner 4 sets the tilt of the handle icons; with
                // corner 4 straight right of corner 3 the tilt is 0.
                float rotation = angle(x4, y4, x3, y3);
                for (int i = 0; i < handles.size(); i++) {
                    StickerHandle handle = handles.get(i);
                    // each handle sits on the corner that matches its type
                    switch (handle.getType()) {
                        case HANDLE_EDIT:
                            placeHandle(handle, x1, y1, rotation);
                            break;
                        case HANDLE_DELETE:
                            placeHandle(handle, x2, y2, rotation);
                            break;
                        case HANDLE_FLIP:
                            placeHandle(handle, x3, y3, rotation);
                            break;
                        case HANDLE_RESIZE:
                            placeHandle(handle, x4, y4, rotation);
                            break;
                    }
                    handle.draw(canvas, borderPaint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the edit request only while a sticker is selected.
     */
    public void notifyEditRequested() {
        try {
            if (currentSticker != null) {
                if (listener != null) {
                    listener.onStickerEditRequested();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hits when the squared distance from the down point to a handle's centre is at most (2r)²: a
     * radius of 30 gives a 60 px circle. The first match in list order wins.
     */
    protected StickerHandle findTouchedHandle() {
        for (StickerHandle handle : handles) {
            float d = (handle.getX() - downX) * (handle.getX() - downX) +
                    (handle.getY() - downY) * (handle.getY() - downY);
            if (d <= Math.pow(handle.getRadius() + handle.getRadius(), 2)) {
                return handle;
            }
        }
        return null;
    }

    /**
     * Walks from the end of the list, so the topmost sticker under the down point wins.
     */
    protected TransformableItem findStickerAt() {
        try {
            for (int i = stickers.size() - 1; i >= 0; i--) {
                if (isPointInSticker(stickers.get(i), downX, downY)) {
                    return stickers.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
        postInvalidate();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    public void setOnStickerOperationListener(StickerOperationListener listener) {
        this.listener = listener;
    }

    /**
     * preScale applies the mirror in the sticker's own coordinates before its matrix, so a rotated
     * sticker flips along its own axes, about the point getCenter gives. The flags toggle, so two
     * flips restore both the matrix and the flag.
     */
    public void flipSticker(TransformableItem sticker, int direction) {
        if (sticker != null) {
            try {
                sticker.getCenter(midPoint);
                if ((direction & FLIP_HORIZONTALLY) > 0) {
                    sticker.getMatrix().preScale(-1, 1, midPoint.x, midPoint.y);
                    sticker.setFlippedHorizontally(!sticker.isFlippedHorizontally());
                }
                if ((direction & FLIP_VERTICALLY) > 0) {
                    sticker.getMatrix().preScale(1, -1, midPoint.x, midPoint.y);
                    sticker.setFlippedVertically(!sticker.isFlippedVertically());
                }
                if (listener != null) {
                    listener.onStickerFlipped(sticker);
                }
                invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void flipCurrent(int direction) {
        flipSticker(currentSticker, direction);
    }

    /**
     * Gets the sticker's own corners into tmpPoints and maps them through the sticker into
     * cornerPoints, which needs room for eight floats; null zeroes the array.
     */
    public void computeCornerPoints(TransformableItem sticker, float[] cornerPoints) {
        try {
            if (sticker == null) {
                Arrays.fill(cornerPoints, 0f);
                return;
            }
            sticker.computeCorners(tmpPoints);
            sticker.mapPoints(cornerPoints, tmpPoints);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every branch rebuilds from savedMatrix, so each result depends only on the current event and
     * the gesture start.
     */
    protected void onTouchMove(MotionEvent event) {
        switch (touchMode) {
            case TOUCH_MODE_DRAG:
                if (currentSticker != null) {
                    try {
                        moveMatrix.set(savedMatrix);
                        moveMatrix.postTranslate(event.getX() - downX, event.getY() - downY);
                        currentSticker.setMatrix(moveMatrix);
                        if (constrained) {
                            keepInside(currentSticker);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TOUCH_MODE_ZOOM_AND_ROTATE:
                if (currentSticker != null) {
                    try {
                        float newDistance = spacing(event);
                        float newRotation = rotation(event);
                        moveMatrix.set(savedMatrix);
                        // Pointers 100 px apart at pointer down and 150 px apart now scale by 1.5;
                        // the pivot stays the midpoint taken at pointer down.
                        moveMatrix.postScale(newDistance / initialDistance,
                                newDistance / initialDistance, midPoint.x, midPoint.y);
                        moveMatrix.postRotate(newRotation - initialAngle, midPoint.x, midPoint.y);
                        currentSticker.setMatrix(moveMatrix);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TOUCH_MODE_DRAG_HANDLE:
                if (currentSticker != null && activeHandle != null) {
                    activeHandle.onMove(this, event);
                }
                break;
        }
    }

    /**
     * The test itself is the sticker's containsPoint; touchPoint is shared scratch and is
     * overwritten.
     */
    protected boolean isPointInSticker(TransformableItem sticker, float x, float y) {
        touchPoint[0] = x;
        touchPoint[1] = y;
        return sticker.containsPoint(touchPoint);
    }

    /**
     * Starts a gesture. Pivot, distance and angle come from the sticker selected before this
     * touch, whose handles are the ones on screen, before the selection can change. A handle hit
     * keeps that selection; otherwise the sticker under the finger, or none, becomes selected.
     * Returns whether anything was hit.
     */
    protected boolean handleTouchDown(MotionEvent event) {
        touchMode = TOUCH_MODE_DRAG;
        downX = event.getX();
        downY = event.getY();
        midPoint = computeStickerCenter();
        initialDistance = distance(midPoint.x, midPoint.y, downX, downY);
        initialAngle = angle(midPoint.x, midPoint.y, downX, downY);
        activeHandle = findTouchedHandle();
        if (activeHandle != null) {
            touchMode = TOUCH_MODE_DRAG_HANDLE;
            activeHandle.onDown(this, event);
        } else {
            currentSticker = findStickerAt();
        }
        if (currentSticker != null) {
            try {
                savedMatrix.set(currentSticker.getMatrix());
                // Moving the sticker to the end of the list draws it last and makes findStickerAt
                // try it first.
                if (bringToFrontOnTouch) {
                    stickers.remove(currentSticker);
                    stickers.add(currentSticker);
                    bringToFront();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else clearSelection();
        if (activeHandle != null || currentSticker != null) {
            invalidate();
            return true;
        }
        return false;
    }

    public StickerView2(Context context) {
        this(context, null);
    }

    public StickerView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads attributes by index: 2 for bring-to-front (default true), 1 for the border colour, 0
     * for its alpha (default 180). The finally block recycles the TypedArray even when reading
     * throws.
     */
    public StickerView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Movement below this many pixels on both axes counts as a tap in handleTouchUp.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, StyleableAttrs.STICKER_VIEW);
            bringToFrontOnTouch = a.getBoolean(2, true);
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(3);
            borderPaint.setColor(a.getColor(1, getResources().getColor(R.color.border_color)));
            borderPaint.setAlpha(a.getInteger(0, 180));
            initHandles();
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    /**
     * onStickerEditRequested fires only through notifyEditRequested, and onStickerRemoved only for byUser
     * removals; onStickerTapped precedes onStickerDoubleTapped on the same up.
     */
    public interface StickerOperationListener {
        void onStickerReleased(TransformableItem sticker);
        void onStickerTapped(TransformableItem sticker);
        void onStickerSelected(TransformableItem sticker);
        void onStickerEditRequested();
        void onStickerScaled(TransformableItem sticker);
        void onStickerFlipped(TransformableItem sticker);
        void onStickerDoubleTapped(TransformableItem sticker);
        void onStickerAdded(TransformableItem sticker);
        void onStickerRemoved(TransformableItem sticker);
    }
}
