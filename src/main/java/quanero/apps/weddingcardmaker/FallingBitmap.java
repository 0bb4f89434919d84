/*
 * Animates one decorative sprite across the screen. The constructor shrinks the given bitmap by a
 * random factor, then by `type` places it off the left edge (1), below the bottom (2) or off the
 * right edge (3), with random speeds and a random vertical or horizontal drift. The caller must
 * call `update()` to move it, wrapping it back to an edge when it leaves the screen, and `draw()`
 * to paint it. The paint's alpha, which `updateAlpha` toggles between 0 and 255 as the position
 * passes fractions of a range, makes it blink on and off. `finished` is only ever set false here.
 */
package quanero.apps.weddingcardmaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public class FallingBitmap {
    private float x;
    private float y;
    private float speedY;
    private float speedX;
    /**
     * Used by `updateAlpha` mode 2; for types 1 and 3 this is screen height plus bitmap height,
     * and for type 2 screen height alone.
     */
    private int verticalRange;
    /**
     * Used by `updateAlpha` mode 1; `initFromBottom` leaves it 0, but type 2 uses mode 2.
     */
    private int horizontalRange;
    private int screenHeight;
    private int screenWidth;
    private Bitmap bitmap;
    private final Paint paint = new Paint();
    /**
     * 1, 2 and 3 select the starting edge and the motion in `update`. Any other value leaves the
     * position at (0, 0) and makes `update` do nothing.
     */
    private int type;
    private final Random random = new Random();
    /**
     * 1 or 2 with equal odds. For types 1 and 3 it picks downward (1) or upward (2) drift; for
     * type 2 it picks rightward (1) or leftward (2) drift.
     */
    private int direction;
    private boolean finished;
    /**
     * True only for type 2, making `update` pass mode 2 and fade by y instead of x.
     */
    private boolean verticalFade;

    public FallingBitmap(Bitmap bitmap, int screenHeight, int screenWidth, int type) {
        try {
            this.type = type;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            // `nextFloat` is in [0, 1), so the scale is in [0, 0.9). A scale at or below 0.01
            // becomes 1.0; for example 0.005 keeps a 200 px bitmap at 200 px.
            float scale = this.random.nextFloat() * 0.9f;
            if (scale <= 0.01) {
                scale = 1.0f;
            }
            int width = (int) (bitmap.getWidth() * scale);
            int height = (int) (bitmap.getHeight() * scale);
            try {
                // When truncation gives 0, for example a 3 px side at scale 0.2, a quarter of the
                // original size is tried instead.
                if (width == 0 || height == 0) {
                    width = bitmap.getWidth() / 4;
                    height = bitmap.getHeight() / 4;
                }
                this.bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // On memory failure, `scaleBitmap` retries 0.1 smaller, recursing until a bitmap
                // is created or another exception ends it.
                scaleBitmap(bitmap, scale - 0.1f);
            }
            // Nested tests dispatch on `type`: 1 goes to `initFromLeft`, 2 sets `verticalFade` and
            // goes to `initFromBottom`, 3 goes to `initFromRight`.
            if (this.type != 1) {
                if (this.type != 2) {
                    if (this.type == 3) {
                        initFromRight();
                    }
                } else {
                    this.verticalFade = true;
                    initFromBottom();
                }
            } else {
                initFromLeft();
            }
            this.finished = false;
            // Resets alpha to fully opaque after the init methods run, so the first frame is
            // visible whatever `updateAlpha` chose during setup.
            this.paint.setAlpha(255);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void initFromLeft() {
        try {
            // Starts one bitmap width left of x = 0, so it enters the screen from fully hidden.
            this.x = -this.bitmap.getWidth();
            this.y = new Random().nextInt(this.screenHeight);
            // `nextInt(2) + 1` yields 1 or 2 with equal odds.
            if (new Random().nextInt(2) + 1 == 1) {
                this.direction = 1;
            } else {
                this.direction = 2;
            }
            this.speedY = this.random.nextFloat() * 2.0f;
            // The speed before the cap is at least 1.0, so the cap always leaves `speedX` at
            // exactly 1.0 px per update.
            this.speedX = (this.random.nextFloat() * 3.0f) + 1.0f;
            if (this.speedX >= 1.0f) {
                this.speedX = 1.0f;
            }
            this.verticalRange = this.screenHeight + this.bitmap.getHeight();
            this.horizontalRange = this.screenWidth + this.bitmap.getWidth();
            updateAlpha(1);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void initFromRight() {
        try {
            // Starts one bitmap width past the right edge.
            this.x = this.screenWidth + this.bitmap.getWidth();
            this.y = new Random().nextInt(this.screenHeight);
            if (new Random().nextInt(2) + 1 == 1) {
                this.direction = 1;
            } else {
                this.direction = 2;
            }
            this.speedY = this.random.nextFloat() * 3.0f;
            // The speed before the cap is in [1, 3), so after capping `speedX` lies in [1.0, 1.5].
            this.speedX = (this.random.nextFloat() * 2.0f) + 1.0f;
            if (this.speedX >= 1.5f) {
                this.speedX = 1.5f;
            }
            this.verticalRange = this.screenHeight + this.bitmap.getHeight();
            this.horizontalRange = this.screenWidth + this.bitmap.getWidth();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void initFromBottom() {
        try {
            this.x = new Random().nextInt(this.screenWidth);
            // Starts below the bottom by the bitmap's height plus its width, placing it further
            // off-screen than the height alone.
            this.y = this.screenHeight + this.bitmap.getHeight() + this.bitmap.getWidth();
            if (new Random().nextInt(2) + 1 == 1) {
                this.direction = 1;
            } else {
                this.direction = 2;
            }
            // The speed is in [1, 3) and is raised to at least 1.5, so `speedY` ends in [1.5, 3).
            this.speedY = this.random.nextFloat() * 2.0f + 1.0f;
            this.speedX = this.random.nextFloat() * 3.0f;
            if (this.speedY < 1.5f) {
                this.speedY = 1.5f;
            }
            this.verticalRange = this.screenHeight;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    // Toggles visibility as x or y passes successive fractions of the range.
    private void updateAlpha(int mode) {
        // Mode 1 compares x against horizontalRange and mode 2 compares y against verticalRange,
        // using integer fractions. With range 1200: visible from 600 up, hidden in [400,600),
        // visible in [300,400), hidden in [240,300), and so on down to range/10.
        if (mode == 1) {
            try {
                float position = this.x;
                int range = this.horizontalRange;
                if (position >= range) {
                    this.paint.setAlpha(255);
                } else if (position < range / 2 && position >= range / 3) {
                    this.paint.setAlpha(0);
                } else if (position < range / 3 && position >= range / 4) {
                    this.paint.setAlpha(255);
                } else if (position < range / 4 && position >= range / 5) {
                    this.paint.setAlpha(0);
                } else if (position < range / 5 && position >= range / 6) {
                    this.paint.setAlpha(255);
                } else if (position < range / 6 && position >= range / 7) {
                    this.paint.setAlpha(0);
                } else if (position < range / 7 && position >= range / 8) {
                    this.paint.setAlpha(255);
                } else if (position < range / 8 && position >= range / 9) {
                    this.paint.setAlpha(0);
                } else if (position < range / 9 && position >= range / 10) {
                    this.paint.setAlpha(255);
                } else {
                    this.paint.setAlpha(255);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else if (mode == 2) {
            try {
                float position = this.y;
                int range = this.verticalRange;
                if (position >= range) {
                    this.paint.setAlpha(255);
                } else if (position < range / 2 && position >= range / 3) {
                    this.paint.setAlpha(0);
                } else if (position < range / 3 && position >= range / 4) {
                    this.paint.setAlpha(255);
                } else if (position < range / 4 && position >= range / 5) {
                    this.paint.setAlpha(0);
                } else if (position < range / 5 && position >= range / 6) {
                    this.paint.setAlpha(255);
                } else if (position < range / 6 && position >= range / 7) {
                    this.paint.setAlpha(0);
                } else if (position < range / 7 && position >= range / 8) {
                    this.paint.setAlpha(255);
                } else if (position < range / 8 && position >= range / 9) {
                    this.paint.setAlpha(0);
                } else if (position < range / 9 && position >= range / 10) {
                    this.paint.setAlpha(255);
                } else {
                    this.paint.setAlpha(255);
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Each memory failure retries 0.1 smaller. Once the scale makes a side 0 or negative,
     * `createScaledBitmap` throws `IllegalArgumentException`, which the Exception branch logs,
     * leaving `bitmap` as it was.
     */
    private void scaleBitmap(Bitmap source, float scale) {
        try {
            this.bitmap = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * scale), (int) (source.getHeight() * scale), true);
        } catch (OutOfMemoryError e2) {
            e2.printStackTrace();
            scaleBitmap(source, scale - 0.1f);
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    public void draw(Canvas canvas) {
        // `bitmap` stays null if every scaling attempt failed, so such a sprite is never drawn.
        if (this.bitmap != null) {
            canvas.drawBitmap(this.bitmap, this.x, this.y, this.paint);
        }
    }

    public void update() {
        if (this.type != 1) {
            if (this.type != 2) {
                if (this.type == 3) {
                    try {
                        // Type 3 moves left each update and drifts up or down by `direction`.
                        if (this.direction == 1) {
                            this.y += this.speedY;
                        } else {
                            this.y -= this.speedY;
                        }
                        this.x -= this.speedX;
                        if (this.x < 0.0f) {
                            try {
                                // Wraps to x equal to the screen width, not one bitmap width
                                // beyond it as at spawn, with y drawn from [0, screenHeight +
                                // 200).
                                this.x = this.screenWidth;
                                this.y = new Random().nextInt(this.screenHeight + 200);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        // `verticalFade` is false for type 3, so mode 1 fades it by x against
                        // `horizontalRange`.
                        if (this.verticalFade) {
                            updateAlpha(2);
                        } else {
                            updateAlpha(1);
                        }
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            } else {
                // Type 2 rises by `speedY` each update and drifts sideways by `speedX` in the
                // `direction` chosen at spawn.
                try {
                    if (this.direction == 1) {
                        this.x += this.speedX;
                    } else {
                        this.x -= this.speedX;
                    }
                    this.y -= this.speedY;
                    // Respawns only after the sprite is fully above the top edge, at a random x
                    // just below the bottom.
                    if (this.y <= -this.bitmap.getHeight()) {
                        try {
                            this.x = new Random().nextInt(this.screenWidth);
                            this.y = this.screenHeight + this.bitmap.getHeight();
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                    }
                    if (this.verticalFade) {
                        updateAlpha(2);
                    } else {
                        updateAlpha(1);
                    }
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
            }
        } else {
            try {
                if (this.direction == 1) {
                    this.y += this.speedY;
                } else {
                    this.y -= this.speedY;
                }
                this.x += this.speedX;
                // Respawns off the left edge once y leaves [0, screenHeight) or x passes the right
                // edge.
                if (this.y >= this.screenHeight || this.y < 0.0f || this.x > this.screenWidth) {
                    try {
                        this.x = -this.bitmap.getWidth();
                        this.y = new Random().nextInt(this.screenHeight);
                    } catch (Exception e6) {
                        e6.printStackTrace();
                    }
                }
                if (this.verticalFade) {
                    updateAlpha(2);
                } else {
                    updateAlpha(1);
                }
            } catch (Exception e7) {
                e7.printStackTrace();
            }
        }
    }

    /**
     * Only ever false, since no method in this class sets `finished` to true.
     */
    public boolean isFinished() {
        return this.finished;
    }
}
