/*
 * Shows one paged list of a channel's content, chosen by the page type passed to newInstance:
 * activities, courses, products or daily articles. onCreate inflates the layout, reads the
 * arguments, picks the adapter and the empty-state text, then starts a refresh. The list's refresh
 * and load-more callbacks set pageNo and isRefresh and send the request for the page type.
 * onTaskResult replaces or extends loadedItems, decides from the "total" field whether more pages
 * exist, and toggles the empty view. pageNo, isRefresh and loadedItems are the paging state shared
 * by the callbacks and the result handler.
 */
package hk.calberio.kdg.community.merchants;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.adapter.DailyArticleAdapter;
import hk.calberio.kdg.community.adapter.ActivityClassListAdapter;
import hk.calberio.kdg.community.adapter.CommunityServiceAdapter;
import hk.calberio.kdg.daily.DailyCateListActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantContentFragment extends BaseFragment2 {
    public static final int PAGE_ACTIVITY = 1;// 活动
    public static final int PAGE_COURSE = 2;//课程
    public static final int PAGE_PRODUCT = 3; //产品
    public static final int PAGE_DAILY = 4; //日报

    /**
     * Chosen by pageType in initView. ActivityClassListAdapter serves both the activity and the
     * course pages.
     */
    private BaseAdapter adapter;
    private int pageType;
    private String channelId;
    /**
     * Page number of the most recent request, starting at 1. A refresh resets it and load-more
     * increments it before the request is sent.
     */
    private int pageNo = 1;
    private int pageSize = 10;
    private FullListView listView;
    /**
     * All items loaded so far across pages: replaced on refresh and extended on load-more.
     */
    private JSONArray loadedItems;
    /**
     * True when the outstanding request is a refresh and false for load-more. onTaskResult reads
     * it to decide whether to replace or append, and whether to roll back pageNo on error.
     */
    private boolean isRefresh;
    private TextView emptyView;

    /**
     * The values go into the arguments Bundle, so readArguments can read them back through
     * getArguments.
     */
    public static MerchantContentFragment newInstance(int pageType,String channelId) {
        MerchantContentFragment fragment = new MerchantContentFragment();
        Bundle args = new Bundle();
        args.putInt("page_type", pageType);
        args.putString("channel_id",channelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootView is built here in onCreate so that initView can find the list and empty view
        // before the first refresh starts.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_mer_content, null);
        emptyView=rootView.findViewById(R.id.content_null);
        // readArguments must run before initView, because initView picks the adapter and the empty
        // text from pageType.
        readArguments();
        initView();
        // Runs after initView, which has already installed the listener and the adapter this
        // refresh depends on.
        listView.startRefresh();
    }

    private void readArguments() {
        pageType = getArguments().getInt("page_type");
        channelId = getArguments().getString("channel_id");
    }

    private void initView() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {

            }

            @Override
            public void onRefresh() {
                isRefresh = true;
                pageNo = 1;
                requestData();
            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                // pageNo is advanced before sending. If the request fails, onTaskResult steps it
                // back so the same page is requested again.
                pageNo++;
                requestData();
            }

            @Override
            public void onStateChanged(int newState) {

            }
        });
        // Each page type gets its own empty-state message, built from the shared
        // content_message_null format with the page's noun.
        switch (pageType) {
            case PAGE_ACTIVITY:
                emptyView.setText(getString(R.string.content_message_null,getString(R.string.activity)));
                adapter = new ActivityClassListAdapter(activity);
                break;
            case PAGE_COURSE:
                emptyView.setText(getString(R.string.content_message_null,getString(R.string.course)));
                adapter = new ActivityClassListAdapter(activity);
                break;
            case PAGE_PRODUCT:
                emptyView.setText(getString(R.string.content_message_null,getString(R.string.product)));
                adapter=new CommunityServiceAdapter(activity);
                break;
            case PAGE_DAILY:
                emptyView.setText(getString(R.string.content_message_null,getString(R.string.daily)));
                adapter=new DailyArticleAdapter(activity);
                break;
        }
        listView.setAdapter(adapter);
    }

    private void requestData() {
        switch (pageType) {
            case PAGE_ACTIVITY:
                HashMap<String, Object> params = TaskParams.activityUserPageParams(pageNo, channelId);
                TaskParams.getInstance(activity).executeTask(params, this);
                break;
            case PAGE_COURSE:
                HashMap<String, Object> params2 = TaskParams.buildCommunityUserPageListParams(pageNo, channelId);
                TaskParams.getInstance(activity).executeTask(params2, this);
                break;
            // Product pages send no request from here.
            case PAGE_PRODUCT:
                break;
            case PAGE_DAILY:
                // Daily pages request the article list for channelId under the Author category
                // type.
                HashMap<String,Object> params3= TaskParams.dailyFavArticleListParams(pageNo,null,channelId, DailyCateListActivity.CateType.Author.name(),false);
                TaskParams.getInstance(activity).executeTask(params3,this);
                break;
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // A null activity ends handling before any view or adapter is touched.
        if (activity == null)
            return;
        // The list's loading state and the dialog are cleared for every result, error included.
        listView.resetState();
        dismissDialog(BaseActivity.DIALOG_LOADING);
        if (result instanceof Error) {
            // A failed load-more rolls pageNo back. For example, a failure on page 3 returns
            // pageNo to 2, so the next load-more asks for 3 again. A failed refresh leaves pageNo
            // at 1.
            if (!isRefresh && pageNo > 1)
                pageNo--;
            showMessage(((Error) result).getMessage());
            return;
        }
        JSONObject json = null;
        // A result that is neither an Error nor a JSONObject leaves json null. The branches below
        // then keep the current data and only update the empty view.
        if (result instanceof JSONObject)
            json = (JSONObject) result;

        switch (taskType) {
            case TaskOrMethod_Activity_User_Page_List:
                if (json != null) {
                    JSONArray dataArray = json.optJSONArray("list");
                    // A refresh replaces the loaded items. Load-more appends this page to the
                    // items already held in loadedItems.
                    if (isRefresh) {
                        loadedItems = dataArray;
                    } else {
                        loadedItems = MiscUtils.mergeJsonArrays(loadedItems, dataArray);
                    }
                    // Load-more stays enabled while fewer items are held than the server's total.
                    // For example, 20 of 25 enables it and 25 of 25 disables it. A missing "total"
                    // reads as 0, which disables it.
                    if (loadedItems != null && loadedItems.length() < json.optInt("total")) {//是否可以下拉加载列表状态
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    adapter.setDataList(loadedItems);
                }
                // The empty view follows the adapter's data, so it shows both when the list is
                // empty and when no data was ever set.
                if(adapter.getDataList()!=null&&adapter.getDataList().length()>0){
                    emptyView.setVisibility(View.GONE);
                }else{
                    emptyView.setVisibility(View.VISIBLE);
                }
                break;
            // Course results go through the same replace-or-append, total check and empty-view
            // steps as activities.
            case TaskType_GetCommunityUserPageList:
                if (json != null) {
                    JSONArray dataArray = json.optJSONArray("list");
                    if (isRefresh) {
                        loadedItems = dataArray;
                    } else {
                        loadedItems = MiscUtils.mergeJsonArrays(loadedItems, dataArray);
                    }
                    if (loadedItems != null && loadedItems.length() < json.optInt("total")) {//是否可以下拉加载列表状态
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    adapter.setDataList(loadedItems);
                }
                if(adapter.getDataList()!=null&&adapter.getDataList().length()>0){
                    emptyView.setVisibility(View.GONE);
                }else{
                    emptyView.setVisibility(View.VISIBLE);
                }
                break;
            // Daily article results follow the same paging steps, reading the same "list" and
            // "total" fields.
            case TaskType_GetDailyFavArticleListParams:
                if (json != null) {
                    JSONArray data = json.optJSONArray("list");
                    if (isRefresh) {
                        loadedItems = data;
                    } else {
                        loadedItems = MiscUtils.mergeJsonArrays(loadedItems, data);
                    }
                    if (loadedItems != null && loadedItems.length() < json.optInt("total")) {//是否可以下拉加载列表状态
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    adapter.setDataList(loadedItems);
                }
                if(adapter.getDataList()!=null&&adapter.getDataList().length()>0){
                    emptyView.setVisibility(View.GONE);
                }else{
                    emptyView.setVisibility(View.VISIBLE);
                }
                break;
        }

    }

}
