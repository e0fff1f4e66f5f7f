/*
 * Shows the outcome of an attendance check-in from a JSON string passed in the "data" extra, then
 * closes itself. parseData pulls out the "vo" object, user_type and rat_auth. initView then fills
 * either a teacher layout (user_type 1) or a student layout and picks a status badge; when
 * rat_auth is 1 it also requests rapid-test data for userId. That reply reaches onTaskResult and
 * is drawn by showRatResult into the hidden desc panel. A five-second countdown, the close button
 * and the confirm button all end in finish, which adds a slide animation; parseData must run
 * before initView, since initView reads voJson, userType and ratAuth.
 */
package hk.calberio.kdg.attendance;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceSuccessActivity extends BaseActivity implements View.OnClickListener {
    private ImageView userImg;
    private TextView userNameTv, userTypeTv, groupNameTv, dateAreaTv, date1Tv, date2Tv, dateStatusTv, desc1Tv, desc2Tv, desc3Tv, countdownTv, confirmTv;
    private ImageView descStatusImg;
    private LinearLayout dateCenterLayout, descLayout;
    /**
     * Counts down from 5, one step per timer tick, and is put back to 5 when it reaches 0.
     */
    private int countdownSeconds = 5;
    /**
     * dataJson stays null when the extra fails to parse; voJson is null then, or when "vo" is
     * absent, and initView then skips the user and status section.
     */
    private JSONObject dataJson, voJson;
    /**
     * Both come from optInt, so a missing key reads as 0: user_type 0 takes the student layout
     * with the non-2 status table, and rat_auth 0 skips the rapid-test request.
     */
    private int userType, ratAuth;
    /**
     * Set in initView from vo.user.id for teachers or from vo.user_id otherwise, and sent by
     * loadRatData; it stays null when vo is missing.
     */
    private String userId;

    private void parseData() {
        try {
            dataJson = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (dataJson != null) {
            voJson = dataJson.optJSONObject("vo");
            userType = dataJson.optInt("user_type");
            // 1: 有权限
            ratAuth = dataJson.optInt("rat_auth");
        }
    }

    /**
     * 回传double类型数值的取小数点后两位的值的方法
     */
    private double roundToTwoDecimals(double num){
        // BigDecimal(double) takes the exact binary value, then HALF_UP keeps two places, so
        // 37.456 becomes 37.46. A NaN, which optDouble returns for a missing bodyTempe, makes the
        // constructor throw, so the method returns 0.
        try {
            BigDecimal bigDecimal = new BigDecimal(num);
            return bigDecimal.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void loadRatData() {
        showLoadingDialog(DIALOG_LOADING);

        // The reply is handled in onTaskResult under TaskType_Rat_Get_Rat_Data, which clears this
        // dialog and calls showRatResult.
        HashMap<String, Object> params = UserSession.buildGetRatDataParams(userId);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void startCountdown() {
        // A daemon Timer fires first after one second and then every second, and each tick hops to
        // the UI thread, so countdownSeconds and countdownTv change only there. Starting from 5,
        // the ticks show 4, 3, 2 and 1; the fifth tick reaches 0, cancels the timer and finishes,
        // about five seconds after the start.
        final Timer countdownTimer = new Timer(true);
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdownSeconds--;

                        if (countdownSeconds == 0) {
                            countdownTimer.cancel();

                            // Reset so that a later call to startCountdown would again count from
                            // five.
                            countdownSeconds = 5;
                            finish();
                        } else {
                            countdownTv.setText(getString(R.string.atte_wait_back, "" + countdownSeconds));
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Picks one of three outcomes, checked in order: no uploadDate means no result was submitted,
     * detect 1 means positive, and anything else means negative. Each outcome sets the panel
     * background, the status icon and the two text lines; the panel is made visible first.
     */
    private void showRatResult(JSONObject vo) {
        descLayout.setVisibility(View.VISIBLE);
        desc1Tv.setText("是日冠狀病毒快測結果");

        String desc1 = "";
        String desc3 = "";
        // Checked before detect, so when uploadDate is empty or missing the detect value is
        // ignored and the temperature line stays empty.
        if (TextUtils.isEmpty(vo.optString("uploadDate"))) {
            desc1 = "未呈交檢測結果";
            desc3 = "";

            descLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#FFDAA3"), 4));
            descStatusImg.setImageResource(R.drawable.icon_rat_none);
        } else if (vo.optInt("detect") == 1) {
            desc1 = "陽性";
            // optString gives an empty string for a missing bodyTempe, which leaves only the
            // prefix and the degree sign.
            desc3 = "體溫 " + vo.optString("bodyTempe") + " ℃";

            desc2Tv.setTextColor(Color.parseColor("#F7598F"));
            desc3Tv.setTextColor(Color.parseColor("#F7598F"));
            descLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#FEC7DA"), 4));
            descStatusImg.setImageResource(R.drawable.icon_rat_yang);
        } else {
            desc1 = "陰性";
            desc3 = "體溫 " + vo.optString("bodyTempe") + " ℃";

            // 康复者
            if (vo.optInt("recoveryer") == 1) {
                // A recovery flag of 1 appends the recovered-within-three-months note to the
                // negative label.
                desc1 += "/3個月內康復者";
            }

            descLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#C3E2FF"), 4));

            // 处理体温 37.4红色
            double bodyTemperature = roundToTwoDecimals(vo.optDouble("bodyTempe"));
            // The value must be strictly greater than 37.4 after rounding: 37.45 turns red, while
            // 37.404 rounds to 37.40 and keeps the default colour.
            if (bodyTemperature > 37.4){
                desc3Tv.setTextColor(Color.parseColor("#F7598F"));
            }

            descStatusImg.setImageResource(R.drawable.icon_rat_yin);
        }

        desc2Tv.setText(desc1);
        desc3Tv.setText(desc3);
    }

    private void initView() {
        findViewById(R.id.close_btn).setOnClickListener(this);

        findViewById(R.id.check_img).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#70b72a"), 50));
        findViewById(R.id.user_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 4));
        findViewById(R.id.date_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 4));
        findViewById(R.id.desc_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#C2E2FF"), 4));
        findViewById(R.id.desc_status_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#08000000"), 4));

        userImg = (ImageView) findViewById(R.id.user_img);
        userNameTv = (TextView) findViewById(R.id.user_name_tv);
        userTypeTv = (TextView) findViewById(R.id.user_type_tv);
        dateCenterLayout = (LinearLayout) findViewById(R.id.date_center_layout);
        groupNameTv = (TextView) findViewById(R.id.group_name_tv);
        dateAreaTv = (TextView) findViewById(R.id.date_area_tv);
        date1Tv = (TextView) findViewById(R.id.date1_tv);
        date2Tv = (TextView) findViewById(R.id.date2_tv);
        dateStatusTv = (TextView) findViewById(R.id.date_status_tv);
        descLayout = (LinearLayout) findViewById(R.id.desc_layout);
        // Hidden until showRatResult runs, so it stays hidden when rat_auth is not 1 or the
        // request fails.
        descLayout.setVisibility(View.GONE);
        desc1Tv = (TextView) findViewById(R.id.desc1_tv);
        desc2Tv = (TextView) findViewById(R.id.desc2_tv);
        desc3Tv = (TextView) findViewById(R.id.desc3_tv);
        descStatusImg = (ImageView) findViewById(R.id.desc_status_img);
        countdownTv = (TextView) findViewById(R.id.countdown_tv);
        confirmTv = (TextView) findViewById(R.id.confirm_tv);
        confirmTv.setOnClickListener(this);

        userTypeTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#C7FAFB"), 50));
        confirmTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1C84EC"), 50));

        descLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#C2E2FF"), 4));
        if (voJson != null) {
            // Teacher data sits in a nested user object with camelCase keys, and only this branch
            // shows the centre layout, group name, time range and period.
            if (userType == 1) {
                JSONObject user = voJson.optJSONObject("user");

                userId = user.optString("id");
                ImageLoaderHelper.displayByType(user.optString("headImg"), userImg, 3);
                userNameTv.setText(user.optString("name"));
                userTypeTv.setText(R.string.account_set_teacher);
                userTypeTv.setTextColor(Color.parseColor("#3088E6"));

                dateCenterLayout.setVisibility(View.VISIBLE);
                groupNameTv.setVisibility(View.VISIBLE);
                groupNameTv.setText(voJson.optString("groupsName"));
                dateAreaTv.setText(voJson.optString("startTime") + "-" + voJson.optString("endTime"));
                date1Tv.setVisibility(View.VISIBLE);
                date1Tv.setText(voJson.optString("periodName"));
                // Statuses 2 and 4 label the time as leaving and all others as entering; status -1
                // then overwrites that with the bare hourTime.
                if (voJson.optInt("status") == 2 || voJson.optInt("status") == 4) {
                    date2Tv.setText(voJson.optString("hourTime") + " " + getString(R.string.atte_leave));
                } else {
                    date2Tv.setText(voJson.optString("hourTime") + " " + getString(R.string.atte_enter));
                }
                if (voJson.optInt("status") == -1) {
                    date2Tv.setText(voJson.optString("hourTime"));
                }
            } else {
                // Every user_type other than 1, including the 0 from a missing key, reads the flat
                // snake_case keys of vo.
                userId = voJson.optString("user_id");
                ImageLoaderHelper.displayByType(voJson.optString("head_img"), userImg, 3);
                userNameTv.setText(voJson.optString("name"));
                userTypeTv.setText(getString(R.string.atte_student_number) + " " + voJson.optString("classno"));

                date2Tv.setText(voJson.optString("hour_time") + " " + getString(R.string.atte_checkin));
            }
            dateStatusTv.setVisibility(View.VISIBLE);

            // user_type 2 gets a badge only for statuses 1 and 3; every other type uses the wider
            // table from -1 to 4. An unmatched status makes the badge INVISIBLE, which keeps its
            // space.
            if (userType == 2) {
                switch (voJson.optInt("status")) {
                    case 1: {
                        dateStatusTv.setText(R.string.atte_attended);
                        dateStatusTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#99C81F"), 3));
                        break;
                    }
                    case 3: {
                        dateStatusTv.setText(R.string.atte_late);
                        dateStatusTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#ff83ac"), 3));
                        break;
                    }
                    default:
                        dateStatusTv.setVisibility(View.INVISIBLE);
                }
            } else {
                switch (voJson.optInt("status")) {
                    case -1: {
                        dateStatusTv.setText(R.string.atte_checkin_repeat);
                        dateStatusTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#ff83ac"), 3));
                        break;
                    }
                    case 1: {
                        dateStatusTv.setText(R.string.atte_attended);
                        dateStatusTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#99C81F"), 3));
                        break;
                    }
                    case 2: {
                        dateStatusTv.setText(R.string.atte_leave_school);
                        dateStatusTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#99C81F"), 3));
                        break;
                    }
                    case 3: {
                        dateStatusTv.setText(R.string.atte_late);
                        dateStatusTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#ff83ac"), 3));
                        break;
                    }
                    case 4: {
                        dateStatusTv.setText(R.string.atte_away);
                        dateStatusTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#ff83ac"), 3));
                        break;
                    }
                    default:
                        dateStatusTv.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Runs whether or not vo was present, using whatever userId initView set.
        if (ratAuth == 1) {
            loadRatData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_success);

        parseData();
        initView();

        // Started after initView, because each tick writes to countdownTv.
        startCountdown();
    }

    @Override
    public void onClick(View v) {
        // Close and confirm both finish at once, without waiting for the countdown.
        switch (v.getId()) {
            case R.id.close_btn:
            case R.id.confirm_tv: {
                finish();
                break;
            }
        }
    }

    @Override
    public void finish() {
        // Every close path, the countdown included, goes through this override and so gets the
        // same exit animation.
        super.finish();
        overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);

        // The dialog is cleared before the result is checked, so it goes away on errors and on
        // unexpected result types too.
        removeDialog(DIALOG_LOADING);
        if(result instanceof Error){
            // 请求失败
            String errorMsg = ((Error) result).getMessage();
            showSimpleMessage(errorMsg);
            return;
        }

        JSONObject data = null;
        if(result instanceof JSONObject){
            data = (JSONObject) result;
        }
        if(data == null)return;

        switch (taskType){
            // The whole reply is handed on, so showRatResult reads uploadDate, detect, bodyTempe
            // and recoveryer at its top level.
            case TaskType_Rat_Get_Rat_Data:
                // 获取自测数据
                showRatResult(data);
                break;
        }
    }
}
