/*
 * Screen that shows paged chat history between two users, whose ids and filters come from a JSON
 * string passed in the launching intent. Each refresh resets the list to page 1. The first refresh
 * fetches a map of user profiles, and that result then starts the record request. Later refreshes
 * and load-more requests go straight to the records. All responses come back through
 * `onTaskResult`, which either replaces or appends records depending on the `refreshing` flag,
 * then rebinds the adapter. The search box and date picker set filter fields and restart the
 * refresh.
 */
package hk.calberio.kdg.tim;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.Logger;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

public class ConversationRecordDetailActivity extends BaseActivity implements View.OnClickListener {

    private String sendUserId;
    private String userId;
    private String message;
    /**
     * Null until a date is picked; it is passed to the record request together with `keyword`.
     */
    private String dateFilter;
    /**
     * Remembered so the date picker reopens on the last chosen day.
     */
    private Date selectedDate;
    private FullListView listView;
    private BaseAdapter adapter;


    /**
     * Load-more increments `page` before requesting, refresh resets it to 1, and `onTaskResult`
     * steps it back when a load-more gets no JSON result. Each request asks for `pageSize` rows.
     */
    private int page = 1, pageSize = 20;
    /**
     * All rows loaded so far; this is the array that is handed to the adapter.
     */
    private JSONArray records;
    /**
     * Profiles keyed by user id, fetched once. While it is null, a refresh fetches it before
     * asking for records.
     */
    private JSONObject userMaps;
    /**
     * True for a refresh, whose response replaces `records`; false for load-more, whose response
     * is appended.
     */
    private boolean refreshing;
    private View searchHead;
    private EditText searchEdit;
    private TextView searchBtn;
    /**
     * Null until the first search. Afterwards it keeps the last trimmed text, including an empty
     * one.
     */
    private String keyword;
    private TextView nullTv;
    private JSONObject intentData;
    /**
     * Empty unless the locale is Chinese; used as the year, month and day labels in the date
     * picker.
     */
    String yearUnit = "";
    String monthUnit = "";
    String dayUnit = "";

    /**
     * Turns one message element into one line of list text, chosen by `msgType`. A type that is
     * not listed returns an empty string. So does a text element whose content fails to parse,
     * because its `break` leads to the final return.
     */
    private String getMessageSummary(JSONObject data) {
        String type = data.optString("msgType");

        switch (type) {
            case "TIMTextElem":
                try {
                    // `msgContent` holds JSON encoded as a string, so it is parsed a second time.
                    JSONObject msgContent = new JSONObject(data.optString("msgContent"));
                    return msgContent.optString("text");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                break;
            case "TIMFaceElem":
                return getString(R.string.custom_emoji);
            case "TIMImageElem":
                return getString(R.string.picture_extra);
            case "TIMCustomElem":
                // The generic custom-message text stays in place unless the nested data parses and
                // names `user_ban`.
                String message = getString(R.string.custom_msg);

                try {
                    JSONObject msgContent = new JSONObject(data.optString("msgContent"));
                    // The custom payload's `data` field is another JSON string, which means a
                    // third level of parsing.
                    JSONObject extra = new JSONObject(msgContent.optString("data"));

                    if (extra.optString("businessID").equals("user_ban")) {
                        int banStatus = extra.optInt("banStatus");
                        // `banStatus` 1 shows the chat as ended; any other value, including a
                        // missing one, which `optInt` reads as 0, shows it as started.
                        if (banStatus == 1) {
                            message = "*" + getString(R.string.chats_ended) +"*";
                        } else {
                            message = "*" + getString(R.string.chats_started) +"*";
                        }
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }

                return message;
            case "TIMSoundElem":
                return getString(R.string.audio_extra);
            case "TIMVideoFileElem":
                return getString(R.string.video_extra);
            case "TIMFileElem":
                return getString(R.string.file_extra);

        }

        return "";
    }

    /**
     * Reads the launch parameters from the `data` extra. If it fails to parse, `intentData` and
     * the ids stay null, and `initView` then leaves the title unchanged.
     */
    private void parseIntentData() {
        if (UserSession.isChineseLocale(this)) {
            yearUnit = "年";
            monthUnit = "月";
            dayUnit = "日";
        }
        try {
            intentData = new JSONObject(getIntent().getStringExtra("data"));
            sendUserId = intentData.optString("sendUserId");
            userId = intentData.optString("userId");
            message = intentData.optString("message");
            Logger.log("s:"+sendUserId + "\nu:"+userId + "\nm:"+message);
        } catch (JSONException ex) {
            ex.printStackTrace();;
        }
    }

    /**
     * Must run after `initListView`, because it adds the header to `listView`. The keyboard search
     * action and the button share the same steps: hide the keyboard, take the trimmed text as
     * `keyword`, and restart the refresh.
     */
    private void initSearchHead() {
        searchHead = LayoutInflater.from(activityContext).inflate(R.layout.layout_search_im_head, null);
        searchEdit = searchHead.findViewById(R.id.search_edit);
        searchEdit.setHint(R.string.im_search_record);
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#ECECEC"), 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AndroidUtils.hideSoftInput(ConversationRecordDetailActivity.this);
                    keyword = searchEdit.getText().toString().trim();
                    listView.startRefresh();
                    return true;
                }
                return false;
            }
        });

        searchBtn = searchHead.findViewById(R.id.search_btn);
        searchBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 20));
        searchBtn.setOnClickListener(v -> {
            onSearchClick(v);
        });

        listView.addHeader(searchHead);

    }


    /**
     * Wires refresh and load-more to the request methods and builds the row adapter.
     */
    private void initListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                page = 1;
                // On the first refresh the user map is missing. That request's result then calls
                // `requestRecords`, so records always wait for profiles.
                if (userMaps == null) {
                    requestUserContext();
                } else {
                    requestRecords();
                }
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                // Moves to the next page before the request; `onTaskResult` undoes this if the
                // request fails.
                page++;
                requestRecords();
            }

            @Override
            public void onStateChanged(int newState) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        listView.setAdapter(adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View view, ViewGroup group) {
                // A recycled row view is reused, and only a null view inflates a new one.
                if (view == null) {
                    view = LayoutInflater.from(activityContext).inflate(R.layout.item_conversation_record_msg, null);
                }

                JSONObject data = dataArray.optJSONObject(position);

                TextView nameTv = view.findViewById(R.id.name_tv);
                TextView dateTv = view.findViewById(R.id.date_tv);
                ImageView head = view.findViewById(R.id.head_img);
                TextView messageTv = view.findViewById(R.id.message_tv);


                try {
                    // `msgBody` is a JSON array stored as a string, and only its first element is
                    // summarised.
                    JSONArray msg = new JSONArray(data.optString("msgBody"));
                    JSONObject firstData = msg.optJSONObject(0);
                    String messageStr = getMessageSummary(firstData);

                    messageTv.setText(messageStr);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }



                dateTv.setText(data.optString("createTime"));

                // Looks up the sender by the row's `sendUserId`. Records are only requested after
                // `userMaps` has been assigned.
                JSONObject user = userMaps.optJSONObject(data.optString("sendUserId"));
                if (user != null) {
                    ImageLoaderHelper.displayByType(user.optString("headImg"), head, 3);
                    nameTv.setText(user.optString("name"));
                }


                return view;
            }
        });
    }

    private void onSearchClick(View view) {
        AndroidUtils.hideSoftInput(this);
        keyword = searchEdit.getText().toString().trim();
        listView.startRefresh();
    }

    /**
     * Keeps the raw date for the picker and a formatted copy for the request, then reloads from
     * page 1.
     */
    private void onDateSelected(Date date, View v) {
        selectedDate = date;
        dateFilter = MiscUtils.formatDate(date);
        listView.startRefresh();
    }

    /**
     * Sends both participant ids as a JSON array string to fetch their profiles.
     */
    private void requestUserContext() {
        JSONArray users = new JSONArray();
        users.put(sendUserId);
        users.put(userId);

        HashMap<String, Object> params = UserSession.buildImUserMapsParams(users.toString());
        UserSession.getInstance(this).executeTask(params, this);


    }

    /**
     * Passes the current page and every filter. Filters not yet set go through as null.
     */
    private void requestRecords() {
        HashMap<String, Object> params = UserSession.buildImUserContextListParams(page, pageSize, sendUserId, userId, message, dateFilter, keyword);
        UserSession.getInstance(this).executeTask(params, this);


    }

    /**
     * Must run after `parseIntentData`. When `hasTitle` is false or missing, the title shows the
     * sender and receiver names; when it is true, it shows a generic history title.
     */
    private void initView() {
        nullTv = (TextView) findViewById(R.id.null_tv);





        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.date_img).setOnClickListener(this);

        if (intentData != null) {
            boolean hasTitle = intentData.optBoolean("hasTitle", false);
            if (!hasTitle) {
                TextView titleTv = findViewById(R.id.title_tv);
                titleTv.setText(getString(R.string.im_chat_to_chat,
                        intentData.optString("sendUserName"),
                        intentData.optString("userName")
                ));
            } else {
                TextView titleTv = findViewById(R.id.title_tv);
                titleTv.setText(R.string.history_record);

            }
        }
    }

    /**
     * Handles results for both request types. It first clears the loading dialog and the list's
     * refresh state, whatever the outcome.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        removeDialog(DIALOG_LOADING);
        listView.resetState();
        // A failed load-more rolls back the page increment, so the next load-more asks for the
        // same page again. A refresh does not need this, because it resets the page to 1.
        if (!(result instanceof JSONObject) && !refreshing) {
            page--;
        }

        if (result instanceof  Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }

        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        if (json == null) return;

        switch (type) {
            // The profile map is stored, then the first page of records is requested.
            case TaskType_IM_Get_User_Maps: {
                userMaps = json;
                requestRecords();
            }
            break;
            case TaskType_IM_User_Context_List: {
                JSONArray list = json.optJSONArray("list");

                if (refreshing) {
                    records = list;
                } else {
                    records = MiscUtils.mergeJsonArrays(records, list);
                }

                // A full page, for example 20 of 20 rows, may have more behind it, so load-more
                // stays enabled. A shorter page, such as 13 rows, or a missing list turns it off.
                if (list != null && list.length() == pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }

                // The empty-state text shows when nothing has been loaded, and this includes a
                // refresh that returned no list.
                if (records != null && records.length() > 0) {
                    nullTv.setVisibility(View.GONE);
                } else {
                    nullTv.setVisibility(View.VISIBLE);
                }

                adapter.setData(records);
            }
            break;
        }
    }

    /**
     * Opens a year/month/day picker set to the last chosen date, or today if none has been chosen.
     * Confirming a date calls `onDateSelected`.
     */
    public void showDatePicker() {
        MiscUtils.hideKeyboard(this);
        Calendar calendar = Calendar.getInstance();

        if (selectedDate != null) {
            calendar.setTime(selectedDate);
        }


        new TimePickerBuilder(this, (date, v) -> {
            onDateSelected(date, v);
        }).setType(new boolean[]{true, true, true, false, false, false})
                .setDate(calendar)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, null, null, null)
                .build().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.date_img:
                showDatePicker();
                break;
        }
    }

    /**
     * The order of calls matters: `initView` needs the intent data, and `initSearchHead` needs the
     * list view. `startRefresh` then triggers `onRefresh`, which starts the loading chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_record_detail);

        parseIntentData();
        initView();
        initListView();
        initSearchHead();

        listView.startRefresh();


    }
}
