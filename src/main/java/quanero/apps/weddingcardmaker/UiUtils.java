/*
 * Recolours a drawable with one colour while keeping its shape.
 */
package quanero.apps.weddingcardmaker;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class UiUtils {

    private UiUtils() {
    }

    /** Tints the drawable in place (its own mutated copy) with the colour; a null drawable is ignored. */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        // mutate gives the drawable its own state, so the filter does not reach other drawables
        // from the same resource; SRC_IN keeps the drawable's alpha and replaces its colour.
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return tinted;
    }
}
