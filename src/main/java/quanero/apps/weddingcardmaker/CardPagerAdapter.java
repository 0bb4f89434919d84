package quanero.apps.weddingcardmaker;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

// Adapter for ViewPager
public class CardPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public CardPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * After a recreation the pager shows the fragments the FragmentManager restored, not the new
     * ones added in onCreate, so the page's list entry is replaced with the fragment actually shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment && position < fragments.size()) {
            fragments.set(position, (Fragment) item);
        }
        return item;
    }

    /**
     * Both lists grow together, so index i holds a fragment and its title. The page count comes
     * from titles alone, so adding to one list without the other breaks getItem(position).
     */
    public void addFragment(Fragment fragment, String title) {
        try {
            fragments.add(fragment);
            titles.add(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both lists are emptied before notifyDataSetChanged() runs, so getCount() already returns 0 by then.
     */
    public void clear() {
        fragments.clear();
        titles.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are recreated on every data change
        return POSITION_NONE;
    }
}
