/*
 * Converts dp to pixels, truncating rather than rounding: at densityDpi 480 the factor is 3, so
 * 10.5 dp gives 31.5, then 31.
 */
package quanero.apps.weddingcardmaker.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Scales by densityDpi / 160 and truncates (the formula of ShapeImagesActivityDownloadMain.dpToPx). */
    public static int dpToPx(float dp, Context context) {
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
