/*
 * Shows one calendar event. The event id and date come from the launching intent, the detail is
 * requested, and the screen is filled from the returned JSON. Every request made here goes through
 * UserSession and reports back to onTaskResult, which acts on the task type: a detail result is
 * stored and rendered, a saved message triggers a fresh detail request, and a status toggle or a
 * delete shows a toast and closes the screen. The manage and add permissions in the detail decide
 * which header button, menu entries and send button appear. Each render also marks every listed
 * message as read.
 */
package hk.calberio.kdg.calendar;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.community.widget.NoScrollListView;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.KeyboardHeightWatcher;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the latest detail JSON and the flags derived from it, so later clicks and results can act
 * on the last render.
 */
public class CalendarDetailActivity extends BaseActivity {

    /**
     * Read from the intent extra "id". It identifies the event in the detail, status, delete and
     * message requests, and it is passed on to the copy screen.
     */
    private String eventId;
    /**
     * Read from the intent extra "date". It is sent with the detail request, and readers without
     * manage rights see it in the title.
     */
    private String eventDate;
    /**
     * Stays null until the first detail result arrives. renderDetail returns early while it is
     * null, and openMeetingUrl reads the meeting URL from it.
     */
    private JSONObject detail;
    private TextView titleView;
    private TextView calTitleView;
    private TextView dateView;
    private LinearLayout teacherLayout;
    LinearLayout rightLayout;
    private TextView selectUserView, typeView, subjectView, statusView, repeatTypeView, selectDateView;
    private ImageView copyImage;
    private TextView sendPushView;
    private NoScrollListView listView;
    private BaseAdapter adapter;
    /**
     * Stays null until the send button is first tapped. After that it points to the most recently
     * opened send dialog.
     */
    private CalSendPushDialog sendPushDialog;
    private TextView progressView;
    /**
     * All four flags are set in renderDetail. isEventActive also picks the direction of the status
     * toggle and the toast shown after it.
     */
    private boolean canManage, canAdd, isOnline, isEventActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_detail);
        // Must run before requestDetail, because the request parameters use eventId and eventDate.
        readIntentExtras();
        // Views and the adapter must exist before any detail result calls renderDetail.
        initView();
        requestDetail();
        trackEvent("","","enter_calendar_view","");
    }

    private void readIntentExtras() {
        Intent it = getIntent();
        eventId = it.getStringExtra("id");
        eventDate = it.getStringExtra("date");
    }

    private void initListView() {
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter = new BaseAdapter(this) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    // A row view is inflated only when no recycled view is passed in. Otherwise
                    // the recycled view is filled again with the data at position i.
                    view = LayoutInflater.from(activityContext).inflate(R.layout.item_cal_message_tip, null);
                }
                JSONObject json = data.optJSONObject(i);

                TextView dateTimeTv = view.findViewById(R.id.title_tv);
                TextView contentTv = view.findViewById(R.id.content_tv);
                View dotView = view.findViewById(R.id.dot_view);
                // The blue round dot is rebuilt on every bind. It marks an unread message.
                dotView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1C84EC"), 6));

                // The format string takes two arguments: the send time first, then the sender's
                // name.
                dateTimeTv.setText(String.format(getString(R.string.calendar_send_by), json.optString("datetime"), json.optString("sendUserName")));
                contentTv.setText(json.optString("content"));

                // The dot is shown only when the message has a user object whose isRead is false,
                // and hidden when isRead is true.
                if (json.optJSONObject("user") != null) {
                    if (json.optJSONObject("user").optBoolean("isRead")) {
                        dotView.setVisibility(View.GONE);
                    } else {
                        dotView.setVisibility(View.VISIBLE);
                    }
                }

                return view;
            }
        });
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(v -> onBackClick(v));
        titleView = findViewById(R.id.title_tv);
        rightLayout = findViewById(R.id.right_layout);
        rightLayout.setOnClickListener(v -> onMoreClick(v));
        calTitleView = findViewById(R.id.cal_title_tv);
        dateView = findViewById(R.id.date_tv);
        teacherLayout = findViewById(R.id.teacher_layout);
        selectUserView = findViewById(R.id.select_user_tv);
        typeView = findViewById(R.id.type_tv);
        subjectView = findViewById(R.id.subject_tv);
        statusView = findViewById(R.id.status_tv);
        repeatTypeView = findViewById(R.id.repeat_type_tv);
        selectDateView = findViewById(R.id.select_date_tv);
        copyImage = findViewById(R.id.copy_img);
        copyImage.setOnClickListener(v -> onCopyClick(v));
        sendPushView = findViewById(R.id.send_push_tv);
        sendPushView.setOnClickListener(v -> onSendPushClick(v));
        initListView();
        progressView = findViewById(R.id.progress_tv);

        findViewById(R.id.top_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#C2E2FF"), 8));
        selectDateView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDF0F5"), 8));
        listView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDF0F5"), 8));

        // init keyboard listener
        KeyboardHeightWatcher keyboardWatcher = new KeyboardHeightWatcher(findViewById(R.id.content_layout));
        // Only the hidden callback does anything: closing the keyboard also closes an open send
        // dialog. The null check is needed because that dialog exists only after the first send
        // tap.
        keyboardWatcher.addListener(new KeyboardHeightWatcher.OnKeyboardChangeListener() {
            @Override
            public void onShown(int keyboardHeight) {

            }

            @Override
            public void onHidden() {
                if (sendPushDialog !=null && sendPushDialog.isShowing()) {
                    sendPushDialog.dismiss();
                }
            }
        });
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onMoreClick(View view) {
        showManageMenu();
    }

    private void onCopyClick(View view) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies whatever text the meeting or date box shows. When that text is empty, nothing is
        // copied and no toast appears.
        String str = selectDateView.getText().toString();
        if (cm != null && !TextUtils.isEmpty(str)) {
            ClipData myClip = ClipData.newPlainText("message", str);
            cm.setPrimaryClip(myClip);

            ToastUtils.showToastMessage(getResources().getString(R.string.copy_success_tip));
        }
    }

    private void onSendPushClick(View view) {
        showSendDialog();
    }

    private void openMeetingUrl(int progress, View v) {
        // Only progress 0 and 1, the states shown as "enter online class", open the link. Any
        // other value makes the click do nothing.
        if (progress == 1 || progress == 0) {
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                // If the detail has no meeting object, optJSONObject returns null and this line
                // throws. The exception is caught below, and an invalid-address toast is shown, as
                // it is for a URL that no app can open.
                Uri content_url = Uri.parse(detail.optJSONObject("meeting").optString("meetingUrl"));
                intent.setData(content_url);
                activityContext.startActivity(intent);

            } catch (Exception e) {
                ToastUtils.showToastMessage(getString(R.string.url_invalid_address));
                e.printStackTrace();
            }
        }


    }

    /**
     * Handles the menu picks: cancel closes the menu, copy opens the add screen with this event's
     * id, stop toggles the status, and delete asks for confirmation first.
     */
    private void handleMenuItem(CommonBottomMenuDialog dialog, int itemId) {
        switch (itemId) {
            case R.id.dialog_cancel:
                dialog.dismissDialog();
                break;
            case R.id.dialog_copy: {
                Intent intent = new Intent(activityContext, CalendarAddActivity.class);
                intent.putExtra("id", eventId);
                startActivity(intent);
            }
            break;
            case R.id.dialog_stop:
                requestToggleStatus();
                break;
            case R.id.dialog_delete:
                // The delete request is sent only after the user confirms. Cancelling does
                // nothing.
                showMsgDialog(getString(R.string.calendar_tips18), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        requestDelete();
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {

                    }
                });
                break;
        }
    }

    private void onSendMessageClick(View view) {
        // Empty text shows a tip and keeps the dialog open, so the user can keep typing.
        if (TextUtils.isEmpty(sendPushDialog.getText())) {
            ToastUtils.showToastMessage(getString(R.string.calendar_tips17));
            return;
        }
        // The text is read before dismiss is called, while the dialog still holds it.
        sendMessage(sendPushDialog.getText());
        sendPushDialog.dismiss();
    }

    /**
     * A successful result arrives as TaskType_Calendar_Delete, and onTaskResult then closes the
     * screen.
     */
    private void requestDelete() {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildCalendarDeleteParams(eventId);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void sendMessage(String text) {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildCalendarMessageSaveParams(text, eventId);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * No loading dialog is shown here. onTaskResult has no case for this result, so it only clears
     * the loading dialog or shows an error.
     */
    private void markMessagesRead(String ids) {
        HashMap<String, Object> params = UserSession.buildPushMsgReadStatusParams(ids);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void requestToggleStatus() {
        showLoadingDialog(DIALOG_LOADING);
        // Sends the opposite of the current status, where 1 means active as in renderDetail. An
        // active event sends 0 to pause it, and an inactive event sends 1 to start it.
        HashMap<String, Object> params = UserSession.buildCalendarStatusParams(eventId, isEventActive ? 0 : 1);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void renderDetail() {
        if (detail == null) {
            return;
        }

        // The "manage" field may be a plain boolean or an object. If it is an object, optBoolean
        // gives false here, and the object's view and add fields are used instead. If it is a
        // plain boolean, canAdd keeps its earlier value, which starts as false.
        canManage = detail.optBoolean("manage");
        JSONObject manageJSON = detail.optJSONObject("manage");
        if (manageJSON != null) {
            canManage = manageJSON.optBoolean("view");
            canAdd = manageJSON.optBoolean("add");
        }
        // The header button is hidden only when the user may neither manage nor add.
        if (!canManage && !canAdd) {
            rightLayout.setVisibility(View.GONE);
        } else {
            rightLayout.setVisibility(View.VISIBLE);
        }
        if (canManage) {
            titleView.setText(R.string.calendar_event_manage);
        } else {
            // Readers without manage rights see the date from the intent before the event label,
            // instead of the manage title.
            titleView.setText(eventDate + " " + getString(R.string.calendar_event));
        }

        findViewById(R.id.scroll_layout).setVisibility(View.VISIBLE);
        isOnline = detail.optInt("online") == 1;
        isEventActive = detail.optInt("status") == 1;
        calTitleView.setText(detail.optString("title"));
        selectUserView.setText(detail.optString("selectObjectDes"));
        // Each host gets an equal share of the screen width, minus 32dp. For example, a 1080px
        // screen, 3 hosts and a density of 3 give 360 - 96 = 264px each. With no hosts the loop
        // never runs, so there is no division.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        // The host row is cleared first, because a detail request after sending a message renders
        // again and would otherwise add the hosts twice.
        teacherLayout.removeAllViews();

        JSONArray hostJA = detail.optJSONArray("hostUserList");
        if (hostJA != null) {
            for (int i = 0; i < hostJA.length(); i++) {
                View host = LayoutInflater.from(activityContext).inflate(R.layout.layout_cal_detail_host, null);
                host.setLayoutParams(new LinearLayout.LayoutParams(width / hostJA.length() - DensityUtils.dp2px(activityContext, 32.0F), LinearLayout.LayoutParams.WRAP_CONTENT));
                ImageView headImg = host.findViewById(R.id.head_img);
                TextView nameTv = host.findViewById(R.id.name_tv);
                JSONObject jo = hostJA.optJSONObject(i);
                ImageLoaderHelper.displayByType(jo.optString("headImg"), headImg, 3);
                nameTv.setText(jo.optString("name"));
                teacherLayout.addView(host);
            }
        }

        subjectView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#E5E9EE"), 50));
        subjectView.setText(detail.optString("subjectName"));

        // online == 1 selects the orange online-class badge. Any other value selects the green
        // face-to-face badge.
        if (isOnline) {
            typeView.setText(R.string.calendar_online_class);
            typeView.setTextColor(Color.parseColor("#FF7F28"));
            typeView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#FFF2EA"), 50));

        } else {
            typeView.setText(R.string.calendar_face);
            typeView.setTextColor(Color.parseColor("#7EB900"));
            typeView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#F5FCE8"), 50));
        }

        // The grey status label is shown only for events whose status is not 1.
        if (isEventActive) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            statusView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#CCCCCC"), 50));
        }

        if (canManage) {
            // For managers the date line follows repeatType: 1 shows all-day or the time range, 2
            // shows multi-day, 3 shows repeating. Any other value leaves the line unchanged.
            switch (detail.optInt("repeatType")) {
                case 1: // single
                    if (detail.optInt("allDay") == 1) {
                        dateView.setText(R.string.calendar_all_day);
                    } else {
                        dateView.setText(detail.optString("startTime") + "-" + detail.optString("endTime"));
                    }
                    break;
                case 2: // multi day
                    dateView.setText(R.string.calendar_multi_day);
                    break;
                case 3: // repeating
                    dateView.setText(R.string.calendar_repeating);
                    break;
            }
        } else {
            // For other readers, an online event always shows its time range, and an offline event
            // shows all-day when allDay is 1.
            if (isOnline) {
                dateView.setText(detail.optString("startTime") + "-" + detail.optString("endTime"));
            } else {
                if (detail.optInt("allDay") == 1) {
                    dateView.setText(R.string.calendar_all_day);
                } else {
                    dateView.setText(detail.optString("startTime") + "-" + detail.optString("endTime"));
                }
            }
        }

        if (isOnline) {
            repeatTypeView.setText(R.string.calendar_class_meeting);
            copyImage.setVisibility(View.VISIBLE);
            JSONObject meeting = detail.optJSONObject("meeting");
            // The meeting text fills the box that the copy icon copies from. Without a meeting
            // object the box is left empty.
            selectDateView.setText(meeting != null ? meeting.optString("text") : "");
            progressView.setVisibility(View.VISIBLE);
            // A missing progress reads as 0 and shows the enter button. -1 means not started, 2
            // means ended, and any value outside -1 to 2 hides the button.
            int progress = detail.optInt("progress");
            switch (progress) {
                case -1:
                    progressView.setText(R.string.calendar_no_start);
                    progressView.setTextColor(Color.parseColor("#646464"));
                    progressView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDF0F5"), 50));
                    break;
                case 0:
                case 1:
                    progressView.setText(R.string.calendar_enter_online_class);
                    progressView.setTextColor(Color.WHITE);
                    progressView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1C84EC"), 50));
                    break;
                case 2:
                    progressView.setText(R.string.calendar_ended);
                    progressView.setTextColor(Color.parseColor("#646464"));
                    progressView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDF0F5"), 50));
                    break;
                default:
                    progressView.setVisibility(View.GONE);
                    break;

            }

            // The listener is set for every progress value. openMeetingUrl then ignores the values
            // it cannot open.
            progressView.setOnClickListener(v -> openMeetingUrl(progress, v));
        } else {
            repeatTypeView.setText(R.string.calendar_event_detail);
            copyImage.setVisibility(View.GONE);
            selectDateView.setText(detail.optString("selectDateText"));
            progressView.setVisibility(View.GONE);
        }

        // The adapter gets the message array, and every message id is sent back as a JSON array
        // string, such as "[12,15]". Each render sends the read marks again.
        JSONArray messageJA = detail.optJSONArray("messageList");
        if (messageJA != null && messageJA.length() > 0) {
            listView.setVisibility(View.VISIBLE);
            adapter.setData(messageJA);
            JSONArray ids = new JSONArray();
            for (int i = 0; i < messageJA.length(); i++) {
                ids.put(messageJA.optJSONObject(i).optInt("id"));
            }

            //update msg status read
            markMessagesRead(ids.toString());


        } else {
            listView.setVisibility(View.GONE);
        }

        // The send button depends only on canManage. rightLayout also stays visible when only
        // canAdd is set, so the copy action can be reached.
        if (canManage) {
            rightLayout.setVisibility(View.VISIBLE);
            sendPushView.setVisibility(View.VISIBLE);
        } else {
            // Gives the same outcome as the earlier visibility check: without manage rights, the
            // header stays only when the user may add.
            rightLayout.setVisibility(canAdd ? View.VISIBLE : View.GONE);
            sendPushView.setVisibility(View.GONE);
        }
    }

    /**
     * A new menu is built on each open. The stop entry's label follows isEventActive, copy is
     * hidden without add rights, and stop and delete are hidden without manage rights.
     */
    private void showManageMenu() {
        CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(this, R.layout.dialog_cal_manage);
        TextView stopView = (TextView) dialog.getDialog().findViewById(R.id.dialog_stop);
        if (isEventActive) {
            stopView.setText(R.string.calendar_pause_event);
        } else {
            stopView.setText(R.string.calendar_start_event);
        }
        if (!canAdd) {
            dialog.getDialog().findViewById(R.id.dialog_copy).setVisibility(View.GONE);
        }
        if (!canManage) {
            dialog.getDialog().findViewById(R.id.dialog_stop).setVisibility(View.GONE);
            dialog.getDialog().findViewById(R.id.dialog_delete).setVisibility(View.GONE);
        }
        dialog.setMenuListener(resid -> handleMenuItem(dialog, resid));
        dialog.show();
    }

    private void showSendDialog() {
        // Each tap replaces the earlier dialog reference, so the keyboard listener and the send
        // handler act only on the newest dialog.
        sendPushDialog = new CalSendPushDialog(this);
        sendPushDialog.setSendClickListener(v -> onSendMessageClick(v));
        sendPushDialog.show();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object obj) {
        super.onTaskResult(taskType, obj);

        // The loading dialog is cleared for every result, including the read-status call, which
        // never showed one.
        removeDialog(DIALOG_LOADING);

        // An Error result shows its message and ends handling. A result that is neither an Error
        // nor a JSONObject is ignored.
        if (obj instanceof Error) {
            Error e = (Error) obj;
            showSimpleMessage(e.getMessage());
            return;
        }

        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }

        if (json == null) {
            return;
        }

        switch (taskType) {
            case TaskType_Calendar_Detail: {
                // The result is stored before rendering, because renderDetail and the later clicks
                // read the detail field.
                detail = json;
                renderDetail();
            }
            break;
            case TaskType_Calendar_Messsage_Save: {
                // Fetching the detail again makes the new message appear in the list.
                requestDetail();
            }
            break;
            case TaskType_Calendar_Update_Status:
                // isEventActive still holds the status from before the toggle. An event that was
                // active therefore reports a successful pause.
                ToastUtils.showToastMessage(getString(isEventActive ? R.string.calendar_pause_event_success : R.string.calendar_start_event_success));
                // The screen closes without rendering the new status.
                finish();
                break;
            case TaskType_Calendar_Delete:
                ToastUtils.showToastMessage(getString(R.string.calendar_cancel_event_success));
                finish();
                break;
        }
    }

    /**
     * Called from onCreate and again after a message is saved. Each call shows the loading dialog,
     * which onTaskResult removes.
     */
    public void requestDetail() {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.buildCalendarDetailParams(eventId, eventDate);
        UserSession.getInstance(activityContext).executeTask(params, this);
    }


}
