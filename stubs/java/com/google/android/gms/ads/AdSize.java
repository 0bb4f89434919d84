// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, not served by the registry).
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int widthDp, int heightDp) {
        this.width = widthDp;
        this.height = heightDp;
    }

    /** Anchored adaptive banner: height about 15% of the screen height, 50..90 dp (as documented for the SDK). */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        Configuration config = context.getResources().getConfiguration();
        int screenHeightDp = config.screenHeightDp > 0 ? config.screenHeightDp : 640;
        int h = Math.round(screenHeightDp * 0.15f);
        h = Math.max(50, Math.min(90, h));
        return new AdSize(widthDp, h);
    }

    public int getHeightInPixels(Context context) {
        return toPx(height, context);
    }

    private static int toPx(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
