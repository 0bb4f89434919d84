/*
 * Base for image views whose subclasses track transforms in three public `Matrix` fields.
 * `setEnabled` stores the flag in the protected `enabled` field without calling super, so the
 * View's own enabled state stays unchanged. Touch handling just delegates to the parent class.
 */
package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public abstract class MatrixImageView extends AppCompatImageView {
    public Matrix currentMatrix = new Matrix();
    protected boolean enabled;
    public Matrix savedMatrix = new Matrix();
    public Matrix startMatrix = new Matrix();

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public MatrixImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
