/*
 * Searches chat contacts and local chat history for one keyword, and shows each as its own list
 * section of up to three rows. showLoadingDeferred starts two searches: a server task for matching
 * contacts, and the IM SDK's local message search. The local search turns each hit into a row
 * keyed by the peer's user id, then sends those rows to the server to fetch each peer's name,
 * class, role and avatar. onTaskResult handles both server replies, adding section titles and
 * "more" links before passing rows to the two adapters. Tapping a row opens a one-to-one chat, and
 * tapping "more" opens IMSearchMoreActivity for that section.
 */
package hk.calberio.kdg.tim;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMMessageSearchParam;
import com.tencent.imsdk.v2.V2TIMMessageSearchResult;
import com.tencent.imsdk.v2.V2TIMMessageSearchResultItem;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.util.DateTimeUtil;
import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollListView;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity so that replies to server tasks started through UserSession arrive in
 * onTaskResult, where the loading dialog is also removed.
 */
public class ImSearchActivity extends BaseActivity {

    private EditText searchEdit;
    private TextView searchBtn;
    private NoScrollListView userListView;
    private BaseAdapter userAdapter;
    /**
     * Contact rows from the latest server reply; each row is tagged with CELL_VIEW_TYPE 1 before
     * it reaches userAdapter.
     */
    private JSONArray userList;
    private NoScrollListView recordListView;
    private BaseAdapter recordAdapter;
    /**
     * Chat-record rows built by searchLocalMessages and then filled in place by the user-details
     * reply in onTaskResult. Both callbacks use this same array, so a new local search replaces
     * it.
     */
    private JSONArray recordList;
    /**
     * The trimmed search text. It is set from the intent or on each search, and read at click time
     * so a "more" link always passes the latest keyword.
     */
    private String keyword;
    /**
     * Passed through unchanged to the server search, to each record row, to opened chats and to
     * IMSearchMoreActivity.
     */
    private String messageId;
    /**
     * Prepended to a row's userId to form the chat id. For example, prefix "p" and userId "42"
     * give "p42".
     */
    private String chatIdPrefix;
    /**
     * Both are read from the intent only to be forwarded to opened chats and to the "more" page.
     */
    private String replyEndDate,replyConfigJson;

    /**
     * JSON key that marks which section a row belongs to: 1 for contacts and 2 for chat records.
     * The "more" handlers act only when it matches their section.
     */
    public static final String CELL_VIEW_TYPE = "CellViewType";
    /**
     * JSON key put only on a section's first row; its presence shows the section header above that
     * row.
     */
    public static final String ITEMS_TITLE = "items_title";
    /**
     * JSON key for the "more" link text; when present on the first row, the header shows a
     * tappable link.
     */
    public static final String ITEM_TITLE_MORE = "item_title_more";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must be read before initView, because initView checks keyword to decide
        // whether to search at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_search);
        this.readIntentExtras();
        this.initView();
    }

    /**
     * Any extra may be absent and then stays null. A null keyword simply means no search runs on
     * open.
     */
    private void readIntentExtras(){
        this.chatIdPrefix = UserSession.getEnvironmentPrefix();
        Intent intent = getIntent();
        this.keyword = intent.getStringExtra("keyword");
        this.messageId = intent.getStringExtra("messageId");
        this.replyEndDate = intent.getStringExtra("replyEndDate");
        this.replyConfigJson = intent.getStringExtra("replyConfigJson");
    }

    private void initView(){
        this.findViewById(R.id.back_btn).setOnClickListener((v)->{onBackClick(v);});
        this.searchEdit = this.findViewById(R.id.search_edit);
        this.searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#ECECEC"), 20));
        this.searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        this.searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        this.searchEdit.setOnEditorActionListener((v, actionId, event) -> {return onEditorAction(v, actionId, event);});

        this.searchBtn = this.findViewById(R.id.search_btn);
        this.searchBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 20));
        this.searchBtn.setOnClickListener((v)->{onSearchClick(v);});
        if(!TextUtils.isEmpty(this.keyword)){
            this.searchEdit.setText(keyword);
            // Starts both searches before the adapters exist. The results are handled in callbacks
            // that use userAdapter and recordAdapter, which the next two init calls create.
            this.showLoadingDeferred();
        }
        this.initUserList();
        this.initRecordList();
    }

    /**
     * Chat-record section. Rows show a peer merged from the user-details reply plus a one-line
     * summary of the matched messages.
     */
    private void initRecordList(){
        this.recordListView = this.findViewById(R.id.record_listview);
        this.recordAdapter = new BaseAdapter(this){
            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                // Reuses a recycled row when possible. Because of this, every branch below sets
                // each view's visibility explicitly, so no state is left over from an earlier row.
                if(view == null){
                    view = LayoutInflater.from(activityContext).inflate(R.layout.item_conversation_list,null);
                }
                final JSONObject b = dataList.optJSONObject(position);
                ImageView headImgView = view.findViewById(R.id.head_img);
                TextView nameTV = view.findViewById(R.id.name_tv);
                TextView classnoTV = view.findViewById(R.id.classno_tv);
                TextView identityTV = view.findViewById(R.id.identity_tv);
                TextView dateTV = view.findViewById(R.id.date_tv);
                TextView messageTV = view.findViewById(R.id.message_tv);
                TextView readDotTV = view.findViewById(R.id.read_dot);
                ImageView arrowImg = view.findViewById(R.id.arrow_img);
                View lineView = view.findViewById(R.id.line);
                lineView.setVisibility(View.GONE);

                LinearLayout headLayout = view.findViewById(R.id.item_title_layout);
                // Only the first row of a section carries ITEMS_TITLE, so a single inflated layout
                // serves as both section header and row.
                if(b.has(ITEMS_TITLE)){
                    headLayout.setVisibility(View.VISIBLE);
                    TextView headTv = view.findViewById(R.id.item_title_tv);
                    headTv.setText(b.optString(ITEMS_TITLE));
                    TextView itemMoreTV = view.findViewById(R.id.title_more_tv);
                    if(b.has(ITEM_TITLE_MORE)){
                        itemMoreTV.setVisibility(View.VISIBLE);
                        itemMoreTV.setText(b.optString(ITEM_TITLE_MORE));
                        itemMoreTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Records are tagged 2 in onTaskResult, so this opens the
                                // local-search "more" page. A row that found no matching user has
                                // no tag and its link does nothing.
                                if(b.optInt(CELL_VIEW_TYPE) == 2){
                                    Intent intent = new Intent(activityContext,IMSearchMoreActivity.class);
                                    intent.putExtra("pageType",IMSearchMoreActivity.PAGE_TYPE_LOCAL);
                                    intent.putExtra("keyword",getKeyword());
                                    intent.putExtra("messageId",getMessageId());
                                    intent.putExtra("replyEndDate", getReplyEndDate());
                                    intent.putExtra("replyConfigJson", getReplyConfigJson());
                                    startActivity(intent);
                                }
                            }
                        });
                    } else {
                        itemMoreTV.setVisibility(View.GONE);
                    }
                } else {
                    headLayout.setVisibility(View.GONE);
                }

                readDotTV.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1c84ec"),40));
                ImageLoaderHelper.displayByType(b.optString("headImg"),headImgView,3);
                nameTV.setText(b.optString("name"));

                // A missing timestamp reads as 0 and leaves the date blank. Otherwise the value is
                // in seconds and is scaled to milliseconds; for example, 60 becomes 60000.
                if(b.optLong("timestamp") == 0){
                    dateTV.setText("");
                } else {
                    dateTV.setText(DateTimeUtil.getTimeFormatText(new Date(b.optLong("timestamp")*1000)));
                }

                messageTV.setText(b.optString("message"));
                arrowImg.setVisibility(View.GONE);
                // Both labels are reset to visible first because the switch hides them for some
                // types, and a recycled view would otherwise stay hidden.
                classnoTV.setVisibility(View.VISIBLE);
                identityTV.setVisibility(View.VISIBLE);
                // The type decides the role label and colour. Types 2 and 3 also show the class
                // short name joined to the class number; for example, "4A" and "12" give "4A12".
                // Type 1 hides the class, and any other value hides both labels.
                switch (b.optInt("type")){
                    case 1:
                        classnoTV.setVisibility(View.GONE);
                        identityTV.setText(R.string.account_set_teacher);
                        identityTV.setTextColor(Color.parseColor("#1890FF"));
                        break;
                    case 2:
                        classnoTV.setText(b.optString("classShortName")+b.optString("classNo"));
                        identityTV.setText(R.string.identify_student);
                        identityTV.setTextColor(Color.parseColor("#13C2C2"));
                        break;
                    case 3:
                        classnoTV.setText(b.optString("classShortName")+b.optString("classNo"));
                        identityTV.setText(R.string.identify_parent);
                        identityTV.setTextColor(Color.parseColor("#5790E5"));
                        break;
                    default:
                        classnoTV.setVisibility(View.GONE);
                        identityTV.setVisibility(View.GONE);
                        break;
                }
                view.setOnClickListener((v)->{
                    openChat(b, identityTV, v);
                });

                return view;
            }

            // Builds the chat arguments from the row and the signed-in user, and opens the
            // one-to-one chat through TUICore. user_type_name is copied from the role label text
            // that getView just set.
            private void openChat(JSONObject b, TextView identifyTV, View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("chatType", 1);
                bundle.putString("chatId", getChatIdPrefix() + b.optString("userId"));
                bundle.putString("chatName", b.optString("name"));
                bundle.putString("message_id",getMessageId());
                bundle.putString("class_no", b.optString("classShortName")+ b.optString("classNo"));
                bundle.putInt("user_type", b.optInt("type"));
                bundle.putString("user_img", b.optString("headImg"));
                bundle.putString("mine_img", UserSession.getInstance(activityContext).getHeadImg());
                bundle.putString("mine_name", UserSession.getInstance(activityContext).getDisplayName());
                bundle.putString("user_type_name", identifyTV.getText().toString());
                bundle.putBoolean("is_talking", true);
                // imStatus and banStatus may have been stored as strings by onTaskResult; optInt
                // turns numeric strings back into ints, and anything else becomes 0.
                bundle.putInt("im_status", b.optInt("imStatus"));
                bundle.putInt("banStatus", b.optInt("banStatus"));
                bundle.putString("replyEndDate", getReplyEndDate());
                bundle.putString("replyConfigJson", getReplyConfigJson());
                bundle.putInt("im_push",b.optInt("imPush"));
                TUICore.startActivity("IMC2CChatActivity", bundle);
            }
        };
        this.recordListView.setAdapter(this.recordAdapter);
    }

    /**
     * Contact section. Its rows come straight from the server search reply and use the same layout
     * and binding as the record section.
     */
    private void initUserList(){
        this.userListView = this.findViewById(R.id.user_listview);
        this.userAdapter = new BaseAdapter(this){
            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                if(view == null){
                    view = LayoutInflater.from(activityContext).inflate(R.layout.item_conversation_list,null);
                }
                final JSONObject b = dataList.optJSONObject(position);
                ImageView headImgView = view.findViewById(R.id.head_img);
                TextView nameTV = view.findViewById(R.id.name_tv);
                TextView classnoTV = view.findViewById(R.id.classno_tv);
                TextView identityTV = view.findViewById(R.id.identity_tv);
                TextView dateTV = view.findViewById(R.id.date_tv);
                TextView messageTV = view.findViewById(R.id.message_tv);
                TextView readDotTV = view.findViewById(R.id.read_dot);
                ImageView arrowImg = view.findViewById(R.id.arrow_img);
                View lineView = view.findViewById(R.id.line);
                lineView.setVisibility(View.GONE);

                LinearLayout headLayout = view.findViewById(R.id.item_title_layout);
                if(b.has(ITEMS_TITLE)){
                    headLayout.setVisibility(View.VISIBLE);
                    TextView headTv = view.findViewById(R.id.item_title_tv);
                    headTv.setText(b.optString(ITEMS_TITLE));
                    TextView itemMoreTV = view.findViewById(R.id.title_more_tv);
                    if(b.has(ITEM_TITLE_MORE)){
                        itemMoreTV.setVisibility(View.VISIBLE);
                        itemMoreTV.setText(b.optString(ITEM_TITLE_MORE));
                        itemMoreTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Contact rows are tagged 1 in onTaskResult, so only those open
                                // the remote-search "more" page.
                                if(b.optInt(CELL_VIEW_TYPE) == 1){
                                    Intent intent = new Intent(activityContext,IMSearchMoreActivity.class);
                                    intent.putExtra("pageType",IMSearchMoreActivity.PAGE_TYPE_REMOTE);
                                    intent.putExtra("keyword",getKeyword());
                                    intent.putExtra("messageId",getMessageId());
                                    intent.putExtra("replyEndDate",getReplyEndDate());
                                    intent.putExtra("replyConfigJson",getReplyConfigJson());
                                    startActivity(intent);
                                }
                            }
                        });
                    } else {
                        itemMoreTV.setVisibility(View.GONE);
                    }
                } else {
                    headLayout.setVisibility(View.GONE);
                }

                readDotTV.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1c84ec"),40));
                ImageLoaderHelper.displayByType(b.optString("headImg"),headImgView,3);
                nameTV.setText(b.optString("name"));

                if(b.optLong("timestamp") == 0){
                    dateTV.setText("");
                } else {
                    dateTV.setText(DateTimeUtil.getTimeFormatText(new Date(b.optLong("timestamp")*1000)));
                }

                messageTV.setText(b.optString("message"));
                arrowImg.setVisibility(View.GONE);
                classnoTV.setVisibility(View.VISIBLE);
                identityTV.setVisibility(View.VISIBLE);
                switch (b.optInt("type")){
                    case 1:
                        classnoTV.setVisibility(View.GONE);
                        identityTV.setText(R.string.account_set_teacher);
                        identityTV.setTextColor(Color.parseColor("#1890FF"));
                        break;
                    case 2:
                        classnoTV.setText(b.optString("classShortName")+b.optString("classNo"));
                        identityTV.setText(R.string.identify_student);
                        identityTV.setTextColor(Color.parseColor("#13C2C2"));
                        break;
                    case 3:
                        classnoTV.setText(b.optString("classShortName")+b.optString("classNo"));
                        identityTV.setText(R.string.identify_parent);
                        identityTV.setTextColor(Color.parseColor("#5790E5"));
                        break;
                    default:
                        classnoTV.setVisibility(View.GONE);
                        identityTV.setVisibility(View.GONE);
                        break;
                }
                // Kept in a final local so the anonymous click listener can capture it.
                final TextView identifyTV = identityTV;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the same chat arguments as the record adapter's openChat, so both
                        // sections open chats the same way.
                        Bundle bundle = new Bundle();
                        bundle.putInt("chatType", 1);
                        bundle.putString("chatId", getChatIdPrefix() + b.optString("userId"));
                        bundle.putString("chatName", b.optString("name"));
                        bundle.putString("message_id",getMessageId());
                        bundle.putString("class_no", b.optString("classShortName")+ b.optString("classNo"));
                        bundle.putInt("user_type", b.optInt("type"));
                        bundle.putString("user_img", b.optString("headImg"));
                        bundle.putString("mine_img", UserSession.getInstance(activityContext).getHeadImg());
                        bundle.putString("mine_name", UserSession.getInstance(activityContext).getDisplayName());
                        bundle.putString("user_type_name", identifyTV.getText().toString());
                        bundle.putBoolean("is_talking", true);
                        bundle.putInt("im_status", b.optInt("imStatus"));
                        bundle.putInt("banStatus", b.optInt("banStatus"));
                        bundle.putString("replyEndDate", getReplyEndDate());
                        bundle.putString("replyConfigJson", getReplyConfigJson());
                        bundle.putInt("im_push",b.optInt("imPush"));
                        TUICore.startActivity("IMC2CChatActivity", bundle);
                    }
                });
                return view;
            }
        };
        this.userListView.setAdapter(this.userAdapter);
    }

    private void onBackClick(View v){
        this.finish();
    }

    /**
     * Returns true for the search key even when the text is blank, which consumes the action so
     * the keyboard does nothing more. Other actions return false and get default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event){
        if(actionId == EditorInfo.IME_ACTION_SEARCH){
            AndroidUtils.hideSoftInput(this);
            // Blank or whitespace-only input is ignored and the previous results stay on screen.
            if(TextUtils.isEmpty(this.searchEdit.getText().toString().trim())){
                return true;
            }
            this.keyword = this.searchEdit.getText().toString().trim();
            this.showLoadingDeferred();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rules as the keyboard search key: hide the keyboard, ignore blank input, and otherwise
     * store the trimmed keyword and run both searches.
     */
    private void onSearchClick(View v){
        AndroidUtils.hideSoftInput(this);
        if(TextUtils.isEmpty(this.searchEdit.getText().toString().trim())){
            return;
        }
        this.keyword = this.searchEdit.getText().toString().trim();
        this.showLoadingDeferred();
    }

    /**
     * Non-empty records cannot be shown yet, because they hold only userId and message. The whole
     * array is sent as a JSON string to fetch user details, and the adapter is filled later in
     * onTaskResult. An empty or null list is set directly, which clears the section.
     */
    private void showRecords(){
        if(this.recordList != null && this.recordList.length()!=0){
            this.requestUserDetails(this.recordList.toString());
        } else {
            this.recordAdapter.setData(this.recordList);
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // The dialog is removed on every reply, including errors, before the result type is
        // checked.
        this.removeDialog(DIALOG_LOADING);
        if(result instanceof Error){
            showSimpleMessage(((Error) result).getMessage());
            return;
        }
        JSONObject jb = null;
        if(result instanceof JSONObject){
            jb = (JSONObject) result;
        }
        // A reply that is neither an Error nor a JSONObject is ignored, and the lists keep their
        // old data.
        if(jb == null) return;
        switch (taskType){
            case TaskType_IM_User_List:
                JSONArray list = jb.optJSONArray("list");
                userList = list;
                // A null or empty list skips tagging, and the adapter receives it as is.
                if(list != null && list.length() > 0){
                    for (int i = 0; i < userList.length(); i++) {
                        try {
                            userList.optJSONObject(i).put(CELL_VIEW_TYPE,1);
                            if(i == 0){
                                userList.optJSONObject(i).put(ITEMS_TITLE,getString(R.string.im_contacts));
                                // The "more" link appears only when the server's total goes beyond
                                // three. For example, a total of 5 gives the first row both a
                                // title and a link, while a total of 3 gives a title only.
                                if(jb.optInt("total")>3){
                                    userList.optJSONObject(i).put(ITEM_TITLE_MORE,getString(R.string.im_contacts_more));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                this.userAdapter.setData(userList);
                break;
            case TaskType_IM_Get_Users:
                    // Merges user details into recordList, which searchLocalMessages set before it
                    // sent this request.
                    JSONArray userInfoData = jb.optJSONArray("list");
                    if(userInfoData != null && userInfoData.length()> 0){
                        for (int j = 0; j < userInfoData.length(); j++) {
                            // Every returned user is compared with every record, so several
                            // records for the same user all receive that user's details.
                            for (int i = 0; i < recordList.length(); i++) {
                                // Both ids are read with optInt. The record's userId is a string
                                // split from a conversation id, and optInt parses it when it is
                                // numeric.
                                if(userInfoData.optJSONObject(j).optInt("userId") == recordList.optJSONObject(i).optInt("userId")){
                                    try {
                                        JSONObject d = recordList.optJSONObject(i);
                                        d.put("name",userInfoData.optJSONObject(j).optString("name"));
                                        d.put("userId",userInfoData.optJSONObject(j).optString("userId"));
                                        d.put("classShortName",userInfoData.optJSONObject(j).optString("classShortName"));
                                        d.put("classNo",userInfoData.optJSONObject(j).optString("classNo"));
                                        d.put("type",userInfoData.optJSONObject(j).optInt("type"));
                                        d.put("headImg",userInfoData.optJSONObject(j).optString("headImg"));
                                        // imStatus and banStatus are stored as strings here; the
                                        // adapters read them back with optInt.
                                        d.put("imStatus",userInfoData.optJSONObject(j).optString("imStatus"));
                                        d.put("banStatus",userInfoData.optJSONObject(j).optString("banStatus"));
                                        d.put("timestamp",userInfoData.optJSONObject(j).optLong("timestamp"));
                                        d.put(CELL_VIEW_TYPE,2);
                                        // The section title goes only on record 0, and only once
                                        // that record matches a returned user. If record 0 matches
                                        // nothing, the section has no header.
                                        if(i == 0){
                                            d.put(ITEMS_TITLE,getString(R.string.im_chats));
                                            if(d.has(ITEM_TITLE_MORE)){
                                                d.put(ITEM_TITLE_MORE,d.optString(ITEM_TITLE_MORE));
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Runs even when the reply list is empty; records then show without names or
                    // roles.
                    this.recordAdapter.setData(recordList);
                break;
            default:break;
        }
    }
    /**
     * Despite the parameter name, showRecords passes the full serialized record array here. The
     * reply comes back to onTaskResult as TaskType_IM_Get_Users.
     */
    public void requestUserDetails(String userIds){
        HashMap<String, Object> taskParams = UserSession.buildImUsersParams(userIds);
        UserSession.getInstance(ImSearchActivity.this).executeTask(taskParams,this);
    }

    /**
     * The reply comes back to onTaskResult as TaskType_IM_User_List.
     */
    public void requestRemoteSearch(){
        HashMap<String, Object> taskParams = UserSession.buildImUserListParams(this.messageId,0,this.keyword,"",0,1,3);
        UserSession.getInstance(this).executeTask(taskParams,this);
    }

    public void searchLocalMessages() {
        List<String> keywordList = new ArrayList<>();
        keywordList.add(this.keyword);

        V2TIMMessageSearchParam param = new V2TIMMessageSearchParam();
        param.setKeywordList(keywordList);
        // Asks for the first page of three matches, which fills the preview section. The total
        // count is what decides the "more" link.
        param.setPageSize(3);
        param.setPageIndex(0);
        V2TIMManager.getMessageManager().searchLocalMessages(param, new V2TIMValueCallback<V2TIMMessageSearchResult>() {
            @Override
            public void onSuccess(V2TIMMessageSearchResult searchResult) {
                int recordTotal = searchResult.getTotalCount();
                // Replaced on each success, so rows from an earlier search are dropped before the
                // new ones are added.
                recordList = new JSONArray();
                List<V2TIMMessageSearchResultItem> resultItemList = searchResult.getMessageSearchResultItems();
                for (V2TIMMessageSearchResultItem resultItem : resultItemList) {
                    String conversationShortId = resultItem.getConversationID();
                    // userId stays null when the conversation id is empty. org.json's put with a
                    // null value then leaves the row without a userId, which optInt later reads as
                    // 0.
                    String userId = null;
                    // the third "_"-separated part of the conversation id is the peer's user id
                    if(!TextUtils.isEmpty(conversationShortId)) userId = conversationShortId.split("_")[2];
                    int messNum = resultItem.getMessageCount();
                    String mess = "";
                    List<V2TIMMessage> messList = resultItem.getMessageList();
                    // Several matching messages in one conversation collapse into a count summary.
                    // For example, a count of 4 gives "4 " followed by the chat-records string.
                    if(messNum > 1){
                        mess = messNum+" "+getString(R.string.chat_records);
                    }else {
                        V2TIMMessage messModel = messList.get(0);
                        // Each element type maps to a localized placeholder. Type 1 asks
                        // TUIChatService for the message's display string, and type 6 appends the
                        // file name. Any type not listed gives an empty summary.
                        switch (messModel.getElemType()){
                            case 1:
                                HashMap<String, Object> param = new HashMap<>();
                                param.put("v2TIMMessage",messModel);
                                mess = (String) TUICore.callService("TUIChatService","getDisplayString",param);
                                break;
                            case 2:
                                mess = getString(R.string.custom_msg);
                                break;
                            case 3:
                                mess = getString(R.string.picture_extra);
                                break;
                            case 4:
                                mess = getString(R.string.audio_extra);
                                break;
                            case 5:
                                mess = getString(R.string.video_extra);
                                break;
                            case 6:
                                mess = getString(R.string.file_extra)+" "+messModel.getFileElem().getFileName();
                                break;
                            case 8:
                                mess = getString(R.string.custom_emoji);
                                break;
                            default:
                                mess = "";
                                break;
                        }
                    }

                    JSONObject recordRow = new JSONObject();
                    try {
                        recordRow.put("userId",userId);
                        recordRow.put("message",mess);
                        // This is the activity's messageId from the intent, not an id taken from
                        // the matched message.
                        recordRow.put("messageId",messageId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordList.put(recordRow);
                }

                // The link is put on the first row before the user details are merged. The merge
                // step does not rewrite it, so it survives into the adapter.
                if(recordTotal > 3){
                    if(recordList != null && recordList.length()>0){
                        try {
                            recordList.optJSONObject(0).put(ITEM_TITLE_MORE,getString(R.string.im_chats_more));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                showRecords();
            }
            @Override
            public void onError(int code, String desc) {
                // On failure the section is cleared through the same path as an empty result.
                recordList = new JSONArray();
                showRecords();
            }
        });

    }

    @Override
    public void showLoadingDeferred() {
        this.requestRemoteSearch();
        this.searchLocalMessages();
    }

    /**
     * Package-private accessors read by the adapters' click handlers at click time, so they see
     * values from the most recent search.
     */
    String getKeyword() {
        return keyword;
    }

    String getMessageId() {
        return messageId;
    }

    String getChatIdPrefix() {
        return chatIdPrefix;
    }

    String getReplyConfigJson() {
        return replyConfigJson;
    }

    String getReplyEndDate() {
        return replyEndDate;
    }
}
