/*
 * Animates one translucent, scaled copy of a bitmap across a view. The constructor picks a random
 * size, start column, speed and sideways drift. update moves the sticker one step down while
 * spinning, or up while upright, and wraps it past the edges. draw paints it rotated about its own
 * centre. update and draw share posX, posY and rotation, so each draw shows the state the last
 * update left.
 */
package quanero.apps.weddingcardmaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.Random;

public class FallingSticker {
    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;
    private int width;
    private int height;
    private float posX;
    private float posY;
    private float startX;
    private int endY;
    private float scale;
    private int rotation = 0;
    private float speed;
    private float driftX;
    private Paint paint;
    private final Random random;


    public FallingSticker(Bitmap bitmap, int width, int height) {
        this.random = new Random();
        try {
            this.sourceBitmap = bitmap;
            this.paint = new Paint();
            // Alpha 150 of 255 makes each sticker partly see-through.
            this.paint.setAlpha(150);
            this.startX = this.random.nextFloat() * width;
            this.speed = (this.random.nextFloat() * 3.0f) + 1.0f;
            this.scale = this.random.nextFloat() * 0.5f;
            // Speed is 1 to under 4 pixels per update. A scale of 0.2 or less is raised to 0.5, so
            // scale ends in (0.2, 0.5].
            if (this.scale <= 0.2d) {
                this.scale = 0.5f;
            }
            // Each side is the scaled side plus an eighth of the original side. For example, a
            // 200x100 bitmap at scale 0.3 gives 60+25 = 85 by 30+12 = 42.
            this.width = ((int) (bitmap.getWidth() * this.scale)) + (bitmap.getWidth() / 8);
            this.height = ((int) (bitmap.getHeight() * this.scale)) + (bitmap.getHeight() / 8);
            if (this.width == 0 || this.height == 0) {
                this.width = bitmap.getWidth();
                this.height = bitmap.getHeight();
            }
            try {
                this.scaledBitmap = Bitmap.createScaledBitmap(this.sourceBitmap, this.width, this.height, true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // On OutOfMemoryError, scaleBitmap retries without the eighth-of-side term and
                // takes 0.1 off the scale for each further failure.
                scaleBitmap(bitmap, this.scale - 0.1f);
            }
            // This is the parameter height, the view's height. Stickers wrap one source-bitmap
            // height below the bottom edge, so they leave the view fully before restarting.
            this.endY = height + bitmap.getHeight();
            reset();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void reset() {
        try {
            this.posX = this.startX;
            this.posY = -this.scaledBitmap.getHeight();
            this.driftX = this.random.nextFloat() * 3.0f;
            // Drift starts in [0, 3), and values from 1.5 up are shifted by -3, giving [-1.5,
            // 1.5). For example, 2.1 becomes -0.9.
            if (this.driftX >= 1.5d) {
                this.driftX -= 3.0f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scaleBitmap(Bitmap bitmap, float scale) {
        int width = (int) (bitmap.getWidth() * scale);
        int height = (int) (bitmap.getHeight() * scale);
        try {
            this.scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            scaleBitmap(bitmap, scale - 0.1f);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public void draw(Canvas canvas) {
        if (this.scaledBitmap != null) {
            try {
                float centerX = this.posX + (this.scaledBitmap.getWidth() / 2.0f);
                float centerY = this.posY + (this.scaledBitmap.getHeight() / 2.0f);
                // The matrix moves the bitmap's centre to the origin, rotates there, then moves
                // the centre to (centerX, centerY), so the sticker spins in place.
                Matrix matrix = new Matrix();
                matrix.postTranslate(-this.scaledBitmap.getWidth() / 2.0f, -this.scaledBitmap.getHeight() / 2.0f);
                matrix.postRotate(this.rotation);
                matrix.postTranslate(centerX, centerY);
                canvas.drawBitmap(this.scaledBitmap, matrix, this.paint);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Falling moves down and turns one degree counter-clockwise per call. Rising zeroes the angle
     * and moves up by the same speed. Both add driftX and restart at startX when wrapping, so each
     * pass repeats the same path.
     */
    public void update(Boolean falling) {
        try {
            if (falling) {
                this.posY += this.speed;
                this.posX += this.driftX;
                this.rotation--;
                if (this.posY >= this.endY) {
                    this.posY = -this.scaledBitmap.getHeight();
                    this.posX = this.startX;
                }
            } else {
                this.rotation = 0;
                this.posY -= this.speed;
                this.posX += this.driftX;
                if (this.posY <= -this.scaledBitmap.getHeight()) {
                    this.posY = this.endY;
                    this.posX = this.startX;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
