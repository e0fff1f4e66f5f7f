/*
 * Shows a video gallery screen that pages between video list fragments, with a tab bar, a search
 * box and a button that opens either a report page or the profile screen. onCreate builds the
 * views, then the pages, then the tabs, then requests per-tab status, and that order matters
 * because the tab selection listener drives the pager. Whether userRole equals 1 decides, in
 * several places, how many pages and tab names there are, their order, the tab padding and which
 * child index gets which red dot. Searches and status refreshes are passed through EventBus, and
 * the status reply arrives in onTaskResult.
 */
package hk.calberio.kdg.vod;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewFinder;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.ProfileActivity;
import hk.calberio.kdg.attendance.StudyReportWebActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ScrollViewPager;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class VodVideoGrlleryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built once in initPages and read directly by VodPagerAdapter, so its order is both the page
     * order and the index used for tab positions and red dots.
     */
    private ArrayList<Fragment> fragments;
    private TabBarView tabBar;
    private ScrollViewPager viewPager;
    private EditText searchEdit;
    private TextView searchButton;
    /**
     * Stays null until the first search action, then holds the trimmed text, which may be an empty
     * string.
     */
    private String searchKeyword;

    /**
     * Must run before initTabs, because selecting a tab calls viewPager.setCurrentItem on the
     * pager assigned here.
     */
    private void initPages() {
        fragments = new ArrayList<Fragment>();
        // Role 1 gets three pages (all, public, received). Other roles get two (received, public),
        // so the received list sits at index 2 in one case and index 0 in the other.
        if (userRole == 1) {
            fragments.add(VodVideoListFragment.newInstance(VodVideoListFragment.PAGE_TYPE_ALL));
            fragments.add(VodVideoListFragment.newInstance(VodVideoListFragment.PAGE_TYPE_PUBLIC));
            fragments.add(VodVideoListFragment.newInstance(VodVideoListFragment.PAGE_TYPE_RECEIVED));

        } else {
            fragments.add(VodVideoListFragment.newInstance(VodVideoListFragment.PAGE_TYPE_RECEIVED));
            fragments.add(VodVideoListFragment.newInstance(VodVideoListFragment.PAGE_TYPE_PUBLIC));
        }
        viewPager = (ScrollViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new VodPagerAdapter(getSupportFragmentManager()));
        viewPager.setScrollble(false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // Keeps the tab bar in step when the pager changes page. tabBar is assigned later in
            // initTabs, which is fine because this only runs on a page change after setup.
            @Override
            public void onPageSelected(int arg0) {
                tabBar.selectPosition(arg0);

            }
        });
    }


    private void initTabs() {
        String[] tabNames = null;

        // The tab names array must have the same length and order as the fragments built in
        // initPages, since getCount and the pager share positions.
        if (userRole == 1) {
            tabNames = getResources().getStringArray(R.array.vod_tab_t_arr);
            // The three-tab bar gets 20dp side padding only outside a Chinese locale. The two-tab
            // bar always gets 70dp.
            if (!UserSession.isChineseLocale(this)) {
                findViewById(R.id.tab_layout).setPadding(DensityUtils.dp2px(this, 20.0F), 0, DensityUtils.dp2px(this, 20.0F), 0);
            }
        } else {
            findViewById(R.id.tab_layout).setPadding(DensityUtils.dp2px(this, 70.0F), 0, DensityUtils.dp2px(this, 70.0F), 0);
            tabNames = getResources().getStringArray(R.array.vod_tab_p_arr);
        }
        final String[] tabNamesList = tabNames;
        tabBar = (TabBarView) findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public View getView(int position, View convertView) {
                return createView(position, convertView, false);
            }

            @Override
            public void onItemFocusChange(View item, boolean focus) {
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return createView(position, convertView, true);
            }

            @Override
            public int getCount() {
                return tabNamesList.length;
            }

            // Reuses convertView when given and inflates the cell only when it is null. The
            // selected state shows the underline and the accent colour. INVISIBLE rather than GONE
            // keeps the underline's space, so the cell height does not change between states.
            public View createView(int position, View convertView, boolean selected) {
                View root = convertView;
                if (root == null) {
                    root = View.inflate(activityContext, R.layout.tabcell_daily_main, null);
                }

                TextView nameTextView = (TextView) ViewFinder.findCachedView(root, R.id.tv_name);
                nameTextView.setText(tabNamesList[position]);


                View line = ViewFinder.findCachedView(root, R.id.view_line);

                if (selected) {
                    line.setVisibility(View.VISIBLE);
                    nameTextView.setTextColor(Color.parseColor("#5c9be4"));
                } else {
                    line.setVisibility(View.INVISIBLE);
                    nameTextView.setTextColor(Color.parseColor("#262626"));
                }

                return root;
            }
        });

        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int position) {
                // Tab taps move the pager, and onPageSelected moves the tab bar back, so both stay
                // on the same index.
                viewPager.setCurrentItem(position);
            }
        });
        // Starts on the first tab, which is the "all" list for role 1 and the received list
        // otherwise.
        tabBar.selectPosition(0);


    }

    /**
     * The TextWatcher is attached with empty callbacks, so typing alone triggers nothing. A search
     * only happens through the IME search action below.
     */
    private void initSearchBox() {
        searchEdit.setText("");
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Asking for the search action and plain text input makes the keyboard's action key report
        // IME_ACTION_SEARCH, which is the only action handled.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // Keep the keyword and let the current tab reload with it
                        searchKeyword = searchEdit.getText().toString().trim();
                        // The event carries the current tab index so receivers can tell which page
                        // is affected. The keyword is not in the event; it is read back through
                        // getSearchKeyword.
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Video, tabBar.getCurrentPosition()));
                        MiscUtils.hideKeyboard(VodVideoGrlleryActivity.this);
                        return true;
                }
                // Other editor actions return false so the default handling still applies.
                return false;
            }
        });
    }

    /**
     * Returns null if no search has been submitted yet.
     */
    public String getSearchKeyword() {
        return searchKeyword;
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        searchEdit = (EditText) findViewById(R.id.et_search);
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#f8f8f8"), 20));
        searchButton = (TextView) findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);
        initSearchBox();
        // The search_btn view is labelled as a study report button. Its click goes to a report or
        // profile screen in onClick, not to a search.
        searchButton.setText(getString(R.string.study_report));
    }


    public class VodPagerAdapter extends FragmentPagerAdapter {

        public VodPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment for the position instead of creating a new one, so
            // pages keep the instances made in initPages.
            return (fragments.get(position));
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
    }


    /**
     * Sends the status request with this activity as the result callback, so the reply arrives in
     * onTaskResult as TaskType_Video_FindVideoStatus.
     */
    public void loadVideoStatus() {
        UserSession.getInstance(this).executeTask(UserSession.buildVideoStatusParams(), this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType task, Object body) {
        super.onTaskResult(task, body);
        removeDialog(DIALOG_LOADING);
        // An Error body is shown as a message and stops here. Any other body that is not a
        // JSONObject is ignored.
        if (body instanceof Error) {
            String errMsg = ((Error) body).getMessage();
            showSimpleMessage(errMsg);
            return;
        }
        JSONObject object = null;
        if (body instanceof JSONObject)
            object = (JSONObject) body;
        if (object == null)
            return;
        switch (task) {
            case TaskType_Video_FindVideoStatus:
                // Child indexes follow the page order from initPages. For role 1, public_video
                // controls child 1 and receive_video controls child 2. Otherwise receive_video
                // controls child 0 and public_video controls child 1. optInt gives 0 for a missing
                // key, so the dot is hidden in that case.
                if (userRole == 1) {
                    if (object.optInt("public_video") == 1)
                        tabBar.getChildAt(1).findViewById(R.id.red_point).setVisibility(View.VISIBLE);
                    else
                        tabBar.getChildAt(1).findViewById(R.id.red_point).setVisibility(View.GONE);
                    if (object.optInt("receive_video") == 1)
                        tabBar.getChildAt(2).findViewById(R.id.red_point).setVisibility(View.VISIBLE);
                    else
                        tabBar.getChildAt(2).findViewById(R.id.red_point).setVisibility(View.GONE);
                } else {
                    if (object.optInt("receive_video") == 1)
                        tabBar.getChildAt(0).findViewById(R.id.red_point).setVisibility(View.VISIBLE);
                    else
                        tabBar.getChildAt(0).findViewById(R.id.red_point).setVisibility(View.GONE);
                    if (object.optInt("public_video") == 1)
                        tabBar.getChildAt(1).findViewById(R.id.red_point).setVisibility(View.VISIBLE);
                    else
                        tabBar.getChildAt(1).findViewById(R.id.red_point).setVisibility(View.GONE);
                }
                break;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.search_btn:
                // Role 1 opens the study report web page. Other roles open the profile screen
                // instead.
                if (userRole == 1) {
                    Intent intent = new Intent(this, StudyReportWebActivity.class);
                    intent.putExtra("title", getString(R.string.vod_study_report));

                    // The URL is built by concatenating the session token, school code and locale
                    // tag as query parameters after appNestUrl.
                    intent.putExtra("url", AppConfig.appNestUrl+"AllReport?token=" + UserSession.getInstance(this).getToken() + "&schoolCode=" + UserSession.getInstance(this).getSchoolCode() +"&Accept-Language="+UserSession.getInstance(this).getLocaleTag());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ProfileActivity.class);
                    // The item extra is added only when the session reports hasVideo, otherwise
                    // ProfileActivity gets no item extra.
                    if (UserSession.getInstance(this).hasVideo())
                        intent.putExtra("item", 2);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Panning instead of resizing, and keeping the keyboard hidden on entry, stops the search
        // box from popping the keyboard when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_vod_video_grllery);
        // initView comes first so searchEdit exists, initPages comes before initTabs so the pager
        // exists, and loadVideoStatus comes last so tabBar has children for the red dots.
        initView();
        initPages();
        initTabs();
        loadVideoStatus();
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        EventType type = (EventType) event.type;
        switch (type) {

            // A status event from elsewhere re-requests the red dot data. All other event types
            // are ignored here after the base class handles them.
            case Event_Video_Status:
                loadVideoStatus();
                break;
        }
    }
}
