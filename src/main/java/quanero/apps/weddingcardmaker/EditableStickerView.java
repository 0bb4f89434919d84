/*
 * Shows one sticker bitmap in the card editor as an overlay that can be moved, scaled and rotated.
 * A single Matrix maps bitmap pixels to view pixels. The setters reset it and place a new bitmap,
 * onDraw maps the four corners through it to draw the image, border and handles, and onTouchEvent
 * changes it with translations, uniform scales and rotations. The handle rects are filled in by
 * each onDraw, so every touch is hit-tested against the positions from the last draw. Results go
 * out through OperationListener, and inEdit decides whether the handles are drawn and whether they
 * respond.
 */
package quanero.apps.weddingcardmaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.MotionEventCompat;

public class EditableStickerView extends AppCompatImageView {
    /**
     * bitmap is the sticker itself; the other three are handle icons, decoded again in
     * initScaleAndIcons for each new sticker.
     */
    private Bitmap bitmap, flipBitmap, closeBitmap, resizeBitmap;
    /**
     * Handle hit areas in view pixels, rebuilt on every onDraw around the mapped corners:
     * closeRect at top-right (B), resizeRect at bottom-right (D), flipRect at bottom-left (C) and
     * bounds at top-left (A).
     */
    private Rect bounds, closeRect, resizeRect, flipRect;
    /**
     * Icon sizes in pixels. The scale in initScaleAndIcons is 1, so they equal the decoded icon
     * sizes, and cancel* and close* both come from ic_cancel.
     */
    private int cancelWidth, cancelHeight, resizeWidth, resizeHeight, flipWidth, flipHeight, closeWidth, closeHeight;
    private Matrix matrix;
    /**
     * ACTION_MOVE checks these flags in the order scaling, rotating, dragging. ACTION_POINTER_DOWN
     * clears dragging and rotating, and ACTION_UP/CANCEL clear all three.
     */
    private boolean isScaling = false, isRotating = false, isDragging, inEdit = true;
    private Paint borderPaint;
    /**
     * minScale/maxScale bound the displayed size relative to the bitmap's own size and are
     * recomputed for each bitmap. imageWidth is the bitmap width that the pinch ratio divides by.
     * The last* and startDistance values hold the earlier touch that each move is measured
     * against.
     */
    private float lastX, lastY, startDistance, lastDistance, lastAngle, imageWidth, minScale = 0.5f, maxScale = 1;
    /**
     * mode picks the first placement in setBitmap and setImageResource: 3, 2 or any other value.
     */
    private int mode, screenWidth, screenHeight;
    /**
     * Pivot for rotating and scaling, in view pixels, set by updateMidPoint.
     */
    private PointF midPoint = new PointF();
    private Context context;
    /**
     * Half the bitmap's diagonal in its own pixels. The rotate gesture divides the finger's
     * distance to midPoint by it to estimate the shown scale.
     */
    private double halfDiagonal;
    /**
     * Null until setOperationListener runs; every call site checks for null first.
     */
    private OperationListener listener;

    /**
     * bitmap stays null until setBitmap, setImageBitmap or setImageResource runs, and onDraw draws
     * nothing until then.
     */
    public EditableStickerView(Context context, int screenWidth, int screenHeight, int mode) {
        super(context);
        this.matrix = new Matrix();
        this.context = context;
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // The canvas size passed by the editor places new stickers on the card; the display size
        // is only the fallback while the canvas has no size yet.
        this.screenWidth = screenWidth > 0 ? screenWidth : displayMetrics.widthPixels;
        this.screenHeight = screenHeight > 0 ? screenHeight : displayMetrics.heightPixels;
        this.mode = mode;

        // The paint and rect objects are made once here and reused by every draw.
        initPaintAndRects();
    }

    /**
     * Fallback used by setImageResource after an OutOfMemoryError. It decodes again and copies to
     * RGB_565, which has no alpha channel and uses 2 bytes per pixel instead of 4. If that also
     * runs out of memory, it copies to ARGB_4444, which keeps alpha at 4 bits per channel.
     * Placement matches the non-mode-3 setImageResource path.
     */
    private void loadBitmapSafely(int resId) {
        try {
            matrix.reset();

            bitmap = BitmapFactory.decodeResource(getResources(), resId)
                    .copy(Bitmap.Config.RGB_565, true); // use less memory config

            computeHalfDiagonal();
            initScaleAndIcons();
            imageWidth = bitmap.getWidth();

            // Example with a 1080x1920 screen and a 600x400 bitmap: the translate by (240,760)
            // centres the bitmap on (540,960). Halving it about that same point keeps the centre
            // and leaves it spanning (390,860) to (690,1060).
            matrix.postTranslate(screenWidth / 2 - bitmap.getWidth() / 2, screenHeight / 2 - bitmap.getHeight() / 2);
            matrix.postScale(0.5f, 0.5f, screenWidth / 2, screenHeight / 2);
            invalidate();

        } catch (OutOfMemoryError e){
            e.printStackTrace();

            try {
                matrix.reset();

                // Fallback: load with an even smaller pixel config
                bitmap = BitmapFactory.decodeResource(getResources(), resId)
                        .copy(Bitmap.Config.ARGB_4444, true);

                computeHalfDiagonal();
                initScaleAndIcons();
                imageWidth = bitmap.getWidth();

                matrix.postTranslate(screenWidth / 2 - bitmap.getWidth() / 2, screenHeight / 2 - bitmap.getHeight() / 2);
                matrix.postScale(0.5f, 0.5f, screenWidth / 2, screenHeight / 2);
                invalidate();
            } catch (Exception | OutOfMemoryError ex) {
                ex.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Distance from the first pointer to midPoint, in view pixels.
     */
    private float distanceToMidPoint(MotionEvent event) {
        float x = event.getX(0);
        float y = event.getY(0);
        return (float) Math.hypot(x - midPoint.x, y - midPoint.y);
    }

    private void initPaintAndRects() {
        bounds = new Rect();
        resizeRect = new Rect();
        flipRect = new Rect();
        closeRect = new Rect();
        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.blue_color));
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }

    /**
     * Both limits use the bitmap's longer side L and are measured against screenWidth even for
     * tall bitmaps. minScale is (screenWidth/8)/L, or 1 if L is already under screenWidth/8.
     * maxScale is screenWidth/L, or 1 if L is wider than the screen. Example: screenWidth 1080 and
     * a 600x400 bitmap give minScale 135/600 = 0.225 and maxScale 1080/600 = 1.8, so the long side
     * can show between 135 and 1080 px.
     */
    private void initScaleAndIcons() {
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            if (bitmap.getWidth() < (int) (this.screenWidth / 8)) {
                minScale = 1;
            } else {
                minScale = (int) (this.screenWidth / 8) * 1.0f / bitmap.getWidth();
            }

            if (bitmap.getWidth() > this.screenWidth) {
                maxScale = 1;
            } else {
                maxScale = this.screenWidth * 1.0f / bitmap.getWidth();
            }
        } else {
            if (bitmap.getHeight() < (int) (this.screenWidth / 8)) {
                minScale = 1;
            } else {
                minScale = (int) (this.screenWidth / 8) * 1.0f / bitmap.getHeight();
            }

            if (bitmap.getHeight() > this.screenWidth) {
                maxScale = 1;
            } else {
                maxScale = this.screenWidth * 1.0f / bitmap.getHeight();
            }
        }

        // onDraw sizes and draws the handle rects from these icons.
        closeBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_cancel);
        Bitmap delBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_cancel);
        flipBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_flip);
        resizeBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_resize);
        float scale = 1;
        cancelWidth = (int) (delBitmap.getWidth() * scale);
        cancelHeight = (int) (delBitmap.getHeight() * scale);
        resizeWidth = (int) (resizeBitmap.getWidth() * scale);
        resizeHeight = (int) (resizeBitmap.getHeight() * scale);
        flipWidth = (int) (flipBitmap.getWidth() * scale);
        flipHeight = (int) (flipBitmap.getHeight() * scale);
        closeWidth = (int) (closeBitmap.getWidth() * scale);
        closeHeight = (int) (closeBitmap.getHeight() * scale);
    }

    /**
     * Maps the bitmap's four corners through the matrix and tests the first pointer against that
     * quad. It returns false before any bitmap is set.
     */
    private boolean isInsideImage(MotionEvent event) {
        if (bitmap == null)
            return false;

        float[] values = new float[9];
        matrix.getValues(values);

        float left = 0;
        float top = 0;
        float right = bitmap.getWidth();
        float bottom = bitmap.getHeight();

        // values follow Matrix.getValues order (scaleX, skewX, transX, skewY, scaleY, transY,
        // ...), so each pair is the affine image of one corner. With left = top = 0, A is just the
        // translation.
        float A_x = values[0] * left + values[1] * top + values[2];
        float A_y = values[3] * left + values[4] * top + values[5];

        float B_x = values[0] * right + values[1] * top + values[2];
        float B_y = values[3] * right + values[4] * top + values[5];

        float C_x = values[0] * left + values[1] * bottom + values[2];
        float C_y = values[3] * left + values[4] * bottom + values[5];

        float D_x = values[0] * right + values[1] * bottom + values[2];
        float D_y = values[3] * right + values[4] * bottom + values[5];

        // Corners in order around the transformed image
        float[] quadX = {A_x, B_x, D_x, C_x};
        float[] quadY = {A_y, B_y, D_y, C_y};
        return isPointInQuad(quadX, quadY, event.getX(0), event.getY(0));
    }

    private boolean isInsideRect(MotionEvent event, Rect rect) {
        return event.getX(0) >= rect.left && event.getX(0) <= rect.right && event.getY(0) >= rect.top && event.getY(0) <= rect.bottom;
    }

    /**
     * Same test as isInsideRect, but the resize handle is grown by 20 px on every side.
     * ACTION_MOVE also uses it to decide whether a rotate that hit a scale limit should end.
     */
    private boolean isInResizeArea(MotionEvent event) {
        int left = resizeRect.left - 20;
        int top = resizeRect.top - 20;
        int right = resizeRect.right + 20;
        int bottom = resizeRect.bottom + 20;
        return event.getX(0) >= left && event.getX(0) <= right && event.getY(0) >= top && event.getY(0) <= bottom;
    }

    /**
     * Puts midPoint halfway between the mapped top-left corner A and the first pointer. When the
     * pointer is on the resize handle at the opposite corner D, this lands near the image centre,
     * so rotating and scaling turn about the middle of the sticker.
     */
    private void updateMidPoint(MotionEvent event) {
        float[] values = new float[9];
        matrix.getValues(values);

        float left = 0;
        float top = 0;

        float A_x = values[0] * left + values[1] * top + values[2];
        float A_y = values[3] * left + values[4] * top + values[5];

        float center_x = (A_x + event.getX(0)) / 2;
        float center_y = (A_y + event.getY(0)) / 2;
        midPoint.set(center_x, center_y);
    }

    /**
     * A point inside a convex quad splits it into four triangles whose areas add up to the quad's
     * area; from outside, the sum is larger. The quad area is taken as a * b (sides AB and BD).
     * That holds because the matrix only ever receives translations, uniform scales and rotations,
     * so the image stays a rectangle. Example: a 100x50 rectangle with the point at its centre
     * gives four triangles of 1250 each, summing to 5000 = 100 * 50.
     */
    private boolean isPointInQuad(float[] quadX, float[] quadY, float x, float y) {
        // a..d: side lengths of the quad; e..h: distances from the point to each corner
        double a = Math.hypot((quadX[0] - quadX[1]), (quadY[0] - quadY[1]));
        double b = Math.hypot((quadX[1] - quadX[2]), (quadY[1] - quadY[2]));
        double c = Math.hypot((quadX[3] - quadX[2]), (quadY[3] - quadY[2]));
        double d = Math.hypot((quadX[0] - quadX[3]), (quadY[0] - quadY[3]));
        double e = Math.hypot((x - quadX[0]), (y - quadY[0]));
        double f = Math.hypot((x - quadX[1]), (y - quadY[1]));
        double g = Math.hypot((x - quadX[2]), (y - quadY[2]));
        double h = Math.hypot((x - quadX[3]), (y - quadY[3]));

        // Heron's formula for the four triangles formed by the point and each side
        double _s = (a + e + f) / 2;
        double _ss = (b + f + g) / 2;
        double _sss = (c + g + h) / 2;
        double ____ss = (d + h + e) / 2;

        double S1 = Math.sqrt(_s * (_s - a) * (_s - e) * (_s - f));
        double S2 = Math.sqrt(_ss * (_ss - b) * (_ss - f) * (_ss - g));
        double S3 = Math.sqrt(_sss * (_sss - c) * (_sss - g) * (_sss - h));
        double S4 = Math.sqrt(____ss * (____ss - d) * (____ss - h) * (____ss - e));

        // The 0.5 slack below, in square pixels, absorbs rounding in the square roots.
        double S = S1 + S2 + S3 + S4;
        // The point is inside when the triangles add up to the full area a * b.
        return Math.abs(a * b - S) < 0.5;
    }

    /**
     * Returns the angle, in degrees from -180 to 180, of the line from the mapped top-left corner
     * A to the first pointer. It is measured by atan2 from the positive x axis, with y pointing
     * down.
     */
    private float angleToMidPoint(MotionEvent event) {
        float[] values = new float[9];
        matrix.getValues(values);

        float left = 0;
        float top = 0;

        float A_x = values[0] * left + values[1] * top + values[2];
        float A_y = values[3] * left + values[4] * top + values[5];

        float top_x = event.getX(0);
        float top_y = event.getY(0);

        return (float) Math.toDegrees(Math.atan2((double) (top_y - A_y), (double) (top_x - A_x)));
    }

    /**
     * Half of sqrt(w² + h²) in bitmap pixels; for example, 600x400 gives about 360.6.
     */
    private void computeHalfDiagonal() {
        this.halfDiagonal = Math.hypot(bitmap.getWidth(), bitmap.getHeight()) / 2;
    }

    /**
     * Distance between the first two pointers, or 0 unless exactly two are down. Callers treat
     * anything under 20 px as no pinch.
     */
    private float pointerSpacing(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float x = (event.getX(0) - event.getX(1));
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        return 0;
    }

    /**
     * Returns the live matrix, not a copy, so changes made through it show the next time the view
     * is drawn.
     */
    public Matrix getCurrentMatrix() {
        return this.matrix;
    }

    /**
     * midPoint holds the pivot from the last rotate or pinch start, in view pixels.
     */
    public float getMidPoint_X() {
        return this.midPoint.x;
    }

    public float getMidPoint_Y() {
        return this.midPoint.y;
    }

    /**
     * Draws the bitmap through the matrix and then centres each handle rect on a mapped corner.
     * The next touch hit-tests against those rects.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;
        canvas.save();
        float[] values = new float[9];
        matrix.getValues(values);

        float left = 0;
        float top = 0;
        float right = bitmap.getWidth();
        float bottom = bitmap.getHeight();

        float A_x = values[0] * left + values[1] * top + values[2];
        float A_y = values[3] * left + values[4] * top + values[5];

        float B_x = values[0] * right + values[1] * top + values[2];
        float B_y = values[3] * right + values[4] * top + values[5];

        float C_x = values[0] * left + values[1] * bottom + values[2];
        float C_y = values[3] * left + values[4] * bottom + values[5];

        float D_x = values[0] * right + values[1] * bottom + values[2];
        float D_y = values[3] * right + values[4] * bottom + values[5];

        canvas.drawBitmap(bitmap, matrix, null);

        // closeRect is centred on B, resizeRect on D, bounds on A and flipRect on C. flipRect
        // takes its size from the close icon. Half-sizes use integer division.
        closeRect.left = (int) (B_x - cancelWidth / 2);
        closeRect.right = (int) (B_x + cancelWidth / 2);
        closeRect.top = (int) (B_y - cancelHeight / 2);
        closeRect.bottom = (int) (B_y + cancelHeight / 2);
        resizeRect.left = (int) (D_x - resizeWidth / 2);
        resizeRect.right = (int) (D_x + resizeWidth / 2);
        resizeRect.top = (int) (D_y - resizeHeight / 2);
        resizeRect.bottom = (int) (D_y + resizeHeight / 2);
        bounds.left = (int) (A_x - flipWidth / 2);
        bounds.right = (int) (A_x + flipWidth / 2);
        bounds.top = (int) (A_y - flipHeight / 2);
        bounds.bottom = (int) (A_y + flipHeight / 2);
        flipRect.left = (int) (C_x - closeWidth / 2);
        flipRect.right = (int) (C_x + closeWidth / 2);
        flipRect.top = (int) (C_y - closeHeight / 2);
        flipRect.bottom = (int) (C_y + closeHeight / 2);

        // Only the drawing is skipped when not in edit. The rects above stay current; touches act
        // on them only in edit.
        if (inEdit) {
            canvas.drawLine(A_x, A_y, B_x, B_y, borderPaint);
            canvas.drawLine(B_x, B_y, D_x, D_y, borderPaint);
            canvas.drawLine(C_x, C_y, D_x, D_y, borderPaint);
            canvas.drawLine(C_x, C_y, A_x, A_y, borderPaint);
            // A null source rect makes drawBitmap scale the whole icon to fill its rect.
            canvas.drawBitmap(closeBitmap, null, closeRect, null);
            canvas.drawBitmap(resizeBitmap, null, resizeRect, null);
            canvas.drawBitmap(flipBitmap, null, flipRect, null);
        }
        canvas.restore();
    }

    /**
     * Returning true keeps the gesture. A false return on ACTION_DOWN means Android sends no more
     * events of that gesture here, so the touch can reach views underneath. Every event that
     * returns true also reports onChanged.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isTouchMissDetected = true;
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Order decides priority where handles overlap the image: close, then resize, then
                // flip, then the image body. The handles act only while they are drawn (inEdit).
                if (inEdit && isInsideRect(event, closeRect)) {
                    if (listener != null)
                        listener.onDelete();
                } else if (inEdit && isInResizeArea(event)) {
                    // lastDistance must be read after updateMidPoint, since it is measured to the
                    // new midPoint. lastAngle depends only on corner A.
                    isRotating = true;
                    lastAngle = angleToMidPoint(event);
                    updateMidPoint(event);
                    lastDistance = distanceToMidPoint(event);
                } else if (inEdit && isInsideRect(event, flipRect)) {
                    // A touch on flipRect passes the current bitmap to onFlipBitmap.
                    if (listener != null)
                        listener.onFlipBitmap(bitmap);
                } else if (isInsideRect(event, closeRect)) {
                    // Reached only when not in edit, because the in-edit close touch is taken
                    // above. It reports onFlip but returns false, so the rest of the gesture is
                    // not delivered here.
                    if (listener != null)
                        listener.onFlip(this);
                    isTouchMissDetected = false;
                } else if (isInsideImage(event)) {
                    isDragging = true;
                    lastX = event.getX(0);
                    lastY = event.getY(0);

                    // Removing and re-adding puts this view last among the parent's children, so
                    // it draws above the other stickers. The cast needs the parent to be a
                    // RelativeLayout.
                    RelativeLayout parent = (RelativeLayout) getParent();
                    try {
                        parent.removeView(this);
                        parent.addView(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A touch on empty area returns false, leaving it to views below.
                    isTouchMissDetected = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the gesture clears every mode; the next ACTION_DOWN picks a new one.
                isRotating = false;
                isDragging = false;
                isScaling = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                float distance = pointerSpacing(event);
                // A pinch starts only when exactly two pointers are more than 20 px apart, and a
                // third pointer makes pointerSpacing return 0. Either way drag and rotate stop, so
                // lifting back to one finger does not resume them.
                if (distance <= 20) {
                    isScaling = false;
                } else {
                    startDistance = pointerSpacing(event);
                    isScaling = true;
                    // Here midPoint falls halfway between corner A and the first finger, not
                    // between the two fingers.
                    updateMidPoint(event);
                }
                isDragging = false;
                isRotating = false;
            }
            break;
            case MotionEvent.ACTION_MOVE:
                if (this.isScaling) {
                    float distance = pointerSpacing(event);
                    float tempScale;
                    if (distance == 0 || distance < 20) {
                        tempScale = 1;
                    } else {
                        // startDistance stays fixed for the whole pinch, so each move applies the
                        // damped factor again. Example: fingers that started 200 px apart and are
                        // now 300 px apart give (1.5 - 1) * 0.09 + 1 = 1.045, a 4.5% growth on
                        // every move event while they stay there.
                        tempScale = (distance / startDistance - 1) * 0.09f + 1;
                    }
                    // ratio estimates the shown scale: the horizontal gap between flipRect.left
                    // (corner C) and resizeRect.left (corner D) over the bitmap width, times the
                    // pending factor. Growing is refused at or above maxScale and shrinking at or
                    // below minScale; moving back toward the range is always allowed.
                    float ratio = Math.abs(flipRect.left - resizeRect.left) * tempScale / imageWidth;
                    float scale = 1;
                    if ((!(ratio <= minScale) || !(tempScale < 1)) && (!(ratio >= maxScale) || !(tempScale > 1))) {
                        scale = tempScale;
                        lastDistance = distanceToMidPoint(event);
                    }
                    matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    invalidate();
                } else if (isRotating) {
                    // The factor is 2 because corner A and the finger start symmetric about
                    // midPoint. Turning the finger by θ around midPoint therefore changes the
                    // A-to-finger angle by about θ/2.
                    matrix.postRotate((angleToMidPoint(event) - lastAngle) * 2, midPoint.x, midPoint.y);
                    lastAngle = angleToMidPoint(event);
                    float scale;
                    // Scale follows the finger's distance to midPoint relative to the last move.
                    // That distance over halfDiagonal approximates the shown scale, since midPoint
                    // sits near the centre, and it is checked against the limits the same way as
                    // the pinch.
                    float tempScale = distanceToMidPoint(event) / lastDistance;
                    if ((!(distanceToMidPoint(event) / this.halfDiagonal <= minScale) || !(tempScale < 1))
                            && (!(distanceToMidPoint(event) / halfDiagonal >= maxScale) || !(tempScale > 1))) {
                        scale = tempScale;
                        lastDistance = distanceToMidPoint(event);
                    } else {
                        // At a limit the scale stays unchanged for this move, and rotating ends
                        // once the finger leaves the padded handle.
                        if (!isInResizeArea(event))
                            isRotating = false;
                        scale = 1;
                    }
                    matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    invalidate();
                } else if (this.isDragging) {
                    // The sticker moves by the finger's change since the last event; for example,
                    // (100,100) to (112,95) translates by (12,-5).
                    float curX = event.getX(0);
                    float curY = event.getY(0);
                    matrix.postTranslate(curX - lastX, curY - lastY);
                    lastX = curX;
                    lastY = curY;
                    invalidate();
                }
                break;
        }
        // onChanged fires for every consumed event, including each ACTION_MOVE and the final
        // ACTION_UP.
        if (isTouchMissDetected && listener != null){
            listener.onChanged(EditableStickerView.this);
        }
        return isTouchMissDetected;
    }

    /**
     * Copies the source into a mutable ARGB_8888 bitmap, recomputes the limits and icons, and
     * places the copy according to mode.
     */
    public void setBitmap(Bitmap source) {
        if (mode == 3) {
            try {

                this.matrix.reset();

                try {
                    this.bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
                } catch (OutOfMemoryError e) {
                    // On OutOfMemoryError, mode 3 falls back to a half-size scaled copy. Any other
                    // exception leaves whatever bitmap was held before.
                    this.bitmap = Bitmap.createScaledBitmap(source, source.getWidth() / 2, source.getHeight() / 2, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (this.bitmap != null) {
                    this.computeHalfDiagonal();
                    this.initScaleAndIcons();
                    int imageW = this.bitmap.getWidth();
                    int imageh = this.bitmap.getHeight();
                    this.imageWidth = imageW;
                    // Mode 3 halves the image about its own centre, then translates it using
                    // screenWidth for both axes, so its centre ends at (screenWidth/2,
                    // screenWidth/2). Example: 600x400 and screenWidth 1080: the scale leaves
                    // (150,100)-(450,300), and the translate by (240,340) gives
                    // (390,440)-(690,640), centred on (540,540).
                    this.matrix.postScale(0.5f, 0.5f, imageW / 2, imageh / 2);
                    this.matrix.postTranslate(this.screenWidth / 2 - imageW / 2, this.screenWidth / 2 - imageh / 2);
                    this.invalidate();
                } else {
                    Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } else if (mode == 2) {
            try {
                this.matrix.reset();
                this.bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
                this.computeHalfDiagonal();
                this.initScaleAndIcons();
                int imageW = bitmap.getWidth();
                this.imageWidth = imageW;
                this.matrix.postTranslate(this.screenWidth / 2 - imageW / 2, this.screenHeight / 2 - this.bitmap.getHeight() / 2);
                // Mode 2 centres the image, then halves it about a pivot at screenHeight/2.8,
                // which pulls the centre halfway toward that pivot. Example on 1080x1920: the
                // pivot is at y ≈ 685.7, so the centre moves from 960 to about 822.9 while x stays
                // 540.
                this.matrix.postScale(0.5f, 0.5f, this.screenWidth / 2, (float) (this.screenHeight / 2.8));
                this.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                this.matrix.reset();
                this.bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
                this.computeHalfDiagonal();
                this.initScaleAndIcons();
                int imageW = bitmap.getWidth();

                this.imageWidth = imageW;
                // Other modes offset x by (screenWidth - w)/2.4 in floating point instead of
                // centring. Example: screenWidth 1080 and width 600 give an offset of 200 and a
                // centre of 500, which halving about (540,960) moves to 520.
                this.matrix.postTranslate((float) (this.screenWidth / 2.4 - imageW / 2.4), this.screenHeight / 2 - this.bitmap.getHeight() / 2);
                this.matrix.postScale(0.5f, 0.5f, this.screenWidth / 2, this.screenHeight / 2);
                this.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swaps only the drawn bitmap. The matrix, minScale/maxScale, halfDiagonal and imageWidth stay
     * as computed for the bitmap loaded before.
     */
    public void setFlipBitmap(Bitmap flipped) {
        this.bitmap = flipped;
        this.invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap source) {
        this.setBitmap(source);
    }

    @Override
    public void setImageResource(int resId) {
        // Mode 3 decodes the resource and uses setBitmap's placement; other modes place it like
        // loadBitmapSafely.
        if (this.mode == 3) {
            Bitmap decoded = BitmapFactory.decodeResource(this.getResources(), resId);
            this.setBitmap(decoded);
        } else {
            try {

                this.matrix.reset();
                this.bitmap = BitmapFactory.decodeResource(this.getResources(), resId).copy(Bitmap.Config.ARGB_8888, true);
                this.computeHalfDiagonal();
                this.initScaleAndIcons();
                int imageW = this.bitmap.getWidth();
                this.imageWidth = imageW;
                this.matrix.postTranslate(this.screenWidth / 2 - imageW / 2, this.screenHeight / 2 - this.bitmap.getHeight() / 2);
                this.matrix.postScale(0.5f, 0.5f, this.screenWidth / 2, this.screenHeight / 2);
                this.invalidate();

            } catch (OutOfMemoryError e){
                e.printStackTrace();

                // Out of memory: retry with the smaller pixel configs in loadBitmapSafely.
                this.loadBitmapSafely(resId);

            } catch (Exception e){
                e.printStackTrace();
            }


        }

    }

    /**
     * Switches drawing of the border and handles, and whether close, resize and flip respond to
     * ACTION_DOWN. Dragging the body works either way.
     */
    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        this.invalidate();
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    /**
     * onChanged follows each consumed touch event. onFlip is for a touch on the close corner when
     * not in edit, onDelete for the close handle in edit, and onFlipBitmap receives the current
     * bitmap when the flip handle is touched in edit.
     */
    public interface OperationListener {
        void onChanged(EditableStickerView sticker);
        void onFlip(EditableStickerView sticker);

        void onDelete();

        void onFlipBitmap(Bitmap bitmap);
    }
}
