/*
 * Loads and shows one category of push messages as a paged list. The category number given to
 * newInstance is stored in the arguments and turned into a message type and sub-type, which are
 * sent with each list request. Pull-to-refresh reloads page 1 and replaces the data, while
 * load-more asks for the next page and appends it. Every server reply returns through
 * onTaskResult, which updates the data and redraws it through showMessages. Marking a message read
 * is a second request, and its reply sets the local isRead flag so the unread dot disappears.
 */
package hk.calberio.kdg.community.message;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityNewMessageFragment extends BaseFragment2 {
    /**
     * Category numbers passed to newInstance; initTypeCodes maps each one to the request codes.
     */
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    public static final int TYPE_10 = 10;

    private FullListView listView;
    private CommunityNewMessageAdapter adapter;
    /**
     * Messages gathered across the loaded pages; replaced on refresh and appended to on load-more.
     */
    private JSONArray messages;
    private TextView emptyView;
    private String msgType;
    private String msgSubType;
    /**
     * Page to request next, starting at 1; onRefresh resets it, and onLoadMore increments it
     * before sending the request.
     */
    private int pageNum = 1;
    /**
     * Also serves as the threshold for more pages: a reply with at least this many items turns
     * load-more on.
     */
    private int pageSize = 10;
    /**
     * Decides whether a reply replaces or extends messages, and whether a failed list request
     * rolls pageNum back.
     */
    private boolean isRefreshing;
    private String pendingTag;
    /**
     * Id of the message whose read update is pending; it is matched against messages when the
     * reply arrives. A second tap before that reply overwrites it.
     */
    private String readMessageId;
    private int pageType;

    public CommunityNewMessageFragment() {
    }

    /**
     * Passes the category through the arguments bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static CommunityNewMessageFragment newInstance(int pageType) {
        CommunityNewMessageFragment fragment = new CommunityNewMessageFragment();
        Bundle args = new Bundle();
        args.putInt("page_type", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    private void initTypeCodes() {
        Bundle args = getArguments();
        // Falls back to TYPE_0 when the key is missing.
        pageType = args.getInt("page_type", CommunityNewMessageFragment.TYPE_0);

        // Example: TYPE_2 sends type "2" with sub-type "4". TYPE_0 sends empty strings for both,
        // and a value with no case leaves both fields null.
        switch (pageType) {
            case TYPE_0:
                msgType = "";
                msgSubType = "";
                break;

            case TYPE_1:
                msgType = "2";
                msgSubType = "9";
                break;

            case TYPE_2:
                msgType = "2";
                msgSubType = "4";
                break;

            case TYPE_3:
                msgType = "2";
                msgSubType = "6";
                break;

            case TYPE_4:
                msgType = "2";
                msgSubType = "5";
                break;

            case TYPE_5:
                msgType = "2";
                msgSubType = "1";
                break;

            case TYPE_6:
                msgType = "2";
                msgSubType = "2";
                break;

            case TYPE_7:
                msgType = "2";
                msgSubType = "7";
                break;

            case TYPE_8:
                msgType = "2";
                msgSubType = "8";
                break;

            case TYPE_9:
                msgType = "2";
                msgSubType = "99";
                break;

            case TYPE_10:
                msgType = "2";
                msgSubType = "12";
                break;
        }
    }

    private void initViews() {
        emptyView = rootView.findViewById(R.id.null_tv);
        listView = (FullListView) rootView.findViewById(R.id.listview);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        listView.setOnListener(new FullListView.FullListListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onRefresh() {
                // Refresh goes back to page 1, and its reply replaces messages.
                pageNum = 1;
                isRefreshing = true;
                loadData();
            }

            @Override
            public void onLoadMore() {
                // Load-more advances the page before the request; a failed reply moves it back.
                isRefreshing = false;
                pageNum += 1;
                loadData();
            }
        });

        adapter = new CommunityNewMessageAdapter(activity);
        adapter.setShowMore(false);
        adapter.setMessageListener(new CommunityNewMessageAdapter.MessageActionListener() {
            @Override
            public void onMessageAction(String messageId, String userId, String studentUserId) {
                // The read request is sent from here, and its reply is handled under
                // TaskType_Update_Msg_Read_Status.
                readMessageId = messageId;
                HashMap<String, Object> params = TaskParams.buildUpdateMsgReadStatusParams(messageId, userId, studentUserId);
                TaskParams.getInstance(activity).executeTask(params, CommunityNewMessageFragment.this);
            }
        });
        listView.setAdapter(adapter);
    }

    private void loadData() {
        // Uses the current pageNum and pageSize, so callers set pageNum before calling.
        HashMap<String, Object> params = TaskParams.getPushMessageListParams(msgType, msgSubType, "", pageNum, pageSize);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void showMessages(JSONArray data) {
        // A reply can arrive after the fragment is detached; drawing is skipped in that case.
        if (!isAdded())
            return;

        // The empty hint follows the data passed in: null or zero length shows it.
        if (data != null && data.length() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);

        JSONArray sectionArr = new JSONArray();
        try {
            // The TYPE_0 page splits messages into a today section and a history section by
            // comparing each create_time's formatted date with today's. Example: one message from
            // this morning and one from yesterday give two sections, with today first.
            if (pageType == CommunityNewMessageFragment.TYPE_0) {
                JSONArray todayArray = new JSONArray();
                for (int i = 0; data != null && i < data.length(); i++) {
                    if (MiscUtils.formatDate(MiscUtils.parseDateTime(data.optJSONObject(i).optString("create_time")))
                            .equals(MiscUtils.formatDate(new Date())))
                        todayArray.put(data.optJSONObject(i));
                }

                JSONArray historyArray = new JSONArray();
                for (int i = 0; data != null && i < data.length(); i++) {
                    if (!MiscUtils.formatDate(MiscUtils.parseDateTime(data.optJSONObject(i).optString("create_time")))
                            .equals(MiscUtils.formatDate(new Date())))
                        historyArray.put(data.optJSONObject(i));
                }

                // Empty sections are left out, so an empty reply produces an empty section array.
                if (todayArray.length() > 0) {
                    JSONObject todayObj = new JSONObject();
                    todayObj.put("name", getString(R.string.community_message_today));
                    todayObj.put("items", todayArray);
                    sectionArr.put(todayObj);
                }

                if (historyArray.length() > 0) {
                    JSONObject todayObj = new JSONObject();
                    todayObj.put("name", getString(R.string.community_message_history));
                    todayObj.put("items", historyArray);
                    sectionArr.put(todayObj);
                }
            } else {
                // Other categories get one unnamed section holding the messages field rather than
                // the data argument; every caller passes messages, so the two are the same.
                JSONObject todayObj = new JSONObject();
                todayObj.put("name", "");
                todayObj.put("items", messages);
                sectionArr.put(todayObj);
            }
        } catch (JSONException exp) {
            exp.printStackTrace();
        }

        adapter.setData(sectionArr);
    }

    @Override
    public void onTaskResult(TaskType type, Object result) {
        super.onTaskResult(type, result);
        dismissDialog(BaseActivity.DIALOG_LOADING);
        listView.resetState();
        // Any non-JSON reply to a load-more list request steps pageNum back, so the next load-more
        // asks for the same page again. This runs before the Error check, so failures are covered
        // too.
        if (!(result instanceof JSONObject) && type == TaskType.TaskType_Pushmsg_List && !isRefreshing)
            pageNum -= 1;

        // An error shows its message and stops here; the list keeps its current data.
        if (result instanceof Error) {
            Error exp = (Error) result;
            showMessage(exp.getMessage());
            return;
        }

        JSONObject responseObj = null;
        if (result instanceof JSONObject)
            responseObj = (JSONObject) result;

        switch (type) {
            case TaskType_Pushmsg_List: {
                if (responseObj != null) {
                    JSONArray messageArr = responseObj.optJSONArray("data");

                    // Refresh replaces the list; load-more merges the new page onto messages.
                    if (isRefreshing == true)
                        messages = messageArr;
                    else
                        messages = MiscUtils.mergeJsonArrays(messages, messageArr);

                    // Example with pageSize 10: a page of 10 items keeps load-more on, while 7
                    // items or no data array turns it off.
                    if (messageArr != null && messageArr.length() >= pageSize)
                        listView.setRemoreable(true);
                    else
                        listView.setRemoreable(false);

                    showMessages(messages);
                }
                break;
            }

            case TaskType_Update_Msg_Read_Status: {
                // Finds the message by readMessageId, sets its user's isRead to true in place, and
                // redraws the list, which hides that row's unread dot.
                for (int i = 0; i < messages.length(); i++) {
                    if (messages.optJSONObject(i).optString("id").equals(readMessageId)) {
                        try {
                            messages.optJSONObject(i).optJSONObject("user").put("isRead", true);
                            showMessages(messages);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built here in onCreate and kept in rootView, so initViews and the first
        // refresh can run before any view is attached.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_new_message, null);
        initTypeCodes();
        initViews();
        // Starts the list's refresh once the views and adapter exist.
        listView.startRefresh();
    }
}
