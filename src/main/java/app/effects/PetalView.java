/*
 * Draws 40 falling stickers whose bitmaps are picked at random from the list, never using index 0.
 * The constructor and populate each build a fresh set of 40. Every onDraw updates and draws up to
 * 40 of them, passing the animated flag on to each update. It then schedules an invalidate after
 * delay milliseconds, which calls onDraw again. Delay starts at 0, so frames follow as fast as the
 * Handler delivers them unless setDelay is called.
 */
package app.effects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import quanero.apps.weddingcardmaker.FallingSticker;

/**
 * Displays falling stickers picked at random from the given bitmaps (the first bitmap is
 * never picked). At most 40 of them are drawn per frame.
 */
@SuppressLint("ViewConstructor")
public class PetalView extends View {

  // =========================================================================
  // Fields
  // -------------------------------------------------------------------------
  private final ArrayList<FallingSticker> flakes;
  private final Random random;

  private final ArrayList<Bitmap> bitmaps;

  /**
   * This is both the bound for nextInt and the highest index that can be picked.
   */
  private final int lastBitmapIndex;
  private final boolean animated;
  private final int flakeWidth;
  private final int flakeHeight;
  private int delay;

  private final Runnable redrawTask;

  private final Handler handler;

  // =========================================================================
  // Constructors
  // -------------------------------------------------------------------------
  public PetalView(
      Context context,
      ArrayList<Bitmap> bitmaps,
      int flakeWidth,
      int flakeHeight,
      boolean animated) {
    super(context);
    this.delay = 0;
    this.flakes = new ArrayList<>();
    this.random = new Random();
    this.redrawTask = () -> redraw();
    this.bitmaps = bitmaps;
    this.lastBitmapIndex = bitmaps.size() - 1;
    this.flakeWidth = flakeWidth;
    this.flakeHeight = flakeHeight;
    this.animated = animated;
    this.handler = new Handler();
    // If a pick throws partway through, the try keeps whatever stickers were added before the
    // failure; with a single bitmap, nextInt(0) throws on the first pick and the list stays empty.
    try {
      for (int starterCount = 0; starterCount < 40; starterCount++) {
        flakes.add(new FallingSticker(pickRandomBitmap(), this.flakeWidth, this.flakeHeight));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // =========================================================================
  // Methods
  // -------------------------------------------------------------------------
  private void redraw() {
    invalidate();
  }

  public void populate() {
    try {
      // Replaces the stickers, since only the first 40 are drawn.
      flakes.clear();
      for (int starterCount = 0; starterCount < 40; starterCount++) {
        flakes.add(new FallingSticker(pickRandomBitmap(), flakeWidth, flakeHeight));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  Bitmap pickRandomBitmap() {
    // nextInt(lastBitmapIndex) + 1 covers 1 to size - 1. For example, four bitmaps give nextInt(3)
    // + 1, which is 1, 2 or 3, so index 0 is skipped.
    int whichBitmap = random.nextInt(lastBitmapIndex) + 1;
    return bitmaps.get(whichBitmap);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    try {
      int flakeSetSize = 40;
      // Bounded by the smaller of 40 and the list size, so a list left short by a failed populate
      // still draws safely.
      for (int snowflake = 0; snowflake < Math.min(flakeSetSize, flakes.size()); snowflake++) {
        FallingSticker flake = flakes.get(snowflake);
        flake.update(this.animated);
        flake.draw(canvas);
      }
      // The next frame is scheduled only if the loop above finishes; an exception lands in the
      // catch and stops the redraw chain.
      handler.postDelayed(redrawTask, delay);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setDelay(int delay) {
    this.delay = delay;
  }

}
