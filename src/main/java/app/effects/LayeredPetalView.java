/*
 * Draws falling bitmaps in three lists that grow together. Each onDraw adds one new FallingBitmap
 * to each list, using one randomly picked bitmap, until the second list holds 71. It then updates
 * and draws the first 50 of each list: the second list first, then the third, then the first, so
 * the first list is painted on top. Each frame ends by scheduling an invalidate after delay ms,
 * and that keeps the loop running.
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

import quanero.apps.weddingcardmaker.FallingBitmap;

@SuppressLint("ViewConstructor")

/**
 * Displays falling bitmaps in three layers, adding one bitmap to each layer per frame
 * and drawing at most 50 of each layer.
 */
public class LayeredPetalView extends View {

  // =========================================================================
  // Fields
  // -------------------------------------------------------------------------
  private final ArrayList<FallingBitmap> layerThree;
  private final ArrayList<FallingBitmap> layerOne;
  private final ArrayList<FallingBitmap> layerTwo;
  private final Random random;

  private final ArrayList<Bitmap> bitmaps;

  private int delay = 30;

  private final Runnable redrawTask;
  private final Handler handler;

  // =========================================================================
  // Constructors
  // -------------------------------------------------------------------------
  public LayeredPetalView(Context context, ArrayList<Bitmap> bitmaps) {
    super(context);
    layerThree = new ArrayList<>();
    layerOne = new ArrayList<>();
    layerTwo = new ArrayList<>();
    this.random = new Random();
    this.redrawTask = () -> redraw();
    this.bitmaps = bitmaps;
    this.handler = new Handler();
  }

  // =========================================================================
  // Methods
  // -------------------------------------------------------------------------

  private void redraw() {
    invalidate();
  }

  @SuppressLint("DrawAllocation")
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    try {
      // All three lists grow in step, so the cap on layerTwo also caps the others at 71, and
      // entries past index 49 are never drawn.
      int layerTwoLimit = 71;
      if (layerTwo.size() < layerTwoLimit) {
        try {
          // nextInt(6) + 1 - 1 gives an index from 0 to 5, so bitmaps needs at least six entries.
          // With fewer, the failing get throws before any add, and no list grows in that frame.
          int whichLeaf = random.nextInt(6) + 1;
          Bitmap bitmap = bitmaps.get(whichLeaf-1);
          // The same bitmap goes to all three lists, differing only in the last argument (2, 3 or
          // 1). The view's height and width are read at draw time, so they are 0 before layout.
          FallingBitmap leaf = new FallingBitmap(bitmap, getHeight(), getWidth(), 2);
          layerTwo.add(leaf);
          leaf = new FallingBitmap(bitmap, getHeight(), getWidth(), 3);
          layerThree.add(leaf);
          leaf = new FallingBitmap(bitmap, getHeight(), getWidth(), 1);
          layerOne.add(leaf);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      int partition = 50;
      int upperBound = layerTwo.size();
      // Each loop is bounded by the smaller of 50 and the list size, e.g. 30 entries after 30
      // frames and 50 from frame 50 on.
      for (int leaf = 0; leaf < Math.min(partition, upperBound); leaf++) {
        try {
          FallingBitmap fallingLeaf = layerTwo.get(leaf);
          // Unlike the other two lists, this one calls update without checking isFinished.
          fallingLeaf.update();
          fallingLeaf.draw(canvas);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      upperBound = layerThree.size();
      for (int leaf = 0; leaf < Math.min(partition, upperBound); leaf++) {
        try {
          FallingBitmap fallingLeaf = layerThree.get(leaf);
          if (!fallingLeaf.isFinished()) {
            fallingLeaf.update();
          }
          fallingLeaf.draw(canvas);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      upperBound = layerOne.size();
      for (int leaf = 0; leaf < Math.min(partition, upperBound); leaf++) {
        try {
          FallingBitmap fallingLeaf = layerOne.get(leaf);
          if (!fallingLeaf.isFinished()) {
            fallingLeaf.update();
          }
          fallingLeaf.draw(canvas);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // The post sits inside the outer try, so an exception thrown earlier in this block skips it,
      // and the redraw loop stops.
      handler.postDelayed(redrawTask, delay);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Delay in milliseconds, read on each onDraw.
   */
  public void setDelay(int delay) {
    this.delay = delay;
  }

}
