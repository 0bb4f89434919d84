package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager over a looping {@link RecyclingPagerAdapter}; every page selection goes to the
 * {@link OnIndicatorPageChangeListener} as a list index.
 */
public class LoopingViewPager extends ViewPager {

    private OnIndicatorPageChangeListener indicatorPageChangeListener;
    private int scrollState = SCROLL_STATE_IDLE;

    public LoopingViewPager(Context context) {
        super(context);
        init();
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (indicatorPageChangeListener != null && getIndicatorCount() > 0) {
                    indicatorPageChangeListener.onIndicatorProgress(toListIndex(position), positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorPageChangeListener != null && getIndicatorCount() > 0) {
                    indicatorPageChangeListener.onIndicatorPageChange(toListIndex(position));
                }
                // A selection made in code without a scroll never reaches the idle state below.
                if (scrollState == SCROLL_STATE_IDLE) {
                    post(LoopingViewPager.this::jumpFromWrapPage);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (state == SCROLL_STATE_IDLE) {
                    jumpFromWrapPage();
                }
            }
        });
    }

    /** True when the adapter adds the two wrap-around pages. */
    private boolean isLooping() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof RecyclingPagerAdapter) {
            RecyclingPagerAdapter<?> recycling = (RecyclingPagerAdapter<?>) adapter;
            return recycling.looping && recycling.loopEnabled;
        }
        return false;
    }

    /** Pager item to list index. */
    private int toListIndex(int item) {
        if (!isLooping()) {
            return item;
        }
        int count = getIndicatorCount();
        if (item == 0) {
            return count - 1;
        }
        if (item > count) {
            return 0;
        }
        return item - 1;
    }

    private void jumpFromWrapPage() {
        if (!isLooping()) {
            return;
        }
        int count = getIndicatorCount();
        int item = getCurrentItem();
        if (item == 0) {
            setCurrentItem(count, false);
        } else if (item == count + 1) {
            setCurrentItem(1, false);
        }
    }

    /** Number of real items (the wrap-around pages not counted). */
    public int getIndicatorCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }
        if (adapter instanceof RecyclingPagerAdapter) {
            return ((RecyclingPagerAdapter<?>) adapter).getRealCount();
        }
        return adapter.getCount();
    }

    public void setIndicatorPageChangeListener(OnIndicatorPageChangeListener listener) {
        this.indicatorPageChangeListener = listener;
    }

    public interface OnIndicatorPageChangeListener {
        void onIndicatorPageChange(int position);

        void onIndicatorProgress(int position, float positionOffset);
    }
}
