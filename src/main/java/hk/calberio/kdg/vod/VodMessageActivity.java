package hk.calberio.kdg.vod;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.vod.fragment.VodMessageFragment;

import java.util.ArrayList;
import java.util.List;

public class VodMessageActivity extends AppCompatBaseActivity {
    private TextView toolbarTitle;
    private XTabLayout tabLayout;
    private ViewPager viewPager;

    private ArrayList<Fragment> fragments;
    private List<String> titles;

    private void initView() {
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.vod_msg_title);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);

        titles = new ArrayList<>();
        titles.add(getString(R.string.vod_msg_unread));
        titles.add(getString(R.string.vod_msg_read));

        // Fragments follow titles index for index: 2 goes with the unread tab and 1 with the read
        // tab. Reordering one list without the other mismatches the tabs.
        fragments = new ArrayList<>();
        fragments.add(VodMessageFragment.newInstance(2));
        fragments.add(VodMessageFragment.newInstance(1));

        MessagePagerAdapter pagerAdapter = new MessagePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Runs after the adapter is set, so the tab titles come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_message);
        initView();
    }

    /**
     * The page count and titles come from the activity's lists, which initView fills before this
     * adapter is created.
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
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Adds the fragment's existing view to the pager and returns the fragment as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }
}
