/*
 * Shows the library home page as one list made of several cell types. A refresh started in
 * onCreate sends the home request, and onTaskResult passes the response to showIndexData, which
 * flattens notices, recommended books, ranks and a description cell into one array for
 * IndexAdapter. Load-more is switched off after every result, since the page has only one request.
 * Item clicks switch the host LibraryIndexActivity to its rank tab.
 */
package hk.calberio.kdg.library.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.library.LibSearchActivity;
import hk.calberio.kdg.library.LibraryIndexActivity;
import hk.calberio.kdg.library.adapter.IndexAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibIndexFragment extends BaseFragment2 {
    private FullListView listView;
    private IndexAdapter indexAdapter;

    private void initListView() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                // This is the only place the home request is sent, so any reload must go through a
                // list refresh.
                fetchIndexData();
            }

            @Override
            public void onLoadMore() {

            }
        });

        indexAdapter = new IndexAdapter(activity);
        listView.setAdapter(indexAdapter);
        // Positions 0 and 1 choose rank page 0 or 1; other positions only select the tab. When the
        // host is initialized the tab is selected before the page is updated, and otherwise after
        // it. The cast requires the host to be a LibraryIndexActivity.
        indexAdapter.setOnItemClickListener(new IndexAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                LibraryIndexActivity indexActivity = (LibraryIndexActivity) activity;
                if (indexActivity.initialized) {
                    indexActivity.selectRankTab();
                    if (position == 0) indexActivity.updateRankPage(0);
                    if (position == 1) indexActivity.updateRankPage(1);
                } else {
                    if (position == 0) indexActivity.updateRankPage(0);
                    if (position == 1) indexActivity.updateRankPage(1);
                    indexActivity.selectRankTab();
                }
            }
        });
    }

    private void initSearchBar() {
        TextView editText = rootView.findViewById(R.id.search_edit);
        Drawable background = ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#10555555"), 20);
        editText.setBackground(background);
        editText.setOnClickListener(v -> onSearchEditClick(v));

        TextView btn = rootView.findViewById(R.id.search_btn);
        background = ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 20);
        btn.setBackground(background);
        btn.setOnClickListener(v -> onSearchButtonClick(v));
    }

    private void onSearchEditClick(View v) {
        Intent i = new Intent(activity, LibSearchActivity.class);
        startActivity(i);
    }

    private void onSearchButtonClick(View v) {
        Intent i = new Intent(activity, LibSearchActivity.class);
        startActivity(i);
    }

    private void fetchIndexData() {
        HashMap<String, Object> params = UserSession.buildLibraryHomeParams();
        UserSession.getInstance(activity).executeTask(params, this);
    }

    /**
     * Each information entry becomes its own notice cell, and the first one is marked isFirst.
     * Recommends and ranks each become one cell holding their whole array, added only when
     * non-empty, and the description cell is always appended last. Example: 2 informations, 3
     * recommends and 0 ranks give notice, notice, recommend, desc, which is 4 cells.
     */
    private void showIndexData(JSONObject jsonObject) {
        JSONArray list = new JSONArray();
        try {
            JSONArray informations = jsonObject.optJSONArray("informations");
            if (informations != null) {
                for (int i = 0; i < informations.length(); i++) {
                    JSONObject o = informations.optJSONObject(i);
                    // Adds the cell type to the response objects themselves instead of to copies.
                    o.put("CellViewType", IndexAdapter.TYPE_NOTICE);
                    if (i == 0) {
                        o.put("isFirst", true);
                    }
                    list.put(o);
                }
            }

            JSONArray recommends = jsonObject.optJSONArray("recommends");
            JSONObject recommendj = new JSONObject();
            recommendj.put("items", recommends);
            recommendj.put("CellViewType", IndexAdapter.TYPE_RECOMMEND);
            recommendj.put("items_title", getString(R.string.lib_recommend_book));

            JSONArray ranks = jsonObject.optJSONArray("ranks");
            if (ranks != null) {
                for (int i = 0; i < ranks.length(); i++) {
                    // Each rank object is stored under its own "book" key, so it refers to itself.
                    ranks.optJSONObject(i).put("book", ranks.optJSONObject(i));
                }
            }
            JSONObject ranksj = new JSONObject();
            ranksj.put("items", ranks);
            ranksj.put("CellViewType", IndexAdapter.TYPE_RANK);
            ranksj.put("items_title", getString(R.string.lib_read_more));

            JSONObject descCell = new JSONObject();
            descCell.put("hourStr", jsonObject.optString("hourStr"));
            descCell.put("configStr", jsonObject.optString("configStr"));
            // The description cell likewise holds itself as its "items" value.
            descCell.put("items", descCell);
            descCell.put("CellViewType", IndexAdapter.TYPE_DESC);
            if (recommends != null && recommends.length() > 0) {
                list.put(recommendj);
            }
            if (ranks != null && ranks.length() > 0) {
                list.put(ranksj);
            }
            list.put(descCell);
            indexAdapter.setItems(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void initView() {
        initSearchBar();
        initListView();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        if (activity == null) {
            return;
        }
        // Both calls come before the error check, so they run for every result.
        listView.resetState();
        listView.setRemoreable(false);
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
            case TaskType_Library_Home:
                showIndexData(jsonObject);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_index, null);
        initView();
        // Starts the initial refresh, which is what leads to the first home request.
        listView.startRefresh();
    }
}
