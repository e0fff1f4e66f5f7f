/*
 * Hosts seven message lists as swipeable tabs. Each tab is a LibMsgFragment built with its index
 * from 0 to 6, and the tab titles come from the lib_tab_msg string array. initView fills the title
 * and fragment lists before creating the adapter, which reads both lists directly.
 */
package hk.calberio.kdg.library;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.library.fragment.LibMsgFragment;

import java.util.ArrayList;
import java.util.List;

public class LibMsgActivity extends AppCompatBaseActivity{

    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private XTabLayout tabLayout;
    //标题列表
    private List<String> titleList;
    String[] titles;

    private void initView(){
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);
        // getPageTitle looks up titleList by page position, so the array needs at least seven
        // entries, one per fragment, or building the tabs fails with an IndexOutOfBoundsException.
        titles = getResources().getStringArray(R.array.lib_tab_msg);
        //初始化集合
        titleList = new ArrayList<>();
        for (int i = 0 ; i < titles.length;i++){
            titleList.add(titles[i]);
        }
        fragments = new ArrayList<>();
        fragments.add(LibMsgFragment.newInstance(0));
        fragments.add(LibMsgFragment.newInstance(1));
        fragments.add(LibMsgFragment.newInstance(2));
        fragments.add(LibMsgFragment.newInstance(3));
        fragments.add(LibMsgFragment.newInstance(4));
        fragments.add(LibMsgFragment.newInstance(5));
        fragments.add(LibMsgFragment.newInstance(6));
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(tabPagerAdapter);
        // Must follow setAdapter, because the tabs are created from the adapter's page count and
        // titles.
        tabLayout.setupWithViewPager(viewPager);
        // The listener does nothing on any page event.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_msg);
        initView();
    }

    /**
     * Serves the fragments that initView created once, so the same instance backs a given position
     * every time it is requested.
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
        public int getCount() {
            return fragments.size();
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return titleList.get(position);
        }
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removal is left entirely to FragmentPagerAdapter.
            super.destroyItem(container, position, object);
        }
    }

}
