/*
 * A bottom sheet summarising one calendar event passed in as a JSON string. The constructor parses
 * the JSON into detailJson and inflates the content view. onCreate attaches that view, anchors the
 * window at the bottom at full width and 520 dp tall, and then calls initViews, which finds and
 * styles the views and calls bindData. bindData branches on "online": online events show a time
 * range, a copy icon and a join button with the meeting text, while in-person events show "all
 * day" or a time range and "selectDateText". The actions copy the shown text to the clipboard,
 * open "meetingUrl" with ACTION_VIEW, or open CalendarDetailActivity with the event's id and date.
 */
package hk.calberio.kdg.calendar.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.CalendarDetailActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarTipDialog extends Dialog {

    private View contentView;
    private Window window;
    private TextView titleView;
    private TextView calTitleView;
    private TextView dateView;
    private TextView typeView;
    private TextView subjectView;
    private TextView statusView;
    private TextView selectDateView;
    private ImageView copyImg;
    private LinearLayout teacherLayout;
    private TextView detailView;
    private TextView onlineView;
    private String titleText;
    /**
     * Stays null if the JSON fails to parse; bindData then returns early, leaving the layout's
     * defaults and no click handlers on the three actions.
     */
    private JSONObject detailJson;
    private Context context;
    private LoadingDialog loadingDialog;

    /**
     * The title goes to the header view; a parse failure is only printed, so construction always
     * succeeds.
     */
    public CalendarTipDialog(Context context, String json, String title) {
        super(context, R.style.BottomDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.titleText = title;
        this.context = context;
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.detailJson = jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        initView(context);
    }

    /**
     * Only inflates here; views are looked up later in initViews, after onCreate has made this
     * view the dialog's content.
     */
    private void initView(Context context) {
        contentView = View.inflate(context, R.layout.dialog_cal_tip, null);
    }

    private void initViews() {
        titleView = (TextView) contentView.findViewById(R.id.title_tv);
        titleView.setText(titleText);
        calTitleView = (TextView) contentView.findViewById(R.id.cal_title_tv);
        dateView = (TextView) contentView.findViewById(R.id.date_tv);
        typeView = (TextView) contentView.findViewById(R.id.type_tv);
        subjectView = (TextView) contentView.findViewById(R.id.subject_tv);
        statusView = (TextView) contentView.findViewById(R.id.status_tv);
        selectDateView = (TextView) contentView.findViewById(R.id.select_date_tv);
        copyImg = (ImageView) contentView.findViewById(R.id.copy_img);
        teacherLayout = (LinearLayout) contentView.findViewById(R.id.teacher_layout);
        detailView = contentView.findViewById(R.id.detail_tv);
        onlineView = contentView.findViewById(R.id.intent_online_tv);

        contentView.findViewById(R.id.top_layout).setBackground(
                ShapeDrawables.createSolidDrawable(Color.parseColor("#F1F5FA"),
                        ShapeDrawables.buildCornerRadii(getContext(), 8, ShapeDrawables.CornerStyle.TOP_ALL)));
        contentView.findViewById(R.id.top_content_layout).setBackground(
                ShapeDrawables.createRoundedDrawable(getContext(), Color.parseColor("#C2E2FF"), 8));
        selectDateView.setBackground(
                ShapeDrawables.createRoundedDrawable(getContext(), Color.parseColor("#EDF0F5"), 8));
        detailView.setBackground(
                ShapeDrawables.createRoundedDrawable(getContext(), Color.parseColor("#E5E9EE"), 50));
        onlineView.setBackground(
                ShapeDrawables.createRoundedDrawable(getContext(), Color.parseColor("#1C84EC"), 50));
        subjectView.setBackground(
                ShapeDrawables.createRoundedDrawable(getContext(), Color.parseColor("#E5E9EE"), 50));
        // Binding comes after the backgrounds are set; bindData then overrides the type view's
        // background per event kind.
        bindData();
    }

    /**
     * Copies whatever the date view currently shows, which for online events is the meeting text.
     * If the text is empty or the clipboard service is null, nothing is copied and no toast
     * appears.
     */
    private void onCopyClick(View view){
        ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        String content = selectDateView.getText().toString();
        if(cm != null && !TextUtils.isEmpty(content)) {
            cm.setPrimaryClip(ClipData.newPlainText("message", content));
            ToastUtils.showToastMessage(getContext().getResources().getString(R.string.copy_success_tip));
        }
    }

    private void onOnlineClick(View view){
        // Any exception here, whether from a missing "meeting" object or from startActivity
        // finding no handler for the URI, shows the invalid-address toast instead.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(detailJson.optJSONObject("meeting").optString("meetingUrl"));
            intent.setData(content_url);
            getContext().startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showToastMessage(context.getString(R.string.url_invalid_address));
            e.printStackTrace();
        }
    }

    private void onDetailClick(View view){
        // detailJson is non-null here, because this handler is only attached after bindData's null
        // check.
        Intent intent = new Intent(getContext(), CalendarDetailActivity.class);
        intent.putExtra("id", detailJson.optString("id"));
        intent.putExtra("date", detailJson.optString("date"));
        getContext().startActivity(intent);
    }

    private void bindData() {
        if (detailJson == null){
            return;
        }
        // Only an "online" value of 1 counts as online; a missing key or 0 means an in-person
        // event. org.json's optInt also turns the string "1" into 1.
        boolean isOnlineClass = detailJson.optInt("online") == 1;
        if (isOnlineClass) {
            typeView.setText(R.string.calendar_online_class);
            typeView.setTextColor(Color.parseColor("#FF7F28"));
            typeView.setBackground(ShapeDrawables.createRoundedDrawable(getContext(), Color.parseColor("#FFF2EA"), 50));
            // For example, startTime "09:00" and endTime "10:00" give "09:00-10:00"; missing keys
            // give empty strings, so the text is just "-".
            dateView.setText(detailJson.optString("startTime") + "-" + detailJson.optString("endTime"));
            copyImg.setVisibility(View.VISIBLE);
            onlineView.setVisibility(View.VISIBLE);
            // Online events take the "text" of the "meeting" object, which is what the copy button
            // copies. Without a "meeting" object the text is left empty.
            JSONObject meeting = detailJson.optJSONObject("meeting");
            selectDateView.setText(meeting != null ? meeting.optString("text") : "");
        } else {
            typeView.setText(R.string.calendar_face);
            typeView.setTextColor(Color.parseColor("#7EB900"));
            typeView.setBackground(ShapeDrawables.createRoundedDrawable(getContext(), Color.parseColor("#F5FCE8"), 50));
            // "allDay" is consulted only for in-person events; online events always show the time
            // range.
            if (detailJson.optInt("allDay") == 1) {
                dateView.setText(R.string.calendar_all_day);
            } else {
                dateView.setText(detailJson.optString("startTime") + "-" + detailJson.optString("endTime"));
            }
            copyImg.setVisibility(View.GONE);
            onlineView.setVisibility(View.GONE);
            selectDateView.setText(detailJson.optString("selectDateText"));
        }
        // Cleared first so the host avatars are never duplicated.
        teacherLayout.removeAllViews();
        JSONArray hostArray = detailJson.optJSONArray("hostUserList");
        if (hostArray != null) {
            for (int i = 0; i < hostArray.length(); i++) {
                View hostView = LayoutInflater.from(getContext()).inflate(R.layout.layout_cal_detail_host, null);
                hostView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ImageView headImg = hostView.findViewById(R.id.head_img);
                TextView nameTv = hostView.findViewById(R.id.name_tv);
                // With more than one host, only avatars are shown; a single host also shows the
                // name.
                if (hostArray.length() > 1) {
                    nameTv.setVisibility(View.GONE);
                }
                JSONObject item = hostArray.optJSONObject(i);
                ImageLoaderHelper.displayByType(item.optString("headImg"), headImg,3);
                nameTv.setText(item.optString("name"));
                teacherLayout.addView(hostView);
            }
        }
        calTitleView.setText(detailJson.optString("title"));
        subjectView.setText(detailJson.optString("subjectName"));
        copyImg.setOnClickListener(this::onCopyClick);
        onlineView.setOnClickListener(this::onOnlineClick);
        detailView.setOnClickListener(this::onDetailClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**设置窗口外观*/
        setContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        window = getWindow();
        // The transparent window background lets only the inflated layout's own backgrounds, such
        // as the rounded top, show.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.AnimBottom);
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The height is fixed at 520 dp converted to pixels, whatever the content's size.
        lp.height = DensityUtils.dpToPx(context, 520);
        window.setAttributes(lp);
        // Runs after setContentView so contentView is attached; since Dialog calls onCreate only
        // on the first show, the views are bound once per instance.
        initViews();
    }
}
