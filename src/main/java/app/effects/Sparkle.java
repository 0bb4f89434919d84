/*
 * Each draw call advances a sparkle by one frame. The sparkle grows in steps of 10 px and starts
 * to fade once it comes within 100 px of its full size in either dimension. After it fades past
 * zero alpha it reports itself inactive and stops drawing. The full size comes from the bitmap
 * picked in the constructor, and the bitmap is rescaled on every frame.
 */
package app.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Random;

import quanero.apps.weddingcardmaker.R;

/**
 * Displays a sparkle: a randomly chosen bitmap that grows from a small size up to its full
 * size and fades out as it nears that size.
 */
public class Sparkle {
  public boolean active;
  public int centerX;
  public int centerY;
  public double alpha = 255;
  private Bitmap bitmap;
  private Bitmap scaledBitmap;
  private Paint paint = new Paint();
  /**
   * The frame counter sets the growth pace; both sizes start at 5 px.
   */
  private int frameCount = 0;
  private int currentWidth = 5;
  private int currentHeight = 5;
  private int drawX;
  private int drawY;
  private int fullWidth;
  private int fullHeight;
  private boolean fading = false;
  private ArrayList<Bitmap> bitmaps;
  private Context context;

  public Sparkle(Context context, int x, int y, ArrayList<Bitmap> bitmaps) {
    try {
      setCenter(x, y);
      this.bitmaps = bitmaps;
      this.context = context;

      bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.firework2);
      Random random = new Random();
      // Picks index 0 to 3 from the list. If that get throws, the decoded resource bitmap stays,
      // and its size becomes the full size.
      selectBitmap(random.nextInt(4));
      fullWidth = bitmap.getWidth();
      fullHeight = bitmap.getHeight();
      // active is set only if every step above succeeds, so a sparkle that failed to build stays
      // inactive and never draws.
      active = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void setCenter(int x, int y) {
    this.centerX = x;
    this.centerY = y;
  }

  private void selectBitmap(int which) {
    try {
      bitmap = bitmaps.get(which);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void update() {
    try {
      frameCount++;
      // Growth happens on even frames only, e.g. a 300 px wide bitmap goes from 5 to 205 px by
      // frame 40.
      if (frameCount % 2 == 0) {
        // the growing
        int expansionAmount = 10;
        if (currentWidth < fullWidth) {
          currentWidth += expansionAmount;
        }
        if (currentHeight < fullHeight) {
          currentHeight += expansionAmount;
        }
      }
      // the fading
      int fadingTime = 50 + 50;
      // Once set, fading stays on until alpha drops below zero, so shrinking is never needed to
      // stop the fade.
      if (currentWidth >= fullWidth - fadingTime || currentHeight >= fullHeight - fadingTime) {
        fading = true;
      }
      // Clamp width and height to image dimensions
      if (currentWidth >= fullWidth) currentWidth = fullWidth;
      if (currentHeight >= fullHeight) currentHeight = fullHeight;

      if (fading) {
        int fullAlpha = 255;
        int fadeSpeed = 20;
        // Alpha drops by 255 / 20 = 12.75 per frame and reaches exactly 0 after 20 frames, so the
        // 21st frame makes it negative and ends the sparkle.
        alpha -= ((float) fullAlpha / fadeSpeed);
        if (alpha < 0) {
          active = false;
          fading = false;
        }
      }
      scaledBitmap = Bitmap.createScaledBitmap(bitmap, currentWidth, currentHeight, true);
      // The draw position centres the scaled bitmap on the centre point, shifted 15 px right and 5
      // px up.
      drawX = centerX + 15 - (scaledBitmap.getWidth() / 2);
      drawY = centerY - 5 - (scaledBitmap.getHeight() / 2);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void draw(Canvas canvas) {
    try {
      // Updating before drawing means the frame on which alpha goes negative is not drawn.
      update();
      if (active) {
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setAlpha((int) alpha);
        canvas.drawBitmap(scaledBitmap, drawX, drawY, paint);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
