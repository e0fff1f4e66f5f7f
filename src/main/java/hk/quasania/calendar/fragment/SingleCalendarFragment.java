/*
 * Lets the user pick one day on a month calendar and either mark it all-day or give a start and
 * end time, then hands the choice back to the host activity as JSON. onCreate inflates the layout,
 * initView binds views and listeners, and initFromArguments then pre-fills the form from the JSON
 * string given to newInstance. Calendar taps write the chosen day into curDateView, and the two
 * time pickers keep startDate before endDate. confirm reads the shown texts back, checks them, and
 * builds JSON of the same shape initFromArguments reads, then sets it as the result and finishes
 * the activity.
 */
package hk.quasania.calendar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haibin.calendarview.CalendarView;
import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.CalendarLocationSetActivity;
import hk.calberio.kdg.widget.SwitchButton;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

public class SingleCalendarFragment extends BaseFragment2 {

    private LinearLayout calendarLayout;
    private TextView curDateView;
    private TextView calendarDateView;
    private ImageView lastMonthImg;
    private ImageView nextMonthImg;
    private CalendarView calendarView;
    private TextView endTv;


    private LinearLayout alldayLayout;
    private SwitchButton alldaySwitch;
    private LinearLayout startDateLayout;
    private TextView startDateView;
    private LinearLayout endDateLayout;
    private TextView endDateView;

    /**
     * Picked start and end times, null until a time is chosen or loaded from arguments;
     * showEndTimePicker will not open while startDate is null, and each picker callback checks its
     * pick against the other field.
     */
    private Date startDate = null;
    private Date endDate = null;

    /**
     * Column labels passed to both time pickers; initFromArguments fills them for a Chinese
     * locale, otherwise they stay empty, and the seconds column is hidden so secondUnit shows
     * nowhere.
     */
    String yearUnit = "";
    String monthUnit = "";
    String dayUnit = "";
    String hourUnit = "";
    String minuteUnit = "";
    String secondUnit = "";

    /**
     * The JSON goes into the arguments under "selectDateJson", where initFromArguments reads it; a
     * null or empty string leaves the form unfilled.
     */
    public static SingleCalendarFragment newInstance(String selectDateJson) {
        SingleCalendarFragment fragment = new SingleCalendarFragment();
        Bundle args = new Bundle();
        args.putString("selectDateJson", selectDateJson);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after initView because it drives calendarView, alldaySwitch and the time text views
     * directly.
     */
    private void initFromArguments() {
        if (TaskParams.isChineseLocale(activity)) {
            yearUnit = "年";
            monthUnit = "月";
            dayUnit = "日";
            hourUnit = "時";
            minuteUnit = "分";
        }

        String selectDateJson = getArguments().getString("selectDateJson");
        if (!TextUtils.isEmpty(selectDateJson)) {
            try {
                JSONObject json = new JSONObject(selectDateJson);
                int cycleType = json.optInt("repeatType");
                // Only repeatType 1 is restored; any other value leaves the calendar on its
                // default month with no times.
                if (cycleType == 1) {
                    JSONObject startObject = json.optJSONArray("dates").optJSONObject(0);
                    String date = startObject.optString("date");
                    Date day = MiscUtils.parseDate(date);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(day);
                    int year = calendar.get(Calendar.YEAR);
                    // Calendar.MONTH counts from 0 while the calendar view and formatDate use 1 to
                    // 12, so January is read as 0 and scrolled to as 1.
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    calendarView.scrollToCalendar(year, month, dayOfMonth);

                    // All-day turns the switch on and hides the time rows; otherwise both the
                    // texts and the Date fields are set, so later picks are checked against the
                    // loaded times.
                    if (json.optInt("allDay") == 1) {
                        alldaySwitch.setChecked(true);
                        setTimeFieldsVisible(true);
                    } else {
                        String startTime = startObject.optString("startTime");
                        String endTime = startObject.optString("endTime");
                        startDate = MiscUtils.parseTime(startTime);
                        endDate = MiscUtils.parseTime(endTime);
                        startDateView.setText(startTime);
                        endDateView.setText(endTime);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        calendarLayout = rootView.findViewById(R.id.single_calendar_layout);
        curDateView = rootView.findViewById(R.id.single_cur_date_tv);
        calendarDateView = rootView.findViewById(R.id.single_calendar_date_tv);
        lastMonthImg = rootView.findViewById(R.id.single_last_img);
        nextMonthImg = rootView.findViewById(R.id.single_next_img);
        endTv = rootView.findViewById(R.id.single_end_tv);

        endTv.setText("+ "+getString(R.string.calendar_end_date));
        calendarView = rootView.findViewById(R.id.single_calendar);

        alldayLayout = rootView.findViewById(R.id.single_allday_layout);
        alldaySwitch = rootView.findViewById(R.id.single_allday_switch);
        startDateLayout = rootView.findViewById(R.id.single_start_date_layout);
        startDateView = rootView.findViewById(R.id.single_start_date_tv);
        endDateLayout = rootView.findViewById(R.id.single_end_date_layout);
        endDateView = rootView.findViewById(R.id.single_end_date_tv);

        // Type 1 gives the boxed sections their stroked background; the end-date button alone uses
        // type 2.
        calendarLayout.setBackground(createBackground(1));

        endTv.setBackground(createBackground(2));

        alldayLayout.setBackground(createBackground(1));
        startDateLayout.setBackground(createBackground(1));
        endDateLayout.setBackground(createBackground(1));

        // Registers the month-change and select listeners, so it needs calendarView already bound
        // above.
        initCalendarTitle();

        lastMonthImg.setOnClickListener(this::onLastMonthClick);
        nextMonthImg.setOnClickListener(this::onNextMonthClick);
        startDateLayout.setOnClickListener(this::onStartLayoutClick);
        endDateLayout.setOnClickListener(this::onEndLayoutClick);
        alldaySwitch.setOnCheckedChangeListener(this::onAllDayChanged);
        endTv.setOnClickListener(this::onCalendarSelectClick);
    }

    /**
     * Builds the result only when every required field is filled; on the first missing one it
     * shows that tip and returns without finishing the activity.
     */
    public void confirm() {
        JSONObject json = new JSONObject();
        try {
            // curDateView stays empty until the calendar's select listener writes a day into it,
            // so an empty text means no day has been chosen.
            String date = curDateView.getText().toString();
            if (TextUtils.isEmpty(date)) {
                showMessage(getString(R.string.calendar_tips10));
                return;
            }
            json.put("repeatType", 1);
            json.put("continuous", 0);

            // All-day results carry just the date; otherwise start and end texts are both required
            // and stored beside it in the single "dates" entry.
            int allDay = alldaySwitch.isChecked() ? 1 : 0;
            json.put("allDay", allDay);

            JSONArray dates = new JSONArray();
            if (allDay == 1) {
                JSONObject data = new JSONObject();
                data.put("date", date);
                dates.put(data);
                json.put("dates", dates);
            } else {
                String startTime = startDateView.getText().toString();
                if (TextUtils.isEmpty(startTime)) {
                    showMessage(getString(R.string.calendar_tips8));
                    return;
                }
                String endTime = endDateView.getText().toString();
                if (TextUtils.isEmpty(endTime)) {
                    showMessage(getString(R.string.calendar_tips9));
                    return;
                }

                JSONObject data = new JSONObject();
                data.put("date", date);
                data.put("startTime", startTime);
                data.put("endTime", endTime);
                dates.put(data);
                json.put("dates", dates);
            }
            // The same "selectDateJson" key as the arguments, so the caller can feed the result
            // back into newInstance.
            Intent intent = new Intent();
            intent.putExtra("selectDateJson", json.toString());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Types 1 and 2 both use createStrokedDrawable with different numeric and colour arguments;
     * any other type falls back to a plain rounded drawable.
     */
    public Drawable createBackground(int type) {
        Drawable drawable = null;
        if (type == 1) {
            drawable = ShapeDrawables.createStrokedDrawable(activity, 8, Color.WHITE, Color.parseColor("#F5F5F5"), 2);
        } else if (type == 2) {
            drawable = ShapeDrawables.createStrokedDrawable(activity, 50, Color.parseColor("#FAFBFC"), Color.parseColor("#F5F5F5"), 2);
        } else {
            drawable = ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 8);
        }
        return drawable;
    }


    /**
     * Shows the calendar's current month as the title, then wires the listeners that keep the
     * title and the chosen-day text in step with the calendar.
     */
    public void initCalendarTitle() {
        if (TaskParams.isChineseLocale(activity)) {
            calendarDateView.setText(calendarView.getCurYear() + getString(R.string.year) + calendarView.getCurMonth() + getString(R.string.month));
        } else {
            // Outside a Chinese locale, year and month joined by a dash are parsed as yyyy-MM and
            // shown as MMM-yyyy.
            String monthStr = calendarView.getCurYear() + "-" + (String.valueOf(calendarView.getCurMonth()).length() == 0 ? "0" + calendarView.getCurMonth() : calendarView.getCurMonth());
            String calendarDate = AndroidUtils.convertDateFormat(monthStr, "yyyy-MM", "MMM-yyyy");
            calendarDateView.setText(calendarDate);
        }

        calendarView.setOnMonthChangeListener(this::updateMonthTitle);
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
                // Every selection, tapped or not, overwrites curDateView, which confirm later
                // reads as the date.
                curDateView.setText(formatDate(calendar.getYear(), calendar.getMonth(), calendar.getDay()));
            }

            @Override
            public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {

            }
        });

    }

    /**
     * Zero-pads month and day to two digits, so month 4 and day 9 give "-04-09" after the year,
     * while 11 and 23 stay as they are; the year is used unpadded.
     */
    public String formatDate(int year, int month, int dayOfMonth) {
        String result = "";
        result = year + "-";
        if (month < 10) {
            result = result + "0" + month + "-";
        } else {
            result = result + month + "-";
        }

        if (dayOfMonth < 10) {
            result = result + "0" + dayOfMonth;
        } else {
            result = result + dayOfMonth;
        }
        return result;
    }

    /**
     * Called by the calendar on each month change with a 1-based month, building the title the
     * same way initCalendarTitle does.
     */
    private void updateMonthTitle(int year, int month) {
        if (TaskParams.isChineseLocale(activity)) {
            calendarDateView.setText(year + getString(R.string.year) + month + getString(R.string.month));
        } else {
            String monthStr = year + "-" + (String.valueOf(month).length() == 0 ? "0" + month : month);
            String calendarDate = AndroidUtils.convertDateFormat(monthStr, "yyyy-MM", "MMM-yyyy");
            calendarDateView.setText(calendarDate);
        }
    }

    /**
     * Only scrolls the calendar; the title changes through the month-change listener that the
     * scroll fires.
     */
    private void onLastMonthClick(View view) {
        calendarView.scrollToPre(true);
    }

    private void onNextMonthClick(View view) {
        calendarView.scrollToNext(true);
    }

    /**
     * Passing true hides the start and end rows and false shows them, matching the all-day switch
     * being on or off.
     */
    public void setTimeFieldsVisible(boolean visible) {
        if (visible) {
            startDateLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
        } else {
            startDateLayout.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.VISIBLE);
        }
    }

    private void onStartLayoutClick(View v) {
        showStartTimePicker();
    }

    private void onEndLayoutClick(View v) {
        showEndTimePicker();
    }

    /**
     * Checking all-day hides the time rows; confirm then ignores any times already picked.
     */
    private void onAllDayChanged(SwitchButton sb, boolean checked) {
        setTimeFieldsVisible(checked);
    }

    /**
     * Requires the host activity to be a CalendarLocationSetActivity, since the cast fails for any
     * other host.
     */
    private void onCalendarSelectClick(View v) {
        CalendarLocationSetActivity qScheduleActivity = (CalendarLocationSetActivity) activity;
        qScheduleActivity.onDateSelected(calendarView.getSelectedCalendar());
    }

    /**
     * An end time can only be picked once a start exists, since its check in onEndTimeSelected
     * compares against startDate.
     */
    public void showEndTimePicker() {
        if (startDate == null) {
            ToastUtils.showToastMessage(getString(R.string.meeting_start_time_tip));
            return;
        }
        MiscUtils.hideKeyboard(activity);
        Calendar selectedDate = Calendar.getInstance();
        // Reopens on the earlier end time, or on the current time if none was picked.
        if (endDate != null) {
            selectedDate.setTime(endDate);
        }
        // The flags show only the hour and minute columns of the picker.
        new TimePickerBuilder(activity, this::onEndTimeSelected)
                .setType(new boolean[]{false, false, false, true, true, false})
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build().show();
    }

    private void onEndTimeSelected(Date date, View v) {
        //結束時間必須比開始時間晚
        if (date.getTime() <= startDate.getTime()) {
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
            return;
        }

        // Also rejects a pick whose formatted text equals the start text, which catches times that
        // differ only below what formatTime shows.
        if (startDateView.getText().toString().equals(MiscUtils.formatTime(date))) {
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
            return;
        }
        this.endDate = date;
        endDateView.setText(MiscUtils.formatTime(date));
    }

    public void showStartTimePicker() {
        MiscUtils.hideKeyboard(activity);
        // No precondition here, because a start may be chosen before any end exists.
        Calendar selectedDate = Calendar.getInstance();
        if (startDate != null) {
            selectedDate.setTime(startDate);
        }

        new TimePickerBuilder(activity, this::onStartTimeSelected)
                .setType(new boolean[]{false, false, false, true, true, false})
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build().show();
    }

    private void onStartTimeSelected(Date date, View v) {
        //開始時間必須比結束時間早
        if (endDate != null && date.getTime() >= endDate.getTime()) {
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
            return;
        }
        // Rejects a start whose formatted text equals the end text, the mirror of the check in
        // onEndTimeSelected.
        if (endDateView.getText().toString().equals(MiscUtils.formatTime(date))) {
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
            return;
        }
        this.startDate = date;
        startDateView.setText(MiscUtils.formatTime(date));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view tree is built here rather than in a view callback, and initView must bind every
        // view before initFromArguments fills them.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_calendar_singel, null);
        initView();
        initFromArguments();
    }
}
