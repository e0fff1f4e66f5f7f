/*
 * Shows the user's attendance QR codes as pages in a pager with swiping turned off, under a tab
 * bar whose labels are built in the same order. There is a personal page unless userRole is 3 and
 * the intent's isLib flag is true. Role 3 also gets a child page labelled with the current user's
 * name. Selecting a tab moves the pager, and a page change highlights the matching tab. onCreate
 * loads the user info first, then builds the pages, then the tabs.
 */
package hk.calberio.kdg.attendance;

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

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ScrollViewPager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 帳戶二維碼
 */

public class AccountQrCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Swiping is switched off, so pages change only through the tab bar.
     */
    private ScrollViewPager viewPager;
    private TabBarView tabBarView;
    /**
     * Built once in initViewPager; the adapter hands these out by position, so their order must
     * match the titles list built in initTabBar.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Loaded in initView and read by initTabBar for the child tab's name, so initView has to run
     * first.
     */
    private JSONObject userInfo;

    private void initViewPager() {
        fragments = new ArrayList<Fragment>();
        // The personal page is dropped only when userRole is 3 and isLib is true. Role 3 without
        // isLib gives two pages, role 3 with it gives only the child page, and any other role
        // gives just the personal page.
        if (userRole != 3 || !getIntent().getBooleanExtra("isLib",false)) {
            fragments.add(QrCodeFragment.newInstance("" + UserSession.getInstance(this).getLoginUserId(), userRole));
        }
        if (userRole == 3) {
            // This page uses getUserId with type 2, while the personal page above uses getLoginUserId
            // with the user's own role.
            fragments.add(QrCodeFragment.newInstance("" + UserSession.getInstance(this).getUserId(), 2));
        }
        viewPager = (ScrollViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new QrPagerAdapter(getSupportFragmentManager()));
        // Disables finger swiping; pages now change only through setCurrentItem calls.
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // tabBarView is assigned later, in initTabBar, which is enough because this runs
                // only when the page changes.
                tabBarView.selectPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initTabBar() {
        tabBarView = (TabBarView) findViewById(R.id.tabBarView);
        final ArrayList<String> titles = new ArrayList<String>();
        // Mirrors the page condition above so that tab i always labels page i.
        if (userRole != 3 || !getIntent().getBooleanExtra("isLib",false)) {
            titles.add(getString(R.string.atte_checkin_personal));
        }
        if (userRole == 3) {
            String name;
            // Chinese locale uses name_zh. Otherwise name_en is used unless it is empty, and
            // optString also returns "" when the key is absent, so a missing English name falls
            // back to name_zh.
            if (UserSession.isChineseLocale(activityContext)) {
                name = userInfo.optString("name_zh");
            } else {
                if (userInfo.optString("name_en").equalsIgnoreCase("")){
                    name = userInfo.optString("name_zh");
                }else {
                    name = userInfo.optString("name_en");
                }
            }
            // The title joins the child label and the name with a full-width colon.
            titles.add(getString(R.string.atte_child) + "：" + name);
        }
        tabBarView.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public View getView(int position, View convertView) {
                return getTabCell(position, convertView, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return getTabCell(position, convertView, true);
            }

            @Override
            public void onItemFocusChange(View v, boolean focusHasChanged) {

            }

            // Builds or reuses a tab cell; a new view is inflated only when no recycled one is
            // passed in, and the same view serves selected and unselected states.
            public View getTabCell(int position, View convertView, boolean selected) {
                if (convertView == null) {
                    convertView = View.inflate(activityContext, R.layout.tabcell_daily_main, null);
                }
                TextView tv_title = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
                tv_title.setText(titles.get(position));
                View view_line = ViewFinder.findCachedView(convertView, R.id.view_line);
                // The underline is fixed at 100dp wide and 1.5dp high whatever the title length.
                view_line.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dp2px(activityContext, 100), DensityUtils.dp2px(activityContext, 1.5f)));
                if (selected) {
                    view_line.setVisibility(View.VISIBLE);
                    view_line.setBackgroundColor(Color.parseColor("#03C2CA"));
                    tv_title.setTextColor(Color.parseColor("#03C2CA"));
                } else {
                    view_line.setVisibility(View.INVISIBLE);
                    view_line.setBackgroundColor(Color.parseColor("#262626"));
                    tv_title.setTextColor(Color.parseColor("#262626"));
                }

                return convertView;
            }
        });


        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Moves the pager to the tapped tab, which is the only way to change pages since
                // swiping is off.
                viewPager.setCurrentItem(index);
            }
        });
        // Starts on the first tab, which is the personal page or, when that page was left out, the
        // child page.
        tabBarView.selectPosition(0);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        // The cached session user, read later for the child tab's title.
        userInfo = UserSession.getInstance(activityContext).getCurrentUser();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_qr_code);
        // Must run before initTabBar, which reads userInfo.
        initView();
        // Must run before initTabBar, whose selection listener calls viewPager.
        initViewPager();
        initTabBar();
    }

    /**
     * Serves the prebuilt fragments from the activity's list instead of creating them on demand.
     */
    public class QrPagerAdapter extends FragmentPagerAdapter {
        public QrPagerAdapter(FragmentManager fm) {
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
        public CharSequence getPageTitle(int position) {
            // Titles stay empty because the separate tab bar shows the labels.
            return "";
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager viewPager = ((ViewPager) container);
            viewPager.addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }
}
