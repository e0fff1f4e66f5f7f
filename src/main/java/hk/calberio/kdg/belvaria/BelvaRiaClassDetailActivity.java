/*
 * Shows one class activity: a header with its name, group, members and status, and below it a tab
 * bar paired with a pager of fragments. onCreate first copies the lesson and group JSON out of
 * LessonStore, because initView, initTabs and initViewPager all read those copies. Both the tab
 * titles and the page list are trimmed to two when the class's isShow flag is not 1, which keeps
 * tab positions and page indexes aligned. The tab bar and the pager drive each other: a tab tap
 * sets the pager's current item, and a page change selects the matching tab.
 */
package hk.calberio.kdg.belvaria;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewFinder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewFragment;
import hk.calberio.kdg.belvaria.fragment.BelvaRiaCommentFragment;
import hk.calberio.kdg.belvaria.fragment.BelvaRiaDynamicFragment;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.beldelix.widget.ScrollViewPager;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 班级首页
 */
public class BelvaRiaClassDetailActivity extends BaseActivity {

    private TabBarView tabBarView;
    private ScrollViewPager viewPager;
    /**
     * The comment-list page, kept here as well as at index 1 of fragments.
     */
    private BelvaRiaCommentFragment detailFragment;
    /**
     * Pages in tab order. The adapter reads this list by index, so it must be filled before
     * setAdapter runs.
     */
    private ArrayList<Fragment> fragments;

    /**
     * Snapshots taken once in loadData. Every later setup step reads these instead of asking
     * LessonStore again.
     */
    private JSONObject classInfo;
    private JSONObject groupInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter_class_detail);

        // Must run before the init methods, which all read classInfo and groupInfo.
        loadData();

        initView();
        // initTabs and initViewPager each set up a listener that uses the other's field. Tab 0 is
        // selected only after both fields exist.
        initTabs();
        initViewPager();

        tabBarView.selectPosition(0);
    }
    //----------------------------------------数据初始化-----------------------------------------------------
    private void loadData(){
        classInfo = LessonStore.getLessonData();
        groupInfo = LessonStore.getGroupData();
    }

    //----------------------------------------VIEW初始化-----------------------------------------------------
    private void initViewPager(){
        // Page 0 is the dynamic feed, page 1 the comment list, and page 2 the optional web page.
        // This order has to match R.array.belvaria_detail_tabs.
        fragments = new ArrayList<>();
        BelvaRiaDynamicFragment dynamicFragment = new BelvaRiaDynamicFragment();
        fragments.add(dynamicFragment);

        detailFragment = BelvaRiaCommentFragment.newInstance(BelvaRiaCommentFragment.PAGE_TYPE_COMMENT_LIST);
        fragments.add(detailFragment);

        // The web page is added only when isShow is exactly 1. optInt gives 0 for a missing key,
        // so a missing flag leaves two pages, the same test initTabs uses to trim its titles.
        if(classInfo.optInt("isShow")==1) {
            WebViewFragment webViewFragment = new WebViewFragment();
            webViewFragment.setUrl(classInfo.optString("url"));
            // The fragment's own navigation bar is turned off.
            webViewFragment.setShowNavbar(false);
            fragments.add(webViewFragment);
        }

        viewPager = (ScrollViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentsAdapter(getSupportFragmentManager()));
        // With scrolling turned off on the pager, page changes are expected to come from the tab
        // bar. This listener still mirrors any page change back to the tabs.
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                tabBarView.selectPosition(arg0);
            }
        });
    }

    private void initTabs() {
        String[] tabTitles = getResources().getStringArray(R.array.belvaria_detail_tabs);

        // For example, with three titles in the resource and isShow 0, only titles 0 and 1 are
        // kept, so getCount returns 2 to match the two pages. The resource must hold at least two
        // entries.
        if(classInfo.optInt("isShow")!=1) {
            tabTitles = new String[]{tabTitles[0], tabTitles[1]};
        }

        // An effectively final copy that the anonymous adapter can capture after tabTitles was
        // reassigned.
        final String[] finalTitles = tabTitles;
        tabBarView = (TabBarView) findViewById(R.id.tabBarView);
        tabBarView.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public void onItemFocusChange(View view, boolean isFocus) {

            }


            @Override
            public View getView(int position, View convertView) {
                return createTabView(position, convertView, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return createTabView(position, convertView, true);
            }

            public View createTabView(int position, View convertView, boolean selected) {
                // A recycled cell is rebound in place. Only a null convertView inflates a new
                // tabcell layout.
                if (null == convertView) {
                    convertView = View.inflate(activityContext, R.layout.tabcell_daily_main, null);
                }
                TextView tvName = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
                tvName.setText(finalTitles[position]);
                View viewLine = ViewFinder.findCachedView(convertView, R.id.view_line);

                // The underline is 3dp tall. Its side margins depend on the tab count: 40dp on
                // each side when there are exactly two tabs, and 15dp for any other count.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtils.dp2px(activityContext, 3));
                if(finalTitles.length==2){
                    layoutParams.leftMargin = DensityUtils.dp2px(activityContext, 40);
                    layoutParams.rightMargin = DensityUtils.dp2px(activityContext, 40);
                }else{
                    layoutParams.leftMargin = DensityUtils.dp2px(activityContext, 15);
                    layoutParams.rightMargin = DensityUtils.dp2px(activityContext, 15);
                }
                viewLine.setLayoutParams(layoutParams);

                // The selected tab shows the underline and uses the same highlight color for line
                // and text. Unselected tabs hide the line with INVISIBLE, which still reserves its
                // space, so the cell height stays the same in both states.
                if (selected) {
                    viewLine.setVisibility(View.VISIBLE);
                    viewLine.setBackgroundColor(Color.parseColor("#00B3F5"));
                    tvName.setTextColor(Color.parseColor("#00B3F5"));
                } else {
                    viewLine.setVisibility(View.INVISIBLE);
                    viewLine.setBackgroundColor(Color.parseColor("#282828"));
                    tvName.setTextColor(Color.parseColor("#282828"));
                }
                return convertView;
            }

            @Override
            public int getCount() {
                return finalTitles.length;
            }
        });
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // A tab tap moves the pager, which then reports back through onPageSelected.
                viewPager.setCurrentItem(position);
            }
        });
    }

    private void initView(){
        TextView titleView = (TextView)findViewById(R.id.title_tv);
        // optString returns an empty string for a missing key, so a class without a name shows a
        // blank title.
        titleView.setText(classInfo.optString("name"));

        TextView subtitleView = (TextView)findViewById(R.id.subtitle_tv);
        subtitleView.setVisibility(View.VISIBLE);

        LinearLayout baseLayout = (LinearLayout) findViewById(R.id.status_layout);
        baseLayout.setVisibility(View.VISIBLE);

        // Joins the group name and the class's userNames around a separator. A missing key
        // contributes an empty string rather than failing.
        subtitleView.setText(groupInfo.optString("groupsName")+" ．"+classInfo.optString("userNames"));

        TextView statusView = (TextView)findViewById(R.id.status_tv);
        View statusDot = findViewById(R.id.status_view);
        // The status area gets a rounded background with radius 20. The dot below uses radius 5.
        baseLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#FAFAFA"),20));

        // 1 marks a running activity, 2 an upcoming one and 3 an ended one. 2 and 3 share the same
        // dot color. Any other value, including 0 from a missing key, leaves the status text and
        // dot as the layout defines them.
        switch (classInfo.optInt("activityStatus")){
            case 1://进行时
                statusView.setText(R.string.ds_started);
                statusDot.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#7EB900"),5));
                break;
            case 2://未来时
                statusView.setText(R.string.ds_unstart);
                statusDot.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDEDED"),5));
                break;
            case 3://过去时
                statusView.setText(R.string.ds_ended);
                statusDot.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDEDED"),5));
                break;
        }
    }

    //----------------------------------------VIEWPAGER相关-----------------------------------------------------
    public class FragmentsAdapter extends FragmentPagerAdapter {
        public FragmentsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) {
            return fragments.get(arg0);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }


        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        /**
         * Titles are drawn by the tab bar, so the pager's own titles are empty.
         */
        @Override
        public CharSequence getPageTitle(int arg0) {
            return "";
        }
    }
}
