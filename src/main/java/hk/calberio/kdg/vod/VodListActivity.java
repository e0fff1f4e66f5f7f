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
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.prirario.widget.CustomPopupWindow;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.vod.adapter.VodSingleAdapter;
import hk.calberio.kdg.vod.fragment.VodListFragment;
import hk.welrolor.ApiTask;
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

/**
 * Shows one subject tab per page, with a leading "all" tab. The subjects array, titles, fragments
 * and filter grid items share indices, so position i means the same subject everywhere.
 */
public class VodListActivity extends AppCompatBaseActivity {
    private TextView toolbarTitle;
    private XTabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView subjectMoreBtn;
    private ImageView recordBtn;

    private ArrayList<Fragment> fragments;
    private List<String> titles;

    public enum VodCateType {
        Vod_Hot_Video,
        Vod_Hot_Programme,
        Vod_New_Video,
        Vod_New_Programe,
        Vod_Receive_Video,
    }

    private VodCateType cateType;
    private JSONArray subjects;

    private String phaseId;
    private String phaseCodes;
    private CustomPopupWindow filterPopup;
    private VodSingleAdapter filterAdapter;
    public static final String CATE_TYPE_EXTRA = "cateType";

    private void readIntentExtras() {
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getIntent().getStringExtra("title"));
        phaseId = getIntent().getStringExtra("phaseId");
        phaseCodes = getIntent().getStringExtra("phaseCodes");
        cateType = (VodCateType) getIntent().getSerializableExtra(CATE_TYPE_EXTRA);
    }

    private void initFilterPopup() {
        LinearLayout linearLayout = (LinearLayout) View.inflate(this.appContext, R.layout.dialog_vod_single, null);
        TextView title = linearLayout.findViewById(R.id.title_tv);
        title.setText(R.string.vod_filter);

        GridView gridView = linearLayout.findViewById(R.id.grid_view);
        filterAdapter = new VodSingleAdapter(this);
        gridView.setAdapter(filterAdapter);
        // The grid holds the same subjects array as the tabs, so the tapped index is also the page
        // index; 0 selects the "all" page.
        filterAdapter.setOnItemSelectedListener(new VodSingleAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                filterPopup.dismiss();
                viewPager.setCurrentItem(index);
            }
        });

        // Full width, 600 dp tall, converted to pixels for the current density.
        filterPopup = new CustomPopupWindow(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(appContext, 600.0F));
        filterPopup.setFocusable(true);
        // A transparent background together with outside touchability lets a tap outside close the
        // popup.
        filterPopup.setBackgroundDrawable(new ColorDrawable(0));
        filterPopup.setOutsideTouchable(true);
        filterPopup.setAnimationStyle(R.style.AnimBottom);
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the dimming applied when the filter button opens the popup.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

        int cornerRadius = DensityUtils.dp2px(this.appContext, 10.0F);
        float radius = cornerRadius;
        // Only the top-left and top-right corners are rounded
        float[] radii = new float[]{radius, radius, radius, radius, 0.0F, 0.0F, 0.0F, 0.0F};
        linearLayout.findViewById(R.id.top_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#F1F5FA"), radii));
        linearLayout.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterPopup.dismiss();
            }
        });
    }


    /**
     * The result comes back through this activity's task callback, handled in onTaskError.
     */
    private void loadVideoList() {
        loadingDialog.show();
        HashMap<String, Object> param = UserSession.buildVideoHomeParams(phaseId, phaseCodes, 1, 10);
        UserSession.getInstance(this).executeTask(param, this);
    }

    /**
     * The response arrives as TaskType_Video_SubjectList and rebuilds the tabs.
     */
    private void loadSubject(String studyCode) {
        loadingDialog.show();
        HashMap<String, Object> param = UserSession.buildVideoSubjectListParams(studyCode, UserSession.getInstance(this).getSchoolCode());
        UserSession.getInstance(this).executeTask(param, this);
    }

    private void setupTabs() {
        subjectMoreBtn.setVisibility(View.VISIBLE);
        tabLayout.removeAllTabs();
        viewPager.removeAllViews();

        titles = new ArrayList<>();
        fragments = new ArrayList<>();

        filterAdapter.setItems(subjects);
        // Builds titles and fragments in subjects order, one per entry, so the counts match. Three
        // subjects from the server plus "all" give four pages.
        for (int i = 0; i < subjects.length(); i ++) {
            JSONObject subject = subjects.optJSONObject(i);
            titles.add(subject.optString("name"));
            VodListFragment.VodCategory cate = null;
            // cateType must be set: switching on a null enum throws NullPointerException. Each
            // case maps to the fragment's value of the same name.
            switch (cateType) {
                case Vod_Hot_Video:
                    cate = VodListFragment.VodCategory.Vod_Hot_Video;
                    break;
                case Vod_Hot_Programme:
                    cate = VodListFragment.VodCategory.Vod_Hot_Programme;
                    break;
                case Vod_New_Programe:
                    cate = VodListFragment.VodCategory.Vod_New_Programe;
                    break;
                case Vod_New_Video:
                    cate = VodListFragment.VodCategory.Vod_New_Video;
                    break;
                case Vod_Receive_Video:
                    cate = VodListFragment.VodCategory.Vod_Receive_Video;
                    break;
            }
            fragments.add(VodListFragment.newInstance(cate, phaseId, phaseCodes, subject.optString("id")));
        }

        VodPagerAdapter pagerAdapter = new VodPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < titles.size(); i ++) {
            View tabView = LayoutInflater.from(this).inflate(R.layout.layout_tab_item, null);
            TextView text = tabView.findViewById(R.id.text);
            text.setText(titles.get(i));
            // Page 0 starts selected, matching the "all" entry's selected flag; updateTabStyles
            // takes over on later page changes.
            if (i == 0) {
                text.setTextColor(Color.WHITE);
                text.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#00b3f5"), 20));
            } else {
                text.setTextColor(Color.BLACK);
                text.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#E4E8ED"), 20));
            }
            tabLayout.getTabAt(i).setCustomView(tabView);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabStyles(position);
                // Clears every flag, then sets the one at position, so exactly one entry is marked
                // selected. position is below subjects.length() because pages are built one per
                // entry.
                try {
                    for (int i = 0; i < subjects.length(); i++) {
                        JSONObject subject = subjects.optJSONObject(i);
                        subject.put("selected", false);
                    }
                    JSONObject subject = subjects.optJSONObject(position);
                    subject.put("selected", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initView() {
        toolbarTitle = findViewById(R.id.toolbar_title);
        recordBtn = findViewById(R.id.record_btn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VodListActivity.this.appContext, VodRecordActivity.class);
                startActivity(intent);
            }
        });
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);
        // Only the two hot categories show the record button; other types keep the layout's
        // default visibility.
        if (cateType == VodCateType.Vod_Hot_Video || cateType == VodCateType.Vod_Hot_Programme) {
            recordBtn.setVisibility(View.VISIBLE);
        }
        subjectMoreBtn = findViewById(R.id.subject_more_btn);
        subjectMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterPopup.showAtLocation((View) findViewById(R.id.index_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                // Dim the window shortly after the popup is shown
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!filterPopup.isShowing())
                            return;
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 0.5f;
                        getWindow().setAttributes(lp);
                    }
                }, 200);
            }
        });

        initFilterPopup();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabStyles(position);
                try {
                    // Same single-selection update as in setupTabs; it also pushes the array back
                    // to the grid so its highlight follows swipes. This needs initFilterPopup to
                    // have run first.
                    for (int i = 0; i < subjects.length(); i++) {
                        JSONObject subject = subjects.optJSONObject(i);
                        subject.put("selected", false);
                    }
                    JSONObject subject = subjects.optJSONObject(position);
                    subject.put("selected", true);
                    filterAdapter.setItems(subjects);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_list);
        // Must run before initView, which reads cateType to decide whether the record button is
        // shown.
        readIntentExtras();
        initView();
        // Runs last because the response rebuilds tabs through viewPager, tabLayout and
        // filterAdapter, which initView creates.
        loadVideoList();
    }

    /**
     * Expects every tab to carry the layout_tab_item view attached in setupTabs. The selected tab
     * gets white text on the highlight colour; the others get black text on grey.
     */
    public void updateTabStyles(int selectedPosition) {
        for (int i = 0; i < titles.size(); i ++) {
            TextView text = (TextView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.text);
            text.setText(titles.get(i));

            if (i == selectedPosition) {
                text.setTextColor(Color.WHITE);
                text.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#00b3f5"), 20));
            } else {
                text.setTextColor(Color.BLACK);
                text.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#E4E8ED"), 20));
            }
        }
    }

    /**
     * Input is the raw server list; this.subjects ends up as that list with the "all" entry at
     * index 0. If building the entry throws, the raw list is kept without it.
     */
    public void setSubjects(JSONArray subjects) {
        this.subjects = subjects;
        try {
            // Prepend an "all" entry, selected by default
            JSONArray jAll = new JSONArray();
            JSONObject all = new JSONObject();
            all.put("name", getString(R.string.eshop_all));
            all.put("id", "");
            all.put("selected", true);
            jAll.put(all);
            this.subjects = MiscUtils.mergeJsonArrays(jAll, this.subjects);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setupTabs();
    }

    @Override
    public void onTaskError(ApiTask.TaskType taskType, Object result) {
        loadingDialog.dismiss();

        // Errors only show their message. Non-JSON results are ignored after the loading dialog is
        // closed.
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }

        JSONObject jsonObject = null;

        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }

        if (jsonObject == null) {
            return;
        }

        switch (taskType) {
            case TaskType_Video_Home:
                // Home results carry the list under "subjects"; subject-list results use "data".
                setSubjects(jsonObject.optJSONArray("subjects"));
                break;
            case TaskType_Video_SubjectList:
                setSubjects(jsonObject.optJSONArray("data"));
                setupTabs();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the activity's fragments and titles on every call, so those lists and this adapter are
     * replaced together, as setupTabs does.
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
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Adds the fragment's existing view to the pager and returns the fragment itself as the
         * page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

    }
}
