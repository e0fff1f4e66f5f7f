/*
 * Shows a paged list of library messages for the type passed to newInstance, using a recycler view
 * with pull-to-refresh. A refresh sets pageNo back to 1, while load-more requests the current
 * pageNo unchanged. A result that has records clears the adapter when it is page 1, appends the
 * records and advances pageNo, so after each page arrives pageNo names the next page to fetch. The
 * first fetch is sent from onCreate.
 */
package hk.calberio.kdg.library.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.library.adapter.LibMsgAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.OnLoadMoreListener;

public class LibMsgFragment extends BaseFragment2 {
    /**
     * pageNo is incremented in onTaskResult after a page arrives, not in the load-more callback.
     */
    int pageNo = 1, pageSize = 20;
    private int classType;
    private YCRefreshView refreshView;
    private LibMsgAdapter msgAdapter;
    private TextView emptyTv;

    /**
     * Stores the type in the fragment's arguments, which readArguments expects to find in
     * onCreate.
     */
    public static LibMsgFragment newInstance(int type) {
        LibMsgFragment fragment = new LibMsgFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    private void readArguments() {
        Bundle args = getArguments();
        classType = args.getInt("type");
    }

    private void initRecyclerView() {
        refreshView = rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        msgAdapter = new LibMsgAdapter(activity);
        refreshView.setAdapterWithProgress(msgAdapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNo = 1;
                fetchMessages();
            }
        });
        msgAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Uses the pageNo already advanced by the last successful result.
                fetchMessages();
            }
        });
    }

    private void fetchMessages() {
        HashMap<String, Object> params = UserSession.buildLibraryUserMessageListParams(classType, pageNo, pageSize);
        UserSession.getInstance(activity).executeTask(params, this);
    }

    private void refreshMessages() {
        refreshView.setRefreshing(true);
        pageNo = 1;
        fetchMessages();
    }

    private void initView() {

        emptyTv = rootView.findViewById(R.id.null_tv);
        initRecyclerView();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        if (activity == null) {
            return;
        }
        // Stops the refresh indicator for every result, errors included.
        refreshView.setRefreshing(false);
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        if (jsonObject == null) return;
        switch (taskType) {
            case TaskType_Library_User_Message_List:
                List<JSONObject> list = new ArrayList<>();
                JSONArray arr = jsonObject.optJSONArray("records");
                // A response without records leaves the list and pageNo unchanged.
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        list.add(arr.optJSONObject(i));
                    }
                    // Example: after a refresh pageNo is 1, so the adapter is cleared, up to 20
                    // records are added, and pageNo becomes 2.
                    if (pageNo == 1) {
                        msgAdapter.clear();
                    }
                    msgAdapter.addAll(list);
                    pageNo++;
                    if (msgAdapter.getAllData() == null || msgAdapter.getAllData().size() == 0) {
                        emptyTv.setVisibility(View.VISIBLE);
                    } else {
                        emptyTv.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_msg, null);
        readArguments();
        initView();
        // Shows the refresh indicator and loads page 1.
        refreshMessages();
    }
}
