/*
 * Wraps a SeekBar so listeners receive the DiscreteSeekBar itself rather than a plain SeekBar. All
 * three constructors call init, which applies the default range and installs one internal listener
 * that forwards every callback. Nothing is converted, so the value passed on always equals the
 * progress.
 */
package quanero.apps.weddingcardmaker.seekBar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A whole-step bar (0..100 by default; the editors use tenths of a pixel for the shadow size)
 * with its own listener type. Like SeekBar, a programmatic setProgress that changes the value is
 * reported with fromUser false.
 */
public class DiscreteSeekBar extends AppCompatSeekBar {

    public interface OnDiscreteProgressListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private OnDiscreteProgressListener progressListener;

    public DiscreteSeekBar(Context context) {
        super(context);
        init(null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // XML attributes are looked up in the android namespace. If android:max is present, the
        // value the superclass already read is kept; otherwise max becomes 100. A view built in
        // code has no attributes and always gets 100.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "max") == null) {
            setMax(100);
        }
        // Calling setOnSeekBarChangeListener on this view replaces this forwarder, after which the
        // OnDiscreteProgressListener is never called.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progressListener != null) {
                    progressListener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (progressListener != null) {
                    progressListener.onStartTrackingTouch(DiscreteSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progressListener != null) {
                    progressListener.onStopTrackingTouch(DiscreteSeekBar.this);
                }
            }
        });
    }

    /**
     * Only one listener is held; a second call replaces the first, and null stops forwarding.
     */
    public void setOnProgressChangeListener(OnDiscreteProgressListener listener) {
        this.progressListener = listener;
    }
}
