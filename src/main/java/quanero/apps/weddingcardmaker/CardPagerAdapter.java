package quanero.apps.weddingcardmaker;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.s_2;

import java.util.ArrayList;
import java.util.List;

// Adapter for ViewPager
public class CardPagerAdapter extends s_2 {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public CardPagerAdapter(FragmentManager fm) {
        // 1: only the current fragment is resumed
        super(fm, 1);
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        super.b(container, position, object);
    }

    @Override
    public int e() {
        return titles.size();
    }

    @Override
    public CharSequence g(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment v(int position) {
        return fragments.get(position);
    }

    /**
     * Both lists grow together, so index i holds a fragment and its title. The page count comes
     * from titles alone, so adding to one list without the other breaks v(position).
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
     * Both lists are emptied before l() runs, so e() already returns 0 by then.
     */
    public void clear() {
        fragments.clear();
        titles.clear();
        l();
    }

    @Override
    public int f(Object object) {
        // -2: position none, pages are recreated on every data change
        return -2;
    }
}
