/*
 * Shows a paged list of activities for the group stored in LessonStore, filtered by the status
 * passed in the intent. Pull-to-refresh resets to page 1 and load-more advances a page; both go
 * through fetchList. The reply comes back asynchronously in onTaskResult. The refreshing flag, set
 * by whichever listener fired, tells onTaskResult whether to replace the records or merge into
 * them, and a failed load-more steps pageIndex back. A comment-edit event schedules a fresh reload
 * two seconds later.
 */
package hk.calberio.kdg.belvaria;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.belvaria.adapter.ClassListAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级活动列表
 */
public class BelvaRiaClassListActivity extends BaseActivity {

    private FullListView listView;
    private ClassListAdapter adapter;
    /**
     * Accumulates every page fetched since the last refresh. It is null until the first reply
     * arrives.
     */
    private JSONArray records;//所有活动
    private String groupsId;
    /**
     * The activity-status filter sent with every request. It is 0 when the intent carries no
     * status extra.
     */
    private int status;
    /**
     * pageIndex is 1-based. pageSize is both the requested page length and the threshold for
     * offering more pages.
     */
    private int pageIndex=1;
    private int pageSize=10;
    /**
     * Records which kind of request is outstanding, so the reply can either replace or extend
     * records.
     */
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_list);

        loadArguments();

        initView();
        initList();
        // Starts the first load through the list's refresh path.
        listView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage message) {
        super.onEventMainThread(message);
        switch ((EventType) message.type) {
            case Event_DS_Comment_Edit:
                // Waits 2000 ms before reloading from page 1.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        listView.startRefresh();
                    }
                }, 2000);
        }
    }

    //----------------------------------------数据初始化-----------------------------------------------------
    private void loadArguments(){
        // groupsId stays null when groupData is null, and fetchList then sends it as null.
        if(LessonStore.groupData != null){
            groupsId = LessonStore.getGroupData().optString("groupsId");
        }
        status = getIntent().getIntExtra("status",0);
    }

    //----------------------------------------VIEW初始化-----------------------------------------------------
    private void initList() {
        listView = (FullListView) findViewById(R.id.listView);
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
            @Override
            public void onStateChanged(int state) {
            }
            @Override
            public void onRefresh() {
                // A refresh always restarts at page 1, and the reply replaces the current records.
                refreshing = true;
                pageIndex = 1;
                fetchList();
            }
            @Override
            public void onLoadMore() {
                refreshing = false;
                // Advances the page before fetching. onTaskResult rolls the increment back if the
                // request fails.
                pageIndex++;
                fetchList();
            }
        });
        adapter = new ClassListAdapter(this);
        listView.setAdapter(adapter);
    }

    private void fetchList() {
        // Each request carries the group id, the status filter and the current page window.
        HashMap<String, Object> params = UserSession.buildDslaActivityListParams(groupsId, status, pageIndex, pageSize);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void initView() {
        TextView titleView = (TextView)findViewById(R.id.title_tv);
        titleView.setText(LessonStore.getGroupData().optString("groupsName"));

        ImageView recordBtn = (ImageView) findViewById(R.id.record_btn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showToastMessage("歷史");
            }
        });
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object _result) {
        super.onTaskResult(taskType, _result);
        // Runs for every result, including errors, so the list's loading state always ends.
        listView.resetState();

        // A failed load-more (an error or no reply) steps the page index back.
        if(!(_result instanceof JSONObject) && !refreshing && taskType == ApiTask.TaskType.TaskType_DSLA_Activity_List){
            pageIndex--;
        }
        // Errors show a message and leave records as they were.
        if(_result instanceof Error) {//错误提示
            Error error = (Error) _result;
            showSimpleMessage(error.getMessage());
            return;
        }

        // Any result that is neither an Error nor a JSONObject falls through to the null check and
        // is ignored.
        JSONObject result = null;
        if(_result instanceof JSONObject)
            result = (JSONObject)_result;

        if(result == null)
            return;

        switch (taskType) {
            case TaskType_DSLA_Activity_List:
                JSONArray newRecords = result.optJSONArray("records");
                if(refreshing){
                    records = newRecords;
                }else{
                    // For a load-more, the new page is combined with the pages already held
                    // through MiscUtils.mergeJsonArrays.
                    records = MiscUtils.mergeJsonArrays(records, newRecords);
                }
                // A full page suggests more may follow. For example, 10 records keep load-more
                // enabled, while 7 records or a missing array turn it off.
                if(newRecords!=null && newRecords.length()>=pageSize){
                    listView.setRemoreable(true);
                }else{
                    listView.setRemoreable(false);
                }
                adapter.setData(records);
                // The null_tv placeholder is shown when records is null or empty, and hidden
                // otherwise.
                if (records != null && records.length()!=0) {
                    findViewById(R.id.null_tv).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

}
