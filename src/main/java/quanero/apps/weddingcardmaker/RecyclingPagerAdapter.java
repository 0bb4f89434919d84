/*
 * A base ViewPager adapter that can loop by adding one extra page at each end, and that reuses
 * destroyed page views. instantiateItem maps a looping position to a real index, takes a pooled
 * view of the type or asks createView for one, then calls bindView. destroyItem returns views to
 * the pool. Because getItemPosition always answers POSITION_NONE, notifyDataSetChanged makes the
 * pager rebuild every page, and pooling is paused during that call.
 */
package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public abstract class RecyclingPagerAdapter<T> extends PagerAdapter {
    protected List<T> items;
    /**
     * The pool is keyed by view type. put replaces any earlier view, so at most one spare view is
     * held per type.
     */
    protected SparseArray<View> recycledViews = new SparseArray<>();
    /**
     * Looping only takes effect with more than one item, and setItems keeps this flag current.
     */
    protected boolean loopEnabled = true;
    private boolean suppressRecycle = false;
    protected Context context;
    protected boolean looping;
    protected boolean keepViews;
    protected final boolean fixedSize;

    public RecyclingPagerAdapter(Context context, List<T> items, boolean loop, boolean keepViews, boolean fixedSize) {
        this.context = context;
        looping = loop;
        this.keepViews = keepViews;
        this.fixedSize = fixedSize;
        setItems(items);
    }

    // Maps a pager position in looping mode to the index of the real item.
    private int adjustLoopPosition(int position) {
        if (looping && loopEnabled) {
            if (position == 0) {
                position = getCount() - 1 - 2;
            } else if (position > getCount() - 2) {
                position = 0;
            } else {
                position--;
            }
        }
        return position;
    }
    /**
     * Empties the pool and needs a non-null list, because items.size() is read here.
     */
    public void setItems(List<T> items) {
        recycledViews = new SparseArray<>();
        this.items = items;
        loopEnabled = items.size() > 1;
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        container.removeView(view);
        if (!suppressRecycle) {
            recycledViews.put(getViewType(), view);
        }
    }

    @Override
    public int getCount() {
        int count = items != null ? items.size() : 0;

        if (looping && loopEnabled) {
            count += 2;
        }
        return count;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (looping && loopEnabled) {
            position = adjustLoopPosition(position);
        }
        int viewType = getViewType();
        View view;
        if (recycledViews.get(viewType, null) == null) {
            view = createView(viewType, container, position);
        } else {
            view = recycledViews.get(viewType);
            recycledViews.remove(viewType);
        }
        bindView(view, position, viewType);
        container.addView(view);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Views the pager destroys during this call are not added to the pool.
        suppressRecycle = true;
        super.notifyDataSetChanged();
        suppressRecycle = false;
    }

    protected int getViewType() {
        return 0;
    }

    protected abstract void bindView(View view, int position, int viewType);

    protected abstract View createView(int viewType, ViewGroup container, int position);

    public int getLastIndex() {
        // A single item gets no extra pages, so its only page is 0 even when looping.
        if (!looping || !loopEnabled) {
            // Without looping, the last page is size-1, which is -1 for an empty list.
            return items != null ? items.size() - 1 : 0;
        }
        // With looping, real items sit on pages 1..size, so the last real page equals size. For
        // example, 3 items give 3.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * The number of real items, leaving out the two loop pages.
     */
    public int getRealCount() {
        return items == null ? 0 : items.size();
    }
}
