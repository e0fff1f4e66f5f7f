/*
 * Shows the "my collection" screen: the lesson name as the title, and four pages behind a tab bar.
 * The pages are a list, comments, pictures and videos. The tab bar and the non-scrolling pager
 * select each other: a tab tap sets the pager item, and a page change selects the tab. The tab
 * count comes from the length of R.array.belvaria_collect_tabs, while the page count is always
 * four, so the two only line up when that resource has four titles.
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
import hk.calberio.kdg.belvaria.fragment.CollectListFragment;
import hk.calberio.kdg.belvaria.fragment.CollectPicFragment;
import hk.calberio.kdg.belvaria.fragment.CollectVideoFragment;
import hk.calberio.kdg.belvaria.fragment.BelvaRiaCommentFragment;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.beldelix.widget.ScrollViewPager;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;

/**
 * 我的收藏页（4tab）
 */
public class BelvaRiaCollectDetailActivity extends BaseActivity {

    private TabBarView tabBarView;
    private ScrollViewPager viewPager;
    /**
     * Pages in tab order. They are built once in initViewPager and read by index in
     * FragmentsAdapter.
     */
    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter_collect_detail);

        // initTabs runs before initViewPager, and tab 0 is selected only after both exist, because
        // each side's listener uses the other's field.
        initView();
        initTabs();
        initViewPager();

        tabBarView.selectPosition(0);
    }
    //----------------------------------------VIEW初始化-----------------------------------------------------
    private void initViewPager(){
            // Page order is list, comments (factory argument 3), pictures, videos.
            // R.array.belvaria_collect_tabs should hold exactly four titles, one per page.
            fragments = new ArrayList<>();
            fragments.add(new CollectListFragment());
            fragments.add(BelvaRiaCommentFragment.newInstance(BelvaRiaCommentFragment.PAGE_TYPE_MY_COLLECT));
            fragments.add(new CollectPicFragment());
            fragments.add(new CollectVideoFragment());

        viewPager = (ScrollViewPager) findViewById(R.id.view_pager);
        // The adapter's count follows fragments.size(), which is four here.
        viewPager.setAdapter(new FragmentsAdapter(getSupportFragmentManager()));
        // With pager scrolling turned off, tab taps are the route to other pages.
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
                // Keeps the highlighted tab in step with the page actually shown.
                tabBarView.selectPosition(arg0);
            }
        });
    }

    private void initTabs() {
        // One tab per title. getCount and createTabView both index this array.
        final String[] tabTitles = getResources().getStringArray(R.array.belvaria_collect_tabs);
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
                if (null == convertView) {
                    // A recycled cell is rebound. Only a null convertView inflates a new tabcell
                    // layout.
                    convertView = View.inflate(activityContext, R.layout.tabcell_daily_main, null);
                }
                TextView tvName = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
                tvName.setText(tabTitles[position]);
                View viewLine = ViewFinder.findCachedView(convertView, R.id.view_line);

                // The underline is 3dp tall with fixed 15dp side margins, whatever the tab count.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtils.dp2px(activityContext, 3));
                layoutParams.leftMargin = DensityUtils.dp2px(activityContext, 15);
                layoutParams.rightMargin = DensityUtils.dp2px(activityContext, 15);
                viewLine.setLayoutParams(layoutParams);
                viewLine.setBackgroundResource(R.color.common_orange);

                // The selected tab shows its underline and uses the highlight color for line and
                // text. Others hide the line with INVISIBLE, keeping its space so the cell height
                // does not change.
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
                return tabTitles.length;
            }
        });
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // A tab tap moves the pager to the same index.
                viewPager.setCurrentItem(position);
            }
        });
    }

    private void initView(){
        TextView titleView = (TextView)findViewById(R.id.title_tv);
        // optString gives an empty title when the lesson has no name.
        titleView.setText(LessonStore.getLessonData().optString("name"));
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

        @Override
        public CharSequence getPageTitle(int arg0) {
            // Titles come from the tab bar, so the pager's own titles are left empty.
            return "";
        }
    }
}
