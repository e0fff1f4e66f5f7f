/*
 * Lists cycle inventory counts page by page, in one of two modes chosen by intent extras. Manage
 * mode lists count periods, and item mode lists the locations inside the single count given by
 * cycleCountId; isAsset switches both modes between the library and the asset request sets.
 * Pull-to-refresh and load-more callbacks set refreshing and pageNumber, then call one of four
 * loaders. The results of all four come back through onTaskResult, which replaces or extends
 * records and hands them to the adapter. Tapping a period reopens this activity in item mode,
 * while tapping a location opens the book list when it is finished and the scanner otherwise.
 */
package hk.calberio.kdg.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CycleManageActivity extends BaseActivity{
    private TextView emptyView;
    View headerView;
    FullListView listView;
    BaseAdapter adapter;
    JSONArray records;
    /**
     * 1-based index of the page to request. Load-more increments it before the request, and
     * onTaskResult steps it back if that request fails, so page 1 followed by a failed load-more
     * leaves it at 1 again.
     */
    int pageNumber = 1;
    /**
     * Rows per page; a response with fewer records than this turns load-more off.
     */
    int pageSize = 20;
    /**
     * True while the current request is a refresh. Its result then replaces records instead of
     * being appended, and a failure does not touch pageNumber.
     */
    boolean refreshing;
    /**
     * Mode values for the pageType extra; manage mode is the default when the extra is missing.
     */
    public static int PAGE_TYPE_MANAGE = 1;
    public static int PAGE_TYPE_ITEM = 2;
    private int pageType;
    //周期盘点管理type为1，周期盘点型传入周期盘点单id
    private String cycleCountId;
    //馆资或资产
    private boolean isAsset = false;

    /**
     * Reformats a server time string for display. If parsing or formatting throws, the stack trace
     * is printed and an empty string is returned, so one bad time shows as a blank half of the
     * range instead of failing the row.
     */
    private String formatTimeText(String s){
        String r = "";
        try{
            r = MiscUtils.formatTime(MiscUtils.parseTime(s));
        }catch (Exception e){
            e.printStackTrace();
        }
        return r;
    }

    /**
     * cycleCountId stays null when the extra is missing; only the item-mode loaders send it.
     */
    private void readIntentExtras(){
        pageType = getIntent().getIntExtra("pageType",PAGE_TYPE_MANAGE);
        cycleCountId = getIntent().getStringExtra("cycleCountId");
        isAsset = getIntent().getBooleanExtra("isAsset",false);
    }

    private void setupHeaderView(){
        // Reuses the row layout as a column header so its columns line up with the rows. The
        // divider and arrow are hidden with INVISIBLE, so they still take up their space and keep
        // that alignment.
        headerView = LayoutInflater.from(activityContext).inflate(R.layout.item_lib_cycle_manage_list,null);
        headerView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
        headerView.findViewById(R.id.arrow_img).setVisibility(View.INVISIBLE);
        if (pageType == PAGE_TYPE_MANAGE){
            ((TextView)headerView.findViewById(R.id.name_tv)).setText(R.string.lib_cycle_time);
        }else{
            ((TextView)headerView.findViewById(R.id.name_tv)).setText(R.string.lib_cycle_location);
        }
        // Hidden until onTaskResult receives at least one record.
        headerView.setVisibility(View.GONE);
    }

    private void setupListView(){
        listView = findViewById(R.id.listView);
        listView.getlisetView().setVerticalScrollBarEnabled(false);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Both callbacks pick the same loader from isAsset and pageType; the four combinations map
        // to four request builders in UserSession.
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from page 1 and marks the result to replace the list.
                refreshing = true;
                pageNumber = 1;
                if(!isAsset){
                    if(pageType == PAGE_TYPE_MANAGE){
                        loadCyclePage();
                    }else{
                        loadCycleItemPage();
                    }
                }else{
                    if(pageType == PAGE_TYPE_MANAGE){
                        loadAssetCyclePage();
                    }else{
                        loadAssetCycleItemPage();
                    }
                }
            }
            @Override
            public void onLoadMore() {
                // Load-more asks for the next page, and its result is appended. onTaskResult
                // undoes the increment if the request fails.
                refreshing = false;
                pageNumber += 1;
                if(!isAsset){
                    if(pageType == PAGE_TYPE_MANAGE){
                        loadCyclePage();
                    }else{
                        loadCycleItemPage();
                    }
                }else{
                    if(pageType == PAGE_TYPE_MANAGE){
                        loadAssetCyclePage();
                    }else{
                        loadAssetCycleItemPage();
                    }
                }
            }
            @Override
            public void onStateChanged(int i) {
            }
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
        adapter = new BaseAdapter(activityContext) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null){
                    convertView = LayoutInflater.from(activityContext).inflate(R.layout.item_lib_cycle_manage_list,null);
                }
                convertView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
                // Rows are drawn as one rounded card. A single row gets all four corners rounded,
                // the first row gets its top corners, the last row its bottom corners, and middle
                // rows a plain white fill. Every row except the last (or only) one shows its
                // divider line.
                if(data.length() == 1){
                    convertView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 8));
                }else if(position == 0){
                    convertView.setBackground(ShapeDrawables.createSolidDrawable(Color.WHITE, ShapeDrawables.buildCornerRadii(activityContext, 8, ShapeDrawables.CornerStyle.TOP_ALL)));
                    convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                }else if(position == data.length() - 1){
                    convertView.setBackground(ShapeDrawables.createSolidDrawable(Color.WHITE,ShapeDrawables.buildCornerRadii(activityContext, 8, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                }else{
                    convertView.setBackgroundColor(Color.WHITE);
                    convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                }
                JSONObject item = data.optJSONObject(position);
                TextView nameTv = convertView.findViewById(R.id.name_tv);
                TextView statusTv = convertView.findViewById(R.id.status_tv);
                if (pageType == PAGE_TYPE_MANAGE){
                    //周期盘点管理列表
                    nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                    statusTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                    // Shows the period as start - end; either side is blank when its time fails to
                    // parse.
                    nameTv.setText(formatTimeText(item.optString("startTime")) + " - " + formatTimeText(item.optString("endTime")));
                    //状态(0未开始 1进行中 2已结束)
                    switch (item.optInt("status")){
                        // optInt returns 0 when status is missing, so such periods show as not
                        // started.
                        case 0:
                            statusTv.setText(R.string.lib_not_start);
                            statusTv.setTextColor(Color.parseColor("#EDEDED"));
                            break;
                        case 1:
                            statusTv.setText(R.string.lib_in_progress);
                            statusTv.setTextColor(Color.parseColor("#1C84EC"));
                            break;
                        case 2:
                            statusTv.setText(R.string.lib_ended);
                            statusTv.setTextColor(Color.parseColor("#000000"));
                            break;
                    }
                }else{
                    //盘点列表
                    //资产
                    if (isAsset){
                        // Asset rows are named from the first entry of positionVos. The name reads
                        // child < parent when positionVo has a children object with a name, and is
                        // just the positionVo name otherwise.
                        JSONArray positionVos = item.optJSONArray("positionVos");
                        if(positionVos != null && positionVos.length() > 0){
                            JSONObject positionVoFirst = positionVos.optJSONObject(0);
                            if(positionVoFirst != null){
                                JSONObject positionVo = positionVoFirst.optJSONObject("positionVo");
                                JSONObject children = null;
                                if(positionVo != null){
                                    children = positionVo.optJSONObject("children");
                                }
                                // Suffix giving the total location count, added only when there is
                                // more than one. With 3 positions the text becomes the name, a
                                // space, the wait string, 3 and the unit string.
                                String fString = " " + getString(R.string.lib_wait) + positionVos.length() + getString(R.string.lib_location_unit);
                                if(children != null && !TextUtils.isEmpty(children.optString("name"))){
                                    nameTv.setText(children.optString("name") + " < " + positionVo.optString("name") + ((positionVos.length() > 1) ? fString : ""));
                                }else{
                                    nameTv.setText((positionVo != null ? positionVo.optString("name") : "") + ((positionVos.length() > 1) ? fString : ""));
                                }
                            }
                        }
                    }else{
                        //馆资
                        JSONArray positionsList = item.optJSONArray("positionsList");
                        if(positionsList != null && positionsList.length() > 0){
                            JSONObject positionVoFirst = positionsList.optJSONObject(0);
                            if(positionVoFirst != null){
                                //馆藏具体位置：可能是单纯的一个位置 可能是树状
                                JSONObject positionObj = positionVoFirst.optJSONObject("position");
                                JSONObject parentPosition = positionVoFirst.optJSONObject("parentPosition");
                                String fString = " " + getString(R.string.lib_wait) + positionsList.length() + getString(R.string.lib_location_unit);
                                if(parentPosition != null){
                                    nameTv.setText(positionObj.optString("name") + " < " + parentPosition.optString("name") + ((positionsList.length() > 1) ? fString : ""));
                                }else{
                                    nameTv.setText(positionObj.optString("name") + ((positionsList.length() > 1) ? fString : ""));
                                }
                            }
                        }
                    }
                    //状态(0未完成 1已完成)
                    switch (item.optInt("status")){
                        // A missing status reads as 0 through optInt, so such locations show as
                        // not complete.
                        case 0:
                            statusTv.setText(R.string.lib_not_complete);
                            statusTv.setTextColor(Color.parseColor("#F36292"));
                            break;
                        case 1:
                            statusTv.setText(R.string.lib_completed);
                            statusTv.setTextColor(Color.parseColor("#7EB900"));
                            break;
                    }
                }
                // A new listener is set on every bind, so a recycled view always opens the item it
                // currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pageType == PAGE_TYPE_MANAGE){
                            // Opens this same activity again in item mode for the tapped period.
                            // It passes isAsset along so the child screen uses the same request
                            // set.
                            Intent intent = new Intent(activityContext,CycleManageActivity.class);
                            intent.putExtra("pageType",PAGE_TYPE_ITEM);
                            intent.putExtra("cycleCountId",item.optString("id"));
                            intent.putExtra("isAsset",isAsset);
                            startActivity(intent);
                        }else{
                            //item状态(0未完成 1已完成)
                            int status = item.optInt("status");
                            // Finished locations open the result list. Unfinished ones open the
                            // scanner, flagged for assets or for books, to continue counting that
                            // item.
                            if (status == 1){
                                Intent intent = new Intent(activityContext,CycleBookListActivity.class);
                                intent.putExtra("cycleCountItemId",item.optString("id"));
                                intent.putExtra("isAsset",isAsset);
                                startActivity(intent);
                            }else{
                                Intent intent = new Intent( activityContext,MipcaActivityCapture.class);
                                if (isAsset){
                                    intent.putExtra("getIsQrAssets",true);
                                }else{
                                    intent.putExtra("getIsQrBooks",true);
                                }
                                intent.putExtra("cycleCountItemId",item.optString("id"));
                                intent.putExtra("scanType",2);
                                startActivity(intent);
                            }
                        }
                    }
                });
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.addHeader(headerView);
    }

    /**
     * Each loader builds request parameters from the current pageNumber and pageSize and runs them
     * with this activity as the callback, so the response arrives in onTaskResult.
     */
    private void loadCyclePage(){
        HashMap<String,Object> params = UserSession.cyclePageParams(pageNumber,pageSize);
        UserSession.getInstance(this).executeTask(params,CycleManageActivity.this);
    }

    private void loadCycleItemPage(){
        // Item-mode requests are scoped to the cycleCountId taken from the intent.
        HashMap<String,Object> params = UserSession.cycleItemPageParams(cycleCountId,pageNumber,pageSize);
        UserSession.getInstance(this).executeTask(params,CycleManageActivity.this);
    }

    private void loadAssetCycleItemPage(){
        HashMap<String,Object> params = UserSession.assetCycleItemPageParams(cycleCountId,pageNumber,pageSize);
        UserSession.getInstance(this).executeTask(params,CycleManageActivity.this);
    }

    private void loadAssetCyclePage(){
        HashMap<String,Object> params = UserSession.assetCyclePageParams(pageNumber,pageSize);
        UserSession.getInstance(this).executeTask(params,CycleManageActivity.this);
    }

    private void initView(){
        // Asset mode gives the status bar and the top bar the same colour.
        if(isAsset){
            applyStatusBarStyle();
            findViewById(R.id.top_layout).setBackgroundColor(Color.parseColor("#FFDAA3"));
        }
        emptyView = findViewById(R.id.null_tv);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //标题
        if (pageType ==PAGE_TYPE_MANAGE){
            ((TextView)findViewById(R.id.title_tv)).setText(R.string.lib_cycle_manage);
        }else{
            ((TextView)findViewById(R.id.title_tv)).setText(R.string.lib_cycle_list);
        }
    }

    private void applyStatusBarStyle(){
        Window window = getWindow();
        // Translucency must be cleared and system bar drawing enabled for setStatusBarColor to
        // take effect. The light status bar flag switches the status icons to dark for the pale
        // background.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#FFDAA3"));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object resultData) {
        super.onTaskResult(type, resultData);
        // The loading UI is reset before any checks, so it also clears on errors and on unusable
        // results.
        removeDialog(DIALOG_LOADING);
        listView.resetState();
        // Any result that is not a JSONObject during load-more undoes the page increment, so the
        // next load-more requests the same page again.
        if(!(resultData instanceof JSONObject) && !refreshing){
            pageNumber -= 1;
        }
        if(resultData instanceof Error){
            showSimpleMessage(((Error) resultData).getMessage());
            return;
        }
        JSONObject item = null;
        if(resultData instanceof JSONObject){
            item = (JSONObject)resultData;
        }
        // Results that are neither an Error nor a JSONObject end here without changing the list.
        if(item == null){
            return;
        }
        JSONArray array;
        switch (type){
            case TaskType_Library_Cycle_Count_Page_List:
            case TaskType_Library_Cycle_Count_Item_Page_List:
            case TaskType_Asset_Page_Cycle_Count:
            case TaskType_Asset_Page_Cycle_Count_Item:
                array = item.optJSONArray("records");
                // Refresh replaces records; load-more appends the new page through
                // MiscUtils.appendArray.
                if(refreshing){
                    records = array;
                }else{
                    records = MiscUtils.appendArray(records,array);
                }
                // A short or missing page marks the end of the data. With pageSize 20, a page of
                // 15 records turns load-more off, while exactly 20 keeps it on, even if the next
                // page then comes back empty.
                if(array == null || array.length() < pageSize){
                    listView.setRemoreable(false);
                }else{
                    listView.setRemoreable(true);
                }
                // The header shows only when there is at least one record; otherwise the empty
                // message takes its place.
                if (records != null && records.length() > 0){
                    headerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }else{
                    headerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                adapter.setData(records);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycle_manage);
        // Extras are read first because initView, setupHeaderView and setupListView all branch on
        // pageType or isAsset. setupHeaderView must come before setupListView, which adds
        // headerView to the list.
        readIntentExtras();
        initView();
        setupHeaderView();
        setupListView();
        listView.startRefresh();
    }
}
