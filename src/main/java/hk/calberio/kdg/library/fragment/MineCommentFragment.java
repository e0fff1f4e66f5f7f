/*
 * Shows a swipe-to-refresh comment list with load-more. Both the refresh and load-more paths call
 * loadComments, which adds a batch of ten generated entries after a one-second delay. page decides
 * whether the adapter is cleared first, and it moves forward after each batch.
 */
package hk.calberio.kdg.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.library.adapter.YCCommentAdapter;
import hk.beldelix.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.OnLoadMoreListener;

public class MineCommentFragment extends BaseFragment2 {

    /**
     * When page is 1, the next batch replaces the list; it is raised after every batch.
     */
    int page = 1;
    int pageSize = 10;
    private YCRefreshView refreshView;
    private YCCommentAdapter commentAdapter;


    private void initRefreshView() {
        refreshView = rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        commentAdapter = new YCCommentAdapter(activity);
        refreshView.setAdapterWithProgress(commentAdapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Resetting to 1 makes the next batch clear the adapter first.
                page = 1;
                loadComments();
            }
        });
        commentAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // page is left alone here, so the batch is appended.
                loadComments();
            }
        });
    }

    // fills the list with placeholder entries after a short delay
    private void loadComments() {
        // The no-argument Handler posts to the calling thread's looper; the calls come from
        // onCreate and the list's listeners, so the batch runs on that same thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONArray data = new JSONArray();
                    for (int i = 0; i < 10; i++) {
                        JSONObject item = new JSONObject();
                        item.put("name", "書籍名稱");
                        data.put(item);
                    }

                    List list = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        list.add(data.optJSONObject(i));
                    }

                    // Clears only for the first page, so load-more appends.
                    if (page == 1) commentAdapter.clear();
                    commentAdapter.addAll(list);
                    // Stops the swipe indicator after each batch, whichever path started it.
                    refreshView.setRefreshing(false);
                    page++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Shows the indicator first, then loads page 1.
     */
    private void startRefresh() {
        refreshView.setRefreshing(true);
        page = 1;
        loadComments();
    }

    private void initView() {
        initRefreshView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_mine_comment, null);
        initView();
        startRefresh();
    }

}
