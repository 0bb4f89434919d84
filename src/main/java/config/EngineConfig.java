package config;

/**
 * Settings of a FireworkEngine: the time between launch rounds and the rockets per round.
 */
public class EngineConfig {
  public final long roundIntervalMs;
  public final int rocketsPerRound;

  public EngineConfig(long roundIntervalMs, int rocketsPerRound) {
    this.roundIntervalMs = roundIntervalMs;
    this.rocketsPerRound = rocketsPerRound;
  }
}
