/*
 * Shows two child screens, borrow records and favourites, in a pager the user cannot swipe, with a
 * tab bar above it. Choosing a tab moves the pager, and a page change selects the matching tab.
 * The pager adapter hands out two prebuilt fragments from a list instead of creating new ones, so
 * tab index, page index and list index all match.
 */
package hk.calberio.kdg.library.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewFinder;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.beldelix.widget.ScrollViewPager;

import java.util.ArrayList;

public class MineRecordFragment extends BaseFragment2 {

    private ScrollViewPager viewPager;
    /**
     * Index 0 holds the borrow records and index 1 the favourites; tab positions map to the same
     * indexes.
     */
    private ArrayList<Fragment> fragments;
    private TabBarView tabBar;

    private void setupViewPager() {
        fragments = new ArrayList<>();
        fragments.add(new BorrowRecordFragment());
        fragments.add(new MineCollectFragment());

        viewPager.setAdapter(new RecordPagerAdapter(getChildFragmentManager()));
        // With swiping off, pages change only through tab selection.
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar in step when the page changes by any route.
                tabBar.selectPosition(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    private void setupTabs() {
        // The number of titles in this array sets how many tabs are shown.
        final String[] titles = activity.getResources().getStringArray(R.array.lib_tab_mine_record);
        tabBar.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public void onItemFocusChange(View view, boolean hasFocus) {

            }

            @Override
            public View getView(int position, View convertView) {
                return bindTabView(position, convertView, false);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return bindTabView(position, convertView, true);
            }

            // Reuses convertView when given and inflates a cell only when it is null. The selected
            // state shows the bottom line and colours both line and text with the highlight
            // colour; otherwise the line is hidden and transparent and the text is dark.
            public View bindTabView(int position, View convertView, boolean selected) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.tabcell_daily_main, null);
                }
                TextView titleView = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
                titleView.setText(titles[position]);

                View bottomLine = ViewFinder.findCachedView(convertView, R.id.view_line);
                if (selected) {
                    bottomLine.setVisibility(View.VISIBLE);
                    bottomLine.setBackgroundColor(Color.parseColor("#7EB900"));
                    titleView.setTextColor(Color.parseColor("#7EB900"));
                } else {
                    bottomLine.setVisibility(View.INVISIBLE);
                    bottomLine.setBackgroundColor(Color.parseColor("#00000000"));
                    titleView.setTextColor(Color.parseColor("#262626"));
                }
                return convertView;
            }
        });

        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int position) {
                // Moves the pager to the same index as the chosen tab.
                viewPager.setCurrentItem(position);
            }
        });
        // Starts on the first tab.
        tabBar.selectPosition(0);
    }

    private void initView() {
        viewPager = rootView.findViewById(R.id.view_pager);
        tabBar = rootView.findViewById(R.id.tabBarView);

        setupTabs();
        setupViewPager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_mine_record, null);
        initView();
    }

    /**
     * Returns the prebuilt fragments from the list by position instead of creating new ones.
     */
    public class RecordPagerAdapter extends FragmentPagerAdapter {

        public RecordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * This overload adds the page fragment's root view straight to the pager and returns that
         * fragment from the list.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty because the tab bar draws its own labels.
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
