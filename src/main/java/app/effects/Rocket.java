package app.effects;

/**
 * An invisible rocket of FireworksView: it rises from the bottom of the view until its top edge
 * passes targetY, where the view turns it into a Sparkle.
 */
public class Rocket {
  public boolean active;
  public int alpha = 255;
  public int x;
  public int y;
  public int size = 10;
  public int targetY;
  private final int speed;

  public Rocket(int x, int targetY, boolean active, int screenHeight) {
    this.x = x;
    this.targetY = targetY;
    this.active = active;
    this.y = screenHeight;
    // About 20 frames from the bottom to the target.
    this.speed = Math.max(1, (screenHeight - targetY) / 20);
  }

  public void update() {
    y -= speed;
  }
}
