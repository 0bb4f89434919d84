package listeners;

/**
 * Outcome of a background load (used for the exit-ads download).
 */
public interface InterstitialListener {
    void onSuccess();

    void onFailure();
}
