package engine;

import android.os.Handler;
import android.os.Looper;

import config.EngineConfig;

/**
 * Launches rounds of rockets on the main thread: every round, the listener is told about each
 * rocket. speed scales the pace (2 = twice as fast).
 */
public class FireworkEngine {
  private final EngineConfig config;
  private final EngineCallbacks.Listener listener;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable roundTask = this::launchRound;
  private float speed = 1f;
  private int round;
  private boolean running;

  public FireworkEngine(EngineConfig config, EngineCallbacks.Listener listener) {
    this.config = config;
    this.listener = listener;
  }

  public void start() {
    if (running) {
        return;
    }
    running = true;
    handler.post(roundTask);
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(roundTask);
  }

  public void setSpeed(float speed) {
    if (speed > 0f) {
        this.speed = speed;
    }
  }

  private void launchRound() {
    if (!running) {
        return;
    }
    round++;
    for (int rocket = 0; rocket < config.rocketsPerRound; rocket++) {
      if (listener != null) {
          listener.onLaunch(round, rocket);
      }
    }
    handler.postDelayed(roundTask, (long) (config.roundIntervalMs / speed));
  }
}
