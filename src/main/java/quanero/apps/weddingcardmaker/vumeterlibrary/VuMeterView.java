/*
 * Animates bars by letting each onDraw both advance and paint the animation. Every call moves each
 * bar 30% of the way to its target and picks a new random target once the bar is within 0.02. It
 * then schedules the next frame after speed ms while the view is VISIBLE. Any other redraw, such
 * as the one setColor triggers, also advances the bars one step.
 */
package quanero.apps.weddingcardmaker.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * An animated bar meter: blockNumber bars whose heights drift towards random targets while the
 * view is visible. Purely decorative; it does not read any audio level.
 */
public class VuMeterView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private int blockNumber = 3;
    private float blockSpacing = 2f;
    private int speed = 10;
    /**
     * heights and targets always have blockNumber entries, as fractions 0..1 of the drawable
     * height; resize replaces both, restarting every bar from 0.
     */
    private float[] heights = new float[0];
    private float[] targets = new float[0];

    public VuMeterView(Context context) {
        this(context, null);
    }

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        resize();
    }

    public void setBlockNumber(int blockNumber) {
        this.blockNumber = Math.max(1, blockNumber);
        resize();
        invalidate();
    }

    public void setBlockSpacing(float blockSpacing) {
        this.blockSpacing = Math.max(0f, blockSpacing);
        invalidate();
    }

    /** Frames are redrawn every speed milliseconds (at least 1). */
    public void setSpeed(int speed) {
        this.speed = Math.max(1, speed);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    private void resize() {
        heights = new float[blockNumber];
        targets = new float[blockNumber];
        for (int i = 0; i < blockNumber; i++) {
            targets[i] = random.nextFloat();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Spacing goes only between bars: width 100, three bars and spacing 2 give (100 - 4) / 3 =
        // 32 px each.
        float blockWidth = (width - blockSpacing * (blockNumber - 1)) / blockNumber;
        for (int i = 0; i < blockNumber; i++) {
            // From 0 towards a target of 0.5, a bar reads 0.15, then 0.255, then about 0.33.
            heights[i] += (targets[i] - heights[i]) * 0.3f;
            if (Math.abs(targets[i] - heights[i]) < 0.02f) {
                targets[i] = random.nextFloat();
            }
            float left = getPaddingLeft() + i * (blockWidth + blockSpacing);
            // Bars never draw shorter than 5% of the height, so a bar near 0 stays visible.
            float top = getPaddingTop() + height * (1f - Math.max(0.05f, heights[i]));
            canvas.drawRect(left, top, left + blockWidth, getPaddingTop() + height, paint);
        }
        // Only a VISIBLE view reschedules; once hidden, the loop stops until something invalidates
        // the view again.
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(speed);
        }
    }
}
