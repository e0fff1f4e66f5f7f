/*
 * Shows saved content as pages in a ViewPager, with a TabBarView that stays in step with it, and
 * shows tag groups whose checked state the user can toggle. onCreate builds the four page
 * fragments, then initView sets up the visitor avatar button, the tab bar and the pager. Tab taps
 * change the pager page, and page changes select the tab. Server replies reach onTaskResult: a tag
 * list is stored in tagGroups and drawn by renderTagGroups, and a submitted-tags reply opens the
 * interest selection screen and closes this one. Back presses go to onBtnBackClick, whose
 * behaviour depends on fromDaily.
 */
package hk.calberio.kdg.community;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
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
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.AccountSetActivity;
import hk.calberio.kdg.community.merchants.MerchantGoodsFragment;
import hk.calberio.kdg.daily.DailyCollectFragment;
import hk.calberio.kdg.daily.DailyInterestSelectActivity;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.FlowLayout;
import hk.beldelix.widget.ScrollViewPager;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
活动收藏 + TabBarView + CollectPagerAdapter
 */
public class ActivityCollectActivity extends BaseActivity {
    TabBarView tabBar;
    ScrollViewPager viewPager;
    /**
     * Pages in the order onCreate adds them; CollectPagerAdapter reads this list by position.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Tag groups from the last TaskType_GetDailyTagsParams reply, drawn by renderTagGroups.
     */
    JSONArray tagGroups;
    /**
     * Decides in onBtnBackClick whether back simply finishes or calls submitTags on a page
     * fragment.
     */
    public boolean fromDaily = false;
    public static final String TAB_TYPE="tab_type";

    private void initTabBar(){
        // The tab labels and the tab count come from this string array, not from fragments.
        final String[] tabNames = getResources().getStringArray(R.array.activity_collect_tab);

        this.tabBar = (TabBarView) findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public View getView(int position, View convertView) {
                return createTabView(position, convertView, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return createTabView(position, convertView, true);
            }

            // Shared by both adapter callbacks: the selected tab shows its underline and orange
            // text, and the others hide the line with INVISIBLE so the cell keeps its height.
            public View createTabView(int position, View convertView, boolean isSelected){
                if(convertView == null){
                    convertView = View.inflate(activityContext, R.layout.tab_cell_collect, null);
                }
                TextView tx = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
                tx.setText(tabNames[position]);
                View imgLine = ViewFinder.findCachedView(convertView, R.id.view_line);
                if(isSelected) {
                    imgLine.setVisibility(View.VISIBLE);
                    tx.setTextColor(Color.parseColor("#db8526"));
                } else {
                    imgLine.setVisibility(View.INVISIBLE);
                    tx.setTextColor(Color.parseColor("#262626"));
                }

                return convertView;
            }


            @Override
            public void onItemFocusChange(View itemView, boolean bSelected) {

            }

            @Override
            public int getCount() {
                return tabNames.length;
            }
        });
        // Tab taps move the pager, and the pager's onPageSelected moves the tab, so the two stay
        // in step.
        tabBar.setOnItemClickListener(new TabBarView.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                viewPager.setCurrentItem(position);
            }

        });
        tabBar.selectPosition(0);
    }
    private void renderTagGroups(){
        // A missing or empty list returns early, leaving whatever groups are already shown.
        if(tagGroups==null || tagGroups.length()==0) return;

        LinearLayout flowLayout = (LinearLayout)findViewById(R.id.layout_flow);
        // Clears the old groups so that a repeated reply does not add them a second time.
        flowLayout.removeAllViews();
        for(int i=0; i<tagGroups.length(); i++){
            final JSONObject jsonObject = tagGroups.optJSONObject(i);
            if(jsonObject!=null){
                View tagView = View.inflate(this,R.layout.layout_daily_interest_item,null);
                ((TextView)tagView.findViewById(R.id.tv_tag_type)).setText(jsonObject.optString("name"));
                final FlowLayout tagGroupView = (FlowLayout)tagView.findViewById(R.id.flowlayout);
                final JSONArray tags = jsonObject.optJSONArray("tags");

                tagGroupView.setAdapter(new FlowLayout.FlowAdapter() {
                    @Override
                    public void onItemClick(int pos) {
                        JSONObject item = tags.optJSONObject(pos);
                        String oldChecked = item.optString("checked");
                        // Toggles between "1" and "2": "1" becomes "2", and any other value,
                        // including a missing key read by optString as "", becomes "1".
                        String newChecked =oldChecked.equalsIgnoreCase("1")?"2":"1";
                        try {
                            item.put("checked", newChecked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The new state is written into the shared tags JSON, and the group is
                        // then redrawn from that JSON.
                        tagGroupView.populateItems();
                    }

                    @Override
                    public FlowLayout.FlowItem getItem(int pos) {
                        JSONObject item = tags.optJSONObject(pos);
                        FlowLayout.FlowItem tagView = new FlowLayout.FlowItem();
                        int grayColor = Color.parseColor("#969696");
                        int whiteColor = Color.parseColor("#E8E9E8");
                        int greenColor = Color.parseColor("#8EC03C");
                        // Only "1" counts as checked, shown as white text on green; any other
                        // value shows grey text on a light background.
                        boolean checked = item.optString("checked").equalsIgnoreCase("1");
                        tagView.textColor = checked?Color.WHITE:grayColor;
                        tagView.backgroundColor = checked?greenColor:whiteColor;
                        tagView.text = item.optString("name");
                        return tagView;
                    }

                    @Override
                    public int getCount() {
                        // A group without a tags array reports zero items.
                        return tags==null?0:tags.length();
                    }
                });
                // Corner radius and padding are given in dp and converted to pixels for the
                // current screen density.
                tagGroupView.setCornerRadius(DensityUtils.dipToPx(this,10.0F));
                tagGroupView.setPadding(
                        DensityUtils.dipToPx(this, 10.0F),
                        DensityUtils.dipToPx(this, 5.0F),
                        DensityUtils.dipToPx(this, 10.0F),
                        DensityUtils.dipToPx(this, 5.0F)
                );
                tagGroupView.populateItems();

                flowLayout.addView(tagView);
            }
        }
    }
    private void initView(){
        // User type 5 gets an avatar button that opens AccountSetActivity with isVisitor set to
        // true.
        if(UserSession.getInstance(this).getUserType()==5){ //游客模式头像按钮
            findViewById(R.id.user_img).setVisibility(View.VISIBLE);
            findViewById(R.id.user_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent =new Intent(ActivityCollectActivity.this, AccountSetActivity.class);
                    intent.putExtra("isVisitor",true);
                    startActivity(intent);
                }
            });
        }

        initTabBar();
        viewPager = (ScrollViewPager)findViewById(R.id.pager);

        CollectPagerAdapter pagerAdapter = new CollectPagerAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabBar.selectPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
        });
        viewPager.setCurrentItem(0);
        // Swiping is turned off, so pages change only through the tab bar.
        viewPager.setScrollble(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is acted on at ACTION_DOWN and consumed, so super never gets that key-down; the
        // matching key-up still goes to super.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK
                && event.getAction()==KeyEvent.ACTION_DOWN){
        	onBtnBackClick(null);
            return true;
        }
        
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void onTaskResult(TaskType t, Object result) {
        super.onTaskResult(t, result);
        this.removeDialog(DIALOG_LOADING);
        // An Error only shows a toast, and the code then goes on to the switch.
        if(result instanceof Error){
            showToast(((Error) result).getMessage());
        }

        JSONObject jsonObject = result instanceof JSONObject?(JSONObject)result:null;
        switch(t){
            case TaskType_GetDailySubmitTagsParams:
                startActivity(DailyInterestSelectActivity.createIntent(this, DailyInterestSelectActivity.ViewType.TYPE_INTEREST_USER));
                // The interest selection screen replaces this one rather than stacking on top of
                // it.
                finish();
                break;
            case TaskType_GetDailyTagsParams: // 初始化tag标签
                if(jsonObject!=null){
                    // The groups are read from the reply's "list" array.
                    tagGroups = jsonObject.optJSONArray("list");
                    renderTagGroups();
                }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        CalberioApp calberioApp = (CalberioApp)getApplication();
        // The activity is removed from the application's list before the normal teardown runs.
        calberioApp.removeActivity(this);
        super.onDestroy();
    }
    
    @Override
    public void onBtnBackClick(View view) {
        if(!fromDaily)
            this.finish();
        else{
            // With fromDaily set, back does not finish here; it calls submitTags on a
            // DailyCollectFragment from fragments instead.
            DailyCollectFragment tagFragment = (DailyCollectFragment)fragments.get(4);
            tagFragment.submitTags();
        }
    }
    
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        this.setContentView(R.layout.activity_activity_collect);
        // Pages are added in tab order: favourite goods first, then the Collect, Activity and
        // Focus variants of DailyCollectFragment.
        MerchantGoodsFragment goodsFragment = MerchantGoodsFragment.newInstance(MerchantGoodsFragment.PAGE_TYPE_FAVORITE);
        fragments.add(goodsFragment);

        DailyCollectFragment tabFragment = new DailyCollectFragment();
        tabFragment.setTabType(DailyCollectFragment.TabType.Type_Collect);
        fragments.add(tabFragment); 

        DailyCollectFragment tab1Fragment = new DailyCollectFragment();
        tab1Fragment.setTabType(DailyCollectFragment.TabType.Type_Activity);
        fragments.add(tab1Fragment);


        DailyCollectFragment tab2Fragment = new DailyCollectFragment();
        tab2Fragment.setTabType(DailyCollectFragment.TabType.Type_Focus);
        fragments.add(tab2Fragment); 

        this.initView();
    }

    /**
     * Serves the prebuilt fragments from the activity's list instead of creating new ones per
     * position.
     */
    public class CollectPagerAdapter extends FragmentPagerAdapter {
        public CollectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The pager's positions are all below fragments.size(), so super is not called for
            // them and a page is not torn down when it leaves the pager's window.
            if(position > fragments.size()){
                super.destroyItem(container, position, object);
            }
        }
        
        @Override
        public int getCount() {
            return fragments.size();
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are left empty because the TabBarView supplies the labels.
            return "";
        }
        
        @Override
        public Object instantiateItem(View container, int position) {
            
            ((ViewPager) container).addView(fragments.get(position).getView());
            
            // Returns the same fragment that getItem() returns for this position, as the page key.
            return fragments.get(position);
        }

    }
    
}
