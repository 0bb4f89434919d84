/*
 * Runs two loops on Handlers. In the draw loop, each onDraw advances the rockets, draws the
 * sparkles and schedules an invalidate after delay milliseconds. In the launch loop, launchRocket
 * adds a rocket every 100 ms until five are out, then clears the round's spent objects and
 * restarts after one second. A rocket that rises past its target is removed, and it becomes a
 * Sparkle while the sparkle count allows. A sparkle is dropped once it reports itself inactive.
 */
package app.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * Displays fireworks: rockets are launched in rounds of five, and each rocket that reaches
 * its target height turns into a sparkle.
 */
public class FireworksView extends View {

  // =========================================================================
  // Fields
  // -------------------------------------------------------------------------
  // => declarations
  private final ArrayList<Bitmap> bitmaps;
  private ArrayList<Rocket> rockets = new ArrayList<Rocket>();
  private ArrayList<Sparkle> sparkles = new ArrayList<Sparkle>();
  /**
   * These hold the spent objects of the current round; launchRocket clears both lists when the
   * round ends.
   */
  private ArrayList<Sparkle> fadedSparkles = new ArrayList<Sparkle>();
  private ArrayList<Rocket> explodedRockets = new ArrayList<Rocket>();
  private Paint paint;
  private Random random;
  // => measurements
  private final int width;
  private final int height;
  // => tasks
  private final Runnable drawTask;
  private Runnable launchTask;
  private Runnable restartTask;
  // => handlers
  private Handler drawHandler;
  private Handler launchHandler;
  private Handler resetHandler;

  /**
   * Counts the calls made in this round: values 1 to 5 launch a rocket, and 6 ends the round.
   */
  int launchCount = 1;

  private final Context context;
  private int delay = 30;

  // =========================================================================
  // Constructors
  // -------------------------------------------------------------------------
  public FireworksView(Context context, ArrayList<Bitmap> bitmap, int width, int height) {
    super(context);
    this.drawTask = () -> redraw();
    this.context = context;
    drawHandler = new Handler();
    this.bitmaps = bitmap;
    this.width = width;
    this.height = height;
    paint = new Paint();
    paint.setAntiAlias(true);
    random = new Random();
    // specify and initialize launch restarter
    resetHandler = new Handler();
    reset();
  }

  // =========================================================================
  // Methods
  // -------------------------------------------------------------------------

  /*
  Reset: clears the launch state and starts the launch cycle, used at
  initialization
     */
  private void reset() {
    launchCount = 1;
    rockets.clear();
    sparkles.clear();
    restartTask = () -> startLaunchLoop();
    restartCycle();
  }

  private void updateRockets() {
    for (int r = 0; r < rockets.size(); r++) {
      Rocket rocket = rockets.get(r);
      if (rocket.active) {
        rocket.update();
        paint.setAlpha(rocket.alpha);
        // Explosion test, e.g. y 210, size 40 and targetY 200 give 210 - 20 = 190 < 200, so the
        // rocket explodes.
        if (rocket.y - (rocket.size / 2) < rocket.targetY) {
          //explosion
          rocket.alpha = 0;
          rocket.active = false;
          // The size check comes before the add, so up to six sparkles can be live at once.
          if (sparkles.size() <= 5) {
            Sparkle sparkle = new Sparkle(context, rocket.x - 10, rocket.targetY, bitmaps);
            sparkles.add(sparkle);
          }
          Rocket exploded = rockets.remove(r);
          explodedRockets.add(exploded);
          // Removing at r shifts the next rocket into index r, so r steps back to keep that rocket
          // from being skipped.
          r--;
        }
      }
    }
  }

  private void drawSparkles(Canvas canvas) {
    for (int s = 0; s < sparkles.size(); s++) {
      Sparkle sparkle = sparkles.get(s);
      // Sparkle.draw also advances the sparkle, so one that turns inactive here is removed in the
      // same frame.
      sparkle.draw(canvas);
      if (!sparkle.active) {
        try {
          Sparkle dead = sparkles.remove(s);
          fadedSparkles.add(dead);
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          // Stepping back in finally keeps the index in line with the shifted list even when the
          // removal throws.
          s--;
        }
      }
    }
  }

  private void launchRocket() {
    // Calls run about 100 ms apart: five launches at 100 to 500 ms, the round ends at 600 ms, and
    // the next round begins 1000 ms later.
    if (launchCount <= 5) {
      // x is drawn from [0, width) and the target y from [0, height / 2); nextInt needs a positive
      // bound, so height must be at least 2.
      Rocket rocket = new Rocket(random.nextInt(width), random.nextInt(height / 2), true, height);
      rockets.add(rocket);
      launchHandler.postDelayed(launchTask, 100);
      launchCount++;
    } else {
      launchCount = 1;
      launchHandler.removeCallbacksAndMessages(null);
      // The spent rockets and sparkles of the round are let go.
      explodedRockets.clear();
      fadedSparkles.clear();
      resetHandler.postDelayed(restartTask, 1000);
    }
  }

  private void startLaunchLoop() {
    // Each round makes a new Handler and task, and launchRocket reposts through these fields.
    launchHandler = new Handler();
    launchTask = () -> launchRocket();
    launchHandler.postDelayed(launchTask, 100);
  }

  private void redraw() {
    invalidate();
  }

  void restartCycle() {
    restartTask.run();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    updateRockets();
    drawSparkles(canvas);
    // Posting here keeps frames coming: drawTask invalidates, which leads to another onDraw, about
    // every delay ms while the view draws.
    drawHandler.postDelayed(drawTask, delay);
  }

  /** A view taken off the screen stops launching, so its pending rounds no longer hold it. */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    launchHandler.removeCallbacksAndMessages(null);
    resetHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Milliseconds between frames; onDraw reads it each time, so a change takes effect from the next
   * post.
   */
  public void setDelay(int delay) {
    this.delay = delay;
  }

}
