/*
 * Finds the axis-aligned box around a flat array of x,y pairs, rounding each coordinate to one
 * decimal first, and writes it into the caller's RectF.
 */
package sticker;

import android.graphics.RectF;

class BoundsCalculator {
    void calculateBounds(RectF bounds, float[] corners) {
        float left = Float.POSITIVE_INFINITY;
        float top = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY;
        float bottom = Float.NEGATIVE_INFINITY;
        // Steps over pairs; an odd trailing value is skipped, and with no full pair the infinite
        // starting values are written as they are.
        for (int i = 1; i < corners.length; i += 2) {
            // Rounding to tenths: 12.36 becomes 123.6, rounds to 124, and gives 12.4.
            float x = Math.round(corners[i-1] * 10.0f) / 10.0f;
            float y = Math.round(corners[i] * 10.0f) / 10.0f;
            left = x < left? x : left;
            top = y < top? y : top;
            right = x > right? x : right;
            bottom = y > bottom? y : bottom;
        }
        bounds.left = left;
        bounds.top = top;
        bounds.right = right;
        bounds.bottom = bottom;
        bounds.sort();
    }
}
