/*
 * Edits a video meeting setup: a name, a start and an end time, an optional password and several
 * switches. It starts from a JSON object received in the "data" extra and returns the edited
 * object in the same extra. onCreate binds the views in initView before loadData fills them. The
 * date pickers keep startDate and endDate as Date values and mirror them as minute-formatted text,
 * and submit writes that text, not the Date fields, back into the object. Submitting with the main
 * switch off returns an empty JSON object instead.
 */
package hk.calberio.kdg.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.SwitchButton;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;
import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JitsimeetSetActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleText ;
    private FrameLayout backBtn;
    private TextView rightBtn;

    private LinearLayout jitsiSwitchLayout;
    private SwitchButton jitsiSwitch;

    private LinearLayout selectTimeLayout;
    private EditText meetingNameEdit;
    private LinearLayout startDateLayout;
    private TextView startDateText;
    private LinearLayout endDateLayout;
    private TextView endDateText;

    private LinearLayout xslLayout;
    private SwitchButton xslSwitch;
    private LinearLayout passwordLayout;
    private SwitchButton passwordSwitch;
    private LinearLayout passwordInputLayout;
    private EditText passwordEdit;
    private View passwordLine;
    private LinearLayout skhzLayout;
    private SwitchButton skhzSwitch;

    /**
     * Both stay null until picked or loaded from non-empty text. validateInput requires both, and
     * showEndDatePicker requires startDate.
     */
    private Date startDate = null;
    private Date endDate = null;
    /**
     * The caller's object is edited in place by submit, so any keys other than the ones written
     * there are kept in the result.
     */
    private JSONObject data;

    /**
     * Picker labels. loadData sets the year, month, day and hour units for a Chinese locale; the
     * minute and second units stay empty in every case.
     */
    String yearUnit = "";
    String monthUnit = "";
    String dayUnit = "";
    String hourUnit = "";
    String minuteUnit = "";
    String secondUnit = "";

    //驗證欄位輸入
    private boolean validateInput(){
        if (TextUtils.isEmpty(meetingNameEdit.getText().toString())){
            showSimpleMessage(getString(R.string.meeting_name_tip));
            return false;
        }
        if (startDate==null){
            showSimpleMessage(getString(R.string.meeting_start_time_tip));
            return false;
        }
        if (endDate==null){
            showSimpleMessage(getString(R.string.meeting_end_time_tip));
            return false;
        }
        if (passwordSwitch.isChecked()){ //要設置密碼
            if (TextUtils.isEmpty(passwordEdit.getText().toString())){
                showSimpleMessage(getString(R.string.meeting_password_tip));
                return false;
            }else {
              if (passwordEdit.getText().toString().length()<4){
                  showSimpleMessage(getString(R.string.meeting_password_tip));
                  return false;
              }
            }
        }

        return true;
    }

    private void loadData() {
        try {
            // A malformed extra falls back to an empty object, so every opt call below yields its
            // default: no name, password off and no dates.
            data = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            data = new JSONObject();
            e.printStackTrace();
        }

        //開啟視頻會議
        jitsiSwitch.setChecked(true);

        //設置會議名稱
        meetingNameEdit.setText(data.optString("name"));

        //本地端如果有設置過會議
        passwordSwitch.setChecked(data.optBoolean("isPassword"));
        // Uses the same visibility rule as setPasswordVisible: the input and its divider line show
        // only when a password is enabled.
        if (data.optBoolean("isPassword")){
            passwordInputLayout.setVisibility(View.VISIBLE);
            passwordLine.setVisibility(View.VISIBLE);
        }else{
            passwordInputLayout.setVisibility(View.GONE);
            passwordLine.setVisibility(View.GONE);
        }
        passwordEdit.setText(data.optString("password"));

        String start = data.optString("startDate");
        // An empty stored date leaves the Date null, so validateInput will ask for it on submit.
        if (!TextUtils.isEmpty(start)) {
            startDateText.setText(start);
            startDate = MiscUtils.parseDateMinute(start);
        }
        String end = data.optString("endDate");
        if (!TextUtils.isEmpty(end)) {
            endDateText.setText(data.optString("endDate"));
            endDate = MiscUtils.parseDateMinute(end);
        }

        // 中文語系日期格式
        if (TaskParams.isChineseLocale(JitsimeetSetActivity.this)) {
            // Chinese unit labels for the picker columns.
            yearUnit = "年";
            monthUnit = "月";
            dayUnit = "日";
            hourUnit = "時";
        }
    }

    private static void onXslSwitchChanged(SwitchButton switchButton, boolean checked) {

    }

    private static void onSkhzSwitchChanged(SwitchButton switchButton, boolean checked) {

    }

    /**
     * Shows or hides the password input and its divider line together, following the switch state.
     */
    private void setPasswordVisible(SwitchButton switchButton, boolean checked) {
        if (checked) {
            passwordInputLayout.setVisibility(View.VISIBLE);
            passwordLine.setVisibility(View.VISIBLE);
        } else {
            passwordInputLayout.setVisibility(View.GONE);
            passwordLine.setVisibility(View.GONE);
        }
    }

    /**
     * Rejects an end at or before startDate, and also one whose minute-formatted text equals the
     * start text, which catches different times that display as the same minute. On rejection a
     * toast is shown and the previous endDate is kept. startDate is non-null here because
     * showEndDatePicker returns early without it.
     */
    private void onEndDatePicked(Date date, View v) {
        if (date.getTime()<=startDate.getTime()){
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
            return;
        }
        if (startDateText.getText().toString().equals(MiscUtils.formatDateMinute(date))){
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
            return;
        }
        endDate =date;
        endDateText.setText(MiscUtils.formatDateMinute(date));
    }

    /**
     * Mirrors onEndDatePicked. With no endDate only the text comparison applies, so any start is
     * accepted unless its formatted text equals the end text.
     */
    private void onStartDatePicked(Date date, View v) {
        if (endDate !=null){
            if (date.getTime()>= endDate.getTime()){
                ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
                return;
            }
        }
        if (endDateText.getText().toString().equals(MiscUtils.formatDateMinute(date))){
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
            return;
        }
        startDate =date;
        startDateText.setText(MiscUtils.formatDateMinute(date));
    }

    // 會議名稱不允許輸入特殊符號
    public static void setMeetingNameFilter(EditText editText){
        // If the inserted chunk contains any character from the set, including full-width
        // punctuation, returning "" drops the whole chunk; returning null keeps the input as
        // typed. For example, pasting "Team#1" inserts nothing. setFilters replaces any filters
        // already on the field.
        InputFilter filter=new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern pattern = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
                Matcher matcher = pattern.matcher(source.toString());
                if(matcher.find()){
                    return "";
                }
                return null;
            }
        };
        editText.setFilters(new InputFilter[] { filter});
    }

    private void initView() {
        titleText = findViewById(R.id.title_tv);

        //導航
        backBtn = (FrameLayout) findViewById(R.id.back_btn);
        // The back button, the right button and both date rows are routed through onClick.
        backBtn.setOnClickListener(this);
        rightBtn = (TextView) findViewById(R.id.right_btn);
        rightBtn.setOnClickListener(this);
        //視頻會議開關
        jitsiSwitchLayout = (LinearLayout) findViewById(R.id.jitsi_switch_layout);
        jitsiSwitchLayout.setBackground(createBackground());
        jitsiSwitch = (SwitchButton) findViewById(R.id.jitsi_switch_btn);
        // The handler is empty; the switch state is read only in submit.
        jitsiSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
            }
        });

        //會議名稱和時間範圍
        selectTimeLayout = (LinearLayout) findViewById(R.id.select_time_layout);
        selectTimeLayout.setBackground(createBackground());
        meetingNameEdit = (EditText) findViewById(R.id.meeting_name_edit);
        setMeetingNameFilter(meetingNameEdit);
        startDateLayout = (LinearLayout) findViewById(R.id.meeting_start_date_layout);
        startDateLayout.setOnClickListener(this);
        startDateText = (TextView) findViewById(R.id.meeting_start_date_tv);
        endDateLayout = (LinearLayout) findViewById(R.id.meeting_end_date_layout);
        endDateLayout.setOnClickListener(this);
        endDateText = (TextView) findViewById(R.id.meeting_end_date_tv);

        xslLayout = (LinearLayout) findViewById(R.id.xsl_layout);
        xslLayout.setBackground(createBackground());
        xslSwitch = (SwitchButton) findViewById(R.id.xsl_switch_btn);
        xslSwitch.setOnCheckedChangeListener((switchButton, checked) -> {
            onXslSwitchChanged(switchButton, checked);
        });

        //密碼設置
        passwordLayout =(LinearLayout) findViewById(R.id.password_layout);
        passwordLayout.setBackground(createBackground());
        passwordInputLayout = (LinearLayout) findViewById(R.id.password_input_layout);
        passwordEdit = (EditText) findViewById(R.id.password_input_edit);
        passwordLine = findViewById(R.id.password_line);
        passwordSwitch = (SwitchButton) findViewById(R.id.password_switch_btn);
        passwordSwitch.setOnCheckedChangeListener((switchButton,checked)->{
            setPasswordVisible(switchButton,checked);
        });
        skhzLayout = (LinearLayout) findViewById(R.id.skhz_layout);
        skhzLayout.setBackground(createBackground());
        skhzSwitch = (SwitchButton) findViewById(R.id.skhz_switch_btn);
        skhzSwitch.setOnCheckedChangeListener((switchButton,checked)->{
            onSkhzSwitchChanged(switchButton,checked);
        });
    }

    public Drawable createBackground() {
        // A white rounded background, created anew for each section that uses it.
        return ShapeDrawables.createRoundedDrawable(activityContext, 0xffffffff, 5);
    }

    //提交資料
    public void submit(){
        //判斷開關是否開啟，沒開啟直接返回，將data改為空

        if (!jitsiSwitch.isChecked()){
            // With the switch off, the result is an empty object that discards the caller's data,
            // and validation is skipped.
            data = new JSONObject();
            Intent intent = new Intent();
            intent.putExtra("data", data.toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }

        // When validation fails the screen stays open with the message. isOpen is always true
        // here, since the off case returned above.
        if (validateInput()){
            try {
                data.put("isOpen", jitsiSwitch.isChecked());
                data.put("name", meetingNameEdit.getText().toString());
                data.put("startDate", startDateText.getText().toString());
                data.put("endDate", endDateText.getText().toString());
                data.put("isPassword", passwordSwitch.isChecked());
                data.put("password", passwordEdit.getText().toString());
                Intent intent = new Intent();
                intent.putExtra("data", data.toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (JSONException e) {
                // On a JSON error no result is set and the activity stays open.
                e.printStackTrace();
            }
        }

    }

    //顯示結束時間選取器 END
    public void showEndDatePicker() {
        // 首先要先確定是否有設置起始時間
        if (startDate==null){
            // The end picker will not open until a start time exists.
            ToastUtils.showToastMessage(getString(R.string.meeting_start_time_tip));
            return;
        }
        MiscUtils.hideKeyboard(JitsimeetSetActivity.this);
        Calendar now = Calendar.getInstance();
        // The picker opens at the current end time, or at the present time when none is set.
        if (endDate != null) {
            now.setTime(endDate);
        }
        // The type flags show year through minute and hide seconds; the labels come from the unit
        // fields set in loadData.
        TimePickerBuilder builder = new TimePickerBuilder(JitsimeetSetActivity.this,
                (date, v) -> onEndDatePicked(date, v))
                .setType(new boolean[]{true, true, true, true, true, false})
                .setDate(now)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit);
        builder.build().show();
    }

    //顯示起始時間選取器 START
    public void showStartDatePicker() {
        MiscUtils.hideKeyboard(JitsimeetSetActivity.this);
        Calendar now = Calendar.getInstance();
            if (startDate != null) {
                now.setTime(startDate);
        }
        TimePickerBuilder builder = new TimePickerBuilder(JitsimeetSetActivity.this,
                (date, v) -> onStartDatePicked(date, v))
                .setType(new boolean[]{true, true, true, true, true, false})
                .setDate(now)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit);
        builder.build().show();
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.back_btn:
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
                break;
            case R.id.right_btn:
                submit();
                break;
            case R.id.meeting_start_date_layout:
                showStartDatePicker();
                break;
            case R.id.meeting_end_date_layout:
                showEndDatePicker();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jitsimeet_set);
        // The views must be bound before loadData writes into them.
        initView();
        loadData();

    }
}
