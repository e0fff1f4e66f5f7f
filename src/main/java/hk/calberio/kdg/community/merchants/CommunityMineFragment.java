/*
 * Builds the personal-center community screen: a header of shortcut buttons above a FullListView
 * whose rows are favorite articles, activities and curricula fetched one after another. Each
 * loader sends a paged request through UserSession with this fragment as the callback, and
 * onTaskResult chains the requests. The articles result starts a fresh articleList and calls
 * loadArticles, the activity result appends and calls loadCurriculums, and the curriculum result
 * appends and hands the whole array to serviceAdapter. The accountState value from BaseFragment2
 * decides which header entries show and how taps respond. onCreate must inflate and wire the views
 * before it starts the list refresh.
 */
package hk.calberio.kdg.community.merchants;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.AccountSetActivity;
import hk.calberio.kdg.biometrics.VerifyFirstDialog;
import hk.calberio.kdg.community.ActivityCollectActivity;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.community.adapter.CommunityServiceAdapter;
import hk.calberio.kdg.daily.DailyCollectActivity;
import hk.calberio.kdg.tips.TipsDetailPopUpActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityMineFragment extends BaseFragment2 implements View.OnClickListener {
    /**
     * Set true once a refresh has sent its first request, and false when the list asks for more.
     */
    private boolean isLoadingMore;
    private CommunityServiceAdapter serviceAdapter;
    private FullListView listView;
    private View headView;
    /**
     * pageNum and pageSize go with all three requests; nothing here advances pageNum, so each
     * refresh asks for page 1 with a page size of 4.
     */
    private int pageNum = 1;
    private int pageSize = 4;
    /**
     * Rows collected across the three chained results; it is recreated only in the articles
     * branch, and the other two branches append to what that branch built.
     */
    private JSONArray articleList;

    /**
     * Inflates the header with no parent so it can be added to the list later, and routes all four
     * shortcut taps to onClick. When accountState is 2, the payment entry and its divider line1
     * are removed from the layout.
     */
    private void initHeadView() {
        headView = View.inflate(activity, R.layout.layout_community_mine_head, null);
        headView.findViewById(R.id.payment_layout).setOnClickListener(this);
        headView.findViewById(R.id.collect_layout).setOnClickListener(this);
        headView.findViewById(R.id.cannel_layout).setOnClickListener(this);
        headView.findViewById(R.id.interest_layout).setOnClickListener(this);
        if (accountState == 2) {
            headView.findViewById(R.id.payment_layout).setVisibility(View.GONE);
            headView.findViewById(R.id.line1).setVisibility(View.GONE);
        }
    }

    /**
     * Sends the FavoriteCancelActivity parameters; it is called from the articles result branch.
     */
    private void loadArticles() {
        HashMap<String, Object> params = UserSession.buildFavoriteCancelActivityParams(pageNum, pageSize);
        UserSession.getInstance(activity).executeTask(params, this);
    }

    /**
     * Sends the FavoriteCancelArticles parameters and starts the chain; onRefresh is its only
     * caller here.
     */
    private void loadActivities() {
        HashMap<String, Object> params = UserSession.buildFavoriteCancelArticlesParams(pageNum, pageSize);
        UserSession.getInstance(activity).executeTask(params, this);
    }

    /**
     * Called from the activity result branch; the curriculum result branch is the one that ends
     * the chain.
     */
    private void loadCurriculums() {
        HashMap<String, Object> params = UserSession.buildFavoriteCancelCurriculumParams(pageNum, pageSize);
        UserSession.getInstance(activity).executeTask(params, this);
    }

    private void initView() {
        // The settings button stays hidden, and gets no click handler, unless accountState is 5.
        if (accountState == 5) {
            rootView.findViewById(R.id.community_head_setting).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.community_head_setting).setOnClickListener(this);
        }
        // The header must exist before addHeader below.
        initHeadView();
        serviceAdapter = new CommunityServiceAdapter(activity);
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setAdapter(serviceAdapter);
        listView.addHeader(headView);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onLoadMore() {
                // Load-more fetches nothing and only clears the flag; onTaskResult also turns
                // load-more off with setRemoreable(false).
                isLoadingMore = false;
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onRefresh() {
                // Each pull-to-refresh restarts the whole chain from loadActivities.
                loadActivities();
                isLoadingMore = true;
            }

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            }
        });
    }

    /**
     * Handles every UserSession reply for this fragment. An Error result resets the list state,
     * shows its message and stops the chain, so the later requests are not sent.
     */
    @Override public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // Replies can arrive after the fragment has lost its activity; returning here keeps views
        // and resources from being touched then.
        if (activity == null)
            return;
        // Load-more is switched off on every reply, errors included.
        listView.setRemoreable(false);
        JSONObject dataObj = null;
        // A result that is neither a JSONObject nor an Error leaves dataObj null; the branches
        // then add no rows but still trigger the next step.
        if (result instanceof JSONObject) {
            dataObj = (JSONObject) result;
        }
        if (result instanceof Error) {
            listView.resetState();
            showMessage(((Error) result).getMessage());
            return;
        } else {
            switch (taskType) {
                case TaskType_V3_Favorite_Cannel_Articles:
                    // A fresh array drops the rows from the previous refresh before the other
                    // branches append.
                    articleList = new JSONArray();
                    if (dataObj != null) {
                        JSONArray dataList = dataObj.optJSONArray("list");
                        if (dataList != null && dataList.length() > 0) {
                            int length = dataList.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject obj = dataList.optJSONObject(i);
                                if (obj != null) {
                                    try {
                                        obj.put("CellViewType", 12);
                                        obj.put("CATE_TITLE_TAG_ID", 6);
                                        obj.put("listTitle", getString(R.string.follow_channel_new_article));
                                        // Only the first row of the section gets CATE_TITLE_TAG,
                                        // while every row gets listTitle.
                                        if (i == 0) {
                                            obj.put("CATE_TITLE_TAG", getString(R.string.follow_channel_new_article));
                                        }
                                        // The last row is marked by list size: with 2 items the
                                        // second row gets line=false, and with 4 items the fourth
                                        // gets CATE_BOTTOM_DIVIDER. A single item is both first
                                        // and last, so it gets the title tag and line=false.
                                        if (i == length - 1) {
                                            if (length < 3) {
                                                obj.put("line", false);
                                            } else {
                                                obj.put("CATE_BOTTOM_DIVIDER", true);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A failed put still adds the row below, possibly with
                                        // only some of the keys set.
                                        e.printStackTrace();
                                    }
                                    articleList.put(obj);
                                }
                            }
                        }
                    }
                    // Next request in the chain; it runs even when this reply had no rows.
                    loadArticles();

                    break;
                case TaskType_V3_Favorite_Cannel_Activity:
                    // Marks rows the same way as the articles branch, but with CellViewType 16 and
                    // no CATE_TITLE_TAG_ID, and a short list sets line to true rather than false.
                    if (dataObj != null) {
                        JSONArray dataList = dataObj.optJSONArray("list");
                        if (dataList != null && dataList.length() > 0) {
                            for (int i = 0; i < dataList.length(); i++) {
                                JSONObject obj = dataList.optJSONObject(i);
                                // Skipped null entries still count in i, so the first and last
                                // checks use raw positions: if entry 0 is null, no row in this
                                // section gets the title tag.
                                if (obj == null) continue;
                                try {
                                    obj.put("CellViewType", 16);
                                    obj.put("listTitle", getString(R.string.follow_channel_new_activity));
                                    if (i == 0) {
                                        obj.put("CATE_TITLE_TAG", getString(R.string.follow_channel_new_activity));
                                    }
                                    if (i == dataList.length() - 1) {
                                        if (dataList.length() < 3) {
                                            obj.put("line", true);
                                        } else {
                                            obj.put("CATE_BOTTOM_DIVIDER", true);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                articleList.put(obj);
                            }
                        }
                    }
                    // Chains on to the curriculum request.
                    loadCurriculums();
                    break;
                case TaskType_V3_Favorite_Cannel_Curriculum:
                    if (dataObj != null) {
                        JSONArray dataList = dataObj.optJSONArray("list");
                        if (dataList != null && dataList.length() > 0) {
                            for (int i = 0; i < dataList.length(); i++) {
                                JSONObject obj = dataList.optJSONObject(i);
                                if (obj == null) continue;
                                try {
                                    // CellViewType 17; the marking otherwise matches the activity
                                    // branch.
                                    obj.put("CellViewType", 17);
                                    obj.put("listTitle", getString(R.string.follow_channel_new_curriculum));
                                    if (i == 0) {
                                        obj.put("CATE_TITLE_TAG", getString(R.string.follow_channel_new_curriculum));
                                    }
                                    if (i == dataList.length() - 1) {
                                        if (dataList.length() < 3) {
                                            obj.put("line", true);
                                        } else {
                                            obj.put("CATE_BOTTOM_DIVIDER", true);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                articleList.put(obj);
                            }
                        }
                    }
                    // Only here does the adapter receive the combined list, and the list leaves
                    // its refreshing state.
                    serviceAdapter.setData(articleList);
                    listView.resetState();
                    break;
            }
        }
    }




    /**
     * Dispatches header and settings taps by view id.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.collect_layout:
                // With accountState 0, a tap shows the login dialog instead of the collect screen.
                if (accountState == 0) {
                    showLoginDialog();
                    return;
                }
                startActivity(new Intent(activity, ActivityCollectActivity.class));
                break;
            case R.id.cannel_layout:
                // Opens the channel list in FAVORITE_CHANNEL mode under the follow-channel title.
                startActivity(ActivityListActivity.newIntent(activity, getString(R.string.follow_channel), ActivityListActivity.CateType.FAVORITE_CHANNEL));
                break;
            case R.id.payment_layout:
                // With accountState 2, a tap shows community_tip1 instead of opening payments.
                if (accountState == 2) {
                    showDialogMessage(getString(R.string.community_tip1), null, null);
                    return;
                }
                Intent intent = new Intent(activity, PaymentActivity.class);
                intent.putExtra("isGoods", true);
                intent.putExtra("currentItem", 3);
                startActivity(intent);
                break;
            case R.id.interest_layout:

                Intent intent1 = new Intent(activity, DailyCollectActivity.class);
                intent1.putExtra("tab_type", 3);
                startActivity(intent1);
                break;
            case R.id.community_head_setting:
                Intent intent2 = new Intent(activity, AccountSetActivity.class);
                intent2.putExtra("isVisitor", true);
                startActivity(intent2);
                break;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view tree is built here rather than in onCreateView, so rootView and listView are
        // ready as soon as the fragment is created.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_mine, null);
        initView();
        // listView is assigned only in initView, so the refresh has to come after it.
        listView.startRefresh();
        // The verify dialog shows once, because the flag is saved right after, so later creations
        // skip it.
        if (!UserSession.getInstance(activity).isFirstVerify()) {
            new VerifyFirstDialog(activity).showDialog();
            UserSession.getInstance(activity).setFirstVerify(true);
        }
        // This call is made on every creation; whether the Person_Center tip appears is up to
        // TipsDetailPopUpActivity.
        TipsDetailPopUpActivity.show(activity, "Person_Center");
    }

    @Override public void onResume() {
        super.onResume();
        // Records this tab as the app-wide default each time the fragment resumes.
        CalberioApp.defaultTabKey = "community_person_center";
    }
}
