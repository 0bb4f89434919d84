/*
 * Wraps a FireworkEngine built from the given config and listener. Restart stops and then starts
 * it, pause only stops it, and speed changes go straight through.
 */
package app.effects;

import engine.EngineCallbacks;
import engine.FireworkEngine;
import config.EngineConfig;

public class FireworkController {

  private final FireworkEngine engine;

  public FireworkController(EngineConfig config, EngineCallbacks.Listener listener) {
    engine = new FireworkEngine(config, listener);
  }

  public void restart() {
    engine.stop();
    engine.start();
  }

  public void pause() {
    engine.stop();
  }

  public void setSpeed(float speed) {
    engine.setSpeed(speed);
  }

}
