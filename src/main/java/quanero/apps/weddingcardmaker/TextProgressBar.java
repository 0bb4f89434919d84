/*
 * A ProgressBar that carries styling for its text, padding, outline and track. The field
 * initializers first set defaults in pixels from the display metrics. Values found in the XML
 * attributes then replace them, and the final text size and color go onto an anti-aliased Paint.
 */
package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {

    /**
     * Field initializers run after the ProgressBar constructor and before the body below, so
     * getResources() is already available to the conversions.
     */
    protected int textSize = spToPx(10);
    protected int textColor = 0xfffc00d1;
    protected int padding = dpToPx(10);
    protected int outlineColor = 0xfffc00d1;
    protected int outlineWidth = dpToPx(2);
    protected int trackColor = 0xffd3d6da;
    protected int trackWidth = dpToPx(2);
    protected Paint textPaint;

    public TextProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint = new Paint();
        // Must run before the Paint setup, so that the Paint gets the size and color from the XML
        // rather than the defaults.
        applyAttributes(attrs);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
    }

    private void applyAttributes(AttributeSet attrs) {
    	final TypedArray arr = getContext().obtainStyledAttributes(attrs, StyleableAttrs.progressBarAttrs);
    	
    	textColor = arr.getColor(2, textColor);
    	// getDimension returns pixels as a float, and the cast truncates, so 12.7 px becomes 12.
    	textSize = (int) arr.getDimension(4, textSize);
    	padding = (int) arr.getDimension(3, padding);
    	// When the attribute is unset, this falls back to the text color already resolved on the
    	// line above, not to the outline default.
    	outlineColor = arr.getColor(0, textColor);
    	outlineWidth = (int) arr.getDimension(1, outlineWidth);
    	trackColor = arr.getColor(5, trackColor);
    	trackWidth = (int) arr.getDimension(6, trackWidth);

    	// The TypedArray is recycled only after every value has been read from it.
    	arr.recycle();
    	
    }

    /**
     * Scales by screen density and truncates the result: at density 2.0, 10 dp is 20 px, and at
     * 2.625, 2 dp is 5.25, which becomes 5.
     */
    protected int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Scales by density and also by the user's font scale: at density 2.0 with font scale 1.3, 10
     * sp is 26 px.
     */
    protected int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics());
    }

}
