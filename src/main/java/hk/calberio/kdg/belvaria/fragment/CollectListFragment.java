/*
 * Shows a paged list of collected items for the current lesson. Pulling to refresh sets pageNum to
 * 1 and refreshing to true, and loading more increments pageNum and clears refreshing. Both then
 * call loadRecords, which sends the request with this fragment as the callback. onTaskResult
 * either replaces or appends to the shared records array, turns load-more on or off, and shows or
 * hides the empty text. onCreate starts the first refresh, and edit or collect events start it
 * again.
 */
package hk.calberio.kdg.belvaria.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.calberio.kdg.belvaria.weight.BelvaRiaDynamicCell;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏列表Fragment
 */
public class CollectListFragment extends BaseFragment2 {
    /**
     * 列表视图
     */
    private FullListView listView;
    /**
     * 空白视图
     */
    private TextView emptyView;
    /**
     * Adapter对象
     */
    private BaseAdapter adapter;
    /**
     * 收藏列表数据
     */
    private JSONArray records;
    /**
     * 是否正在刷新
     */
    private boolean refreshing;
    /**
     * 页码
     */
    private int pageNum = 1;
    /**
     * 分页最大数
     */
    private int pageSize = 10;


    /**
     * 初始化列表
     */
    private void initList() {

        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }

            @Override
            public void onLoadMore() {
                // Clearing refreshing makes onTaskResult append the next page instead of replacing
                // the list.
                refreshing = false;
                pageNum++;
                loadRecords();
            }

            @Override
            public void onRefresh() {
                refreshing = true;
                pageNum = 1;
                loadRecords();
            }

            @Override
            public void onStateChanged(int scrollState) {
            }
        });
        adapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View cell, ViewGroup parent) {
                // Every new cell is built by BelvaRiaDynamicCell with 0, and the cell object is
                // kept in the view's tag.
                if (cell == null)
                    cell = new BelvaRiaDynamicCell(activity, 0).getItemView();
                // The cell object is read back from the view's tag, so every view given to this
                // adapter must have been created by BelvaRiaDynamicCell.
                BelvaRiaDynamicCell cholc = (BelvaRiaDynamicCell) cell.getTag();
                cholc.setEditMode(true);
                // The cell reads its item by position from the same records array that
                // onTaskResult keeps updating.
                cholc.bindItem(records, position);
                return cell;
            }
        };
        listView.setAdapter(adapter);
    }

    private void loadRecords() {
        // The activity id comes from the "id" field of the current lesson data in LessonStore.
        String activityId = LessonStore.getLessonData().optString("id");
        HashMap<String, Object> params = TaskParams.buildActivityCollectListParams(activityId, 1, pageNum, pageSize);
        // The result arrives later in onTaskResult, because this fragment is passed in as the
        // callback.
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType task, Object parameter) {
        super.onTaskResult(task, parameter);
        // Reset first, so the list's loading state ends on every result, including errors.
        listView.resetState();

        // This undoes the page step from a failed load-more. For example, pageNum goes from 2 to
        // 3, the request fails, and pageNum returns to 2, so the next load-more asks for page 3
        // again. A refresh is left alone, since its page stays 1.
        if (!(parameter instanceof JSONObject) && !refreshing)
            pageNum--;
        // On an error, a message is shown and the list keeps its current data.
        if (parameter instanceof Error) {
            showMessage(((Error) parameter).getMessage());
            return;
        }

        JSONObject result = null;
        if (parameter instanceof JSONObject)
            result = (JSONObject) parameter;
        if(result == null)
            return;

        switch (task) {

            case TaskType_DSLA_Activity_Collect_List:
                JSONArray records = result.optJSONArray("records");
                // A refresh replaces the list, and a load-more merges the new page onto the
                // existing records.
                if(refreshing)
                    this.records = records;
                else
                this.records = MiscUtils.mergeJsonArrays(this.records, records);

                // A full page suggests there may be more. With pageSize 10, 10 records turn
                // load-more on, while 7 records or none turn it off.
                if (records!= null && records.length() >= this.pageSize)
                    listView.setRemoreable(true);
                else
                    listView.setRemoreable(false);

                adapter.setData(this.records);
                // The empty text is shown when the list is null or has no entries, after either a
                // refresh or a load-more.
                if(this.records == null || this.records.length() == 0)
                    rootView.findViewById(R.id.null_tv).setVisibility(View.VISIBLE);
                else
                    rootView.findViewById(R.id.null_tv).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_belvaria_collect_dynamic, null);
        emptyView = (TextView) rootView.findViewById(R.id.null_tv);
        initList();
        listView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage message) {
        super.onEventMainThread(message);
        switch ((EventType) message.type) {
            // Both events reload the list from page 1.
            case Event_DS_Dynamic_Edit:
            case Event_DS_Collect:
                listView.startRefresh();
                break;
        }
    }


}
