/*
 * Shows the current user's collected activities as a paged list. Pull-to-refresh resets to page 1
 * and load-more advances a page; both go through fetchList, whose reply arrives in onTaskResult.
 * The refreshing flag, set by whichever listener fired, tells the reply handler whether to replace
 * the records or merge into them. A failed load-more steps the page back, but never below 1. A
 * comment-edit event schedules a reload two seconds later.
 */
package hk.calberio.kdg.belvaria;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.belvaria.adapter.ClassListAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的收藏页
 */
public class BelvaRiaCollectListActivity extends BaseActivity {

    private FullListView listView;
    private ClassListAdapter adapter;
    /**
     * Holds every page fetched since the last refresh. It is null before the first reply.
     */
    private JSONArray records;//所有活动
    /**
     * pageIndex is 1-based. pageSize is also the threshold for offering another page.
     */
    private int pageIndex=1;
    private int pageSize=10;
    /**
     * Tells onTaskResult whether the pending reply should replace records or extend them.
     */
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter_collect_list);
        initView();
        initList();
        listView.startRefresh();
    }

    @Override
    public void onEventMainThread(final EventMessage message) {
        super.onEventMainThread(message);
        switch ((EventType) message.type) {
            case Event_DS_Comment_Edit:
                // Waits 2000 ms and then reloads from page 1.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        listView.startRefresh();
                    }
                }, 2000);
        }
    }


    //----------------------------------------VIEW初始化-----------------------------------------------------
    private void initList() {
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
                // A refresh restarts at page 1, and its reply replaces the records.
                refreshing = true;
                pageIndex = 1;
                fetchList();
            }
            @Override
            public void onLoadMore() {
                refreshing = false;
                // Advances before fetching. onTaskResult rolls this back if the request fails.
                pageIndex++;
                fetchList();
            }
        });
        adapter = new ClassListAdapter(this);
        adapter.setMode(1);
        listView.setAdapter(adapter);
    }

    private void fetchList() {
        // Only the page window is sent. No group or status filter is applied.
        HashMap<String, Object> params = UserSession.buildActivityCollectListParams(pageIndex, pageSize);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void initView() {
        TextView titleView = (TextView)findViewById(R.id.title_tv);
        titleView.setText(R.string.ds_collect_mine);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object _result) {
        super.onTaskResult(taskType, _result);
        // Runs for every result, so the loading state ends even on errors.
        listView.resetState();

        // Rolls back a failed load-more only while pageIndex is above 1. For example, a failed
        // request for page 3 returns pageIndex to 2, while a failed page-1 request leaves it at 1.
        if(!(_result instanceof JSONObject) && !refreshing && taskType == ApiTask.TaskType.TaskType_DSLA_Activity_Collect_Activitys && pageIndex > 1){
            pageIndex--;
        }
        if(_result instanceof Error) {//错误提示
            Error error = (Error) _result;
            showSimpleMessage(error.getMessage());
            return;
        }

        JSONObject result = null;
        if(_result instanceof JSONObject)
            result = (JSONObject)_result;

        // Results that are neither an Error nor a JSONObject end up null here and are ignored.
        if(result == null)
            return;

        switch (taskType) {
            case TaskType_DSLA_Activity_Collect_Activitys:
                JSONArray newRecords = result.optJSONArray("records");
                if(refreshing){
                    records = newRecords;
                }else{
                    // A load-more result is combined with the pages already held.
                    records = MiscUtils.mergeJsonArrays(records, newRecords);
                }
                // A full page of 10 keeps load-more enabled. Fewer records, or no array at all,
                // turn it off.
                if(newRecords!=null && newRecords.length()>=pageSize){
                    listView.setRemoreable(true);
                }else{
                    listView.setRemoreable(false);
                }
                adapter.setData(records);
                // The null_tv placeholder appears when there are no records at all.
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
