/*
 * Shows a screen with a tab bar on top and a pager below, where each page is a
 * CommunityNewMessageFragment for one message category. onCreate must run initIntentAndTitle,
 * initView and initFragments in that order. The pager is looked up in initView, and the tab titles
 * are loaded in initFragments before the tab bar and pager adapters read them. Choosing a tab
 * moves the pager, and a page change reselects the tab, so both stay on one index. The tab bar is
 * also stored in a static field, which onDestroy clears only if it still holds this instance's
 * bar.
 */
package hk.calberio.kdg.community.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.TabBarView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.beldelix.widget.ScrollViewPager;

import java.util.ArrayList;

public class CommunityNewMessageAllActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so it refers to the tab bar of the most recently created instance of this screen,
     * until that instance is destroyed.
     */
    public static TabBarView tabBarView;

    /**
     * Keeps this instance's own bar, so onDestroy can tell whether a newer instance has replaced
     * the static field.
     */
    private TabBarView ownTabBar;

    /**
     * Read from the "id" extra; it is null when the launching intent carries no such extra.
     */
    private String sourceId;
    private ScrollViewPager pager;
    private String[] tabTitles;
    /**
     * One fragment per page; the fragment at index i is the page shown for tab i.
     */
    private ArrayList<Fragment> fragments;
    private TabBarView.TabAdapter tabAdapter;

    private void initIntentAndTitle() {
        sourceId = getIntent().getStringExtra("id");

        TextView titleText = (TextView) findViewById(R.id.navbar_top_title);
        titleText.setText(R.string.community_message);
    }

    private void initPager() {
        // The adapter reads fragments, so initFragments fills that list before it calls initPager.
        pager.setAdapter(new MessagePagerAdapter(getSupportFragmentManager()));
        pager.setCurrentItem(0);
        pager.setScrollble(false);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Copies the new page index onto the tab bar, so the highlighted tab matches the
                // visible page.
                ownTabBar.selectPosition(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    private void initTabBar() {
        // Assigned to the static field first, then copied to ownTabBar; both refer to the same
        // view until another instance replaces the static one.
        tabBarView = (TabBarView) findViewById(R.id.tabBarView);
        ownTabBar = tabBarView;
        tabAdapter = new TabBarView.TabAdapter() {

            @Override
            public int getCount() {
                // The tab count comes from the string array, while the pager count comes from
                // fragments. The two must be equal, or a tab index could point past the last page,
                // or a page would have no tab.
                return tabTitles.length;
            }

            @Override
            public View getView(int position, View view) {
                // Reuses the view passed in when there is one; otherwise it inflates the tab item
                // layout without a parent.
                if (view == null) {
                    view = LayoutInflater.from(CommunityNewMessageAllActivity.this)
                            .inflate(R.layout.item_community_merchants_tab, null);
                }
                TextView title = (TextView) view.findViewById(R.id.tv_name);
                ImageView tabImg = (ImageView) view.findViewById(R.id.tab_img);
                View line = view.findViewById(R.id.tab_line);

                // Unselected look: the underline is hidden but keeps its space, the image is
                // removed, and the title is shown.
                line.setVisibility(View.INVISIBLE);
                title.setVisibility(View.VISIBLE);
                tabImg.setVisibility(View.GONE);

                title.setText(tabTitles[position]);

                return view;
            }

            @Override
            public View getSelectedView(int position, View view) {
                if (view == null) {
                    view = LayoutInflater.from(CommunityNewMessageAllActivity.this)
                            .inflate(R.layout.item_community_merchants_tab, null);
                }
                TextView title = (TextView) view.findViewById(R.id.tv_name);
                ImageView tabImg = (ImageView) view.findViewById(R.id.tab_img);
                View line = view.findViewById(R.id.tab_line);

                // The selected look differs from getView only in showing the underline.
                line.setVisibility(View.VISIBLE);
                title.setVisibility(View.VISIBLE);
                tabImg.setVisibility(View.GONE);

                title.setText(tabTitles[position]);
                return view;
            }

            @Override
            public void onItemFocusChange(View itemView, boolean isFocus) {

            }
        };
        tabBarView.setAdapter(tabAdapter);

        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int position) {
                // The tab position is used directly as the page index. For example, tab 9 opens
                // the fragment built with TYPE_10, because TYPE_9 is not in the list.
                pager.setCurrentItem(position);
            }
        });
        // Starts on the first tab, matching the pager's initial item 0.
        tabBarView.selectPosition(0);
    }

    private void initFragments() {
        // Titles must be loaded before initTabBar runs, because its adapter reads tabTitles.
        tabTitles = getResources().getStringArray(R.array.sponsor_tab_arr);

        // Ten pages in this order: TYPE_0 through TYPE_8, then TYPE_10; TYPE_9 has no page here.
        fragments = new ArrayList<>();
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_0));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_1));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_2));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_3));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_4));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_5));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_6));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_7));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_8));
        fragments.add(CommunityNewMessageFragment.newInstance(CommunityNewMessageFragment.TYPE_10));

        // Both the tab listener and the page listener use pager, which initView has already
        // assigned.
        initTabBar();
        initPager();
    }

    private void initView() {
        useLoadingStyle = true;

        // Must be found before initFragments runs, because initPager and the tab listener
        // dereference this field.
        pager = (ScrollViewPager) findViewById(R.id.pager);

        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, and it closes the screen.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_new_message_all);

        initIntentAndTitle();
        initView();
        initFragments();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only while it still points to this instance's bar. Example:
        // open A, then B. Destroying A leaves the field on B's bar, and destroying B then sets it
        // to null.
        if (tabBarView == ownTabBar) {
            tabBarView = null;
        }
        super.onDestroy();
    }

    /**
     * Pages come from the prebuilt fragments list rather than being created on demand, so getItem
     * returns the same instance for a given position every time.
     */
    public class MessagePagerAdapter extends FragmentStatePagerAdapter {
        public MessagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no titles; the tab bar supplies the labels.
            return "";
        }

        /**
         * Overrides the View-based overload. It adds the fragment's existing view straight into
         * the pager and returns the fragment itself as the page object.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Calls the superclass only for a position greater than fragments.size(). For
            // positions inside the list nothing is removed, so each page keeps its fragment.
            if (position > fragments.size())
                super.destroyItem(container, position, object);
        }
    }
}
