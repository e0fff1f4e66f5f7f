/*
 * Builds a screen with a title bar, a tab bar and a view pager holding four BelvaRiaGroupFragment
 * pages: all, in progress, not started and ended. onCreate inflates the layout, runs initView,
 * then initTabs, then initPages, and then selects tab 0. Tapping a tab moves the pager, and a page
 * change in the pager moves the tab highlight, so the two stay in step through their listeners.
 * The collect button opens BelvaRiaCollectListActivity, and the back button finishes the host
 * activity. setHideBack must be called before onCreate for it to hide the back button.
 */
package hk.calberio.kdg.belvaria.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.belvaria.BelvaRiaCollectListActivity;
import hk.beldelix.widget.ScrollViewPager;

import java.util.ArrayList;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class BelvaRiaFragment extends BaseFragment2 implements View.OnClickListener {
    /**
     * tab控件
     */
    private TabBarView tabBar;
    /**
     * viewpager
     */
    private ScrollViewPager viewPager;

    /**
     * 页面集合
     */
    private ArrayList<Fragment> fragments;
    private TextView titleView;
    private ImageView recordButton;
    private ImageView collectButton;
    /**
     * Read only inside initView during onCreate, so changing it afterwards does not change the
     * button.
     */
    private boolean hideBack;

    /**
     * 初始化页面
     */
    private void initPages() {
        // There are four pages, indexed 0 to 3. The tab count comes from
        // R.array.belvaria_names, so that array needs exactly one name per page, or a tab
        // points at a page that does not exist.
        fragments = new ArrayList<>();
        // The order of these adds fixes which tab index shows which page type, and it must match
        // the order of the names in R.array.belvaria_names.
        fragments.add(BelvaRiaGroupFragment.newInstance(BelvaRiaGroupFragment.PAGE_TYPE_ALL));
        fragments.add(BelvaRiaGroupFragment.newInstance(BelvaRiaGroupFragment.PAGE_TYPE_IN_PROGRESS));
        fragments.add(BelvaRiaGroupFragment.newInstance(BelvaRiaGroupFragment.PAGE_TYPE_NOT_STARTED));
        fragments.add(BelvaRiaGroupFragment.newInstance(BelvaRiaGroupFragment.PAGE_TYPE_ENDED));
        viewPager = (ScrollViewPager) rootView.findViewById(R.id.view_pager);
        // The child fragment manager is used because the pages are nested inside this fragment.
        viewPager.setAdapter(new PagerAdapter(getChildFragmentManager()));
        viewPager.setScrollble(false);
        // This listener refers to tabBar, which initTabs has already assigned by the time a page
        // change can fire.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                tabBar.selectPosition(arg0);
            }
        });
    }


    /**
     * 初始化顶部tab
     */
    private void initTabs() {
        // Declared final so the anonymous adapter below can read it. Its length sets the tab
        // count.
        final String[] names = getResources().getStringArray(R.array.belvaria_names);
        tabBar = (TabBarView) rootView.findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getSelectedView(int position, View cell) {
                return createTabView(position, cell, true);
            }

            @Override
            public View getView(int position, View cell) {
                return createTabView(position, cell, false);
            }

            // Reuses the cell it is given when there is one, and otherwise inflates a new tab
            // cell, so the same code draws both the selected and unselected states.
            public View createTabView(int position, View cell, boolean isFocused) {
                if (cell == null) {
                    cell = View.inflate(activity, R.layout.tabcell_daily_main, null);
                }
                TextView tv_name = (TextView) ViewHolder.get(cell, R.id.tv_name);
                tv_name.setText(names[position]);
                View view_line = ViewHolder.get(cell, R.id.view_line);
                // -1 is MATCH_PARENT, so the underline spans the cell width minus 15 dp on each
                // side and is 3 dp tall.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, DensityUtils.dp2px(activity, 3.0F));
                lp.leftMargin = DensityUtils.dp2px(activity, 15.0F);
                lp.rightMargin = DensityUtils.dp2px(activity, 15.0F);
                view_line.setLayoutParams(lp);
                view_line.setBackgroundResource(R.color.common_orange);
                // The selected tab gets a visible underline and text in #00B3F5. Unselected tabs
                // hide the underline with INVISIBLE rather than GONE, so it keeps its space and
                // the tab height does not change between states.
                if (isFocused) {
                    view_line.setVisibility(View.VISIBLE);
                    view_line.setBackgroundColor(Color.parseColor("#00B3F5"));
                    tv_name.setTextColor(Color.parseColor("#00B3F5"));
                } else {
                    view_line.setVisibility(View.INVISIBLE);
                    view_line.setBackgroundColor(Color.parseColor("#282828"));
                    tv_name.setTextColor(Color.parseColor("#282828"));
                }
                return cell;
            }

            @Override
            public int getCount() {
                return names.length;
            }


            @Override
            public void onItemFocusChange(View item, boolean focused) {

            }
        });
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(int arg0) {

                // Tab taps move the pager here. Page changes go back to the tab bar through the
                // listener in initPages.
                viewPager.setCurrentItem(arg0);
            }
        });
    }


    /**
     * 初始化view
     */
    private void initView() {
        // Hiding only changes visibility. The click listener is still attached below.
        if (hideBack)
            rootView.findViewById(R.id.back_btn).setVisibility(View.GONE);
        rootView.findViewById(R.id.back_btn).setOnClickListener(this);
        this.titleView = (TextView) rootView.findViewById(R.id.title_tv);
        this.recordButton = (ImageView) rootView.findViewById(R.id.record_btn);
        this.collectButton = (ImageView) rootView.findViewById(R.id.collect_btn);

        this.titleView.setText(R.string.ds_activity_record);
        this.collectButton.setVisibility(View.VISIBLE);

        this.recordButton.setOnClickListener(this);
        this.collectButton.setOnClickListener(this);
    }


    /**
     * @param hideBack true隐藏顶部按钮
     */
    public void setHideBack(Boolean hideBack) {
        this.hideBack = hideBack;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.collect_btn:
                startActivity(new Intent(activity, BelvaRiaCollectListActivity.class));
                break;
            case R.id.back_btn:
                // Finishes the whole host activity, not just this fragment.
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All views and pages are built once here, in onCreate.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_belvaria, null);
        initView();
        initTabs();
        initPages();
        // Called after initPages, so viewPager already exists if selecting a tab reaches the pager
        // listener.
        tabBar.selectPosition(0);


    }

    /**
     * Hands out the fragments already built in the fragments list rather than creating new ones,
     * so the page count is the list size, 4.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Adds the page fragment's root view to the pager container and returns the fragment
         * itself as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(fragments.get(position).getView());

            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty because the tab text comes from the names array, not from the
            // adapter.
            return "";
        }
    }
}
