/*
 * Serves a fixed list of fragments to a pager, in the order addFragment added them, with the page
 * count equal to the list size.
 */
package fou.by.com.taboom;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class HomePagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;

    HomePagerAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
    }

    void addFragment(Fragment fragment){
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
