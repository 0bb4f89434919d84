/*
 * Turns a SeekBar's progress into a colour and hands it to a ColorChangeListener. init fixes the
 * range and paints the track with an eight-stop gradient whose seven even intervals line up with
 * the seven bands of colorForProgress. It also installs an internal listener that converts each
 * progress change. getColor applies the same mapping to the current progress, so the reported
 * colour matches the track under the thumb.
 */
package quanero.apps.weddingcardmaker.seekBar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A colour bar: progress 0..1791 runs through 7 bands of 256 steps, black -> blue -> green ->
 * cyan -> red -> magenta -> yellow -> white; every change reports the colour.
 */
public class ColorPickerSeekBar extends AppCompatSeekBar {

    public static final int MAX_PROGRESS = 7 * 256 - 1;

    public interface ColorChangeListener {
        void onStartTrackingTouch(SeekBar seekBar);

        void onColorChanged(SeekBar seekBar, int color, boolean fromUser);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    private ColorChangeListener colorChangeListener;

    public ColorPickerSeekBar(Context context) {
        super(context);
        init();
    }

    public ColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Always set, so an android:max given in XML is overridden.
        setMax(MAX_PROGRESS);
        GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE});
        track.setCornerRadius(8f);
        setProgressDrawable(track);
        // This internal listener is the only route to ColorChangeListener; calling
        // setOnSeekBarChangeListener on this view replaces it, and colour reports stop.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (colorChangeListener != null) {
                    colorChangeListener.onColorChanged(seekBar, colorForProgress(progress), fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (colorChangeListener != null) {
                    colorChangeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (colorChangeListener != null) {
                    colorChangeListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    public void setOnColorSeekBarChangeListener(ColorChangeListener listener) {
        this.colorChangeListener = listener;
    }

    /** The colour shown at the current progress. */
    public int getColor() {
        return colorForProgress(getProgress());
    }

    /**
     * Opaque colour for a progress value; values outside 0..1791 are clamped. Within a band
     * s = progress % 256, and a falling channel is 256 - s capped at 255.
     */
    public static int colorForProgress(int progress) {
        // Example: progress 300 gives p 300, s 44, down 212 and band 1, so rgb(0, 44, 212),
        // between blue and green. At s 0 down is 255, so each band starts where the previous one
        // ended: progress 255 and 256 are both pure blue.
        int p = Math.max(0, Math.min(MAX_PROGRESS, progress));
        int s = p % 256;
        int down = Math.min(255, 256 - s);
        switch (p / 256) {
            case 0:
                return Color.rgb(0, 0, s);
            case 1:
                return Color.rgb(0, s, down);
            case 2:
                return Color.rgb(0, 255, s);
            case 3:
                // Band 3 runs from cyan (0, 255, 255) towards red, reaching (255, 1, 1) at s 255
                // before band 4 starts at (255, 0, 0).
                return Color.rgb(s, down, down);
            case 4:
                return Color.rgb(255, 0, s);
            case 5:
                return Color.rgb(255, s, down);
            // The clamp keeps p / 256 at most 6, so default only ever handles band 6, yellow to
            // white.
            default:
                return Color.rgb(255, 255, s);
        }
    }
}
