/*
 * Runs one result tab of the community search screen, chosen by the integer pageType passed
 * through newInstance. Each load reads the keyword from the hosting CommunitySearchActivity and
 * sends either a typed, paged search request or a single search-index request. onTaskResult either
 * replaces or appends the adapter data, depending on the shared page and reloading fields. Those
 * two fields are set by the refresh and load-more callbacks before every loadData call. The
 * product tab (pageType 3) uses a two-column YCRefreshView grid with its own refresh and paging.
 * Every other tab uses the FullListView, and the ALL tab flattens all result kinds into one
 * sectioned list.
 */
package hk.calberio.kdg.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.adapter.DailyArticleAdapter;
import hk.calberio.kdg.adapter.DailyAuthorAdapter;
import hk.calberio.kdg.adapter.DailyTopicAdapter;
import hk.calberio.kdg.community.adapter.ActivityClassListAdapter;
import hk.calberio.kdg.community.adapter.SearchIndexAdapter;
import hk.calberio.kdg.community.merchants.GoodsListAdapter;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.beldelix.widget.ycrefreshviewlib.decoration.GridSpacingDecoration;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.OnItemClickListener;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter.OnLoadMoreListener;

/**
 * Fragment for one search tab; onCreate must finish before any refresh, event or result callback,
 * because they all use the views and adapter created there.
 */
public class CommunitySearchFragment extends BaseFragment2 {


    /**
     * Tab identifiers stored as pageType. The literal 3 compared elsewhere in this class is
     * TYPE_PRODUCT.
     */
    public final static int TYPE_ALL        = 1;
    public final static int TYPE_ARTICLE    = 2;
    public final static int TYPE_PRODUCT    = 3;
    public final static int TYPE_TOPIC      = 4;
    public final static int TYPE_CHANNEL    = 5;
    public final static int TYPE_COURSE     = 6;
    public final static int TYPE_ACTIVITY   = 7;

    /**
     * List used by every tab except TYPE_PRODUCT, which hides it and shows goodsRefreshView
     * instead.
     */
    private FullListView listView;
    private YCRefreshView goodsRefreshView;

    /**
     * Empty-result panel. loadData hides it, and it is shown again only after a result comes back
     * with nothing to display.
     */
    private LinearLayout nullLayout;
    private TextView nullText;

    private int pageType;

    /**
     * Only the adapter matching pageType is created; the rest stay null for the life of the
     * fragment.
     */
    SearchIndexAdapter searchIndexAdapter;
    DailyArticleAdapter dailyArticleAdapter;
    DailyTopicAdapter dailyTopicAdapter;

    GoodsListAdapter goodsListAdapter;

    DailyAuthorAdapter dailyAuthorAdapter;
    ActivityClassListAdapter activityClassListAdapter;

    /**
     * One-based page number sent with typed searches. Refresh resets it to 1, load-more increments
     * it, and a failed load-more decrements it again.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * True for a first-page load, whose result replaces the adapter data. False for load-more,
     * whose result is appended. It also decides whether a failed search rolls page back.
     */
    private boolean reloading;

    /**
     * Last keyword read from the activity; refreshed before each request and on every
     * Event_Search.
     */
    private String keyword;


    /**
     * Stores the tab type in the arguments bundle, where onCreate reads it back, so any tab
     * fragment must be created through this factory.
     */
    public static CommunitySearchFragment newInstance (int pageType) {
        CommunitySearchFragment fragment = new CommunitySearchFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_search, null);

        // getArguments() is non-null only when the fragment was built by newInstance.
        pageType = getArguments().getInt("pageType");

        // Order matters: loadData uses nullLayout, and initAdapter attaches adapters to the views
        // found in initListView.
        initNullView();
        initListView();
        initAdapter();
        // The product grid is loaded directly with page 1. Other tabs leave the first load to
        // listView.startRefresh().
        if (pageType == 3) {
            goodsRefreshView.setRefreshing(true);
            loadData();
        } else {
            listView.startRefresh();
        }
    }

    /**
     * Creates the adapter for this tab and attaches it to the matching view. Course and activity
     * tabs share one adapter class.
     */
    private void initAdapter() {
        switch (pageType) {
            case TYPE_ALL:
                searchIndexAdapter = new SearchIndexAdapter(activity);
                listView.setAdapter(searchIndexAdapter);
                // Selecting an id in the combined list sends it through search(id), not a new
                // search query.
                searchIndexAdapter.setListener(new SearchIndexAdapter.OnIdSelectedListener() {
                    @Override
                    public void onIdSelected(String id) {
                        CommunitySearchFragment.this.search(id);
                    }
                });
                break;
            case TYPE_ARTICLE:
                dailyArticleAdapter = new DailyArticleAdapter(activity);
                listView.setAdapter(dailyArticleAdapter);
                break;
            case TYPE_TOPIC:
                dailyTopicAdapter = new DailyTopicAdapter(activity);
                listView.setAdapter(dailyTopicAdapter);
                break;
            // The product adapter owns its own click and load-more hooks, because the grid does
            // not use the FullListView listener.
            case TYPE_PRODUCT:
                goodsListAdapter = new GoodsListAdapter(activity);
                goodsRefreshView.setAdapterWithProgress(goodsListAdapter);
                goodsListAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {

                        Intent toAct = new Intent(activity, EShopGoodsDetailActivity.class);
                        toAct.putExtra("id", goodsListAdapter.getAllData().get(position).optString("id"));
                        toAct.putExtra("name", goodsListAdapter.getAllData().get(position).optString("name"));
                        // The price extra is read from the item's "prices" key, while the extra
                        // itself is named "price".
                        toAct.putExtra("price", goodsListAdapter.getAllData().get(position).optString("prices"));
                        activity.startActivity(toAct);

                    }
                });
                // Load-more for the grid moves to the next page and clears reloading, so the
                // result is appended rather than replacing the list.
                goodsListAdapter.setMore(R.layout.view_more,new OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        page++;
                        reloading = false;
                        loadData();
                    }
                });
                break;
            case TYPE_CHANNEL:
                dailyAuthorAdapter = new DailyAuthorAdapter(activity);
                // The channel tab shows authors in merchant mode. Tapping one passes that author's
                // "id" to search(id).
                dailyAuthorAdapter.setMerchantMode(true);
                listView.setAdapter(dailyAuthorAdapter);
                dailyAuthorAdapter.setItemClickListener(new DailyAuthorAdapter.OnAuthorClickListener() {
                    @Override
                    public void onItemClick(int position, View view) {
                        CommunitySearchFragment.this.search(dailyAuthorAdapter.getData().optJSONObject(position).optString("id"));
                    }
                });
                break;
            case TYPE_COURSE:
            case TYPE_ACTIVITY:
                activityClassListAdapter = new ActivityClassListAdapter(activity);
                listView.setAdapter(activityClassListAdapter);
                break;
        }
    }

    /**
     * Configures whichever view this tab uses and wires its refresh and paging callbacks so that
     * each one sets page and reloading before loadData.
     */
    private void initListView() {
        listView = rootView.findViewById(R.id.listView);
        goodsRefreshView = rootView.findViewById(R.id.rv_goods);

        if (pageType == 3) {

            // Two-column vertical staggered grid with gap handling off, plus a 20-unit spacing
            // decoration between cells.
            StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            goodsRefreshView.setLayoutManager(manager);
            GridSpacingDecoration gridSpacingItemDecoration = new GridSpacingDecoration(20);
            goodsRefreshView.addItemDecoration(gridSpacingItemDecoration);

            goodsRefreshView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            // Pull-to-refresh on the grid restarts from page 1 in reload mode.
            goodsRefreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reloading = true;
                    page = 1;
                    loadData();
                }
            });

        } else {
            listView.setScrollbarFadingEnabled(false);
            listView.setVerticalScrollBarEnabled(false);
            listView.setReadmoreText(getString(R.string.refresh_more));
            listView.setReadmoreResource(R.drawable.refresh_animation_list);
            // Both list callbacks adjust page and reloading first, because onTaskResult relies on
            // them to choose between replacing and merging the data.
            listView.setOnListener(new FullListView.FullListListener() {
                @Override
                public void onRefresh() {
                    page = 1;
                    reloading = true;
                    loadData();
                }

                // For example, with 20 items shown, page goes from 2 to 3 and the next 10 results
                // are merged after them.
                @Override
                public void onLoadMore() {
                    page++;
                    reloading = false;
                    loadData();
                }

                @Override
                public void onStateChanged(int scrollState) {

                }

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                }
            });
        }
    }

    /**
     * Picks the empty-state message for this tab. The text is fixed here and only the panel's
     * visibility changes later.
     */
    private void initNullView() {
        nullLayout = (LinearLayout) rootView.findViewById(R.id.null_layout);
        nullText = (TextView) rootView.findViewById(R.id.null_text);
        switch (pageType) {
            case TYPE_ALL:
                nullText.setText(R.string.community_search_null_all);
                break;
            case TYPE_ARTICLE:
                nullText.setText(R.string.community_search_null_article);
                break;
            case TYPE_PRODUCT:
                nullText.setText(R.string.community_search_null_product);
                break;
            case TYPE_TOPIC:
                nullText.setText(R.string.community_search_null_topic);
                break;
            case TYPE_CHANNEL:
                nullText.setText(R.string.community_search_null_channel);
                break;
            case TYPE_COURSE:
                nullText.setText(R.string.community_search_null_course);
                break;
            case TYPE_ACTIVITY:
                nullText.setText(R.string.community_search_null_activity);
                break;
        }
    }


    /**
     * Routes a load to the correct request. The numbers passed to loadListByType are the server's
     * result-type codes: article 1, topic 2, course 5, activity 4, product 6, channel 7.
     */
    private void loadData() {

        // Hides the empty panel while a request is pending; onTaskResult decides whether it comes
        // back.
        nullLayout.setVisibility(View.GONE);
        switch (pageType) {
            case TYPE_ALL:
                loadSearchIndex();
                break;
            case TYPE_ARTICLE:
                loadListByType(1);
                break;
            case TYPE_TOPIC:
                loadListByType(2);
                break;
            case TYPE_PRODUCT:
                loadListByType(6);
                break;
            case TYPE_CHANNEL:
                loadListByType(7);
                break;
            case TYPE_COURSE:
                loadListByType(5);
                break;
            case TYPE_ACTIVITY:
                loadListByType(4);
                break;
        }
    }


    /**
     * Sends a paged typed search using the current page and pageSize fields; the answer arrives in
     * onTaskResult as TaskType_Api_Search.
     */
    private void loadListByType (int type) {
        // Precondition: the host activity must be a CommunitySearchActivity, or this cast throws.
        keyword = ((CommunitySearchActivity) activity).getKeyword();
        HashMap<String, Object> taskParams = TaskParams.buildApiSearchParams(type, keyword, page, pageSize);
        TaskParams.getInstance(activity).executeTask(taskParams, this);
    }

    /**
     * Sends an unpaged index search for the keyword; its answer arrives as
     * TaskType_Api_Search_Index.
     */
    private void loadSearchIndex() {
        keyword = ((CommunitySearchActivity) activity).getKeyword();
        HashMap<String, Object> taskParams =TaskParams.buildSearchIndexParams(keyword);
        TaskParams.getInstance(activity).executeTask(taskParams, this);
    }


    /**
     * integrate all types of search result into a JSONArray for
     * SearchIndexAdapter
     *
     * @param searchResults search index result, one array per result type
     * @return the items to show, each tagged with its cell view type
     */
    private JSONArray buildSearchIndexItems(JSONObject searchResults) {

        // Builds the flattened list in a fixed section order: articles, products, activities,
        // courses, topics, then channels. This differs from the order the arrays are read in.
        JSONArray jsonArray = new JSONArray();

        /**
         * format of a search index result
         * article: 1, topic: 2, product: 6, channel: 7 course: 5 activity: 4
         */
        JSONArray articleArray = null;
        JSONArray topicArray = null;
        JSONArray productArray = null;
        JSONArray channelArray = null;
        JSONArray courseArray = null;
        JSONArray activityArray = null;

        // Each key is a server type code; a missing or non-array key leaves that section null so
        // it is skipped.
        if(searchResults.optJSONArray("1")!=null){
            articleArray = searchResults.optJSONArray("1");
        }
        if(searchResults.optJSONArray("6")!=null){
            productArray = searchResults.optJSONArray("6");
        }
        if(searchResults.optJSONArray("2")!=null){
            topicArray = searchResults.optJSONArray("2");
        }
        if(searchResults.optJSONArray("7")!=null){
            channelArray = searchResults.optJSONArray("7");
        }
        if(searchResults.optJSONArray("4")!=null){
            activityArray = searchResults.optJSONArray("4");
        }
        if(searchResults.optJSONArray("5")!=null){
            courseArray = searchResults.optJSONArray("5");
        }


        // The response objects are changed in place by adding display keys, then added to the
        // output list.
        if ((articleArray != null) && (articleArray.length() > 0)) {
            int length = articleArray.length();
            for(int i=0;i<length ;i++){
                JSONObject jsonObject = articleArray.optJSONObject(i);
                if (jsonObject != null) {
                    try {
                        // Only article items get CATE_TITLE_TAG_ID, and only this loop skips null
                        // entries.
                        jsonObject.put("CATE_TITLE_TAG_ID", 9);
                        jsonObject.put("CellViewType", 1);
                        if(i == 0){
                            jsonObject.put("CATE_TITLE_TAG",getString(R.string.community_related_article));
                            // The first item of a section carries its heading. If the section has
                            // 5 or more items, it also carries a "more" flag, so 4 items get no
                            // flag and 5 do.
                            if(length>4){
                                jsonObject.put("CATE_TOP_MORE", true);
                            }
                        }
                        // The last item of a section gets "line". A one-item section's single
                        // entry gets both the heading and the line.
                        if(i == length -1){
                            jsonObject.put("line", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonArray.put(jsonObject);
                }
            }
        }

        // Products use cell type 2, topics 3, channels 4, activities 5 and courses 6; articles use
        // 1.
        if ((productArray != null) && (productArray.length() > 0)) {
            for(int i=0;i<productArray.length();i++){
                JSONObject jsonObject = productArray.optJSONObject(i);
                try {
                    jsonObject.put("CellViewType", 2);
                    if(i == 0){
                        jsonObject.put("CATE_TITLE_TAG",getString(R.string.community_related_goods));
                        if(productArray.length()>4){
                            jsonObject.put("CATE_TOP_MORE", true);
                        }
                    }
                    if(i == productArray.length() -1){
                        jsonObject.put("line", true);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
        }

        if ((activityArray != null) && (activityArray.length() > 0)) {
            for(int i=0;i<activityArray.length();i++){
                JSONObject jsonObject = activityArray.optJSONObject(i);
                try {
                    jsonObject.put("CellViewType", 5);
                    if(i == 0){
                        jsonObject.put("CATE_TITLE_TAG",getString(R.string.community_related_activity));
                        if(activityArray.length()>4){
                            jsonObject.put("CATE_TOP_MORE", true);
                        }
                    }
                    if(i == activityArray.length() -1){
                        jsonObject.put("line", true);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
        }

        if ((courseArray != null) && (courseArray.length() > 0)) {
            for(int i=0;i<courseArray.length();i++){
                JSONObject jsonObject = courseArray.optJSONObject(i);
                try {
                    jsonObject.put("CellViewType", 6);
                    if(i == 0){
                        jsonObject.put("CATE_TITLE_TAG",getString(R.string.community_related_curriculum));
                        if(courseArray.length()>4){
                            jsonObject.put("CATE_TOP_MORE", true);
                        }
                    }
                    if(i == courseArray.length() -1){
                        jsonObject.put("line", true);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
        }

        if ((topicArray != null) && (topicArray.length() > 0)) {
            for(int i=0;i<topicArray.length();i++){
                JSONObject jsonObject = topicArray.optJSONObject(i);
                try {
                    jsonObject.put("CellViewType", 3);
                    if(i == 0){
                        jsonObject.put("CATE_TITLE_TAG",getString(R.string.community_related_topic));
                        if(topicArray.length()>4){
                            jsonObject.put("CATE_TOP_MORE", true);
                        }
                    }
                    if(i == topicArray.length() -1){
                        jsonObject.put("line", true);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
        }

        if ((channelArray != null) && (channelArray.length() > 0)) {
            for(int i=0;i<channelArray.length();i++){
                JSONObject jsonObject = channelArray.optJSONObject(i);
                try {
                    jsonObject.put("CellViewType", 4);
                    if(i == 0){
                        jsonObject.put("CATE_TITLE_TAG",getString(R.string.community_related_channel));
                        if(channelArray.length()>4){
                            jsonObject.put("CATE_TOP_MORE", true);
                        }
                    }
                    if(i == channelArray.length() -1){
                        jsonObject.put("line", true);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
        }

        // Appends a footer cell (type 7) once the list has 5 or more entries. For example, 3
        // articles and 2 products give 5 entries, so a footer is added; 4 entries get none.
        if(jsonArray.length()>=5){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("CellViewType", 7);
            }catch (JSONException e){
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }

        return jsonArray;

    }


    /**
     * Needs a logged-in account; otherwise it shows the login dialog and sends nothing.
     */
    public void search (String id) {
        if (accountState == 0) {
            showLoginDialog();
            return;
        }
        // The loading dialog opened here is dismissed at the start of onTaskResult.
        forwardProgressToActivity(BaseActivity.DIALOG_LOADING);

        // Sends the request built by dailyFavSubmitUserParams for this id. Its result,
        // TaskType_GetDailySubmitFavUserParams, triggers a list refresh and a toast.
        HashMap<String, Object> taskParams = TaskParams.dailyFavSubmitUserParams(id);
        hk.welrolor.TaskParams.getInstance(activity).executeTask(taskParams,this);
    }

    /**
     * Handles every request this fragment sends. It ends the loading and refresh states first,
     * then updates the adapter and empty panel for the task type.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType,result);
        dismissDialog(BaseActivity.DIALOG_LOADING);
        listView.resetState();
        // Undoes the load-more increment when a paged search fails, so a retry asks for the same
        // page. For example, a failed request for page 3 sets page back to 2.
        if (!(result instanceof JSONObject) && taskType == ApiTask.TaskType.TaskType_Api_Search && !reloading)
            page--;
        // Errors are shown as a message and leave the current list unchanged.
        if (result instanceof Error){
            showMessage(((Error) result).getMessage());
            return;
        }
        JSONObject data = null;
        if(result instanceof JSONObject){
            data = (JSONObject)result;
        }
        // Any other non-JSON result is ignored.
        if(data==null){
            return;
        }
        switch (taskType) {
            case TaskType_Api_Search:
                JSONArray topics = data.optJSONArray("data");
                switch (pageType) {
                    case TYPE_ARTICLE:
                        // Exactly pageSize items means another page may exist. With pageSize 10, a
                        // result of 10 enables load-more and a result of 7 disables it.
                        if (topics.length() == pageSize) {
                            listView.setRemoreable(true);
                        } else {
                            listView.setRemoreable(false);
                        }
                        if (!reloading) {
                            // On load-more, the new page is appended after the current adapter
                            // data before setData is called.
                            topics = MiscUtils.mergeJsonArrays(dailyArticleAdapter.getData(), topics);
                        }
                        dailyArticleAdapter.setData(topics);
                        break;
                    case TYPE_TOPIC:
                        if (topics.length() == pageSize) {
                            listView.setRemoreable(true);
                        } else {
                            listView.setRemoreable(false);
                        }
                        if (!reloading) {
                            topics = MiscUtils.mergeJsonArrays(dailyTopicAdapter.getData(), topics);
                        }
                        dailyTopicAdapter.setData(topics);
                        break;
                    // The grid adapter keeps a list, so the array is copied item by item; it is
                    // cleared only on reload, so load-more results are added after the existing
                    // ones.
                    case TYPE_PRODUCT:
                        List<JSONObject> list = new ArrayList<>();
                        for (int i = 0; i < topics.length(); i++) {
                            list.add(topics.optJSONObject(i));
                        }
                        if (reloading) {
                            goodsListAdapter.clear();
                        }
                        goodsListAdapter.addAll(list);

                        break;
                    case TYPE_CHANNEL:

                        if (topics.length() == pageSize) {
                            listView.setRemoreable(true);
                        } else {
                            listView.setRemoreable(false);
                        }
                        if (!reloading) {
                            topics = MiscUtils.mergeJsonArrays(dailyAuthorAdapter.getData(), topics);
                        }
                        dailyAuthorAdapter.setData(topics);
                        break;
                    case TYPE_COURSE:
                    case TYPE_ACTIVITY:
                        if (topics.length() == pageSize) {
                            listView.setRemoreable(true);
                        } else {
                            listView.setRemoreable(false);
                        }
                        if (!reloading) {
                            topics = MiscUtils.mergeJsonArrays(activityClassListAdapter.getData(), topics);
                        }
                        activityClassListAdapter.setData(topics);
                        break;
                }
                // On reload, list tabs show the empty panel when the new first page is empty.
                // After load-more, the panel stays as loadData left it.
                if (reloading) {
                    if (pageType != 3) {
                        // reset the null view in case of the listview empty
                        if (topics == null || topics.length() == 0) {
                            nullLayout.setVisibility(View.VISIBLE);
                        } else {
                            nullLayout.setVisibility(View.GONE);
                        }

                    }
                }
                // The grid checks everything the adapter holds, not just the latest page.
                if (pageType == 3) {
                    if (goodsListAdapter.getAllData() == null || goodsListAdapter.getAllData().size() == 0) {
                        nullLayout.setVisibility(View.VISIBLE);
                    } else {
                        nullLayout.setVisibility(View.GONE);
                    }

                }
                break;
            case TaskType_Api_Search_Index:
                listView.setRemoreable(false);

                // buildSearchIndexItems calls getString, which needs the fragment to be attached
                // to its activity, so the data is built only while isAdded() is true.
                if(isAdded()){
                    searchIndexAdapter.setData(buildSearchIndexItems(data));
                }
                // Checks what the adapter now holds; when the fragment is detached, this is the
                // earlier data.
                if (searchIndexAdapter.getData() == null || searchIndexAdapter.getData().length() == 0) {
                    nullLayout.setVisibility(View.VISIBLE);
                } else {
                    nullLayout.setVisibility(View.GONE);
                }
                break;
            // After search(id) succeeds, the list reloads and the server's "msg" is shown.
            case TaskType_GetDailySubmitFavUserParams:
                listView.startRefresh();
                showToast(data.optString("msg"));
                break;
        }
    }

    /**
     * A new keyword from the activity restarts this tab at page 1. The grid reloads directly; the
     * list restarts through startRefresh.
     */
    @Override
    public void onEventMainThread(EventMessage eventType) {
        super.onEventMainThread(eventType);
        switch ((EventType) eventType.type) {
            case Event_Search:
                // The keyword is read again here, and again inside loadData.
                keyword = ((CommunitySearchActivity) activity).getKeyword();
                // The null checks cover an event that arrives before onCreate has found the views.
                if (pageType != 3) {
                    if (listView != null) {
                        listView.startRefresh();
                    }
                } else {
                    if (goodsRefreshView != null) {
                        goodsRefreshView.setRefreshing(true);
                        reloading = true;
                        page = 1;
                        loadData();
                    }
                }
                break;
        }
    }

    /**
     * When the tab becomes visible, the ALL, channel, course and activity tabs reload from the
     * server. The article, product and topic tabs only redraw their current data.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            switch (pageType) {
                case TYPE_ALL:
                    listView.startRefresh();
                    break;
                case TYPE_ARTICLE:
                    dailyArticleAdapter.notifyDataSetChanged();
                    break;
                case TYPE_PRODUCT:
                    goodsListAdapter.notifyDataSetChanged();
                    break;
                case TYPE_TOPIC:
                    dailyTopicAdapter.notifyDataSetChanged();
                    break;
                case TYPE_CHANNEL:
                    listView.startRefresh();
                    break;
                case TYPE_COURSE:
                    listView.startRefresh();
                    break;
                case TYPE_ACTIVITY:
                    listView.startRefresh();
                    break;
            }
        }
    }
}
