/*
 * Shows an asset management screen with a title bar, a scan button that opens a bottom menu, and
 * two swipeable tabs, each backed by an AssetRecordListFragment. onCreate inflates the layout
 * first and then pads the top bar, wires the title bar and builds the tabs, because each of those
 * steps looks up views in that layout. The titles and fragments lists are filled in matching
 * order, and the inner TabPagerAdapter reads both by position. Picking a menu entry starts another
 * activity and closes the menu.
 */
package hk.calberio.kdg.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.talrolor.assetsmanage.fragment.AssetRecordListFragment;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.library.CycleManageActivity;

import java.util.ArrayList;
import java.util.List;

import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

public class AssetsManageActivity extends AppCompatBaseActivity implements View.OnClickListener {

    // UI 元素
    private XTabLayout tabLayout;

    private ViewPager viewPager;

    /**
     * Tab labels, index-aligned with fragments: position 0 is labelled assets_gdzc and shows
     * newInstance(1), and position 1 is labelled assets_xhp and shows newInstance(2).
     */
    private List<String> titles;

    private ArrayList<Fragment> fragments;

    private void setupTabs() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);

        titles = new ArrayList<>();
        titles.add(getString(R.string.assets_gdzc));
        titles.add(getString(R.string.assets_xhp));

        fragments = new ArrayList<>();
        fragments.add(AssetRecordListFragment.newInstance(1));
        fragments.add(AssetRecordListFragment.newInstance(2));

        // Passes the title count, 2, as the number of tabs to display. The adapter is set before
        // setupWithViewPager so that the tab layout can build its tabs from the adapter's page
        // titles.
        tabLayout.setxTabDisplayNum(titles.size());
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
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
     * Handles a tap from the bottom menu. The manage entry opens AssetsBorrowReturnActivity, and
     * the cycle entry opens CycleManageActivity in manage mode with isAsset set. Any other id
     * starts nothing, but the dialog is dismissed in every case.
     */
    private void onMenuItemSelected(final CommonBottomMenuDialog menuDialog, int menuId) {
        switch (menuId) {
            case R.id.dialog_manage:
                //管理
                Intent it = new Intent(this, AssetsBorrowReturnActivity.class);
                startActivity(it);
                break;
            case R.id.dialog_cycle:
                //循环
                it = new Intent(this, CycleManageActivity.class);
                it.putExtra("pageType", CycleManageActivity.PAGE_TYPE_MANAGE);
                it.putExtra("isAsset", true);
                startActivity(it);
                break;
        }

        menuDialog.dismissDialog();
    }

    /**
     * Lays the content out under a transparent status bar with dark icons. Because the content
     * then starts at the very top of the screen, top_layout gets a top padding equal to the status
     * bar height so that its views sit below the status icons. This must run after setContentView,
     * since it looks up top_layout.
     */
    private void setupStatusBar() {
        Window window = getWindow();
        // 清除透明状态栏标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 允许绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 内容延伸至状态栏下方，并使用浅色状态栏（深色字体）
        int flags = window.getDecorView().getSystemUiVisibility();
        // OR-ing keeps any system UI flags that are already set on the decor view.
        window.getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.TRANSPARENT); // 状态栏背景透明
        // 为状态栏高度预留顶部内边距
        findViewById(R.id.top_layout).setPadding(0, DisplayUtils.getStatusBarHeight(appContext), 0, 0);
    }

    //菜单
    private void showMenuDialog() {
        // The listener below closes over this same menuDialog instance so that onMenuItemSelected
        // can dismiss it.
        final CommonBottomMenuDialog menuDialog = new CommonBottomMenuDialog(appContext, R.layout.dialog_asset_memu);
        // The cycle entry is hidden before the dialog is shown unless
        // AppState.inventoryManagement is set.
        if (!AppState.inventoryManagement) {
            menuDialog.getDialog().findViewById(R.id.dialog_cycle).setVisibility(View.GONE);
        }
        menuDialog.setMenuListener(menuId -> AssetsManageActivity.this.onMenuItemSelected(menuDialog, menuId));
        menuDialog.show();
    }

    /**
     * The scan button is made visible and, like the back button, routed to onClick; no other view
     * gets a listener here.
     */
    private void initView() {
        TextView titleView = findViewById(R.id.title_tv);
        titleView.setText(R.string.assets_manage);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.menu_scan).setVisibility(View.VISIBLE);
        findViewById(R.id.menu_scan).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.menu_scan) {
            showMenuDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_manage);
        setupStatusBar();
        initView();
        setupTabs();
    }

    @Override
    protected void onResume() {
        // Sets the shared AppState.userRole to 1 before super.onResume each time this screen comes
        // to the front, including on return from the activities started from the menu.
        AppState.userRole = 1;
        super.onResume();
    }

    /**
     * Serves pages straight from the activity's fragments list, so getCount is 2 and each position
     * maps to the fragment created for it in setupTabs. Labels come from the parallel titles list.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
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
