/*
 * One fragment class serves several tabs, chosen through setTabType before onCreate; Type_Interest
 * is the default. The interest tab shows tag groups as colored chips that toggle checked on tap,
 * and submitTags sends the ids of the checked tags. Every other tab uses a FullListView with a
 * tab-specific adapter, paged by page and refreshing. For those tabs, showList replaces or merges
 * dataList and shows an empty message when nothing is left. On the follow tab, tapping an author
 * sends a follow request, and the result flips that item's "followed" flag and posts Event_Tags.
 * All requests report back to onTaskResult.
 */
package hk.calberio.kdg.daily;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.adapter.DailyArticleAdapter;
import hk.calberio.kdg.adapter.DailyAuthorAdapter;
import hk.calberio.kdg.adapter.DailyTopicAdapter;
import hk.calberio.kdg.community.ActivityCollectActivity;
import hk.calberio.kdg.community.adapter.ActivityClassListAdapter;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FlowLayout;
import hk.beldelix.widget.FlowLayout.FlowAdapter;
import hk.beldelix.widget.FlowLayout.FlowItem;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.FullListView.FullListListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyCollectFragment extends BaseFragment2 {

    public enum TabType {
        Type_Interest, Type_Follow, Type_Focus, Type_Collect, Type_Activity
    }

    /**
     * Read in onCreate, so it must be set before then. A null value becomes Type_Interest.
     */
    TabType tabType;

    JSONArray interestTags;

    boolean refreshing;

    FullListView listView;

    BaseAdapter listAdapter;

    int page = 1;

    JSONArray favUsers;

    BaseListAdapter favAdapter;

    /**
     * Index in dataList of the author whose follow request is pending. It is read when the follow
     * result arrives.
     */
    int clickedPosition;

    /**
     * Items shown in the list tabs. Refresh results replace it, and load-more results are merged
     * into it.
     */
    JSONArray dataList;

    @Override
    public void onTaskResult(TaskType type, Object result) {
        super.onTaskResult(type, result);

        if (activity == null) {
            return;
        }

        // Closes the loading dialog opened by loadInterestList, requestFollow or submitTags.
        activity.removeDialog(BaseActivity.DIALOG_LOADING);

        if (result instanceof Error) {
            showToast(((Error) result).getMessage());
        }

        if (listView != null)
            listView.resetState();

        JSONObject resultObject = null;
        if (result instanceof JSONObject) {
            resultObject = (JSONObject) result;
        }

        switch (type) {
            case TaskType_GetDailyAuthorListParams:
            case TaskType_GetDailyClassListParams:
            case TaskType_GetDailyFavArticleListParams: {
                if (resultObject != null) {
                    int total = resultObject.optInt("total");
                    JSONArray jsonArray = resultObject.optJSONArray("list");
                    showList(total, jsonArray);
                } else if (!refreshing) {
                    page--;
                }
                break;
            }
            case TaskType_GetDailyTagsParams:
                if (resultObject != null) {
                    interestTags = resultObject.optJSONArray("list");
                    buildInterestTags();
                }
                break;

            case TaskType_GetDailyFavUsersParams:
                if (resultObject != null) {
                    favUsers = resultObject.optJSONArray("data");
                    favAdapter.notifyDataSetChanged();
                }
                break;

            case TaskType_GetDailySubmitFavUserParams:
                // The follow state is flipped locally at clickedPosition and the list is redrawn,
                // instead of being reloaded from the server.
                if (resultObject != null && listAdapter != null && dataList != null && dataList.length() > 0) {
                    JSONObject item = dataList.optJSONObject(clickedPosition);
                    if (item != null) {
                        // "1" means followed, "2" means not followed
                        try {
                            item.put("followed", item.optString("followed").equalsIgnoreCase("1") ? "2" : "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    listAdapter.setData(dataList);
                    showToast(resultObject.optString("msg"));
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Tags, getClass()));
                }

                break;

            // Whatever the result, the tag change is announced and the hosting activity is closed.
            case TaskType_GetDailySubmitTagsParams:
                EventBus.getDefault().post(new EventMessage(EventType.Event_Tags, getClass()));
                activity.finish();
                break;

            case TaskOrMethod_Activity_Collect_Curriculum:
                if (resultObject != null) {
                    int total = resultObject.optInt("total");
                    JSONArray jsonArray = resultObject.optJSONArray("list");
                    showList(total, jsonArray);
                } else if (!refreshing) {
                    page--;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_daily_collect, null);

        if (tabType == null) {
            tabType = TabType.Type_Interest;
        }

        // Only the interest tab changes layout visibility here: it shows the tag panel and hides
        // the list.
        switch (tabType) {
            case Type_Interest:
                rootView.findViewById(R.id.fav_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.listView).setVisibility(View.GONE);
                loadInterestList();
                break;

            default:
                break;
        }

        setupList();
    }

    private void setupList() {
        // The interest tab has no list, so listView and listAdapter stay null for it.
        if (tabType == TabType.Type_Interest)
            return;

        listView = (FullListView) rootView.findViewById(R.id.listView);

        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Load-more stays off until a result's "total" shows that more items remain.
        listView.setRemoreable(false);

        listView.setOnListener(new FullListListener() {
            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onRefresh() {
                page = 1;
                loadByType(true);
            }

            @Override
            public void onLoadMore() {
                // Unlike refresh, load-more advances page before it sends the request.
                // onTaskResult rolls it back if the request fails.
                page++;
                loadByType(false);
            }

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
            }
        });

        // An adapter is chosen per list tab. The follow tab also routes author taps to
        // requestFollow.
        switch (tabType) {
            case Type_Follow:
                listAdapter = new DailyAuthorAdapter(activity);
                DailyAuthorAdapter authorAdapter = (DailyAuthorAdapter) listAdapter;
                authorAdapter.setItemClickListener(new DailyAuthorAdapter.OnAuthorClickListener() {
                    @Override
                    public void onItemClick(int position, View v) {
                        // The position is checked against dataList because the follow result later
                        // updates that same entry.
                        if (dataList == null || dataList.length() == 0) {
                            return;
                        }

                        JSONObject object = dataList.optJSONObject(position);
                        if (object == null) {
                            return;
                        }
                        String id = object.optString("id");
                        clickedPosition = position;
                        requestFollow(id);
                    }
                });
                break;
            case Type_Collect:
                listAdapter = new DailyArticleAdapter(activity);
                break;
            case Type_Focus:
                listAdapter = new DailyTopicAdapter(activity);
                break;
            case Type_Activity:
                listAdapter = new ActivityClassListAdapter(activity);
                break;
            default:
                break;
        }
        listView.setAdapter(listAdapter);
        listView.startRefresh();
    }

    private void buildInterestTags() {
        if (interestTags == null || interestTags.length() == 0) {
            return;
        }

        LinearLayout flow_layout = (LinearLayout) rootView.findViewById(R.id.layout_flow);
        flow_layout.removeAllViews();

        // Each tag group becomes one inflated view holding the group name and a FlowLayout of its
        // tags.
        for (int i = 0; i < interestTags.length(); i++) {
            JSONObject object = interestTags.optJSONObject(i);
            if (object == null) {
                continue;
            }

            View v = View.inflate(activity, R.layout.layout_daily_interest_item, null);

            ((TextView) v.findViewById(R.id.tv_tag_type)).setText(object.optString("name"));

            final JSONArray tags = object.optJSONArray("tags");
            final FlowLayout flowLayout = (FlowLayout) v.findViewById(R.id.flowlayout);
            flowLayout.setAdapter(new FlowAdapter() {
                @Override
                public int getCount() {
                    return tags == null ? 0 : tags.length();
                }

                @Override
                public FlowItem getItem(int index) {
                    final JSONObject object = tags.optJSONObject(index);

                    FlowItem item = new FlowItem();
                    int textColor = Color.parseColor("#969696");
                    int backgroundCornor = Color.parseColor("#E8E9E8");
                    int backgroundColor = Color.parseColor("#8EC03C");

                    // A tag with checked "1" is drawn as white text on green. Any other value is
                    // drawn as grey text on light grey.
                    boolean checked = object.optString("checked").equalsIgnoreCase("1");
                    item.textColor = checked ? Color.WHITE : textColor;
                    item.backgroundColor = checked ? backgroundColor : backgroundCornor;
                    item.text = object.optString("name");

                    return item;
                }

                @Override
                public void onItemClick(int index) {
                    JSONObject object = tags.optJSONObject(index);
                    // toggle between checked ("1") and unchecked ("2")
                    boolean checked = object.optString("checked").equalsIgnoreCase("1");
                    String value = checked ? "2" : "1";

                    try {
                        object.put("checked", value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Repopulates the chips so the toggled tag is redrawn in its new colors.
                    flowLayout.populateItems();

                    // Flags the hosting activity, whichever of these two types it is, that the tag
                    // selection was edited.
                    if (activity instanceof ActivityCollectActivity) {
                        ((ActivityCollectActivity) activity).fromDaily = true;
                    }
                    if (activity instanceof DailyCollectActivity) {
                        ((DailyCollectActivity) activity).tagsChanged = true;
                    }
                }
            });

            flowLayout.setCornerRadius(DensityUtils.dpToPx(activity, 10.0F));
            flowLayout.setPadding(DensityUtils.dpToPx(activity, 10.0F), DensityUtils.dpToPx(activity, 5.0F), DensityUtils.dpToPx(activity, 10.0F), DensityUtils.dpToPx(activity, 5.0F));
            flowLayout.populateItems();

            flow_layout.addView(v);
        }
    }

    private void loadFollowList() {
        HashMap<String, Object> params = TaskParams.buildDailyAuthorListParams(page, null, null, false, false);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void loadCollectList() {
        HashMap<String, Object> params = TaskParams.dailyFavArticleListParams(page, null, null, null, true);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void loadFocusList() {
        HashMap<String, Object> params = TaskParams.buildDailyClassListParams(page, null, null, true, false);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void loadInterestList() {
        ((BaseActivity) activity).showLoadingDialog(BaseActivity.DIALOG_LOADING);

        HashMap<String, Object> params = TaskParams.buildDailyTagsParams(false, true);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void loadActivityList() {
        HashMap<String, Object> params = TaskParams.buildCollectCurriculumActivityParams(page);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void requestFollow(String authorId) {
        forwardProgressToActivity(BaseActivity.DIALOG_LOADING);

        HashMap<String, Object> params = TaskParams.dailyFavSubmitUserParams(authorId);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void loadByType(boolean refreshing) {
        // Stored so that onTaskResult and showList know whether the result replaces or extends
        // dataList.
        this.refreshing = refreshing;

        switch (tabType) {
            case Type_Follow:
                loadFollowList();
                break;
            case Type_Focus:
                loadFocusList();
                break;
            case Type_Collect:
                loadCollectList();
                break;
            case Type_Activity:
                loadActivityList();
                break;
            default:
                break;
        }
    }

    /**
     * Replaces or extends dataList, sets load-more by comparing its length to total, and shows the
     * empty panel when it has no items. Example: 20 items held with total 20 disables load-more.
     */
    private void showList(int total, JSONArray list) {
        if (refreshing) {
            dataList = list;
        } else {
            dataList = MiscUtils.mergeJsonArrays(dataList, list);
        }

        if (dataList != null && dataList.length() < total) {
            listView.setRemoreable(true);

        } else {
            listView.setRemoreable(false);
        }

        if (dataList == null || dataList.length() == 0) {
            // The follow tab keeps the generic empty tip. The collect, activity and focus tabs put
            // their own content name into content_message_null.
            String message = getString(R.string.tip_null_collect);
            if (tabType == TabType.Type_Collect) {
                message = getString(R.string.content_message_null, getString(R.string.daily));
            }

            if (tabType == TabType.Type_Activity) {
                message = getString(R.string.content_message_null, getString(R.string.activity_course));
            }

            if (tabType == TabType.Type_Focus) {
                message = getString(R.string.content_message_null, getString(R.string.atopic));
            }
            ((TextView) rootView.findViewById(R.id.goods_null)).setText(message);
            rootView.findViewById(R.id.null_layout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.null_layout).setVisibility(View.GONE);
        }

        listAdapter.setData(dataList);
    }

    /**
     * Builds a comma-terminated id list from all tags whose checked value is "1". Example: checked
     * ids 3 and 7 give "3,7,". If no tag is checked, an empty string is still submitted.
     */
    public void submitTags() {
        if (interestTags==null || interestTags.length() == 0) {
            return;
        }

        String interests = "";

        for (int i = 0; i < interestTags.length(); i++) {
            JSONObject object = interestTags.optJSONObject(i);
            if (object == null) {
                continue;
            }

            JSONArray array = object.optJSONArray("tags");
            if (array == null || array.length() == 0) {
                continue;
            }

            for (int j = 0; j < array.length(); j++) {
                JSONObject item = array.optJSONObject(j);
                if (item.optString("checked").equalsIgnoreCase("1")) {
                    interests += item.optString("id") + ",";
                }
            }
        }
        forwardProgressToActivity(BaseActivity.DIALOG_LOADING);

        HashMap<String, Object> params = TaskParams.buildSubmitTagsParams(interests);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * Must be called before onCreate, because onCreate and setupList read tabType to pick the
     * layout and adapter.
     */
    public void setTabType(TabType t) {
        tabType = t;
    }
}
