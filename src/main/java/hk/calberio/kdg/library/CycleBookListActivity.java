/*
 * Shows a paged list of records for one item id passed in the intent. The isAsset extra chooses
 * whether assets or books are fetched. That choice is fixed at creation and picks both the request
 * sent on refresh or load more and the adapter type. Each reply either replaces the rows or is
 * merged onto them, switches load more on or off, and shows nullTv when there are no rows.
 */
package hk.calberio.kdg.library;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.weight.AssetBorrowListAdapter;
import hk.calberio.kdg.library.adapter.BookBorrowListAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CycleBookListActivity extends BaseActivity {

    FullListView listView;
    BaseAdapter adapter;
    /**
     * Page to request, starting at 1. Load more raises it, and a failed load more lowers it again.
     */
    int page = 1;
    /**
     * Rows per request. A reply with at least this many rows keeps load more on.
     */
    int pageSize = 20;
    JSONArray records;
    /**
     * True when the current request is a refresh. onTaskResult uses it to choose between replacing
     * and merging, and to skip the page undo.
     */
    boolean refresh;
    private boolean isAsset;
    private String cycleItemId;
    private TextView nullTv;

    /**
     * Both extras are read once. When isAsset is missing, the book list is used.
     */
    private void readIntentExtras() {
        this.cycleItemId = this.getIntent().getStringExtra("cycleCountItemId");
        this.isAsset = this.getIntent().getBooleanExtra("isAsset", false);
    }

    private void initListView() {
        listView = this.findViewById(R.id.listView);
        listView.getlisetView().setVerticalScrollBarEnabled(false);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(this.getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                refresh = true;
                page = 1;
                if (isAsset) {
                    CycleBookListActivity.this.requestAssetList();
                } else {
                    CycleBookListActivity.this.requestBookList();
                }
            }

            @Override
            public void onLoadMore() {
                refresh = false;
                page++;
                if (isAsset) {
                    CycleBookListActivity.this.requestAssetList();
                } else {
                    CycleBookListActivity.this.requestBookList();
                }
            }

            @Override
            public void onStateChanged(int scrollState) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // The adapter type must match the request chosen by isAsset in the listener above.
        if (isAsset) {
            adapter = new AssetBorrowListAdapter(activityContext);
            listView.setAdapter(adapter);
        } else {
            adapter = new BookBorrowListAdapter(activityContext);
            ((BookBorrowListAdapter) adapter).setShowBookCode(true);
            listView.setAdapter(adapter);
        }

    }

    private void requestAssetList() {
        HashMap<String, Object> params = TaskParams.cycleItemAssetSingleParams(cycleItemId, this.page, this.pageSize);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    private void requestBookList() {
        HashMap<String, Object> params = TaskParams.cycleCountItemBookPageParams(cycleItemId, this.page, this.pageSize);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    private void initView() {
        this.nullTv = this.findViewById(R.id.null_tv);
        this.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CycleBookListActivity.this.finish();
            }
        });
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object resultUnit) {
        super.onTaskResult(taskType, resultUnit);
        removeDialog(DIALOG_LOADING);
        listView.resetState();
        // A failed load more lowers the page again; for example, 3 goes back to 2, so the next
        // load more retries page 3.
        if (!(resultUnit instanceof JSONObject) && !refresh) {
            page--;
        }
        if (resultUnit instanceof Error) {
            showSimpleMessage(((Error) resultUnit).getMessage());
            return;
        }
        JSONObject result = null;
        if (resultUnit instanceof JSONObject) {
            result = (JSONObject) resultUnit;
        }
        if (result == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Library_Cycle_Count_Item_Book_Page_Single_List:
            case TaskType_Asset_Page_Cycle_Item_Asset_Single:
                JSONArray arr = result.optJSONArray("records");
                if (refresh) {
                    records = arr;
                } else {
                    records = MiscUtils.mergeJsonArrays(records, arr);
                }

                // With 20 per page, 20 or more rows keep paging on, and 19 rows or a missing array
                // end it.
                if (arr != null && arr.length() >= this.pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                // Checks the merged rows, not just the last page, so nullTv only shows when no
                // rows have been loaded at all.
                if (records == null || records.length() == 0) {
                    nullTv.setVisibility(View.VISIBLE);
                } else {
                    nullTv.setVisibility(View.GONE);
                }
                adapter.setData(records);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycle_book_list);
        this.readIntentExtras();
        this.initView();
        this.initListView();
        // The first load starts only after readIntentExtras, initView and initListView, because
        // the listener and onTaskResult use isAsset, nullTv and the adapter.
        this.listView.startRefresh();
    }
}
