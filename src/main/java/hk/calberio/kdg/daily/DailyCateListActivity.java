/*
 * Lists daily content of one CateType (articles, topics or authors) in a paged pull-to-refresh
 * list, and lets authors be followed from that list. The intent factories set a title plus a
 * classId, a topicId or an int type. onCreate reads cateType, picks the adapter in setupList and
 * starts a refresh. fetchList turns cateType and the current page into request params for
 * UserSession. onTaskResult then replaces or merges dataList, rolls page back when a load-more
 * fails, and flips the followed flag of the tapped author.
 */
package hk.calberio.kdg.daily;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.calberio.kdg.NavbarActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.adapter.DailyArticleAdapter;
import hk.calberio.kdg.adapter.DailyAuthorAdapter;
import hk.calberio.kdg.adapter.DailyTopicAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyCateListActivity extends NavbarActivity {
    
    BaseAdapter adapter;

    /**
     * Chooses both the adapter in setupList and the request built in fetchList;
     * DailyAuthorDetailActivity uses it as well.
     */
    public enum CateType {
        ArticleInterest, Article, Topic, TopicAll, TopicHot, TopicCollect, Author
    }
    
    FullListView listView;

    JSONArray dataList;
    boolean refreshing;
    /**
     * page is the page to request next; clickedPosition remembers which row a follow request was
     * sent for, so the response updates that row.
     */
    int page = 1, clickedPosition;
    CateType cateType;
    /**
     * Filter used by TopicAll, TopicHot and TopicCollect in place of classId.
     */
    String topicId;
    
    public static Intent buildIntentWithClass(Context ctx, String title, String classId, CateType cateType) {
        Intent intent = new Intent(ctx, DailyCateListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("classId", classId);
        intent.putExtra("cateType", cateType);
        return intent;
    }
    
    /**
     * type is read only for ArticleInterest and defaults to 0 when absent.
     */
    public static Intent buildIntentWithType(Context ctx, String title, CateType cateType, int type) {
        Intent intent = new Intent(ctx, DailyCateListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("cateType", cateType);
        intent.putExtra("type", type);
        return intent;
    }
    
    public static Intent buildIntentWithTopic(Context ctx, String title, String classId, CateType cateType) {
        Intent intent = new Intent(ctx, DailyCateListActivity.class);
        intent.putExtra("title", title);
        // The id is stored under topicId, not classId, so fetchList uses it only for the three
        // topic list types.
        intent.putExtra("topicId", classId);
        intent.putExtra("cateType", cateType);
        return intent;
    }
    public static Intent buildIntent(Context ctx, String title, CateType cateType) {
        Intent intent = new Intent(ctx, DailyCateListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("cateType", cateType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list);
        cateType = (CateType) getIntent().getSerializableExtra("cateType");
        topicId = getIntent().getStringExtra("topicId");
        setupList();
        // Marks the first load as a refresh, so its result replaces the list and a failure does
        // not decrement page.
        refreshing = true;
        listView.startRefresh();
    }
    
    private void setupList() {
        findViewById(R.id.navbar_top_layout).setBackgroundColor(getResources().getColor(R.color.daily_bg));
        listView = (FullListView) contentContainer.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                page = 1;
                fetchList();
            }
            
            @Override
            public void onLoadMore() {
                // page is advanced before the request; onTaskResult rolls it back if the load-more
                // fails.
                refreshing = false;
                page++;
                fetchList();
            }
            
            @Override
            public void onStateChanged(int arg0) {
            }
            
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
        });
        // Article-type lists use the article adapter with load-more and topic lists use the topic
        // adapter. Authors use the author adapter, whose row click sends a follow toggle.
        switch (cateType) {
            case ArticleInterest:
            case Article:
            case TopicAll:
                adapter = new DailyArticleAdapter(activityContext);
                ((DailyArticleAdapter) adapter).setLoadMoreEnabled(true);
                break;
            case Topic:
            case TopicHot:
            case TopicCollect:
                adapter = new DailyTopicAdapter(activityContext);
                break;
            case Author:
                adapter = new DailyAuthorAdapter(activityContext);
                ((DailyAuthorAdapter) adapter).setItemClickListener(new DailyAuthorAdapter.OnAuthorClickListener() {
                    @Override
                    public void onItemClick(int position, View view) {
                        // Guests are sent to login instead.
                        if(userRole == 0) {
                            showLoginDialog();
                            return;
                        }
                        if(dataList == null || dataList.length() == 0)
                            return;
                        JSONObject data = dataList.optJSONObject(position);
                        if(data == null)
                            return;
                        String userId = data.optString("id");
                        // Stored so that the response, which carries no position, updates the
                        // right row.
                        clickedPosition = position;
                        submitFollow(userId);
                    }
                });
                break;
            default:
                break;
        }

        listView.setAdapter(adapter);
    }
    
    private void fetchList() {
        // An empty classId counts as no filter.
        String classId = getIntent().getStringExtra("classId");
        if (classId == null || classId.equalsIgnoreCase("")) {
            classId = null;
        }
        
        HashMap<String, Object> params = null;
        switch (cateType) {
            case ArticleInterest:
                params = UserSession.buildDailyFavArticleParams(page, getIntent().getIntExtra("type", 0));
                break;
            case Article:
                params = UserSession.dailyFavArticleListParams(page, null, classId, null, false);
                break;
            case Topic:
                params = UserSession.buildDailyClassListParams(page, null, classId, false, false);
                break;
            case Author:
                params = UserSession.buildDailyAuthorListParams(page, null, classId, false, false);
                break;
            case TopicAll:
                params = UserSession.dailyFavArticleListParams(page, null, topicId, CateType.Topic.name(), false);
                break;
            case TopicHot:
                // TopicHot and TopicCollect differ only in which of the last two flags is true.
                params = UserSession.buildDailyClassListParams(page, null, topicId, false, true);
                break;
            case TopicCollect:
                params = UserSession.buildDailyClassListParams(page, null, topicId, true, false);
                break;
            default:
                break;
        }
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * 关注/取消关注
     */
    private void submitFollow(String userId) {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.dailyFavSubmitUserParams(userId);
        UserSession.getInstance(activityContext).executeTask(params, this);
    }
    
    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        listView.resetState();
        
        removeDialog(DIALOG_LOADING);
        // A failed load-more undoes the earlier page++, so the same page is asked for again; for
        // example, page 3 with an error result goes back to 2. Follow results and refreshes leave
        // page alone.
        if (!(result instanceof JSONObject) && type != ApiTask.TaskType.TaskType_GetDailySubmitFavUserParams && !refreshing) {
            page--;
        }
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
        } else {
            JSONObject json = null;
            if (result instanceof JSONObject) {
                json = (JSONObject) result;
            }

            switch (type) {
                case TaskType_GetDailyAuthorListParams:
                case TaskType_GetDailyClassListParams:
                case TaskType_GetDailyFavArticleListParams:
                    if (json != null) {
                        JSONArray newDataList = json.optJSONArray("list");
                        // A refresh replaces the list and a load-more merges into it. Load-more
                        // stays available while fewer items are held than total, for example 20 of
                        // 45.
                        if (refreshing) {
                            dataList = newDataList;
                        } else {
                            dataList = MiscUtils.mergeJsonArrays(dataList, newDataList);
                        }
                        if (dataList != null && dataList.length() < json.optInt("total")) {
                            listView.setRemoreable(true);
                        } else {
                            listView.setRemoreable(false);
                        }
                        adapter.setData(dataList);
                    }
                    break;

                case TaskType_GetDailySubmitFavUserParams:
                    if(json == null || adapter == null) {
                        return;
                    }
                    if(dataList == null || dataList.length() <= 0) {
                        return;
                    }
                    // On the row remembered in clickedPosition, followed 1 becomes 2 and any other
                    // value becomes 1. The list is then redrawn and the server's msg is shown.
                    JSONObject data = dataList.optJSONObject(clickedPosition);
                    if(data != null) {
                        try {
                            data.put("followed", data.optString("followed").equalsIgnoreCase("1") ? "2" : "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    adapter.setData(dataList);
                    showToast(json.optString("msg"));
                default:
                    break;
            }
        }
    }

}
