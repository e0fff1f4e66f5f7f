/*
 * Pages through the user's messages of one type in a YCRefreshView. onCreate reads "type" and
 * inflates the layout. It then wires pull-to-refresh to restart from page 1 and the adapter's
 * load-more footer to fetch the next page, then starts a refresh. Each list response replaces the
 * adapter contents when pageNum is 1 or appends otherwise, then advances pageNum. It stops
 * load-more when a page comes back shorter than pageSize and toggles the empty text.
 */
package hk.talrolor.assetsmanage.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.weight.AssetsMessageAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetMessageListFragment extends BaseFragment2 {

    // data
    private int type;

    /**
     * Next page to request. It advances only after a list response has been applied, so a failed
     * request retries the same page.
     */
    private int pageNum = 1;
    private final int pageSize = 10;

    // view
    private YCRefreshView refreshView;
    private AssetsMessageAdapter adapter;
    private TextView emptyTv;

    public static AssetMessageListFragment newInstance(int type) {
        AssetMessageListFragment fragment = new AssetMessageListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, type keeps its field default of 0.
     */
    private void readArguments() {
        if (getArguments() != null) {
            type = getArguments().getInt("type", 0);
        }
    }

    private void initRecyclerView(){
        refreshView = rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new AssetsMessageAdapter(activity);
        refreshView.setAdapterWithProgress(adapter);

        refreshView.setRefreshListener(() -> refreshPage());

        adapter.setMore(R.layout.view_more, () -> loadPage());
    }

    /**
     * Used by pull-to-refresh, where the view already shows its spinner; startRefresh also turns
     * the spinner on.
     */
    private void refreshPage(){
        pageNum = 1;
        loadPage();
    }

    private void loadPage() {
        HashMap<String, Object> params =
                UserSession.buildUserMessageListParams(type, pageNum, pageSize);
        UserSession.getInstance(activity).executeTask(params, this);
    }

    private void startRefresh(){
        refreshView.setRefreshing(true);
        pageNum = 1;
        loadPage();
    }
    private void initView() {
        emptyTv = rootView.findViewById(R.id.null_tv);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        if (activity == null) return;

        // The spinner is cleared for every result, errors and non-JSON results included.
        refreshView.setRefreshing(false);
        if (result instanceof Error) {
            Error err = (Error) result;
            showMessage(err.getMessage());
            return;
        }

        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        if (json == null) return;
        switch (taskType) {
            case TaskType_Asset_User_Message_List: {
                List<JSONObject> receiverOrders = new ArrayList<>();
                JSONArray records = json.optJSONArray("records");
                if (records != null) {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject object = records.optJSONObject(i);
                        receiverOrders.add(object);
                    }
                }
                // pageNum is still 1 here for a refresh, because it is incremented below, so a
                // refresh replaces the list while load-more appends.
                if (pageNum == 1) adapter.clear();

                adapter.addAll(receiverOrders);

                pageNum++;
                // A short page ends paging. For example, 7 records is fewer than 10, so the footer
                // stops; a full page of 10 keeps it, and a later empty page then stops it.
                if (receiverOrders.size() < pageSize) {
                    adapter.stopMore();
                }

                // Checks the adapter's whole data rather than this page, so an empty later page
                // does not show the empty text.
                if (adapter.getAllData().size() == 0) {
                    emptyTv.setVisibility(View.VISIBLE);
                } else {
                    emptyTv.setVisibility(View.GONE);
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readArguments();

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_assets_receive_detail, null);

        initView();
        initRecyclerView();
        startRefresh();
    }
}
