/*
 * Shows a staff member's attendance screen as a row of tabs over a non-swipeable pager, with one
 * page per tab. The tab list comes from a JSON "data" query parameter in the launching "link"
 * extra, falling back to a single attendance tab. It is then filtered so that the tab bar, which
 * reads names from tabs, and the pager, which reads pages from fragments, line up index by index.
 * onCreate must run loadTabs before setupViewPager and setupViewPager before setupTabBar. An auth
 * request then decides whether the menu button is shown.
 */
package hk.calberio.kdg.attendance;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import hk.calberio.kdg.attendance.teacher.AttendanceTeacherRecordFragment;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class AttendanceTeacherActivity extends BaseActivity implements View.OnClickListener {
    private TabBarView tabBarView;
    /**
     * JSON tab descriptors, each read for "name", "type" and "url"; after setupViewPager it holds
     * only the entries that got a fragment, in the same order as fragments.
     */
    private JSONArray tabs;
    private ScrollViewPager viewPager;
    /**
     * Page fragments built once in setupViewPager; index i here is the page for tabs index i.
     */
    private ArrayList<Fragment> fragments;
    private ImageView backButton;
    private ImageView headImageView;
    private TextView nameTextView;
    private String defaultLinkData = "https://app.example/index.html?action=gotoTeacherAttendance&data=[{\"name\":\"考勤紀錄\",\"type\":\"attendance\",\"url\":\"\",\"isDefault\":1},{\"name\":\"全校报告\",\"type\":\"wap\",\"url\":\"https://www.baidu.com\",\"isDefault\":0}]";
    private ImageView menuButton;

    /**
     * Any failure while parsing, such as a missing link or action or malformed JSON, is caught and
     * leaves tabs null, so the fallback below takes over.
     */
    private void loadTabs() {
        String linkStr = getIntent().getStringExtra("link");
        try {
            Uri uri = Uri.parse(linkStr);
            // Links with another action leave tabs untouched, so they also end in the single
            // default tab.
            if (uri.getQueryParameter("action").equals("gotoTeacherAttendance")) {
                String data = uri.getQueryParameter("data");
                tabs = new JSONArray(data);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Fall back to a single attendance tab when the link gives none
        if(tabs ==null|| tabs.length()==0){
            tabs=new JSONArray();
            JSONObject tabItem=new JSONObject();
            try {
                tabItem.put("name",getString(R.string.attendance_record));
                tabItem.put("type","attendance");
                tabItem.put("url","");
                tabItem.put("isDefault",1);
                tabs.put(tabItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds one fragment per tab of type "attendance" or "wap" and drops other types. For
     * example, [attendance, chart, wap] gives two pages, and tabs shrinks to [attendance, wap] so
     * that indices still match.
     */
    private void setupViewPager() {
        fragments = new ArrayList<Fragment>();
        JSONArray shownTabs = new JSONArray();
        for (int i = 0;i<tabs.length();i++) {
            JSONObject item=tabs.optJSONObject(i);
            if (item.optString("type").equals("attendance")) {
                // Each attendance tab gets a record fragment for the "userId" extra from the
                // launching intent.
                fragments.add(AttendanceTeacherRecordFragment.newInstance(getIntent().getStringExtra("userId")));
                shownTabs.put(item);
            }else if (item.optString("type").equals("wap")) {
                WebViewFragment webFragment = new WebViewFragment();
                webFragment.setUrl(item.optString("url"));
                fragments.add(webFragment);
                shownTabs.put(item);
            }
        }
        // The replacement must happen before setupTabBar, whose adapter counts and names tabs from
        // this array.
        tabs = shownTabs;
        viewPager = (ScrollViewPager) findViewById(R.id.view_pager);
        AttendancePagerAdapter adapter = new AttendancePagerAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Swiping is turned off, so pages change only through the tab bar listener set in
        // setupTabBar.
        viewPager.setScrollble(false);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Keeps the tab highlight in step when the page changes; it depends on tabBarView,
                // which setupTabBar assigns.
                tabBarView.selectPosition(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position_a, float arg1, int arg2) {


            }
        });
    }

    private void setupTabBar() {

        String[] tabKeys = getResources().getStringArray(R.array.attendance_teacher_tab_names);
        tabBarView = (TabBarView) findViewById(R.id.tabBarView);
        tabBarView.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getView(int index, View view) {
                // Both normal and selected views come from createTabView, which differ only in the
                // selection flag.
                return this.createTabView(index, view, false);
            }

            @Override
            public View getSelectedView(int index, View view) {
                return this.createTabView(index, view, true);
            }

            public View createTabView(int index, View view, boolean bSelected) {
                // A recycled view is reused; otherwise the tab cell layout is inflated. ViewFinder
                // then looks up its children.
                if (view == null) {
                    view = View.inflate(AttendanceTeacherActivity.this, R.layout.tabcell_daily_main, null);
                }

                TextView tvName = (TextView) ViewFinder.findCachedView(view,R.id.tv_name);

                String name = tabs.optJSONObject(index).optString("name");
                tvName.setText(name);


                View viewLine = ViewFinder.findCachedView(view,R.id.view_line);
                // With only one tab, the underline is given a fixed size of 100dp by 1.5dp instead
                // of its layout default.
                if (tabs.length() == 1) {
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(DensityUtils.dp2px(activityContext, 100), DensityUtils.dp2px(activityContext, 1.5f));
                    viewLine.setLayoutParams(param);
                }
                viewLine.setBackgroundResource(R.color.common_orange);
                // The selected tab shows its underline and text in the highlight color; other tabs
                // hide the underline and use a dark text color.
                if (bSelected) {
                    viewLine.setVisibility(View.VISIBLE);
                    viewLine.setBackgroundColor(Color.parseColor("#03C2CA"));
                    tvName.setTextColor(Color.parseColor("#03C2CA"));
                } else {
                    viewLine.setVisibility((View.INVISIBLE));
                    viewLine.setBackgroundColor(Color.parseColor("#262626"));
                    tvName.setTextColor(Color.parseColor("#262626"));

                }

                return view;

            }

            @Override
            public int getCount() {
                return tabs.length();
            }

            @Override
            public void onItemFocusChange(View arg0, boolean hasFocus) {
            }
        });

        // Tapping a tab moves the pager, whose onPageSelected listener then calls selectPosition
        // on the tab bar.
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int item) {
                viewPager.setCurrentItem(item);
            }
        });
        // Starts on the first tab, which matches the pager's initial page 0.
        tabBarView.selectPosition(0);

    }
    /**
     * Shows a loading dialog and asks the session for the "staffAtteSign" permission; the answer
     * arrives in onTaskResult because this activity is passed as the callback.
     */
    private void requestStaffAuth(){
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> authParams = UserSession.buildUserAuthParams("staffAtteSign");

        UserSession.getInstance(this).executeTask(authParams, this);
    }
    private void initView(){
        this.backButton = (ImageView) findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(this);
        this.menuButton = (ImageView)findViewById(R.id.menu_btn);
        this.menuButton.setOnClickListener(this);
        headImageView = findViewById(R.id.head_img);
        nameTextView = findViewById(R.id.name_tv);
        // With "isOrder" set, the header shows the person described by the "userInfo" JSON extra;
        // bad JSON leaves the header unfilled.
        if(getIntent().getBooleanExtra("isOrder",false)){
            try {
                JSONObject userInfo = new JSONObject(getIntent().getStringExtra("userInfo"));
                ImageLoaderHelper.displayByType(userInfo.optString("head_img"), headImageView, 3);
                nameTextView.setText(userInfo.optString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            JSONObject user = UserSession.getInstance(this).getCurrentUser();
            ImageLoaderHelper.displayByType(user.optString("head_img"), headImageView, 3);
            // A Chinese locale shows name_zh. Otherwise name_en is used, unless it is empty; for
            // example, an empty name_en with name_zh present still shows name_zh.
            String name = UserSession.isChineseLocale(activityContext) ? user.optString("name_zh") : (user.optString("name_en").equalsIgnoreCase("")?user.optString("name_zh"):user.optString("name_en"));
            nameTextView.setText(name);
        }

    }
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // The dialog opened by requestStaffAuth is dismissed first, so it closes on every outcome,
        // including errors.
        removeDialog(DIALOG_LOADING);
        if(result instanceof Error){
            showSimpleMessage(((Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        // Results that are neither an Error nor a JSONObject are ignored.
        if(result instanceof JSONObject){
            jsonObject = (JSONObject) result;
        }
        if(jsonObject == null){
            return;
        }
        switch (taskType) {
            case TaskType_User_GetAuth:

                boolean staffCheckIn = jsonObject.optBoolean("staffAtteSign");
                // The menu button is made visible only when the permission is granted and the
                // screen was not opened with "isAtte" set to true; in any other case this method
                // leaves its visibility unchanged.
                if(staffCheckIn && !getIntent().getBooleanExtra("isAtte",false)){
                    menuButton.setVisibility(View.VISIBLE);
                }
                break;

            default:

                break;
        }
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch(id){
            case R.id.back_btn:
                finish();
                break;
            case R.id.menu_btn:
                // Opens the check-in screen that the menu button leads to.
                startActivity(new Intent(AttendanceTeacherActivity.this,AttendacceCheckInActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attendance_teacher);
        loadTabs();
        initView();
        setupViewPager();
        setupTabBar();
        requestStaffAuth();
    }

    /**
     * Serves the fragments built in setupViewPager instead of creating new ones, so the page count
     * always equals fragments.size().
     */
    public class AttendancePagerAdapter extends FragmentPagerAdapter {
        public AttendancePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance at this index, so the order of pages follows the
            // filtered tab order.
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
            // Titles stay empty because tab names are drawn by the tab bar adapter from tabs.
            return "";
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }
}
