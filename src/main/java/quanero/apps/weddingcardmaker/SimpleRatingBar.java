package quanero.apps.weddingcardmaker;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * A row of five stars. A touch sets whole stars (reported with fromUser true); the animation
 * builder sweeps the rating to a target (reported with fromUser false).
 */
public class SimpleRatingBar extends View {

    public interface RatingListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private static final int NUMBER_OF_STARS = 5;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private float rating;
    private RatingListener listener;
    private ValueAnimator animator;

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.parseColor("#FFC107"));
        emptyPaint.setColor(Color.LTGRAY);
    }

    public void setOnRatingBarChangeListener(RatingListener listener) {
        this.listener = listener;
    }

    public void setRating(float rating) {
        applyRating(rating, false);
    }

    private void applyRating(float value, boolean fromUser) {
        rating = Math.max(0f, Math.min(NUMBER_OF_STARS, value));
        invalidate();
        if (listener != null) {
            listener.onRatingChanged(this, rating, fromUser);
        }
    }

    public AnimationBuilder getAnimationBuilder() {
        return new AnimationBuilder();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultStar = Math.round(36 * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultStar * NUMBER_OF_STARS, widthMeasureSpec);
        int height = resolveSize(defaultStar, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float starSize() {
        return Math.min(getWidth() / (float) NUMBER_OF_STARS, getHeight());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_UP) {
            if (animator != null) {
                animator.cancel();
            }
            float size = starSize();
            if (size > 0) {
                float stars = (float) Math.ceil((event.getX() - (getWidth() - size * NUMBER_OF_STARS) / 2f) / size);
                applyRating(stars, true);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = starSize();
        if (size <= 0) {
            return;
        }
        float left = (getWidth() - size * NUMBER_OF_STARS) / 2f;
        float top = (getHeight() - size) / 2f;
        for (int i = 0; i < NUMBER_OF_STARS; i++) {
            buildStar(left + i * size, top, size);
            float fill = Math.max(0f, Math.min(1f, rating - i));
            canvas.drawPath(starPath, emptyPaint);
            if (fill > 0) {
                canvas.save();
                canvas.clipRect(left + i * size, top, left + i * size + size * fill, top + size);
                canvas.drawPath(starPath, fillPaint);
                canvas.restore();
            }
        }
    }

    private void buildStar(float x, float y, float size) {
        starPath.reset();
        float cx = x + size / 2f;
        float cy = y + size / 2f;
        float outer = size * 0.45f;
        float inner = outer * 0.45f;
        for (int k = 0; k < 10; k++) {
            double angle = Math.PI / 5 * k - Math.PI / 2;
            float r = (k % 2 == 0) ? outer : inner;
            float px = cx + (float) (r * Math.cos(angle));
            float py = cy + (float) (r * Math.sin(angle));
            if (k == 0) {
                starPath.moveTo(px, py);
            } else {
                starPath.lineTo(px, py);
            }
        }
        starPath.close();
    }

    /** Sweeps the rating from its current value to a target. */
    public class AnimationBuilder {
        private int repeatCount;
        private Interpolator interpolator = new LinearInterpolator();
        private float ratingTarget = NUMBER_OF_STARS;
        private final long duration = 1000;

        public AnimationBuilder setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        public AnimationBuilder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public AnimationBuilder setRatingTarget(float ratingTarget) {
            this.ratingTarget = ratingTarget;
            return this;
        }

        public void start() {
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(rating, ratingTarget);
            animator.setDuration(duration);
            animator.setRepeatCount(repeatCount);
            animator.setInterpolator(interpolator);
            animator.addUpdateListener(a -> applyRating((Float) a.getAnimatedValue(), false));
            animator.start();
        }
    }
}
