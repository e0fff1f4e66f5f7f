/*
 * Shows a paged list of calendar entries that can be filtered by owner (all, mine, others), by
 * category and by subject, and reloads from page one whenever a filter changes. Tab clicks, the
 * subject popup and the type dialog update filterType, categoryFilter and subjectId and then ask
 * the list to refresh. The list's onRefresh callback resets page and sets isRefreshing; its
 * load-more callback advances page. Both call loadList, and onTaskResult either replaces or
 * appends records depending on isRefreshing. The subject choices are fetched once in onCreate and
 * fill the popup adapter, so onSubjectSelected relies on that result having arrived.
 */
package hk.calberio.kdg.calendar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.CustomPopupWindow;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.calendar.weight.CalendarItemCell;
import hk.calberio.kdg.vod.adapter.VodSingleAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarManageActivity extends BaseActivity {

    private FullListView listView;
    private BaseAdapter listAdapter;

    private TextView allCalTab;
    private TextView myCalTab;
    private TextView otherCalTab;

    private TextView subjectView;

    private CustomPopupWindow popupWindow;
    /**
     * Feeds the subject popup's grid; setSubjects gives it its items once the subjects request
     * returns.
     */
    private VodSingleAdapter subjectAdapter;;
    /**
     * Stays null until the subjects request returns; setSubjects turns a null result into an empty
     * array.
     */
    private JSONArray subjects;

    /**
     * Starts as null and is passed unchanged to the list request; a tab click sets it to "" and a
     * subject pick sets it to that subject's id.
     */
    private String subjectId;

    //加载的数据
    private JSONArray records;
    /**
     * 1-based page number; load-more increments it before requesting, and onTaskResult steps it
     * back when that request fails.
     */
    int page = 1;
    int pageSize = 20;

    /**
     * True for page-1 reloads, so the result replaces records; false for load-more, so the result
     * is appended.
     */
    boolean isRefreshing;
    private int filterType =-1;  //-1，全部；1，我的日历；0，其他人日历

    private TextView typeView;
    private int categoryFilter =-1; //-1:全部；0，面授；1，网课
    /**
     * Configures the list's refresh and load-more callbacks and the row adapter. Both callbacks go
     * through loadList, and only isRefreshing and page tell onTaskResult which kind of load it
     * was.
     */
    private void setupListView(){
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                page = 1;
                isRefreshing = true;
                loadList();
            }

            @Override
            public void onLoadMore() {
                // Clearing the flag makes onTaskResult append this page to the existing records
                // instead of replacing them.
                isRefreshing = false;
                page+=1;
                loadList();
            }

            @Override
            public void onStateChanged(int i) {

            }
        });
        // A CalendarItemCell is created only when no recycled view is passed in, and the cell is
        // read back from the view's tag. Recycling therefore depends on getItemView returning a
        // view tagged with its cell.
        listAdapter = new BaseAdapter(this) {

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                Object cellObj;
                if(view==null){
                    CalendarItemCell iCell = new CalendarItemCell(context, 0);
                    view = iCell.getItemView();
                }
                cellObj = view.getTag();

                CalendarItemCell cell =(CalendarItemCell) cellObj;
                // This screen binds cells in MODE_MANAGE; the search screen uses MODE_DATE.
                cell.setMode(CalendarItemCell.MODE_MANAGE);
                cell.bindData(this.items,position);
                return view;
            }
        };
        listView.setAdapter(listAdapter);
    }

    /**
     * Builds the bottom subject popup once: full width, 600dp tall, with the grid backed by
     * subjectAdapter. Closing it by any route restores the window alpha.
     */
    private void setupSubjectPopup(){
        LinearLayout v = (LinearLayout) View.inflate(activityContext, R.layout.dialog_vod_single, null);
        TextView titleView = v.findViewById(R.id.title_tv);
        titleView.setText(R.string.calendar_subject);

        GridView gridView = v.findViewById(R.id.grid_view);
        subjectAdapter = new VodSingleAdapter(this);
        gridView.setAdapter(subjectAdapter);
        subjectAdapter.setOnItemSelectedListener(position -> onSubjectSelected(position));

        // Despite the name, this holds the MATCH_PARENT constant, not a pixel width.
        int screenWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = DensityUtils.dipToPx(activityContext,600);

        popupWindow = new CustomPopupWindow(v, screenWidth, height);
        popupWindow.setFocusable(true);
        // A background drawable together with outside-touchable lets touches outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        popupWindow.setOnDismissListener(() -> resetWindowAlpha());


        int radius = DensityUtils.dipToPx(activityContext,10);
        // The first four entries are 10dp converted to pixels and the last four are zero, so only
        // one pair of corners is rounded.
        float[] radii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
        View topLayout = v.findViewById(R.id.top_layout);
        topLayout.setBackground(ShapeDrawables.createSolidDrawable(
                Color.parseColor("#F1F5FA"), radii));

        View closeBtn = v.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(view -> dismissSubjectPopup(view));
    }


    /**
     * The position comes from the adapter built on the same subjects array, so the id and name
     * read here match the tapped cell.
     */
    private void onSubjectSelected(int pos){
        popupWindow.dismiss();
        subjectId = subjects.optJSONObject(pos).optString("id");
        subjectView.setText(subjects.optJSONObject(pos).optString("name"));

        // Reloads from page 1 with the new subject and keeps the current owner and category
        // filters.
        listView.startRefresh();
    }

    private void resetWindowAlpha(){
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 1f;
        getWindow().setAttributes(layoutParams);
    }

    private void dismissSubjectPopup(View view){
        popupWindow.dismiss();
    }
    private void onBackClick(View view){
        finish();

    }

    private void onAddClick(View view){
        Intent intent = new Intent(activityContext, CalendarAddActivity.class);
        startActivity(intent);
    }

    /**
     * An owner tab click also clears the category and subject filters, so only filterType applies
     * after the refresh.
     */
    private void onAllCalClick(View view){
        filterType = -1;
        categoryFilter = -1;
        typeView.setText(R.string.calendar_category);
        subjectId = "";
        subjectView.setText(R.string.calendar_subject);
        updateTabs();
        listView.startRefresh();
    }

    private TextView emptyView;
    private void initView(){
        emptyView = findViewById(R.id.null_tv);
        findViewById(R.id.back_btn).setOnClickListener(view -> onBackClick(view));
        TextView titleView = findViewById(R.id.title_tv);
        titleView.setText(R.string.calendar_manage);

        TextView rightBtn = findViewById(R.id.right_tv);
        rightBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext,
                Color.parseColor("#1C84EC"), 50));
        rightBtn.setText(R.string.calendar_add);


        rightBtn.setOnClickListener(view -> onAddClick(view));
        // The add button appears only when the screen is opened with the isAdd extra set to true;
        // if the extra is absent it stays hidden.
        if(getIntent().getBooleanExtra("isAdd",false)){
            rightBtn.setVisibility(View.VISIBLE);
        }else{
            rightBtn.setVisibility(View.GONE);
        }

        allCalTab = findViewById(R.id.all_cal_tv);
        allCalTab.setOnClickListener(view -> onAllCalClick(view));

        myCalTab = findViewById(R.id.my_cal_tv);
        myCalTab.setOnClickListener(view -> onMyCalClick(view));

        otherCalTab = findViewById(R.id.other_cal_tv);
        otherCalTab.setOnClickListener(view -> onOtherCalClick(view));

        // Called before any click so that the tab matching the initial filterType of -1 is already
        // highlighted.
        updateTabs();

        subjectView = findViewById(R.id.subject_tv);
        subjectView.setOnClickListener(view -> onSubjectClick(view));
        // The popup and its adapter are created here, before loadSubjects runs in onCreate,
        // because setSubjects writes into subjectAdapter.
        setupSubjectPopup();

        typeView = findViewById(R.id.type_tv);
        typeView.setOnClickListener(view -> onTypeClick(view));

    }

    /**
     * Same reset as onAllCalClick, but it selects the "my calendars" filter of 1.
     */
    private void onMyCalClick(View view){
        filterType = 1;
        categoryFilter = -1;
        typeView.setText(R.string.calendar_category);
        subjectId = "";
        subjectView.setText(R.string.calendar_subject);
        updateTabs();

        listView.startRefresh();
    }

    /**
     * Same reset as onAllCalClick, but it selects the "other calendars" filter of 0.
     */
    private void onOtherCalClick(View view){
        filterType = 0;
        categoryFilter = -1;
        typeView.setText(R.string.calendar_category);
        subjectId = "";
        subjectView.setText(R.string.calendar_subject);
        updateTabs();

        listView.startRefresh();
    }

    private void onSubjectClick(View view){
        showSubjectPopup();
    }

    private void onTypeClick(View view){
        showTypeDialog();
    }

    private void dimWindow(){
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = 0.5f;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * The reply comes back through onTaskResult as TaskType_School_Subjects.
     */
    private void loadSubjects(){
        HashMap<String, Object> params =  UserSession.buildSchoolSubjectsParams();
        UserSession.getInstance(this).executeTask(params,this);
    }

    /**
     * Paints all three tabs grey and then highlights the one that matches filterType; a value
     * other than -1, 0 or 1 leaves none of them highlighted.
     */
    private void updateTabs(){
        StateListDrawable normal = ShapeDrawables.createRoundedDrawable(activityContext,
                Color.parseColor("#E5E9EE"), 50);
        StateListDrawable selected = ShapeDrawables.createRoundedDrawable(activityContext,
                Color.parseColor("#1C84EC"), 50);
        allCalTab.setBackground(normal);
        allCalTab.setTextColor(Color.parseColor("#646464"));
        myCalTab.setBackground(normal);
        myCalTab.setTextColor(Color.parseColor("#646464"));
        otherCalTab.setBackground(normal);
        otherCalTab.setTextColor(Color.parseColor("#646464"));

        switch (filterType){
            case -1:
                allCalTab.setBackground(selected);
                allCalTab.setTextColor(Color.WHITE);
                break;
            case 0:
                otherCalTab.setBackground(selected);
                otherCalTab.setTextColor(Color.WHITE);
                break;
            case 1:
                myCalTab.setBackground(selected);
                myCalTab.setTextColor(Color.WHITE);
                break;
        }
    }
    /**
     * Dimming waits 200 ms and only happens if the popup is still showing, so a quick dismiss
     * cannot leave the window dimmed with nothing to undo it.
     */
    private void showSubjectPopup(){
        MiscUtils.hideKeyboard(this);
        popupWindow.showAtLocation((View) findViewById(R.id.content_layout),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
        new Handler().postDelayed(() -> {
            if (popupWindow.isShowing()) {
                dimWindow();
            }
        }, 200);
    }


    @Override
    public void onTaskResult(ApiTask.TaskType tasktype, Object obj) {
        super.onTaskResult(tasktype, obj);
        // Clears the list's refreshing or loading state for every result, including errors.
        listView.resetState();
        removeDialog(DIALOG_LOADING);
        // A failed load-more steps page back so that the next load-more asks for the same page
        // again. For example, if page 3 fails, page becomes 2 and the next attempt requests 3
        // again. Page-1 refreshes are never rolled back.
        if (!(obj instanceof JSONObject) && tasktype == ApiTask.TaskType.TaskTye_Calendar_Manage_List && !isRefreshing && page > 1) {
            page -= 1;
        }
        if (obj instanceof Error) {
            showSimpleMessage(((Error) obj).getMessage());
            return;
        }
        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }
        // Results that are neither an Error nor a JSONObject are ignored.
        if (json == null) return;
        switch (tasktype) {
            case TaskTye_Calendar_Manage_List:
                JSONArray list = json.optJSONArray("records");
                if (isRefreshing) {
                    records = list;
                } else {
                    records = MiscUtils.mergeJsonArrays(records, list);
                }
                // A full page of exactly pageSize rows means another page may exist. For example,
                // 20 rows keep load-more on, and 7 rows turn it off.
                if (list.length() == pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                listAdapter.setItems(records);
                // The empty view reflects the combined records, not just the latest page.
                if(records==null||records.length()==0){
                    emptyView.setVisibility(View.VISIBLE);
                }else{
                    emptyView.setVisibility(View.GONE);
                }
                break;
            case TaskType_School_Subjects:
                setSubjects(json.optJSONArray("data"));
                break;
        }
    }

    /**
     * Sends the current owner, category and subject filters with page and pageSize; the reply is
     * handled in onTaskResult under TaskTye_Calendar_Manage_List.
     */
    public void loadList() {
        HashMap<String, Object> params = null;
        params = UserSession.buildCalendarManageListParams(filterType,2,categoryFilter,subjectId,
                page,pageSize);
        UserSession.getInstance(this).executeTask(params, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_manage);

        initView();
        setupListView();
        loadSubjects();
    }

    /**
     * Reloads from page 1 each time the screen comes to the front, including its first display and
     * the return from the add screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        listView.startRefresh();
    }

    /**
     * Replaces a null result with an empty array, so that the adapter and the lookups in
     * onSubjectSelected always have an array to work with.
     */
    public void setSubjects(JSONArray subjects) {
        if(subjects==null){
            subjects = new JSONArray();
        }
        this.subjects = subjects;
        subjectAdapter.setItems(this.subjects);
    }
    /**
     * Creates a new dialog on each call. Picking an item sets categoryFilter (0 face-to-face, 1
     * online, -1 all), updates the label and refreshes, keeping the owner and subject filters.
     * Only the cancel item dismisses the dialog in this code.
     */
    public void showTypeDialog() {
        CommonBottomMenuDialog typeDialog = new CommonBottomMenuDialog(this,
                R.layout.dialog_cal_type);
        typeDialog.setMenuListener(new CommonBottomMenuDialog.OnMenuItemClickListener() {
            @Override
            public void onItemClick(int menuId) {
                switch (menuId){
                    case R.id.dialog_location:
                        categoryFilter = 0;
                        typeView.setText(R.string.calendar_face);
                        listView.startRefresh();
                        break;
                    case R.id.dialog_online:
                        categoryFilter = 1;
                        typeView.setText(R.string.calendar_online_class);
                        listView.startRefresh();
                        break;

                    case R.id.dialog_all:
                        categoryFilter = -1;
                        typeView.setText(R.string.calendar_category);
                        listView.startRefresh();
                        break;
                    case R.id.dialog_cancel:
                        typeDialog.dismissDialog();
                        break;
                }
            }

        });
        typeDialog.show();
    }
}
