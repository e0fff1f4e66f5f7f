/*
 * Shows an asset message screen with a back button and five swipeable tabs, each an
 * AssetMessageListFragment. onCreate inflates the layout, pads the top bar for the status bar,
 * sets the title and the back action, and then builds the tabs. Titles come from a string array
 * resource and fragments are created in matching order, so the inner MessagePagerAdapter can index
 * both lists by the same position.
 */
package hk.calberio.kdg.assetsmanage;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.talrolor.assetsmanage.fragment.AssetMessageListFragment;

import java.util.ArrayList;
import java.util.List;

import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

public class AssetsMessageActivity extends AppCompatBaseActivity {

    // UI 元素
    private XTabLayout tabLayout;
    private ViewPager viewPager;
    private List<String> titles;
    private String[] rawTitles;
    private ArrayList<Fragment> fragments;

    private void setupTabs() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);
        //取得資產消息 tab 字串
        rawTitles = getResources().getStringArray(R.array.assets_tab_message);

        // Entry 2 of the array is skipped. The kept indices 0, 1, 3, 4 and 5 are the same numbers
        // passed to newInstance below, so, for example, tab position 2 is titled rawTitles[3] and
        // shows newInstance(3).
        titles = new ArrayList<>();
        titles.add(rawTitles[0]);
        titles.add(rawTitles[1]);
        titles.add(rawTitles[3]);
        titles.add(rawTitles[4]);
        titles.add(rawTitles[5]);

        fragments = new ArrayList<>();
        fragments.add(AssetMessageListFragment.newInstance(0));
        fragments.add(AssetMessageListFragment.newInstance(1));
        fragments.add(AssetMessageListFragment.newInstance(3));
        fragments.add(AssetMessageListFragment.newInstance(4));
        fragments.add(AssetMessageListFragment.newInstance(5));

        // The adapter is set before setupWithViewPager so that the tabs are built from its five
        // page titles.
        viewPager.setAdapter(new MessagePagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        // 可根據需求自行擴展事件監聽
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Lets the content draw under a transparent status bar with dark icons, then pads top_layout
     * by the status bar height so the title bar clears the icons. It needs the layout already
     * inflated.
     */
    private void setupStatusBar() {
        Window window = getWindow();
        // 清除透明状态栏标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 允许绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 内容延伸至状态栏下方，并使用浅色状态栏（深色字体）
        int flags = window.getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.TRANSPARENT); // 状态栏背景透明
        // 为状态栏高度预留顶部内边距
        LinearLayout layout = findViewById(R.id.top_layout);
        layout.setPadding(0, DisplayUtils.getStatusBarHeight(appContext), 0, 0);
    }

    private void initView() {
        TextView titleView = findViewById(R.id.title_tv);
        titleView.setText(R.string.assets_message_notice);
        // The back button only finishes; no result is set for the caller.
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_message);
        setupStatusBar();
        initView();
        setupTabs();
    }

    /**
     * Reads the activity's fragments and titles lists by position, so getCount is 5 and tab i
     * shows fragments[i] under titles[i].
     */
    public class MessagePagerAdapter extends FragmentPagerAdapter {

        public MessagePagerAdapter(FragmentManager fm) {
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

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }
}
