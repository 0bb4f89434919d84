/*
 * Draws a grey, round-capped arc that turns once per second as a busy indicator with no progress
 * value. The stroke width and default size scale with screen density. Each draw asks for the next
 * animation frame only while the view is visible, so the turning stops by itself once the view is
 * hidden.
 */
package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** An indeterminate spinner: an arc that turns while the view is shown. */
public class SpinView extends View {

    /**
     * One full turn takes this many milliseconds of drawing time.
     */
    private static final long TURN_MS = 1000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Drawing time of the first frame, or -1 before it, so the arc always starts at angle 0.
     */
    private long startTime = -1L;

    public SpinView(Context context) {
        this(context, null);
    }

    public SpinView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 40 dp on each side; resolveSize keeps that within an AT_MOST limit and gives
        // way to an EXACTLY size.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = getDrawingTime();
        if (startTime < 0) {
            startTime = now;
        }
        // Insets the oval by half the stroke, so the stroke's outer edge stays inside the padded
        // area instead of being clipped.
        float half = paint.getStrokeWidth() / 2f;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        // Elapsed time within the current turn, as a share of a full circle: 2250 ms after the
        // first draw leaves 250 ms, so the arc starts at 90 degrees.
        float angle = 360f * ((now - startTime) % TURN_MS) / TURN_MS;
        // The 270-degree sweep leaves a 90-degree gap that makes the turning visible.
        canvas.drawArc(oval, angle, 270f, false, paint);
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
