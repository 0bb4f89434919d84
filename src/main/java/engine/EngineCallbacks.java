package engine;

/**
 * Callbacks of a FireworkEngine.
 */
public final class EngineCallbacks {
  private EngineCallbacks() {
  }

  public interface Listener {
    /** Called on the main thread for every rocket launched in a round. */
    void onLaunch(int round, int rocket);
  }
}
