/*
 * Shows a pull-to-refresh, load-more list of daily topics under a yellow top bar whose text is the
 * static title. The first refresh asks for the home list of hot topics, unless the static useCache
 * or forceRefresh flag is set; in that case it asks for paged class lists instead. Every load-more
 * asks for the next class page. Each request reports back to onTaskResult, which replaces or
 * merges the adapter data. It enables load-more only while the items held are fewer than the
 * response's "total". onCreate builds the header before the list, because setupList attaches
 * headerView.
 */
package hk.calberio.kdg.daily;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.HorizontalListView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.adapter.DailyTopicAdapter;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.FullListView.FullListListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyArticleFragment extends BaseFragment2 {

    /**
     * Static fields are shared by every instance of this fragment. The refresh listener reads
     * them, so they must be set before the list starts its first refresh.
     */
    static Boolean forceRefresh = false;

    static String title = "";

    static Boolean useCache = false;

    FullListView listView;

    DailyTopicAdapter topicAdapter;

    JSONArray hotTopics;

    JSONArray classList;

    /**
     * Page number sent with the next class-list request. It is reset to 1 on refresh and after a
     * home-list result, and it goes up only after a class-list result shows more items remain.
     */
    int page = 1;

    /**
     * True when the pending class-list request came from pull-to-refresh, so its result replaces
     * classList instead of being appended to it.
     */
    boolean refreshing;

    View headerView;

    @Override
    public void onTaskResult(TaskType type, Object result) {
        super.onTaskResult(type, result);

        // A result can arrive after the fragment has lost its activity; in that case no view is
        // touched.
        if (activity == null) {
            return;
        }

        listView.resetState();

        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            listView.resetState();
            return;
        }

        JSONObject resultObject = null;
        if (result instanceof JSONObject) {
            resultObject = (JSONObject) result;
        }

        JSONArray array;
        switch (type) {
            case TaskType_GetDailyHomeList:
                // If the response has no topic_hot_list, hotTopics keeps the array from the
                // previous result.
                if (resultObject != null && resultObject.optJSONObject("topic_hot_list") != null) {
                    hotTopics = resultObject.optJSONObject("topic_hot_list").optJSONArray("list");
                }

                // Example: 10 hot topics with total 25 enables load-more. If "total" is missing,
                // optInt gives 0 and load-more is disabled.
                if (resultObject != null && hotTopics != null && hotTopics.length() < resultObject.optInt("total")) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                // After a home-list result, load-more asks for class page 1, and that page is
                // appended to classList rather than to hotTopics.
                page = 1;
                topicAdapter.setData(hotTopics);
                break;

            case TaskType_GetDailyClassListParams:
                if (resultObject != null) {
                    array = resultObject.optJSONArray("list");
                    if (refreshing) {
                        classList = array;
                    } else {
                        classList = MiscUtils.mergeJsonArrays(classList, array);
                    }
                    // Example: 20 items held out of 45 moves page from 1 to 2 for the next
                    // load-more. 45 out of 45 leaves page as it is and disables load-more.
                    if (classList != null && classList.length() < resultObject.optInt("total")) {
                        page++;
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    topicAdapter.setData(classList);
                    listView.resetState();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_daily_article, null);
        rootView.findViewById(R.id.navbar_top).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#FED200"));
        rootView.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_arrow_prev);
        ((TextView) rootView.findViewById(R.id.navbar_top_title)).setText(title);

        // startRefresh below needs listView, and initView is what assigns it.
        initView();

        listView.startRefresh();
    }

    private void buildHeader() {
        headerView = View.inflate(activity, R.layout.list_header_daily_main, null);
        // The banner is hidden, so the header shows only the tag strip, with 10dp of space above
        // and below it.
        headerView.findViewById(R.id.gallery_banner).setVisibility(View.GONE);
        HorizontalListView horizontalListView = (HorizontalListView) headerView.findViewById(R.id.listview_tag);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) horizontalListView.getLayoutParams();
        params.bottomMargin = DensityUtils.dpToPx(activity, 10.0F);
        params.topMargin = DensityUtils.dpToPx(activity, 10.0F);
        horizontalListView.setLayoutParams(params);
    }

    private void setupList() {
        listView = (FullListView) rootView.findViewById(R.id.listView);

        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        listView.setOnListener(new FullListListener() {
            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onRefresh() {
                page = 1;
                refreshing = true;
                // With both flags off, a refresh loads the hot-topic home list. Otherwise it loads
                // the class list from page 1.
                if (!useCache && !forceRefresh) {
                    loadHomeList();
                } else {
                    loadClassList();
                }
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                loadClassList();
            }

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {

            }
        });
        topicAdapter = new DailyTopicAdapter(activity);
        listView.setAdapter(topicAdapter);
        // headerView comes from buildHeader, so buildHeader has to run before this method.
        listView.addHeader(headerView);
    }

    private void initView() {
        buildHeader();
        setupList();
    }

    private void loadHomeList() {
        HashMap<String, Object> params = TaskParams.buildDailyHomeListParams();
        // The "useCache_" entry is added to the built parameters for every home-list request.
        params.put("useCache_", true);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void loadClassList() {
        HashMap<String, Object> params = TaskParams.buildDailyClassFilterParams(page, useCache, forceRefresh);
        TaskParams.getInstance(activity).executeTask(params, this);
    }
}
