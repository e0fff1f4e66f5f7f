/*
 * Hosts the video-on-demand home screen: a title that opens a phase picker, a tab strip of
 * subjects backed by a ViewPager of VodListFragment pages, and a filter picker that jumps between
 * those pages. On start, initView builds both popups and loadData requests the phase list, and
 * every server reply then reaches onTaskError, which dispatches it by task type. The phase reply
 * feeds setPhases, which picks a phase and requests the video home data. That reply feeds
 * setSubjects, which prepends fixed entries and rebuilds the tabs through setupTabs. The subjects
 * array is shared by the tabs, the filter adapter and the page listener, so its order decides
 * which page each entry opens.
 */
package hk.calberio.kdg.vod;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.prirario.widget.CustomPopupWindow;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.ProfileActivity;
import hk.calberio.kdg.attendance.StudyReportWebActivity;
import hk.calberio.kdg.tips.TipsDetailPopUpActivity;
import hk.calberio.kdg.vod.adapter.VodSingleAdapter;
import hk.calberio.kdg.vod.fragment.VodListFragment;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodIndexActivity extends AppCompatBaseActivity {

    /**
     * Fixed paging values sent with every video-home request, which always asks for the first page
     * of 10.
     */
    private int page = 1;
    private int pageSize = 10;
    private ImageView reportButton;
    private ImageView messageButton;
    private ImageView searchButton;
    private TextView titleView;
    private ImageView moreButton;
    private XTabLayout tabLayout;
    private ViewPager viewPager;
    private List<String> titles;
    private ArrayList<Fragment> fragments;
    /**
     * Subject entries after setSubjects has prepended its fixed entries; index i is at once tab i,
     * page i and filter item i.
     */
    private JSONArray subjects;
    /**
     * Phase entries offered by the title popup, led by an added "all" entry; a position picked in
     * that popup indexes this array directly.
     */
    private JSONArray phaseList;
    private LinearLayout contentLayout;
    /**
     * The id and phase_code of the chosen phase entry; both are sent with the video-home request
     * and passed on to every list fragment.
     */
    private String subjectId;
    private String phaseCode;
    private CustomPopupWindow subjectPopup;
    private CustomPopupWindow filterPopup;
    private VodSingleAdapter subjectAdapter;
    private VodSingleAdapter filterAdapter;
    private View messageDot;

    private void loadData() {
        loadPhaseList();
    }

    private void initSubjectPopup() {
        LinearLayout contentLayout = (LinearLayout) LinearLayout.inflate(appContext, R.layout.dialog_vod_single, null);
        GridView gridView = (GridView) contentLayout.findViewById(R.id.grid_view);
        // Hides the view_null area in this popup only; the filter popup keeps it.
        contentLayout.findViewById(R.id.view_null).setVisibility(View.GONE);
        subjectAdapter = new VodSingleAdapter(this);
        gridView.setAdapter(subjectAdapter);
        subjectAdapter.setOnItemSelectedListener(position -> {
            onSubjectSelected(position);
        });
        // Full width with a wrap-content height, unlike the filter popup's fixed 600dp height.
        subjectPopup = new CustomPopupWindow(contentLayout, -1, -2);
        subjectPopup.setFocusable(true);
        subjectPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        subjectPopup.setOutsideTouchable(true);
        subjectPopup.setAnimationStyle(R.style.AnimBottom);
        // Opening the popup dims the window after a delay, so every way of closing it (close
        // button, selection or outside tap) must restore full opacity here.
        subjectPopup.setOnDismissListener(() -> {
            restoreWindowAlphaAfterSubject();
        });
        int radius = DensityUtils.dpToPx(appContext, 10.0F);
        // rounded top corners only
        contentLayout.findViewById(R.id.top_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#F1F5FA"),
                new float[]{radius, radius, radius, radius,
                        0, 0, 0, 0}));
        contentLayout.findViewById(R.id.close_btn).setOnClickListener(v -> {
            onSubjectCloseClicked(v);
        });
    }

    private void onSubjectCloseClicked(View v) {
        subjectPopup.dismiss();
    }

    /**
     * Positions match phaseList because setPhases hands that same array to subjectAdapter;
     * choosing the "all" entry at position 0 gives an empty id and phase_code.
     */
    private void onSubjectSelected(int position) {
        subjectPopup.dismiss();
        JSONObject object = phaseList.optJSONObject(position);
        titleView.setText(object.optString("name"));
        subjectId = object.optString("id");
        phaseCode = object.optString("phase_code");
        // Reloads the home data, whose reply rebuilds every tab for the new phase.
        loadVideoList();
    }

    private void restoreWindowAlphaAfterSubject() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1f;
        getWindow().setAttributes(params);
    }

    private void initFilterPopup() {
        LinearLayout contentLayout = (LinearLayout) LinearLayout.inflate(appContext, R.layout.dialog_vod_single, null);
        TextView titleView = (TextView) contentLayout.findViewById(R.id.title_tv);
        GridView gridView = (GridView) contentLayout.findViewById(R.id.grid_view);
        titleView.setText(R.string.vod_filter);
        filterAdapter = new VodSingleAdapter(this);
        gridView.setAdapter(filterAdapter);
        filterAdapter.setOnItemSelectedListener(position -> {
            onFilterItemSelected(position);
        });
        // The fixed 600dp height is converted to pixels for the screen density.
        filterPopup = new CustomPopupWindow(contentLayout, -1, DensityUtils.dpToPx(appContext, 600.0F));
        filterPopup.setFocusable(true);
        filterPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterPopup.setOutsideTouchable(true);
        filterPopup.setAnimationStyle(R.style.AnimBottom);
        filterPopup.setOnDismissListener(() -> {
            restoreWindowAlphaAfterFilter();
        });
        int radius = DensityUtils.dpToPx(appContext, 10.0F);
        // Gives the header the same top-rounded background as the subject popup.
        contentLayout.findViewById(R.id.top_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#F1F5FA"),
                new float[]{radius, radius, radius, radius,
                        0, 0, 0, 0}));
        contentLayout.findViewById(R.id.close_btn).setOnClickListener(v -> {
            onFilterCloseClicked(v);
        });
    }

    private void restoreWindowAlphaAfterFilter() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1f;
        getWindow().setAttributes(params);
    }

    private void onFilterCloseClicked(View v) {
        //收起filterpopup
        filterPopup.dismiss();
    }

    /**
     * Filter items share their indexes with the pages because both come from subjects, so position
     * 3 opens page 3; the page listener then updates the tab styling and the selected flags.
     */
    private void onFilterItemSelected(int position) {
        filterPopup.dismiss();
        viewPager.setCurrentItem(position);
    }

    private void initView() {
        contentLayout = findViewById(R.id.index_layout);
        titleView = findViewById(R.id.toolbar_title);
        searchButton = findViewById(R.id.search_btn);
        searchButton.setOnClickListener(v -> onSearchClicked(v));
        messageDot = findViewById(R.id.message_dot);
        messageDot.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.RED, 7));
        messageButton = findViewById(R.id.message_btn);
        messageButton.setOnClickListener(v -> onMessageClicked(v));
        reportButton = findViewById(R.id.report_btn);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        reportButton.setOnClickListener(v -> onReportClicked(v));
        titleView.setOnClickListener(v -> {
            showSubjectPopup(v);
        });
        moreButton = findViewById(R.id.subject_more_btn);
        moreButton.setOnClickListener((v) -> {
            showFilterPopup(v);
        });
        tabLayout = findViewById(R.id.tab_layout);
        // Both popups are built once here and then reused; their adapters must exist before any
        // server reply arrives, because setPhases and setSubjects fill them.
        initSubjectPopup();
        initFilterPopup();
    }

    private void onSearchClicked(View v) {
        Intent intent = new Intent(appContext, VodSearchActivity.class);
        startActivity(intent);
    }

    private void onMessageClicked(View v) {
        Intent intent = new Intent(appContext, VodMessageActivity.class);
        startActivity(intent);
    }

    private void onReportClicked(View v) {
        // For userType 1 this opens the web study report, whose URL carries the session token and
        // school code. Other users open the profile screen, which is given item 2 only when the
        // session has video.
        if (userType == 1) {
            Intent it = new Intent(appContext, StudyReportWebActivity.class);
            it.putExtra("title", getString(R.string.vod_study_report));
            it.putExtra("url", AppConfig.appNestUrl + "AllReport?token=" + UserSession.getInstance(appContext).getToken() + "&schoolCode=" + UserSession.getInstance(appContext).getSchoolCode());
            startActivity(it);
        } else {
            Intent it = new Intent(appContext, ProfileActivity.class);
            if (UserSession.getInstance(appContext).hasVideo()) {
                it.putExtra("item", 2);
            }
            startActivity(it);
        }
    }

    private void showSubjectPopup(View anchor) {
        // Shown at the bottom centre of the content layout; the anchor view plays no part in where
        // the popup appears.
        subjectPopup.showAtLocation(contentLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // After 200 ms the window is dimmed to half opacity, but only if the popup is still
        // showing, so closing it quickly does not leave the screen dimmed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!subjectPopup.isShowing())
                    return;
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 0.5f;
                getWindow().setAttributes(params);
            }
        }, 200);
    }

    private void showFilterPopup(View anchor) {
        filterPopup.showAtLocation(contentLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        new Handler().postDelayed(() -> {
            if (!filterPopup.isShowing())
                return;
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 0.5f;
            getWindow().setAttributes(params);
        }, 200);
    }

    private void loadSearchResult(String text) {
        loadingDialog.show();
        HashMap<String, Object> request = UserSession.buildVideoCategoryListParams(text);
        UserSession.getInstance(this).executeTask(request, this);
    }

    /**
     * Each load shows the loading dialog. onTaskError dismisses it when the reply arrives and
     * routes the reply by its task type.
     */
    private void loadVideoList() {
        loadingDialog.show();
        HashMap<String, Object> request = UserSession.buildVideoHomeParams(subjectId, phaseCode, page, pageSize);
        UserSession.getInstance(this).executeTask(request, this);
    }

    private void loadPhaseList() {
        loadingDialog.show();
        HashMap<String, Object> request = UserSession.buildVideoPhaseListParams();
        UserSession.getInstance(this).executeTask(request, this);
    }

    private void loadCourseList(String phaseId) {
        loadingDialog.show();
        HashMap<String, Object> request = UserSession.buildVideoSubjectListParams(phaseId, UserSession.getInstance(this).getSchoolCode());
        UserSession.getInstance(this).executeTask(request, this);
    }

    /**
     * Removes the old pager and every fragment the support fragment manager holds, then adds a
     * fresh pager, so a new set of pages does not reuse fragments from the previous subjects.
     */
    private void resetViewPager() {
        if (viewPager != null) {
            contentLayout.removeView(viewPager);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    transaction.remove(fragment);
                }
                // Allowing state loss lets this run even when a server reply arrives after the
                // activity's state has been saved.
                transaction.commitAllowingStateLoss();
            }
        }
        viewPager = new ViewPager(this);
        // FragmentPagerAdapter tags its fragments by container id and position, so a time-based id
        // keeps the new pages from being matched to fragments of the replaced pager.
        viewPager.setId((int) System.currentTimeMillis());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewPager.setLayoutParams(lp);
        contentLayout.addView(viewPager);
    }

    private void setupTabs() {
        tabLayout.removeAllTabs();
        titles = new ArrayList<>();
        fragments = new ArrayList<>();
        resetViewPager();
        for (int i = 0; i < subjects.length(); i++) {
            VodListFragment.VodCategory category;
            // The category follows the fixed entries that setSubjects put first. For userType 1
            // with four server subjects there are seven tabs: 0 is recommend, 1 is teacher-mine, 2
            // is saved, and 3 to 6 are plain lists. For other users there is no mine entry, so 0
            // is recommend, 1 is saved and the rest are lists.
            if (userType == 1) {
                category = VodListFragment.VodCategory.Vod_Index_List;
                if (i == 0) {
                    category = VodListFragment.VodCategory.Vod_Index_Recommend;
                } else if (i == 1) {
                    category = VodListFragment.VodCategory.Vod_Teacher_Mine;
                } else if (i == 2) {
                    category = VodListFragment.VodCategory.Vod_Index_Save;
                }
            } else {
                category = VodListFragment.VodCategory.Vod_Index_List;
                if (i == 0) {
                    category = VodListFragment.VodCategory.Vod_Index_Recommend;
                } else if (i == 1) {
                    category = VodListFragment.VodCategory.Vod_Index_Save;
                }
            }
            JSONObject subject = subjects.optJSONObject(i);
            String s = subject.optString("name");
            titles.add(s);
            // Each page gets the current phase's subjectId and phaseCode plus the tab's own id,
            // which is empty for the fixed entries.
            fragments.add(VodListFragment.newInstance(category, subjectId, phaseCode, subject.optString("id")));
        }
        viewPager.setAdapter(new VodPagerAdapter(getSupportFragmentManager()));
        // Linking the tab layout creates one tab per adapter page, which is why getTabAt(i) below
        // finds a tab for each title.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < titles.size(); i++) {
            View tabView = LayoutInflater.from(VodIndexActivity.this).inflate(R.layout.layout_tab_item, null);
            TextView textView = (TextView) tabView.findViewById(R.id.text);
            textView.setText(titles.get(i));
            {
                // Tab 0 starts highlighted, matching the pager's first page and the recommend
                // entry that setSubjects marks as selected.
                if (i == 0) {
                    textView.setTextColor(Color.WHITE);
                    textView.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#00b3f5"), 20));
                } else {
                    textView.setTextColor(Color.BLACK);
                    textView.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#E4E8ED"), 20));
                }
            }
            tabLayout.getTabAt(i).setCustomView(tabView);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the filter list's selected flags in step with the page: all flags are
                // cleared, then only page i is set, and the filter adapter is refreshed.
                updateTabSelection(i);
                try {
                    for (int j = 0; j < subjects.length(); j++) {
                        subjects.optJSONObject(j).put("selected", false);
                    }
                    subjects.optJSONObject(i).put("selected", true);
                    filterAdapter.setItems(subjects);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onTaskError(ApiTask.TaskType taskType, Object mixed) {
        // Every reply arrives here, failed or not, and the loading dialog is closed first.
        super.onTaskError(taskType, mixed);
        loadingDialog.dismiss();
        // An Error shows its message and stops here; a reply that is not a JSONObject is dropped
        // with no further action.
        if (mixed instanceof Error) {
            Error err = (Error) mixed;
            showSimpleMessage(err.getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (mixed instanceof JSONObject) {
            jsonObject = (JSONObject) mixed;
        }
        if (jsonObject == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Video_PhaseList:
                // Phase replies carry their array under "list", subject-list replies under "data",
                // and home replies under "subjects".
                JSONArray phases = jsonObject.optJSONArray("list");
                setPhases(phases);
                break;
            case TaskType_Video_SubjectList:
                JSONArray subjects = jsonObject.optJSONArray("data");
                setSubjects(subjects);
                break;
            case TaskType_Video_Home:
                JSONArray array = jsonObject.optJSONArray("subjects");
                setSubjects(array);
                // optInt returns 0 when remindNum is missing, which hides the dot.
                int remindNum = jsonObject.optInt("remindNum");
                updateMessageDot(remindNum);
                break;
        }
    }

    private void updateMessageDot(int remindNum) {
        if (remindNum == 0) {
            messageDot.setVisibility(View.GONE);
        } else {
            messageDot.setVisibility(View.VISIBLE);
        }
    }

    public void setSubjects(JSONArray subjects) {
        // A missing array is treated as empty, so the tabs still show the fixed entries.
        moreButton.setVisibility(View.VISIBLE);
        if (subjects == null) {
            subjects = new JSONArray();
        }
        this.subjects = subjects;
        try {
            // Only recommend starts as selected, and every fixed entry has an empty id.
            JSONObject recommend = new JSONObject();
            recommend.put("name", getString(R.string.vod_recommend));
            recommend.put("id", "");
            recommend.put("selected", true);
            JSONObject mine = new JSONObject();
            mine.put("name", getString(R.string.mine));
            mine.put("id", "");
            JSONObject save = new JSONObject();
            if (UserSession.isChineseLocale(this)) {
                save.put("name", "收藏");
            } else {
                save.put("name", "Saved");
            }
            save.put("id", "");
            JSONArray preAddedItems = new JSONArray();
            preAddedItems.put(recommend);
            // The mine entry is added only for userType 1, which is why setupTabs maps index 1
            // differently for each user type.
            if (userType == 1) {
                preAddedItems.put(mine);
            }
            preAddedItems.put(save);
            // Fixed entries come first and server subjects after them; setupTabs relies on this
            // order.
            this.subjects = MiscUtils.mergeJsonArrays(preAddedItems, this.subjects);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        filterAdapter.setItems(this.subjects);
        setupTabs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_index);
        initView();
        loadData();
        TipsDetailPopUpActivity.show(this, "Cloud_Vod");
    }

    /**
     * A null reply leaves the title hidden and does not request video data.
     */
    public void setPhases(JSONArray phases) {
        if (phases == null) {
            return;
        }
        titleView.setVisibility(View.VISIBLE);
        phaseList = phases;
        try {
            JSONObject json = new JSONObject();
            json.put("name", getString(R.string.eshop_all));
            json.put("id", "");
            json.put("phase_code", "");
            JSONArray array = new JSONArray();
            array.put(json);
            // Because the "all" entry is put first, the list is never empty, so index 0 below is
            // always valid.
            phaseList = MiscUtils.mergeJsonArrays(array, phaseList);
            int index = 0;
            // For userType 1 the selection stays on "all". Other users move to the phase whose id
            // equals their grade id: for example, a grade id of "5" that matches the entry at
            // position 3 gives index 3. If several entries match, the last one wins, and if none
            // match, "all" stays selected.
            if (userType != 1) {
                //找到current user 的grade。找到对应的phase。
                JSONObject grade = UserSession.getInstance(this).getCurrentUser().optJSONObject("grade");
                if (grade != null) {
                    String id = grade.optString("id");
                    for (int i = 0; i < phaseList.length(); i++) {
                        JSONObject phase = phaseList.optJSONObject(i);
                        String phaseId = phase.optString("id");
                        if (id.equals(phaseId)) {
                            index = i;
                        }
                    }
                }
            }
            phaseList.optJSONObject(index).put("selected", true);
            titleView.setText(phaseList.optJSONObject(index).optString("name"));
            subjectId = phaseList.optJSONObject(index).optString("id");
            phaseCode = phaseList.optJSONObject(index).optString("phase_code");
            subjectAdapter.setItems(phaseList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when the JSON step threw, using whatever subjectId and phaseCode had been set
        // by then.
        loadVideoList();
    }

    public void updateTabSelection(int position) {
        // Rewrites the text and style of every tab: the tab at position gets the highlight style
        // and all others get the plain style.
        for (int j = 0; j < titles.size(); j++) {
            View tabView = tabLayout.getTabAt(j).getCustomView();
            TextView textView = ((TextView) tabView.findViewById(R.id.text));
            textView.setText(titles.get(j));
            if (j == position) {
                textView.setTextColor(Color.WHITE);
                textView.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#00b3f5"), 20));
            } else {
                textView.setTextColor(Color.BLACK);
                textView.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#E4E8ED"), 20));
            }
        }
    }

    /**
     * Serves pages and titles from the activity's fragments and titles lists, so those lists must
     * be filled before setAdapter is called.
     */
    public class VodPagerAdapter extends FragmentPagerAdapter {

        public VodPagerAdapter(FragmentManager fm) {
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
            ViewPager mViewPager = (ViewPager) container;
            mViewPager.addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }
}
