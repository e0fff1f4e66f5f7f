package hk.talrolor.tim.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationListener;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.util.DateTimeUtil;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.util.ConversationUtils;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.Logger;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationFragment extends BaseFragment2 {
    private BaseAdapter adapter;
    private FullListView listView;
    private TextView emptyView;

    private boolean hasMore;
    private int page = 1;
    private int pageSize = 20;
    private JSONArray conversations;
    private JSONObject userInfoMap;
    private String chatIdPrefix;
    private Bundle chatArgs;
    private LoadingDialog loadingDialog;
    private V2TIMConversationListener conversationListener;

    public static ConversationFragment newInstance() {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private String buildMessageSummary(V2TIMMessage msg) {
        String result = "";
        try {
            switch (msg.getElemType()) {
                case V2TIMMessage.V2TIM_ELEM_TYPE_TEXT:
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("v2TIMMessage", msg);
                    result = (String) TUICore.callService("TUIChatService",
                            "getDisplayString", param);
                    break;
                case V2TIMMessage.V2TIM_ELEM_TYPE_FACE:
                    result = getString(R.string.custom_emoji);
                    break;
                case V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE:
                    result = getString(R.string.picture_extra);
                    break;
                case V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO:
                    result = getString(R.string.video_extra);
                    break;
                case V2TIMMessage.V2TIM_ELEM_TYPE_SOUND:
                    result = getString(R.string.audio_extra);
                    break;
                case V2TIMMessage.V2TIM_ELEM_TYPE_FILE:
                    result = getString(R.string.file_extra);
                    break;
                case V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM:
                    // 自定义消息数据

                    String dataString = new String(msg.getCustomElem().getData());

                    try {
                        JSONObject jsonObject = new JSONObject(dataString);
                        if (jsonObject.optString("businessID").equals("user_ban")) {
                            if (jsonObject.optInt("banStatus") == 1) {
                                result = "*" + getString(R.string.chats_ended) + "*";
                            } else {
                                result = "*" + getString(R.string.chats_started) + "*";
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void loadConversations() {
        conversations = null;
        V2TIMManager.getConversationManager().getConversationList(0, 100000, new V2TIMValueCallback<V2TIMConversationResult>() {
            @Override
            public void onSuccess(V2TIMConversationResult v2TIMConversationResult) {
                if (activity == null) {
                    return;
                }
                List<ConversationInfo> conversationsList = ConversationUtils.convertV2TIMConversationList(v2TIMConversationResult.getConversationList());

                for (int i = 0; i < conversationsList.size(); i++) {
                    ConversationInfo conversationInfo = conversationsList.get(i);
                        V2TIMConversation conversation = conversationInfo.getConversation();
                        V2TIMMessage lastMsg = conversation.getLastMessage();

                        try {
                            JSONObject object = new JSONObject();
                            if (lastMsg != null) {

                                object.put("message", buildMessageSummary(lastMsg));
                                object.put("timestamp", lastMsg.getTimestamp());
                            }

                            String userId = "";

                            if (lastMsg != null) {
                                userId = lastMsg.getUserID();
                            } else {
                                userId = conversationInfo.getId();
                            }


                            if (!TextUtils.isEmpty(userId)) {
                                userId = userId.substring(userId.indexOf("_") + 1, userId.length());
                                object.put("userId", userId);
                            }

                            object.put("conversationId", conversation.getConversationID());
                            object.put("isPinned", conversation.isPinned());
                            object.put("unreadCount", conversation.getUnreadCount());

                            if (conversations == null) {
                                conversations = new JSONArray();
                            }
                            conversations.put(object);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                }
                requestUserInfo(conversations);
            }

            @Override
            public void onError(int i, String s) {
                ToastUtils.showToastMessage("拉取失敗：" + s);
            }
        });
    }


    private void loadChatIdPrefix() {
        chatIdPrefix = TaskParams.getEnvironmentPrefix();
    }

    /**
     * 请求用戶信息
     */
    private void requestUserInfo(JSONArray dataArray) {
        JSONArray jsonArray = new JSONArray();

        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject data = dataArray.optJSONObject(i);
                String userId = data.optString("userId");
                jsonArray.put(userId);
            }
        }
        HashMap<String, Object> update = TaskParams.buildImUserMapsParams(jsonArray.toString());
        TaskParams.getInstance(activity).executeTask(update, ConversationFragment.this);
    }

    private void requestUserDetail(String userId) {
        loadingDialog.show();
        HashMap<String, Object> map = TaskParams.buildUserReplySettingParams(userId);
        TaskParams.getInstance(activity).executeTask(map, ConversationFragment.this);
    }

    private void confirmPinConversation(String conversationId, boolean isPinned) {
        showDialogMessage(isPinned ? "是否取消置顶?" : "是否置顶?", new MsgDialog.ConfirmCallback() {
            @Override
            public void onClick() {
                V2TIMManager.getConversationManager().pinConversation(conversationId, !isPinned, new V2TIMCallback() {
                    @Override
                    public void onError(int code, String desc) {
                        Logger.log("置顶失败" + desc);
                    }

                    @Override
                    public void onSuccess() {
                        Logger.log("置顶成功");
                        loadConversations();
                    }
                });
            }
        }, new MsgDialog.CancelCallback() {
            @Override
            public void onClick() {

            }
        });
    }

    private void initView() {

        loadingDialog = new LoadingDialog(activity);

        emptyView = rootView.findViewById(R.id.null_tv);
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int newState) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                loadConversations();
            }

            @Override
            public void onLoadMore() {

            }

        });
        adapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(ConversationFragment.this.activity).inflate(R.layout.item_conversation_list, null);
                }
                JSONObject dictionary = data.optJSONObject(position);

                ImageView headImg = view.findViewById(R.id.head_img);
                TextView nameTv = view.findViewById(R.id.name_tv);
                TextView classNoTv = view.findViewById(R.id.classno_tv);
                TextView identityTv = view.findViewById(R.id.identity_tv);
                TextView dateTv = view.findViewById(R.id.date_tv);
                TextView messageTv = view.findViewById(R.id.message_tv);
                TextView readDot = view.findViewById(R.id.read_dot);
                ImageView arrowImg = view.findViewById(R.id.arrow_img);

                if (dictionary.optBoolean("isPinned")) {
                    view.setBackgroundColor(Color.WHITE);
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }

                readDot.setBackground(ShapeDrawables.createRoundedDrawable(ConversationFragment.this.activity, Color.parseColor("#1c84ec"), 40));
                if (dictionary.optLong("timestamp") == 0) {
                    dateTv.setText("");
                } else {
                    dateTv.setText(DateTimeUtil.getTimeFormatText(new Date(dictionary.optLong("timestamp") * 1000)));
                }
                if (!TextUtils.isEmpty(dictionary.optString("message"))) {
                    messageTv.setText(dictionary.optString("message"));
                } else {
                    messageTv.setText(R.string.im_message_null);
                }
                if (dictionary.optInt("unreadCount") > 0) {
                    readDot.setVisibility(View.VISIBLE);
                    readDot.setText("" + dictionary.optInt("unreadCount"));
                    arrowImg.setVisibility(View.GONE);
                } else {
                    readDot.setVisibility(View.GONE);
                    arrowImg.setVisibility(View.VISIBLE);
                }

                JSONObject userInfo = userInfoMap.optJSONObject(dictionary.optString("userId"));

                if (userInfo != null) {

                    ImageLoaderHelper.displayByType(userInfo.optString("headImg"), headImg, 3);

                    nameTv.setText(userInfo.optString("name"));

                    classNoTv.setVisibility(View.VISIBLE);
                    identityTv.setVisibility(View.VISIBLE);

                    switch (userInfo.optInt("type")) {
                        case 1:
                            classNoTv.setVisibility(View.GONE);
                            identityTv.setText(R.string.account_set_teacher);
                            identityTv.setTextColor(Color.parseColor("#1890FF"));
                            break;
                        case 2:
                            classNoTv.setText(userInfo.optString("classShortName") + userInfo.optString("classNo"));
                            identityTv.setText(R.string.identify_student);
                            identityTv.setTextColor(Color.parseColor("#13C2C2"));
                            break;
                        case 3:
                            classNoTv.setText(userInfo.optString("classShortName") + userInfo.optString("classNo"));
                            identityTv.setText(R.string.identify_parent);
                            identityTv.setTextColor(Color.parseColor("#5790E5"));
                            break;
                        default:
                            classNoTv.setVisibility(View.GONE);
                            identityTv.setVisibility(View.GONE);
                            break;
                    }
                }
                TextView finalIdentityTv = identityTv;

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatArgs = new Bundle();

                        chatArgs.putInt("chatType", V2TIMConversation.V2TIM_C2C);
                        chatArgs.putString("chatId", chatIdPrefix + dictionary.optString("userId"));
                        chatArgs.putString("chatName", userInfo.optString("name"));
                        chatArgs.putString("class_no", userInfo.optString("classShortName") + userInfo.optString("classNo"));
                        chatArgs.putInt("user_type", userInfo.optInt("type"));
                        chatArgs.putString("user_img", userInfo.optString("headImg"));
                        chatArgs.putString("mine_img", TaskParams.getInstance(ConversationFragment.this.activity).getHeadImg());
                        chatArgs.putString("mine_name", TaskParams.getInstance(ConversationFragment.this.activity).getDisplayName());
                        chatArgs.putString("user_type_name", finalIdentityTv.getText().toString());
                        chatArgs.putInt("im_status", dictionary.optInt("imStatus"));
                        chatArgs.putInt("banStatus", userInfo.optInt("banStatus"));
                        chatArgs.putBoolean("is_manage", true);
                        chatArgs.putBoolean("isPinned", dictionary.optBoolean("isPinned"));
                        chatArgs.putBoolean("hasPinned", !TextUtils.isEmpty(dictionary.optString("message")));
                        chatArgs.putInt("im_push", userInfo.optInt("imPush"));

                        TUICore.startActivity("IMC2CChatActivity", chatArgs);
                    }
                });

                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    public void refreshList() {
        listView.startRefresh();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object obj) {
        super.onTaskResult(taskType, obj);

        loadingDialog.dismiss();
        listView.resetState();
        listView.setRemoreable(false);
        if (obj instanceof Error) {
            showMessage(((Error) obj).getMessage());
            return;
        }

        JSONObject resultObject = obj instanceof JSONObject ? (JSONObject) obj : null;

        if (resultObject == null) {
            return;
        }

        switch (taskType) {
            case TaskType_IM_Get_User_Maps:
                userInfoMap = resultObject;
                adapter.setData(conversations);
                break;

            case TaskType_IM_Get_User_Reply_Setting:

                if (chatArgs != null) {
                    chatArgs.putInt("im_push", isWithinReplyTime(resultObject) ? 1 : 2);
                    TUICore.startActivity("IMC2CChatActivity", chatArgs);
                }
                break;

            default:
                break;
        }
    }

    private boolean isWithinReplyTime(JSONObject data) {
        try {
            JSONArray weeksArray = new JSONArray(data.optString("weeks"));
            JSONArray hoursArray = new JSONArray(data.optString("hoursJson"));

            Calendar calendar = Calendar.getInstance();
            int currentDay = calendar.get(Calendar.DAY_OF_WEEK);

            boolean isAllowed = false;

            for (int i = 0; i < weeksArray.length(); i++) {
                if (currentDay == weeksArray.optInt(i)) {
                    isAllowed = true;
                }
            }

            if (isAllowed == false) {
                return false;
            }

            for (int i = 0; i < hoursArray.length(); i++) {
                JSONObject object = hoursArray.optJSONObject(i);
                String dateFormat = "HH:mm";
                DateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);

                Date startTime = simpleDateFormat.parse(object.optString("startTime"));
                Date endTime = simpleDateFormat.parse(object.optString("endTime"));
                Date curTime = simpleDateFormat.parse(MiscUtils.formatTime(new Date()));

                long startTimestamp = startTime.getTime();
                long endTimestamp = endTime.getTime();
                long curTimestamp = curTime.getTime();

                Logger.log("startTime=" + startTimestamp + "\n" + "endTime" + endTimestamp + "\n" + "curTime" + curTimestamp);

                if (curTimestamp >= startTimestamp && curTimestamp <= endTimestamp) {
                    return true;
                }
            }

            return false;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_conversation, null);
        loadChatIdPrefix();
        initView();
        setConversationListener();
        listView.startRefresh();
    }

    @Override
    public void onDestroy() {
        V2TIMManager.getConversationManager().removeConversationListener(conversationListener);
        super.onDestroy();
    }

    public void setConversationListener() {
        V2TIMManager.getConversationManager().addConversationListener(conversationListener = new V2TIMConversationListener() {
            @Override
            public void onSyncServerFinish() {

                super.onSyncServerFinish();
            }

            @Override
            public void onSyncServerStart() {

                super.onSyncServerStart();
            }

            @Override
            public void onSyncServerFailed() {

                super.onSyncServerFailed();
            }

            @Override
            public void onNewConversation(List<V2TIMConversation> conversationList) {

                super.onNewConversation(conversationList);

                if (userInfoMap != null) {

                    for (int i = 0; i < conversationList.size(); i++) {

                        String userId = conversationList.get(i).getUserID();

                        userId = userId.substring(userId.indexOf("_") + 1, userId.length());
                        JSONObject object = userInfoMap.optJSONObject(userId);

                        // 新会话的用户不在已缓存的信息中时，清空缓存以便重新请求
                        if (object == null) {
                            userInfoMap = null;
                        }
                    }
                }


                loadConversations();
            }

            @Override
            public void onConversationChanged(List<V2TIMConversation> conversationList) {

                super.onConversationChanged(conversationList);
                loadConversations();
            }

            @Override
            public void onTotalUnreadMessageCountChanged(long totalUnreadCount) {

                super.onTotalUnreadMessageCountChanged(totalUnreadCount);
            }

        });
    }
}
