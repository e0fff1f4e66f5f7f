package hk.calberio.kdg.community.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.tips.TipsDetailPopUpActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message centre. Each refresh runs three list requests in a row: today, older unread, then older
 * read. It then shows them as three titled sections in one group.
 */
public class CommunityNewMessageActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleText;
    private ImageView headImage;
    private FullListView listView;
    private CommunityNewMessageAdapter adapter;
    /**
     * pageNum is shared by all three requests. A refresh resets it to 1, but load-more only pages
     * the read section.
     */
    private int pageNum = 1, pageSize = 10;
    private JSONArray readMessages, unreadMessages;
    private TextView moreButton;
    private TextView timeText, emptyText;
    private LinearLayout topLayout;
    private JSONArray todayMessages;
    private int requestType = 1;//1、当天；2、历史未读；3、历史已读
    /**
     * When true, the read result replaces the held read list. When false, it is appended as the
     * next page.
     */
    private boolean isRefreshing;
    private JSONArray pendingArray;
    /**
     * Only the last tapped message is tracked, so the read-status result always applies to the
     * most recent tap.
     */
    private String selectedMessageId;

    private void loadMessagesByDate() {
        HashMap<String, Object> params = UserSession.getPushMessageListParams("", "", MiscUtils.formatDate(new Date()), pageNum, pageSize);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * requestType is set before sending because the result handler uses it to choose the section.
     * Only one list request may be in flight at a time.
     */
    private void loadReadMessages() {
        requestType = 3;
        HashMap<String, Object> params = UserSession.getPushMessageListParams("", "", "", pageNum, pageSize);
        params.put("params_is_today", 2);
        params.put("params_is_read", 1);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void loadUnreadMessages() {
        requestType = 2;
        HashMap<String, Object> params = UserSession.getPushMessageListParams("", "", "", pageNum, pageSize);
        params.put("params_is_today", 2);
        params.put("params_is_read", 2);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void loadTodayMessages() {
        requestType = 1;
        HashMap<String, Object> params = UserSession.getPushMessageListParams("", "", MiscUtils.formatDate(new Date()), pageNum, pageSize);
        params.put("params_is_today", 1);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Rebuilds the whole list from the three held arrays. It runs after the read page arrives and
     * after each read-status update.
     */
    private void bindMessageSections(JSONArray result) {
        JSONArray array = new JSONArray();
        JSONArray list = new JSONArray();
        if (todayMessages != null && todayMessages.length() > 0) {
            for (int i = 0; i < todayMessages.length(); i++) {
                try {
                    if (i == 0) {
                        todayMessages.optJSONObject(i).put("CATE_TITLE_TAG", getString(R.string.community_msg_new));
                    } else {
                        // The arrays are kept and rebound many times, so the title is cleared on
                        // every row but the first. After a merge or an update, only one header
                        // then shows per section.
                        todayMessages.optJSONObject(i).put("CATE_TITLE_TAG", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                list.put(todayMessages.optJSONObject(i));
            }
        } else {
            // An empty section still gets one placeholder row marked CATE_NULL, so its title is
            // always shown.
            JSONObject empty = new JSONObject();
            try {
                empty.put("CATE_TITLE_TAG", getString(R.string.community_msg_new));
                empty.put("CATE_NULL", true);
                list.put(empty);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (unreadMessages != null && unreadMessages.length() > 0) {
            for (int i = 0; i < unreadMessages.length(); i++) {
                try {
                    if (i == 0) {
                        unreadMessages.optJSONObject(i).put("CATE_TITLE_TAG", getString(R.string.community_msg_unread));
                    } else {
                        unreadMessages.optJSONObject(i).put("CATE_TITLE_TAG", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                list.put(unreadMessages.optJSONObject(i));
            }
        } else {
            JSONObject empty = new JSONObject();
            try {
                empty.put("CATE_TITLE_TAG", getString(R.string.community_msg_unread));
                empty.put("CATE_NULL", true);
                list.put(empty);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (readMessages != null && readMessages.length() > 0) {
            for (int i = 0; i < readMessages.length(); i++) {
                try {
                    if (i == 0) {
                        readMessages.optJSONObject(i).put("CATE_TITLE_TAG", getString(R.string.community_msg_read));
                    } else {
                        readMessages.optJSONObject(i).put("CATE_TITLE_TAG", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                list.put(readMessages.optJSONObject(i));
            }
        } else {
            JSONObject empty = new JSONObject();
            try {
                empty.put("CATE_TITLE_TAG", getString(R.string.community_msg_read));
                empty.put("CATE_NULL", true);
                list.put(empty);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Everything goes into one group whose name is empty. The adapter then hides the group
        // header and shows its line instead.
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", "");
            obj.put("items", list);
            array.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.setData(array);
        if (list.length() > 0) {
            emptyText.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Calendar months start at 0, hence +1. Nothing is zero-padded, so a month or day below 10
        // prints as one digit.
        timeText.setText(year + "-" + (month + 1) + "-" + day);
    }

    private void initView() {
        emptyText = findViewById(R.id.null_tv);
        findViewById(R.id.btn_left).setOnClickListener(this);
        timeText = findViewById(R.id.time_tv);
        showCurrentDate();
        headImage = findViewById(R.id.head_img);
        moreButton = findViewById(R.id.head_btn_more);
        moreButton.setOnClickListener(this);
        topLayout = findViewById(R.id.top_layout);
        topLayout.setVisibility(View.GONE);
        ImageLoaderHelper
                .displayByType(UserSession.getInstance(this).getCurrentUser().optString("head_img"), headImage, 3);

        listView = findViewById(R.id.listview);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from page 1 and from the today request. Each step then
                // chains to the next in onTaskResult.
                pageNum = 1;
                isRefreshing = true;
                loadTodayMessages();
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onLoadMore() {
                isRefreshing = false;
                // Load-more fetches only the next page of read messages. The today and unread
                // sections keep what the last refresh loaded.
                pageNum++;
                loadReadMessages();
            }

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            }
        });

        adapter = new CommunityNewMessageAdapter(this);
        adapter.setMessageListener(new CommunityNewMessageAdapter.MessageActionListener() {
            @Override public void onMessageAction(String messageId, String type, String status) {
                selectedMessageId = messageId;
                HashMap<String, Object> params = UserSession.buildUpdateMsgReadStatusParams(messageId, type, status);
                UserSession.getInstance(activityContext).executeTask(params, CommunityNewMessageActivity.this);
            }
        });
        listView.setAdapter(adapter);
    }

    @Override public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        if (result instanceof Error) {
            listView.resetState();
            if (taskType == ApiTask.TaskType.TaskType_Pushmsg_List && !isRefreshing) {
                pageNum--;
            }
            showSimpleMessage(((Error) result).getMessage());
            return;
        } else {
            JSONObject dataObj = null;
            if (result instanceof JSONObject) {
                dataObj = (JSONObject) result;
            }
            switch (taskType) {
                case TaskType_Pushmsg_List:
                    if (dataObj != null) {
                        if (requestType == 1) {
                            todayMessages = dataObj.optJSONArray("data");
                            loadUnreadMessages();
                        } else if (requestType == 2) {
                            unreadMessages = dataObj.optJSONArray("data");
                            loadReadMessages();
                        } else if (requestType == 3) {
                            JSONArray array = dataObj.optJSONArray("data");
                            if (isRefreshing) {
                                readMessages = array;
                            } else {
                                readMessages = MiscUtils.mergeJsonArrays(readMessages, array);
                            }
                            listView.resetState();
                            // A full page suggests more may exist. With pageSize 10, 10 rows keep
                            // load-more on, while 7 rows turn it off.
                            if (array != null && array.length() >= pageSize) {
                                listView.setRemoreable(true);
                            } else {
                                listView.setRemoreable(false);
                            }
                            bindMessageSections(pendingArray);
                        }
                    }
                    break;

                case TaskType_Update_Msg_Read_Status:
                    // The tapped message is marked read locally, in both the today and the unread
                    // arrays. The read section is not searched.
                    if (todayMessages != null) {
                        for (int i = 0; i < todayMessages.length(); i++) {
                            if (todayMessages.optJSONObject(i).optString("id").equals(selectedMessageId)) {
                                try {
                                    todayMessages.optJSONObject(i).optJSONObject("user").put("isRead", true);
                                    bindMessageSections(pendingArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    if (unreadMessages != null) {
                        for (int i = 0; i < unreadMessages.length(); i++) {
                            if (unreadMessages.optJSONObject(i).optString("id").equals(selectedMessageId)) {
                                try {
                                    unreadMessages.optJSONObject(i).optJSONObject("user").put("isRead", true);
                                    bindMessageSections(pendingArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }



    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.head_btn_more:
                startActivity(new Intent(this, hk.calberio.kdg.community.message.CommunityNewMessageAllActivity.class));
                break;
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_new_message);
        initView();
        listView.startRefresh();
        TipsDetailPopUpActivity.show(this, "Message_Center");
    }

}
