// Stand-in for com.smarteist.autoimageslider.SliderView
// (library com.github.smarteist:autoimageslider, not served by the registry).
// A ViewPager with a dot indicator at the bottom; the auto cycle moves one page every scroll time
// (to the right, to the left, or back and forth). Pages slide plainly, whatever animation is set.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

public class SliderView extends FrameLayout implements Runnable {
    public static final int AUTO_CYCLE_DIRECTION_RIGHT = 0;
    public static final int AUTO_CYCLE_DIRECTION_LEFT = 1;
    public static final int AUTO_CYCLE_DIRECTION_BACK_AND_FORTH = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ViewPager pager;
    private final DotsView indicator;
    private SliderViewAdapter<?> adapter;
    private int autoCycleDirection = AUTO_CYCLE_DIRECTION_RIGHT;
    private int scrollTimeInSec = 2;
    private boolean autoCycle;
    private boolean cycling;
    private boolean forward = true;

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new DotsView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(16), Gravity.BOTTOM);
        lp.bottomMargin = dp(6);
        addView(indicator, lp);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.invalidate();
            }
        });
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        this.adapter = adapter;
        pager.setAdapter(adapter);
        indicator.invalidate();
    }

    /**
     * Empty in this stub, so the given type is ignored and the dots only change colour when the
     * page changes, whereas the library animates its indicator with the chosen animation type.
     */
    public void setIndicatorAnimation(IndicatorAnimationType type) {
    }

    /**
     * Empty in this stub, so pages always slide with the plain ViewPager motion whatever is
     * passed, whereas the library applies the chosen transition animation to its pages.
     */
    public void setSliderTransformAnimation(SliderAnimations animation) {
    }

    public void setAutoCycleDirection(int direction) {
        autoCycleDirection = direction;
    }

    public void setIndicatorSelectedColor(int color) {
        indicator.selectedColor = color;
        indicator.invalidate();
    }

    public void setIndicatorUnselectedColor(int color) {
        indicator.unselectedColor = color;
        indicator.invalidate();
    }

    public void setScrollTimeInSec(int seconds) {
        scrollTimeInSec = seconds;
    }

    public void setAutoCycle(boolean autoCycle) {
        this.autoCycle = autoCycle;
    }

    public void startAutoCycle() {
        handler.removeCallbacks(this);
        cycling = true;
        handler.postDelayed(this, scrollTimeInSec * 1000L);
    }

    /** One auto-cycle step. */
    @Override
    public void run() {
        if (!cycling || !autoCycle) {
            return;
        }
        int count = adapter == null ? 0 : adapter.getCount();
        if (count > 1) {
            int current = pager.getCurrentItem();
            int next;
            if (autoCycleDirection == AUTO_CYCLE_DIRECTION_LEFT) {
                next = current == 0 ? count - 1 : current - 1;
            } else if (autoCycleDirection == AUTO_CYCLE_DIRECTION_BACK_AND_FORTH) {
                if (forward && current == count - 1) {
                    forward = false;
                } else if (!forward && current == 0) {
                    forward = true;
                }
                next = forward ? current + 1 : current - 1;
            } else {
                next = (current + 1) % count;
            }
            pager.setCurrentItem(next, true);
        }
        handler.postDelayed(this, scrollTimeInSec * 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (cycling) {
            startAutoCycle();
        }
    }

    /** Dot indicator: one dot per page, the current page in the selected colour. */
    private class DotsView extends View {
        int selectedColor = Color.WHITE;
        int unselectedColor = Color.GRAY;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DotsView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = adapter == null ? 0 : adapter.getCount();
            if (count == 0) {
                return;
            }
            float radius = getHeight() / 4f;
            float gap = radius * 3f;
            float total = count * radius * 2 + (count - 1) * (gap - radius * 2);
            float x = (getWidth() - total) / 2f + radius;
            float y = getHeight() / 2f;
            int selected = pager.getCurrentItem();
            for (int i = 0; i < count; i++) {
                paint.setColor(i == selected ? selectedColor : unselectedColor);
                canvas.drawCircle(x + i * gap, y, radius, paint);
            }
        }
    }
}
