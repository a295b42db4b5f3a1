package fou.by.com.taboom;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.v;

import java.util.ArrayList;

/**
 * Pages come from a plain list, in the order addFragment was called.
 */
public class HomePagerAdapter extends v {

    private final ArrayList<Fragment> fragments;

    HomePagerAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
    }

    void addFragment(Fragment fragment){
        fragments.add(fragment);
    }

    @Override
    public Fragment p(int position) {
        // position must be in 0..size-1, or get throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int c() {
        return fragments.size();
    }

}
