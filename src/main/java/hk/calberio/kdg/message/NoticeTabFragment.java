package hk.calberio.kdg.message;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewFinder;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.tips.TipsDetailPopUpActivity;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ScrollViewPager;

import java.util.ArrayList;

public class NoticeTabFragment extends BaseFragment2 implements NoticeListFragment.UnreadCountListener {

    private boolean showBack;
    private ImageView backButton;

    private ScrollViewPager pager;
    private ArrayList<Fragment> fragments;

    public static TabBarView tabBar;

    private void initPager(){
        fragments = new ArrayList<>();
        fragments.add(NoticeListFragment.newInstance(NoticeListFragment.TYPE_ALL));

        if(accountState==1){
            fragments.add(NoticeListFragment.newInstance(NoticeListFragment.TYPE_PENDING));
        }else {
            fragments.add(NoticeListFragment.newInstance(NoticeListFragment.TYPE_UNREPLIED));
        }
        fragments.add(NoticeListFragment.newInstance(NoticeListFragment.TYPE_DONE));
        for(int i=0;i<fragments.size();i++){
            ((NoticeListFragment)fragments.get(i)).setUnreadListener(this);
        }


        pager= (ScrollViewPager) rootView.findViewById(R.id.pager);

        pager.setAdapter(new NoticePagerAdapter(getChildFragmentManager()));
        pager.setScrollble(false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                tabBar.selectPosition(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }
        });
    }

    public class NoticePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public NoticePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }


        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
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
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    private void initTabs(){
        String[] names;
        if(accountState==1){
            names = getResources().getStringArray(R.array.noticebar_tea_names);
        }else if(accountState==3){
            if(TaskParams.getInstance(activity).isMasterStudent()){
                names = getResources().getStringArray(R.array.noticebar_stu_names);
            }else {
                names = getResources().getStringArray(R.array.noticebar_stu_names2);
            }
        }else if (accountState==2){
            if(TaskParams.getInstance(activity).hasStudentReply()){
                names = getResources().getStringArray(R.array.noticebar_stu_names);
            }else {
                names = getResources().getStringArray(R.array.noticebar_stu_names2);
            }
        }else {
            names = getResources().getStringArray(R.array.noticebar_tea_names);
        }

        tabBar = (TabBarView) rootView.findViewById(R.id.tabBarView);
        tabBar.setIsWeight(true);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return names.length;
            }

            @Override
            public View getSelectedView(int i, View view) {
                return createTabView(i,view,true);
            }

            @Override
            public View getView(int i, View view) {
                return createTabView(i,view,false);
            }

            @Override
            public void onItemFocusChange(View view, boolean b) {

            }

            public View createTabView(int position,View view,boolean isSelected){
                if(view == null){
                    view = View.inflate(activity, R.layout.tabcell_notice_main,null);
                }
                TextView tv_name = (TextView) ViewFinder.findCachedView(view,R.id.tv_name);
                tv_name.setText(names[position]);
                View view_line=ViewFinder.findCachedView(view,R.id.view_line);
                if(isSelected){
                    view_line.setVisibility(View.VISIBLE);
                    tv_name.setTextColor(Color.parseColor("#5c9be4"));
                }else {
                    view_line.setVisibility(View.INVISIBLE);
                    tv_name.setTextColor(Color.parseColor("#262626"));
                }
                return view;
            }
        });

        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                pager.setCurrentItem(position);
            }
        });

        tabBar.selectPosition(0);
    }

    public void setShowBack(){
        showBack = true;
    }

    @Override
    public void onUnreadCountChanged(int mType,int count) {
        TextView tv_num = null;
        switch (mType){
            case NoticeListFragment.TYPE_ALL:
                tv_num = (TextView)tabBar.getChildAt(0).findViewById(R.id.red_point);
                break;
            case NoticeListFragment.TYPE_PENDING:
                tv_num = (TextView)tabBar.getChildAt(1).findViewById(R.id.red_point);
                break;
                case NoticeListFragment.TYPE_UNREPLIED:
                    tv_num = (TextView)tabBar.getChildAt(1).findViewById(R.id.red_point);
    }

        if(tv_num==null){
            return;
        }

        if(accountState==1){
            return;
        }

        if(count==0){
            tv_num.setVisibility(View.GONE);
        }else if(count>99){
            tv_num.setVisibility(View.VISIBLE);
            tv_num.setText("99+");
        }else {
            tv_num.setVisibility(View.VISIBLE);
            tv_num.setText(count+"");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_notice_new,null);

        if(showBack){
            backButton = (ImageView) rootView.findViewById(R.id.back_btn);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });
        }

        initPager();
        initTabs();
        TipsDetailPopUpActivity.show(activity,"Notice");
    }
}
