package hk.talrolor.tim.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.util.DateTimeUtil;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.tim.ImSearchActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListFragment extends BaseFragment2 {
    private FullListView listView;
    private BaseAdapter adapter;
    private JSONArray conversations;
    private boolean refreshing;
    private int page = 1;
    private int pageSize = 20;
    private TextView nullTv;
    private String messageId;
    private String groupId;
    private String userPrefix;
    private int userType;
    private View searchHeadView;
    private EditText searchEdit;
    private TextView searchButton;
    private String keyword;
    private String replyEndDate;
    private String replyConfigJson;
    private V2TIMConversationListener conversationListener;

    public static ConversationListFragment newInstance(String messageId,String groupId,int userType,String replyEndDate,String replyConfigJson) {
        ConversationListFragment fragment = new ConversationListFragment();
        Bundle args=new Bundle();
        args.putString("messageId", messageId);
        args.putString("groupId", groupId);
        args.putInt("userType", userType);
        args.putString("replyEndDate", replyEndDate);
        args.putString("replyConfigJson", replyConfigJson);
        fragment.setArguments(args);
        return fragment;
    }

    private String getMessageSummary(V2TIMMessage msg) {
        String res = "";
        switch (msg.getElemType()) {
            case V2TIMMessage.V2TIM_ELEM_TYPE_TEXT:
                HashMap<String,Object> param = new HashMap<>();
                param.put("v2TIMMessage",msg);
                // Text summaries come from the chat service. The result is cast, so that service
                // must return a String.
                res = (String)TUICore.callService("TUIChatService", "getDisplayString", param);
                break;
            case V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM:
                res = getString(R.string.custom_msg);
                // The payload bytes are decoded with the platform default charset. If the payload
                // is not JSON, the summary stays the generic custom-message label.
                String customData = new String(msg.getCustomElem().getData());
                try {
                    JSONObject customObj = new JSONObject(customData);
                    String businessID = customObj.optString("businessID");
                    // optString returns "" when businessID is missing, so this comparison needs no
                    // null check.
                    if (businessID.equals("user_ban")) {
                        int banStatus = customObj.optInt("banStatus");
                        // Only banStatus 1 counts as ended. 0, which includes a missing field, and
                        // any other value show as started.
                        if(banStatus==1){
                            res = "*" + getString(R.string.chats_ended) + "*";
                        }else{
                            res = "*" + getString(R.string.chats_started) + "*";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE:
                res = getString(R.string.picture_extra);
                break;
            case V2TIMMessage.V2TIM_ELEM_TYPE_SOUND:
                res = getString(R.string.audio_extra);
                break;
            case V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO:
                res = getString(R.string.video_extra);
                break;
            case V2TIMMessage.V2TIM_ELEM_TYPE_FILE:
                res = getString(R.string.file_extra);
                break;
            case V2TIMMessage.V2TIM_ELEM_TYPE_FACE:
                res = getString(R.string.custom_emoji);
                break;
            default:
                break;
        }
        return res;
    }

    private void initSearchHead() {
        // The header is inflated without a parent and then added to the list as its header.
        searchHeadView = LayoutInflater.from(activity).inflate(R.layout.layout_search_im_head, null);
        searchEdit = searchHeadView.findViewById(R.id.search_edit);
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#ECECEC"), 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    AndroidUtils.hideSoftInput(activity);
                    // Blank or all-space input only hides the keyboard. Returning true still
                    // consumes the search action.
                    if(TextUtils.isEmpty(searchEdit.getText().toString().trim())){
                        return true;
                    }
                    String keyword = searchEdit.getText().toString().trim();
                    Intent searchIntent = new Intent(activity, ImSearchActivity.class);
                    searchIntent.putExtra("keyword", keyword);
                    searchIntent.putExtra("messageId", messageId);
                    searchIntent.putExtra("replyConfigJson", replyConfigJson);
                    searchIntent.putExtra("replyEndDate", replyEndDate);
                    startActivity(searchIntent);
                    return true;
                }
                return false;
            }
        });
        searchButton = searchHeadView.findViewById(R.id.search_btn);
        searchButton.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 20));
        // The button runs the same checks and opens the same screen as the keyboard search action.
        searchButton.setOnClickListener(v -> onSearchClick(v));
        listView.addHeader(searchHeadView);
    }

    private void onSearchClick(View v){
        AndroidUtils.hideSoftInput(activity);
        if(TextUtils.isEmpty(searchEdit.getText().toString().trim())){
            return;
        }
        String keyword = searchEdit.getText().toString().trim();
        Intent searchIntent = new Intent(activity, ImSearchActivity.class);
        searchIntent.putExtra("messageId", messageId);
        searchIntent.putExtra("keyword", keyword);
        searchIntent.putExtra("replyConfigJson", replyConfigJson);
        searchIntent.putExtra("replyEndDate", replyEndDate);
        startActivity(searchIntent);
    }
    
    /**
     * refreshing is cleared so the next result is merged onto the current rows instead of
     * replacing them.
     */
    private void nextPage(){
        page++;
        refreshing = false;
        loadConversations();
    }

    private void initView() {
        nullTv = rootView.findViewById(R.id.null_tv);
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int newState) {

            }

            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
                nextPage();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        listView.setAdapter(adapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View layout;
                if (convertView == null) {
                    layout = LayoutInflater.from(activity).inflate(R.layout.item_conversation_list, null);
                } else {
                    layout = convertView;
                }
                JSONObject item = data.optJSONObject(position);
                ImageView headImg = layout.findViewById(R.id.head_img);
                TextView nameTv = layout.findViewById(R.id.name_tv);
                TextView classNoTv = layout.findViewById(R.id.classno_tv);
                TextView userTypeTv = layout.findViewById(R.id.identity_tv);
                TextView dateTv = layout.findViewById(R.id.date_tv);
                TextView messageTv = layout.findViewById(R.id.message_tv);
                TextView unreadTv = layout.findViewById(R.id.read_dot);
                ImageView arrowImg = layout.findViewById(R.id.arrow_img);
                unreadTv.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#1c84ec"), 40));
                ImageLoaderHelper.displayByType(item.optString("headImg"), headImg,3);
                nameTv.setText(item.optString("name"));
                // Rows with top == 1 get a white background. Every bind sets the background again,
                // so recycled rows do not keep the previous colour.
                if(item.optInt("top")==1){
                    layout.setBackgroundColor(Color.WHITE);
                }else{
                    layout.setBackgroundColor(Color.TRANSPARENT);
                }
                // A 0 timestamp means no last message was found, so the date is left blank.
                if(item.optLong("timestamp")==0){
                    dateTv.setText("");
                }else {
                    // The SDK timestamp is in seconds and Date expects milliseconds, so 1 becomes
                    // 1000.
                    dateTv.setText(DateTimeUtil.getTimeFormatText(new Date(item.optLong("timestamp") * 1000)));
                }
                if(!TextUtils.isEmpty(item.optString("message")))
                {
                    messageTv.setText(item.optString("message"));
                }else{
                    messageTv.setText(R.string.im_message_null);
                }
                if (item.optInt("unreadCount")>0) {
                    unreadTv.setVisibility(View.VISIBLE);
                    // The count is turned into a String first. setText(int) would treat the number
                    // as a resource id.
                    unreadTv.setText(item.optInt("unreadCount") + "");
                    arrowImg.setVisibility(View.GONE);
                }else {
                    unreadTv.setVisibility(View.GONE);
                    arrowImg.setVisibility(View.VISIBLE);

                }
                // Rows are recycled, so both labels are made visible again before the type decides
                // what to hide.
                classNoTv.setVisibility(View.VISIBLE);
                userTypeTv.setVisibility(View.VISIBLE);
                // Type 1 is shown with a teacher label, 2 with a student label and 3 with a parent
                // label. Other values hide both labels.
                switch (item.optInt("type")){
                    case 1:
                        classNoTv.setVisibility(View.GONE);
                        userTypeTv.setText(R.string.account_set_teacher);
                        userTypeTv.setTextColor(Color.parseColor("#1890FF"));
                        break;
                    case 2:
                        classNoTv.setText(item.optString("classShortName") + item.optString("classNo"));
                        userTypeTv.setText(R.string.identify_student);
                        userTypeTv.setTextColor(Color.parseColor("#13C2C2"));
                        break;
                    case 3:
                        classNoTv.setText(item.optString("classShortName") + item.optString("classNo"));
                        userTypeTv.setText(R.string.identify_parent);
                        userTypeTv.setTextColor(Color.parseColor("#5790E5"));
                        break;
                    default:
                        classNoTv.setVisibility(View.GONE);
                        userTypeTv.setVisibility(View.GONE);
                        break;
                }
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle param = new Bundle();
                        param.putInt("chatType", V2TIMConversation.V2TIM_C2C);
                        // The chat id uses the same userPrefix + userId form that the SDK
                        // conversations are matched against.
                        param.putString("chatId",userPrefix+item.optString("userId"));
                        param.putString("chatName",item.optString("name"));
                        param.putString("message_id",messageId);
                        param.putString("class_no",item.optString("classShortName") + item.optString("classNo"));
                        param.putInt("user_type",item.optInt("type"));
                        param.putString("user_img",item.optString("headImg"));
                        param.putString("mine_img",TaskParams.getInstance(activity).getHeadImg());
                        param.putString("mine_name",TaskParams.getInstance(activity).getDisplayName());
                        param.putString("user_type_name",userTypeTv.getText().toString());
                        param.putBoolean("is_talking", true);
                        param.putInt("im_status",item.optInt("imStatus"));
                        param.putInt("banStatus",item.optInt("banStatus"));
                        param.putString("replyEndDate",replyEndDate);
                        param.putString("replyConfigJson",replyConfigJson);
                        param.putInt("im_push",item.optInt("imPush"));
                        param.putBoolean("isPinned",item.optInt("top")==1);
                        // This is true whenever the row has a non-empty last-message summary.
                        param.putBoolean("hasPinned",!TextUtils.isEmpty(item.optString("message")));
                        TUICore.startActivity("IMC2CChatActivity", param);
                        // The read mark is sent with no callback, so its result is never handled
                        // here.
                        markUserRead(item.optString("userId"));
                    }
                });

                return layout;
            }
        });
        initSearchHead();
    }

    public void markUserRead(String userId){
        HashMap<String, Object> params = TaskParams.buildImMsgReadParams(messageId,userId);
        TaskParams taskParams = TaskParams.getInstance(activity);
        taskParams.executeTask(params, null);
    }

    public void loadConversations() {
        // The search box keeps its keyword local to the search screen, so pages and refreshes here
        // are sent without it.
        HashMap<String, Object> params = TaskParams.buildImUserListParams(messageId, 0,keyword,groupId,userType,page,pageSize);
        TaskParams taskParams = TaskParams.getInstance(activity);
        taskParams.executeTask(params, this);
    }

    public void setUserStatus(String userId,boolean pinned){
        // Pinning sends 1 and unpinning sends 2.
        HashMap<String, Object> params = TaskParams.buildImUserTopParams(userId,pinned?1:2);
        TaskParams taskParams = TaskParams.getInstance(activity);
        taskParams.executeTask(params, this);
    }

    public void loadUserInfo(String userId){
        HashMap<String, Object> params = TaskParams.buildImUserParams(messageId,userId);
        TaskParams taskParams = TaskParams.getInstance(activity);
        taskParams.executeTask(params, this);
    }

    /**
     * page is reset with the flag so the reload starts from the first page.
     */
    public void refresh(){
        page = 1;
        refreshing = true;
        loadConversations();
    }

    public void onConversationsUpdated(List<V2TIMConversation> conversationList) {
        // SDK listener callbacks can arrive after the fragment is detached. getMessageSummary
        // calls getString, which needs an attached fragment.
        if(getActivity()==null || getActivity().isFinishing() || !isAdded()){
            return;
        }
        if(conversationList==null || conversationList.size()==0) {
            return;
        }

        for(int j=0;j<conversationList.size();j++) {
            V2TIMConversation conversation = conversationList.get(j);
            String conversationId = conversation.getUserID();
            boolean conversationExist = false;
            if (conversations != null && conversations.length() > 0) {
                for (int i = 0; i < conversations.length(); i++) {
                    JSONObject item = conversations.optJSONObject(i);
                    // Rows hold the bare server userId, and the SDK user ID is userPrefix +
                    // userId, so both sides are compared in that form.
                    String id = userPrefix + item.optString("userId");
                    if (id.equals(conversationId)) {
                        conversationExist = true;
                        String message = "";
                        V2TIMMessage lastMsg = conversation.getLastMessage();
                        long timestamp = 0;
                        if (lastMsg != null) {
                            timestamp = lastMsg.getTimestamp();
                            V2TIMMessage msg = lastMsg;
                            message = getMessageSummary(msg);
                            // A user_ban custom message also updates the row's banStatus. The chat
                            // screen receives this value when the row is opened.
                            if(msg.getElemType()==V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM) {
                                String customData = new String(msg.getCustomElem().getData());
                                try {
                                    JSONObject customObj = new JSONObject(customData);
                                    String businessID = customObj.optString("businessID");
                                    if (businessID.equals("user_ban")) {
                                        int banStatus = customObj.optInt("banStatus");
                                        item.put("banStatus",banStatus);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        try {
                            item.put("message", message);
                            item.put("timestamp", timestamp);
                            item.put("unreadCount", conversation.getUnreadCount());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The item is changed in place before the reorder. Its new text shows even
                        // if insertConversation leaves the order alone.
                        insertConversation(item);
                    }
                }
            }
            // A conversation with no row in the list yet triggers a user lookup. The
            // TaskType_IM_Get_User result adds the row later.
            if (!conversationExist&&!TextUtils.isEmpty(conversationId)) {
                // The SDK user ID is taken to be a prefix, an underscore, then the server userId.
                // Everything up to and including the first underscore is dropped, so "ab_42" gives
                // "42". This is the same as substring(index + 1).
                int index = conversationId.indexOf("_");
                loadUserInfo(conversationId.substring(conversationId.substring(0, index).length() + 1, conversationId.length()));
            }
        }
    }

    public void fetchLastMessages(){
        // With no rows there is nothing to look up, so the adapter is given the empty list.
        if(conversations ==null || conversations.length()==0){
            adapter.updateData(conversations == null ? new JSONArray() : conversations);
            return;
        }
        List<String> userIDList  = new ArrayList<>();
        for(int i = 0; i< conversations.length(); i++){
            JSONObject item = conversations.optJSONObject(i);
            // The IM SDK names one-to-one conversations "c2c_" plus the user ID. The callback's
            // getUserID() returns the part without "c2c_".
            userIDList.add("c2c_"+userPrefix+item.optString("userId"));
        }
        V2TIMManager.getConversationManager().getConversationList(userIDList, new V2TIMValueCallback<List<V2TIMConversation>>() {
            @Override
            public void onSuccess(List<V2TIMConversation> conversationList){
                if(!isAdded()){
                    return;
                }
                if(conversationList!=null && conversationList.size()>0){
                    for(int j=0;j<conversationList.size();j++) {
                        V2TIMConversation conversation = conversationList.get(j);
                        String conversationId = conversation.getUserID();
                        for (int i = 0; i < conversations.length(); i++) {
                            JSONObject item = conversations.optJSONObject(i);
                            String id = userPrefix + item.optString("userId");
                            if (id.equals(conversationId)) {
                                String message = "";
                                V2TIMMessage lastMsg = conversation.getLastMessage();
                                long timestamp = 0;
                                if (lastMsg != null) {
                                    timestamp = lastMsg.getTimestamp();
                                    message = getMessageSummary(lastMsg);
                                }
                                try {
                                    conversations.optJSONObject(i).put("message", message);
                                    conversations.optJSONObject(i).put("timestamp", timestamp);
                                    conversations.optJSONObject(i).put("unreadCount", conversation.getUnreadCount());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // The list is shown on every outcome. Rows without a matching conversation
                    // keep the fields the server sent.
                    listView.resetState();
                    adapter.updateData(conversations);
                }else {
                    listView.resetState();
                    adapter.updateData(conversations);
                }
            }

            @Override
            public void onError(int code, String desc) {
                ToastUtils.showToastMessage("拉取失敗" + desc);
                listView.resetState();
                adapter.updateData(conversations);
            }
        });


    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object data) {
        super.onTaskResult(taskType, data);
        // The pull or load-more indicator is reset before any early return, so it stops on errors
        // and on non-JSON results too.
        listView.resetState();
        if (!(data instanceof JSONObject) && taskType == ApiTask.TaskType.TaskType_IM_User_List && !refreshing) {
            page--;
        }
        if (data instanceof Error) {
            Error error = (Error) data;
            showMessage(error.getMessage());
            return;
        }
        // Results that are neither an Error nor a JSONObject are ignored.
        JSONObject object = (data instanceof JSONObject) ? ((JSONObject) data) : null;
        if (object == null) {
            return;
        }
        switch (taskType) {
            case TaskType_IM_User_List:
                JSONArray list = object.optJSONArray("list");
                // refresh() sets refreshing, so the first page replaces the list. nextPage()
                // clears it, so later pages are merged onto the current rows.
                if (refreshing) {
                    conversations = list;
                } else {
                    conversations = MiscUtils.mergeJsonArrays(conversations, list);
                }
                // Only a full page allows another load-more. With 40 rows in total and pageSize
                // 20, page 3 returns 0 rows and then stops paging.
                if (list != null && list.length() == pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                // The adapter is only fed from fetchLastMessages, after the SDK fills in message,
                // timestamp and unreadCount for each row.
                fetchLastMessages();
                break;
            case TaskType_IM_Get_User:
                // The user detail may carry its id under "id" only. It is copied to "userId"
                // because matching, dedupe and chat opening all read that key.
                if(!object.has("userId")){
                    try {
                        object.put("userId",object.optString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String conversationId = "c2c_"+userPrefix +object.optString("userId");
                JSONObject item = object;
                V2TIMManager.getConversationManager().getConversation(conversationId,new V2TIMValueCallback<V2TIMConversation>(){
                    @Override
                    public void onSuccess(V2TIMConversation conversation) {
                        if(!isAdded()){
                            return;
                        }
                        String message = "";
                        V2TIMMessage lastMsg = conversation.getLastMessage();
                        long timestamp = 0;
                        if (lastMsg != null) {
                            timestamp = lastMsg.getTimestamp();
                            message = getMessageSummary(lastMsg);
                        }
                        try {
                            item.put("message", message);
                            item.put("timestamp",timestamp);
                            item.put("unreadCount", conversation.getUnreadCount());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(conversations==null){
                            conversations=new JSONArray();
                        }
                        // A looked-up user is appended before insertConversation runs. If an
                        // existing row is newer, the new row stays at the end.
                        conversations.put(item);
                        insertConversation(item);
                    }
                    @Override
                    public void onError(int code, String desc) {

                    }
                });
                break;
            case TaskType_IM_User_Top:
                // After a pin change the list is loaded again from page 1, so the pinned order is
                // rebuilt.
                listView.startRefresh();
                break;
        }
    }

    public void sortConversations(JSONArray conversations){
        if(conversations==null || conversations.length()==0){
            return;
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < conversations.length(); i++) {
            list.add(conversations.optJSONObject(i));
        }
        // 排序
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // Rows are sorted by descending timestamp. Collections.sort is stable, so rows
                // with equal timestamps keep their order.
                if(o1.optLong("timestamp")<o2.optLong("timestamp")){
                    return 1;
                }else if(o1.optLong("timestamp") == o2.optLong("timestamp")) {
                    return 0;
                }else{
                    return -1;
                }
            }
        });
        // The sorted rows replace the field, not the array passed in. The parameter has the same
        // name as the field.
        this.conversations = new JSONArray();
        for(int i=0;i<list.size();i++){
            this.conversations.put(list.get(i));
        }
    }

    public void insertConversation(JSONObject object){
        if(object==null){
            return;
        }
        if(conversations==null){
            conversations=new JSONArray();
        }
        boolean isTopNewest = false;
        for(int i=0;i<conversations.length();i++){
            JSONObject item = conversations.optJSONObject(i);
            // If any row is newer than the incoming one, the order is left unchanged and the list
            // is only redrawn.
            if(item.optLong("timestamp")>object.optLong("timestamp")){
                isTopNewest = true;
            }
        }
        if(isTopNewest){
            adapter.updateData(conversations);
            return;
        }
        JSONArray sortedConversations = new JSONArray();
        sortedConversations.put(object);
        for(int i=0;i<conversations.length();i++){
            // Rows with the same userId are dropped so the moved conversation appears only once,
            // at the front.
            if(!object.optString("userId").equals(conversations.optJSONObject(i).optString("userId"))){
                sortedConversations.put(conversations.optJSONObject(i));
            }
        }
        // Rows are split into pinned (top == 1) first, then the rest. Each group keeps its order,
        // so the newest unpinned row sits right after the pinned ones.
        JSONArray pinnedConversations = new JSONArray();
        for(int i=0;i<sortedConversations.length();i++){
            JSONObject item = sortedConversations.optJSONObject(i);
            if(item.optInt("top")==1){
                pinnedConversations.put(item);
            }
        }
        for(int i=0;i<sortedConversations.length();i++){
            JSONObject item = sortedConversations.optJSONObject(i);
            if(item.optInt("top")!=1){
                pinnedConversations.put(item);
            }
        }
        conversations = pinnedConversations;
        adapter.updateData(conversations);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootView must exist before initView looks up the list and empty views.
        rootView = (ViewGroup) View.inflate(
                activity, R.layout.fragment_conversation, null);
        // These keys match the ones written in newInstance.
        messageId = getArguments().getString("messageId");
        groupId = getArguments().getString("groupId");
        userType=getArguments().getInt("userType");
        replyEndDate= getArguments().getString("replyEndDate");
        replyConfigJson=getArguments().getString("replyConfigJson");
        userPrefix = TaskParams.getEnvironmentPrefix();
        initView();
        // Starting the refresh here triggers the first page load.
        listView.startRefresh();
        setConversationListener();
    }

    @Override
    public void onDestroy() {
        V2TIMManager.getConversationManager().removeConversationListener(conversationListener);
        super.onDestroy();
    }

    /**
     * New and changed conversations both go through onConversationsUpdated. The other callbacks
     * only call super.
     */
    public void setConversationListener(){
        V2TIMManager.getConversationManager().addConversationListener(conversationListener = new V2TIMConversationListener(){
            @Override
            public void onTotalUnreadMessageCountChanged(long totalUnreadCount) {
                super.onTotalUnreadMessageCountChanged(totalUnreadCount);
            }

            @Override
            public void onConversationChanged(List<V2TIMConversation> conversationList) {
                super.onConversationChanged(conversationList);
                onConversationsUpdated(conversationList);
            }

            @Override
            public void onNewConversation(List<V2TIMConversation> conversationList) {
                super.onNewConversation(conversationList);
                onConversationsUpdated(conversationList);
            }

            @Override
            public void onSyncServerStart() {
                super.onSyncServerStart();

            }

            @Override
            public void onSyncServerFinish() {
                super.onSyncServerFinish();

            }

            @Override
            public void onSyncServerFailed() {
                super.onSyncServerFailed();
            }
        });
    }
}
