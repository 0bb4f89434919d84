package sticker;

import android.graphics.RectF;

class BoundsCalculator {
    void calculateBounds(RectF r, float[] corners) {
        float l = Float.POSITIVE_INFINITY;
        float t = Float.POSITIVE_INFINITY;
        float r2 = Float.NEGATIVE_INFINITY;
        float b = Float.NEGATIVE_INFINITY;
        // Reads x,y pairs; an unpaired trailing value is ignored.
        for (int i = 1; i < corners.length; i += 2) {
            // Rounds each coordinate to one decimal before comparing, e.g. 12.34 becomes 12.3.
            float x = Math.round(corners[i-1] * 10.0f) / 10.0f;
            float y = Math.round(corners[i] * 10.0f) / 10.0f;
            l = x < l? x : l;
            t = y < t? y : t;
            r2 = x > r2? x : r2;
            b = y > b? y : b;
        }
        r.left = l;
        r.top = t;
        r.right = r2;
        r.bottom = b;
        r.sort();
    }
}
