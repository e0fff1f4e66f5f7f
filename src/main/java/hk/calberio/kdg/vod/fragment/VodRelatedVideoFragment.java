/*
 * Shows a paged list of videos related to one video. loadVideos sends the video id, pageSize and
 * the current pageIndex with this fragment as the callback, and onTaskResult fills the adapter
 * from the result's list array. refresh, pull-to-refresh and load-more all go through loadVideos
 * and differ only in whether pageIndex is first reset to 1.
 */
package hk.calberio.kdg.vod.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.vod.adapter.VodVideoRelatedAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ycrefreshviewlib.view.YCRefreshView;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodRelatedVideoFragment extends BaseFragment2 {
    private YCRefreshView refreshView;
    private VodVideoRelatedAdapter adapter;
    /**
     * pageIndex is the next 1-based page, reset to 1 on refresh and advanced by each list result;
     * pageSize is the number of rows asked for.
     */
    private int pageIndex = 1,pageSize = 10;
    private TextView nullView;
    private String videoId;

    public static VodRelatedVideoFragment newInstance(String id) {
        VodRelatedVideoFragment fragment = new VodRelatedVideoFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadVideos() {
        // The request carries videoId, pageSize and the current pageIndex.
        HashMap<String, Object> params = TaskParams.buildRelatedVideoListParams(videoId,pageSize,pageIndex);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * Reloads from page 1; the next result clears the adapter.
     */
    private void refresh() {
        refreshView.setRefreshing(true);
        pageIndex = 1;
        loadVideos();
    }

    private void initView() {
        nullView = (TextView) rootView.findViewById(R.id.null_tv);

        refreshView = (YCRefreshView)rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));

        adapter = new VodVideoRelatedAdapter(activity);
        refreshView.setAdapterWithProgress(adapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh starts again at page 1.
                pageIndex = 1;
                loadVideos();
            }
        });

        adapter.setMore(R.layout.view_more, new RecyclerArrayAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more asks for the page after the last one received.
                loadVideos();
            }
        });

    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object object) {
        super.onTaskResult(type, object);
        // The spinner is stopped for every result, including errors.
        refreshView.setRefreshing(false);
        if(object instanceof Error){
            showMessage(((Error) object).getMessage());
            return;
        }
        JSONObject json = null;
        if(object instanceof JSONObject){
            json = (JSONObject)object;
        }
        if(json == null){
            return;
        }
        switch (type){
            case TaskType_Video_Related_Video_List:
            {
                List<JSONObject> data = new ArrayList<>();
                JSONArray jsonArray = json.optJSONArray("list");
                // A missing list array counts as an empty page, so on page 1 the adapter is still
                // cleared and the empty view is shown.
                for (int j=0; jsonArray != null && j<jsonArray.length(); j++){
                    data.add(jsonArray.optJSONObject(j));
                }
                // Page 1 replaces the rows; later pages are appended.
                if(pageIndex == 1){
                    adapter.clear();
                }
                adapter.addAll(data);
                refreshView.setRefreshing(false);
                // Advanced even for an empty page; for example, after the first page this becomes
                // 2.
                pageIndex++;

                // The empty view follows the adapter's total row count.
                if(adapter.getAllData().size() == 0){
                    nullView.setVisibility(View.VISIBLE);
                }else {
                    nullView.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // videoId has to be read before refresh, which sends it, and initView has to run before
        // refresh.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_related_video, null);

        videoId = getArguments().getString("id");
        initView();
        refresh();
    }

}
