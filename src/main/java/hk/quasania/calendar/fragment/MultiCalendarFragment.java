/*
 * Lets the user pick several calendar days, either as separate days or as one continuous range,
 * with an optional start and end time, and hands the choice back to the host activity as JSON.
 * onCreate inflates the layout, initView binds the views and listeners, and restoreSelection then
 * replays the JSON passed to newInstance onto the calendar and switches. The calendar listeners
 * rebuild selectedDates and the summary text on every change. confirmSelection reads
 * selectedDates, the two switches and the time rows, builds a JSON object with repeatType 2, sets
 * it as the activity result and finishes the activity.
 */
package hk.quasania.calendar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.haibin.calendarview.CalendarView;
import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.SwitchButton;
import hk.welrolor.TaskParams;
import hk.beldelix.ToastUtils;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.calendarview.CustomMultiMonthView;
import hk.beldelix.widget.calendarview.CustomMultiWeekView;
import hk.beldelix.widget.calendarview.CustomRangeMonthView;
import hk.beldelix.widget.calendarview.CustomRangeWeekView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

public class MultiCalendarFragment extends BaseFragment2 {
    private LinearLayout continuousLayout;
    private SwitchButton continuousSwitch;
    private LinearLayout calendarLayout;
    private TextView curDateText;
    private TextView calendarDateText;
    private ImageView lastImg;
    private ImageView nextImg;
    private CalendarView calendarView;
    private LinearLayout allDayLayout;
    private SwitchButton allDaySwitch;
    private LinearLayout startDateLayout;
    private TextView startDateText;
    private LinearLayout endDateLayout;
    private TextView endDateText;
    private ImageView clearImg;
    private View allDayShadow;
    private TextView tipsText;

    /**
     * Times picked in the start and end pickers, or parsed during restore; they seed each picker's
     * initial value and are used to check that start is before end.
     */
    private Date startDate = null;
    private Date endDate = null;
    /**
     * Selected days as zero-padded year-month-day strings, rebuilt from the calendar's own
     * selection on every change; confirmSelection reads it to build the result.
     */
    private JSONArray selectedDates;
    /**
     * Unit labels for the time pickers; they stay empty unless the locale is Chinese, so the
     * pickers show no unit text otherwise.
     */
    String yearLabel = "";
    String monthLabel = "";
    String dayLabel = "";
    String hourLabel = "";
    String minuteLabel = "";
    String secondLabel = "";

    /**
     * The JSON is stored under "selectDateJson", the same key confirmSelection uses for its result
     * extra, so a returned result can be passed straight back in to reopen with that selection.
     */
    public static MultiCalendarFragment newInstance(String selectDateJson) {
        MultiCalendarFragment fragment = new MultiCalendarFragment();
        Bundle bundle = new Bundle();
        bundle.putString("selectDateJson", selectDateJson);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Unlike clearSelection, this leaves selectedDates as it was; confirmSelection still refuses,
     * because it first checks that curDateText is empty.
     */
    private void onClearClick(View view) {
        calendarView.clearMultiSelect();
        calendarView.clearSelectRange();
        curDateText.setText("");
        clearImg.setVisibility(View.GONE);
    }

    private void onContinuousChanged(SwitchButton view, boolean isChecked) {
        setContinuousMode(isChecked);
    }

    /**
     * The all-day state is passed straight through, so turning all-day on hides the start and end
     * time rows.
     */
    private void onAllDayChanged(SwitchButton view, boolean isChecked) {
        setTimeRowsVisible(isChecked);
    }

    /**
     * Does nothing; allDayShadow is made visible only in continuous mode, and this listener gives
     * taps on it a handler.
     */
    private static void onAllDayShadowClick(View view) {
    }

    private void onLastMonthClick(View view) {
        calendarView.scrollToPre(true);
    }

    private void onNextMonthClick(View view) {
        calendarView.scrollToNext(true);
    }

    private void onStartDateClick(View view) {
        showStartPicker();
    }

    private void onEndDateClick(View view) {
        showEndPicker();
    }

    /**
     * Must run after initView, because it writes into the bound views and switches. Only
     * repeatType 2 is handled; any other value or an empty argument leaves an empty selection.
     */
    private void restoreSelection() {
        // secondLabel is never set here, but the pickers hide the seconds column, so it is not
        // shown.
        if (TaskParams.isChineseLocale(activity)) {
            yearLabel = "年";
            monthLabel = "月";
            dayLabel = "日";
            hourLabel = "時";
            minuteLabel = "分";
        }

        selectedDates = new JSONArray();
        String selectDateJson = getArguments().getString("selectDateJson");
        if (!TextUtils.isEmpty(selectDateJson)) {
            try {
                JSONObject rootObject = new JSONObject(selectDateJson);
                if (rootObject.optInt("repeatType") == 2) {
                    JSONArray dateArray = rootObject.optJSONArray("dates");
                    // In a continuous range, only the first and last entries of "dates" are read,
                    // as the two ends of the range. Continuous mode also hides the time rows.
                    if (rootObject.optInt("continuous") == 1) {
                        continuousSwitch.setChecked(true);
                        setContinuousMode(true);
                        setTimeRowsVisible(true);

                        String startStr = dateArray.optJSONObject(0).optString("date");
                        String endStr = dateArray.optJSONObject(dateArray.length() - 1).optString("date");

                        // These locals shadow the startDate and endDate fields, so restoring a
                        // range leaves the picked times untouched.
                        Date startDate = MiscUtils.parseDate(startStr);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(startDate);
                        int startSel_year = calendar.get(Calendar.YEAR);
                        // java.util.Calendar months start at 0 and the calendar view expects 1-12,
                        // hence the +1; a stored March gives 2 here and 3 to the view.
                        int startSel_month = calendar.get(Calendar.MONTH) + 1;
                        int startSel_day = calendar.get(Calendar.DAY_OF_MONTH);

                        Date endDate = MiscUtils.parseDate(endStr);
                        calendar = Calendar.getInstance();
                        calendar.setTime(endDate);
                        int endSel_year = calendar.get(Calendar.YEAR);
                        int endSel_month = calendar.get(Calendar.MONTH) + 1;
                        int endSel_day = calendar.get(Calendar.DAY_OF_MONTH);

                        calendarView.setSelectCalendarRange(startSel_year, startSel_month, startSel_day, endSel_year, endSel_month, endSel_day);
                    } else {
                        // Separate days: every entry is converted into a calendar-view day and all
                        // of them are put into the multi-selection at once.
                        com.haibin.calendarview.Calendar[] calendarDays = new com.haibin.calendarview.Calendar[dateArray.length()];
                        for (int i = 0; i < dateArray.length(); i++) {
                            String dateStr = dateArray.optJSONObject(i).optString("date");
                            Date date = MiscUtils.parseDate(dateStr);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);

                            int sel_year = calendar.get(Calendar.YEAR);
                            int sel_month = calendar.get(Calendar.MONTH) + 1;
                            int sel_day = calendar.get(Calendar.DAY_OF_MONTH);

                            com.haibin.calendarview.Calendar calendarDay = new com.haibin.calendarview.Calendar();
                            calendarDay.setYear(sel_year);
                            calendarDay.setMonth(sel_month);
                            calendarDay.setDay(sel_day);

                            calendarDays[i] = calendarDay;
                        }

                        calendarView.putMultiSelect(calendarDays);
                        // selectedDates is rebuilt from what the view actually holds after
                        // putMultiSelect, not from the input array.
                        selectedDates = new JSONArray();
                        for (int i = 0; i < calendarView.getMultiSelectCalendars().size(); i++) {
                            com.haibin.calendarview.Calendar calendarDay = calendarView.getMultiSelectCalendars().get(i);
                            selectedDates.put(formatDate(calendarDay.getYear(), calendarDay.getMonth(), calendarDay.getDay()));
                        }
                        if (calendarView.getMultiSelectCalendars().size() > 0) {
                            curDateText.setText(String.format(getString(R.string.calendar_selected_days), calendarView.getMultiSelectCalendars().size() + ""));
                            clearImg.setVisibility(View.VISIBLE);
                        } else {
                            curDateText.setText("");
                            clearImg.setVisibility(View.GONE);
                        }

                        if (rootObject.optInt("allDay") == 1) {
                            allDaySwitch.setChecked(true);
                            setTimeRowsVisible(true);
                        } else {
                            // Times are read from the first entry only and shown for every day,
                            // matching confirmSelection, which writes the same start and end time
                            // into each entry.
                            JSONObject object = dateArray.optJSONObject(0);
                            String startTime = object.optString("startTime");
                            String endTime = object.optString("endTime");
                            startDate = MiscUtils.parseTime(startTime);
                            endDate = MiscUtils.parseTime(endTime);
                            startDateText.setText(startTime);
                            endDateText.setText(endTime);
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse failure is only logged, so any switches and selection applied before the
                // failing step stay in place.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the month title for the month the calendar opens on and installs the three listeners
     * that keep selectedDates, curDateText and the clear icon in step with the calendar.
     */
    private void setupCalendar() {
        if (TaskParams.isChineseLocale(activity)) {
            calendarDateText.setText(calendarView.getCurYear() + getString(R.string.year) + calendarView.getCurMonth() + getString(R.string.month));
        } else {
            // Outside the Chinese locale, the title is built as year, a dash and the month number,
            // then passed through AndroidUtils.convertDateFormat with the patterns "yyyy-MM" and
            // "MMM-yyyy".
            String monthStr = calendarView.getCurYear() + "-" + ((String.valueOf(calendarView.getCurMonth()).length() == 0) ? "0" + calendarView.getCurMonth() : calendarView.getCurMonth());
            monthStr = AndroidUtils.convertDateFormat(monthStr, "yyyy-MM", "MMM-yyyy");
            calendarDateText.setText(monthStr);
        }

        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                if (TaskParams.isChineseLocale(activity)) {
                    calendarDateText.setText(year + getString(R.string.year) + month + getString(R.string.month));
                } else {
                    String monthStr = year + "-" + ((String.valueOf(month).length() == 0) ? "0" + month : month);
                    monthStr = AndroidUtils.convertDateFormat(monthStr, "yyyy-MM", "MMM-yyyy");
                    calendarDateText.setText(monthStr);
                }
            }
        });

        calendarView.setOnCalendarMultiSelectListener(new CalendarView.OnCalendarMultiSelectListener() {
            @Override
            public void onCalendarMultiSelect(com.haibin.calendarview.Calendar cal, int preSize, int curSize) {
                // Rebuilt from scratch on every toggle, so a deselected day drops out; the summary
                // shows the count through the calendar_selected_days format string.
                selectedDates = new JSONArray();
                for (int i = 0; i < calendarView.getMultiSelectCalendars().size(); i++) {
                    com.haibin.calendarview.Calendar calendarDay = calendarView.getMultiSelectCalendars().get(i);
                    selectedDates.put(formatDate(calendarDay.getYear(), calendarDay.getMonth(), calendarDay.getDay()));
                }

                if (calendarView.getMultiSelectCalendars().size() > 0) {
                    curDateText.setText(String.format(getString(R.string.calendar_selected_days), calendarView.getMultiSelectCalendars().size() + ""));
                    clearImg.setVisibility(View.VISIBLE);
                } else {
                    curDateText.setText("");
                    clearImg.setVisibility(View.GONE);
                }
            }

            @Override
            public void onMultiSelectOutOfSize(com.haibin.calendarview.Calendar cal, int leftSize) {
            }

            @Override
            public void onCalendarMultiSelectOutOfRange(com.haibin.calendarview.Calendar cal) {
            }
        });

        calendarView.setOnCalendarRangeSelectListener(new CalendarView.OnCalendarRangeSelectListener() {
            @Override
            public void onCalendarSelectOutOfRange(com.haibin.calendarview.Calendar calendar) {
            }

            @Override
            public void onSelectOutOfRange(com.haibin.calendarview.Calendar calendar, boolean isEnd) {
            }

            @Override
            public void onCalendarRangeSelect(com.haibin.calendarview.Calendar calendar, boolean isEnd) {
                // While only the range start is chosen (isEnd false), the selection is treated as
                // empty, which keeps confirmSelection from accepting a half-finished range.
                selectedDates = new JSONArray();
                if (isEnd) {
                    List<com.haibin.calendarview.Calendar> startCalendars = calendarView.getSelectCalendarRange();
                    for (int i = 0; i < startCalendars.size(); i++) {
                        com.haibin.calendarview.Calendar calendarDay = startCalendars.get(i);
                        selectedDates.put(formatDate(calendarDay.getYear(), calendarDay.getMonth(), calendarDay.getDay()));
                    }
                    // Shows the first and last day of the range, for example a three-day range
                    // yields "first - last" from entries 0 and 2.
                    curDateText.setText(selectedDates.optString(0) + " - " + selectedDates.optString(selectedDates.length() - 1));
                    clearImg.setVisibility(View.VISIBLE);
                } else {
                    curDateText.setText("");
                    clearImg.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Accepts a start time only when no end time exists yet or the new start is earlier than it; a
     * start whose formatted text equals the end row's text is also rejected with the same toast.
     */
    private void onStartDatePicked(Date date, View v) {
        if (endDate == null || date.getTime() < endDate.getTime()) {
            if (endDateText.getText().toString().equals(MiscUtils.formatTime(date))) {
                ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
            } else {
                startDate = date;
                startDateText.setText(MiscUtils.formatTime(date));
            }
        } else {
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
        }
    }

    /**
     * Reads startDate without a null check; showEndPicker refuses to open until a start time
     * exists, which keeps this from being reached without one.
     */
    private void onEndDatePicked(Date date, View v) {
        if (date.getTime() > startDate.getTime()) {
            if (startDateText.getText().toString().equals(MiscUtils.formatTime(date))) {
                ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
            } else {
                endDate = date;
                endDateText.setText(MiscUtils.formatTime(date));
            }
        } else {
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
        }
    }

    /**
     * Binds every view from rootView, so rootView must already be inflated. Row backgrounds use
     * type 1 and the tips text uses type 2.
     */
    private void initView() {
        continuousLayout = rootView.findViewById(R.id.multi_continuous_layout);
        continuousSwitch = rootView.findViewById(R.id.multi_continuous_switch);
        calendarLayout = rootView.findViewById(R.id.multi_calendar_layout);
        curDateText = rootView.findViewById(R.id.multi_cur_date_tv);
        calendarDateText = rootView.findViewById(R.id.multi_calendar_date_tv);
        lastImg = rootView.findViewById(R.id.multi_last_img);
        nextImg = rootView.findViewById(R.id.multi_next_img);
        calendarView = rootView.findViewById(R.id.multi_calendar);
        allDayLayout = rootView.findViewById(R.id.multi_allday_layout);
        allDaySwitch = rootView.findViewById(R.id.multi_allday_switch);
        startDateLayout = rootView.findViewById(R.id.multi_start_date_layout);
        startDateText = rootView.findViewById(R.id.multi_start_date_tv);
        endDateLayout = rootView.findViewById(R.id.multi_end_date_layout);
        endDateText = rootView.findViewById(R.id.multi_end_date_tv);
        clearImg = rootView.findViewById(R.id.multi_clear_date);
        allDayShadow = rootView.findViewById(R.id.multi_allday_shadow_tv);
        tipsText = rootView.findViewById(R.id.multi_tips_tv);

        continuousLayout.setBackground(createBackground(1));
        calendarLayout.setBackground(createBackground(1));
        allDayLayout.setBackground(createBackground(1));
        startDateLayout.setBackground(createBackground(1));
        endDateLayout.setBackground(createBackground(1));
        tipsText.setBackground(createBackground(2));

        // Calendar listeners are attached here, before restoreSelection fills in the calendar.
        setupCalendar();

        startDateLayout.setOnClickListener(view -> onStartDateClick(view));
        endDateLayout.setOnClickListener(view -> onEndDateClick(view));
        lastImg.setOnClickListener(view -> onLastMonthClick(view));
        nextImg.setOnClickListener(view -> onNextMonthClick(view));
        clearImg.setOnClickListener(view -> onClearClick(view));
        allDayShadow.setOnClickListener(view -> onAllDayShadowClick(view));

        continuousSwitch.setOnCheckedChangeListener((view, isChecked) -> onContinuousChanged(view, isChecked));
        allDaySwitch.setOnCheckedChangeListener((view, isChecked) -> onAllDayChanged(view, isChecked));
    }

    /**
     * Lifecycle overrides that only delegate to the base class; the view tree is built earlier, in
     * onCreate.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated here, in onCreate, so initView and restoreSelection can run
        // before any view lifecycle callback.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_calendar_multi, null);
        initView();
        restoreSelection();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Full reset of the selection, including selectedDates, unlike the clear-icon handler.
     */
    public void clearSelection() {
        calendarView.clearMultiSelect();
        calendarView.clearSelectRange();
        curDateText.setText("");
        clearImg.setVisibility(View.GONE);
        selectedDates = new JSONArray();
    }

    /**
     * Checks run in order: nothing selected (empty summary text) shows calendar_tips10, fewer than
     * two days shows calendar_tips11, and without all-day an empty start or end time shows
     * calendar_tips8 or calendar_tips9. Each failure returns without a result.
     */
    public void confirmSelection() {
        JSONObject rootObject = new JSONObject();
        try {
            if (TextUtils.isEmpty(curDateText.getText().toString())) {
                showMessage(getString(R.string.calendar_tips10));
                return;
            } else if (selectedDates.length() < 2) {
                showMessage(getString(R.string.calendar_tips11));
                return;
            }

            rootObject.put("repeatType", 2);
            // Continuous mode turns the all-day switch on when it is entered, so a range normally
            // comes back with allDay 1.
            rootObject.put("continuous", continuousSwitch.isChecked() ? 1 : 0);
            boolean allday = allDaySwitch.isChecked();
            rootObject.put("allDay", allday ? 1 : 0);
            JSONArray dateArray = new JSONArray();
            // All-day entries hold only "date"; otherwise each day also carries the same startTime
            // and endTime text taken from the two time rows.
            if (allday) {
                for (int i = 0; i < selectedDates.length(); i++) {
                    JSONObject dateObject = new JSONObject();
                    dateObject.put("date", selectedDates.optString(i));
                    dateArray.put(dateObject);
                    rootObject.put("dates", dateArray);
                }
            } else {
                String startTime = startDateText.getText().toString();
                if (TextUtils.isEmpty(startTime)) {
                    showMessage(getString(R.string.calendar_tips8));
                    return;
                }
                String endTime = endDateText.getText().toString();
                if (TextUtils.isEmpty(endTime)) {
                    showMessage(getString(R.string.calendar_tips9));
                    return;
                }
                for (int i = 0; i < selectedDates.length(); i++) {
                    JSONObject dateObject = new JSONObject();
                    dateObject.put("date", selectedDates.optString(i));
                    dateObject.put("startTime", startTime);
                    dateObject.put("endTime", endTime);
                    dateArray.put(dateObject);
                    rootObject.put("dates", dateArray);
                }
            }

            Intent intent = new Intent();
            // Uses the same key as newInstance, and the activity is finished right after the
            // result is set.
            intent.putExtra("selectDateJson", rootObject.toString());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 1 is a stroked shape built from white and #F5F5F5, type 2 is a rounded #F2F2F2 shape,
     * and any other value gives a rounded white shape.
     */
    public Drawable createBackground(int type) {
        Drawable drawable;
        switch (type) {
            case 1:
                drawable = ShapeDrawables.createStrokedDrawable(activity, 8, Color.WHITE, Color.parseColor("#F5F5F5"), 2);
                break;
            case 2:
                drawable = ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#F2F2F2"), 8);
                break;
            default:
                drawable = ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 8);
                break;
        }
        return drawable;
    }

    /**
     * Zero-pads month and day to two digits, so month 3 and day 7 become "03" and "07" while 12
     * stays "12"; the year is used as given.
     */
    public String formatDate(int year, int month, int day) {
        String tmpStr = year + "-";
        if(month < 10)
            tmpStr = tmpStr + "0" + month + "-";
        else
            tmpStr = tmpStr + month + "-";

        if(day < 10)
            tmpStr = tmpStr + "0" + day;
        else
            tmpStr = tmpStr + day;

        return tmpStr;
    }

    /**
     * The flag means all-day, not row visibility: true hides the start and end time rows and false
     * shows them.
     */
    public void setTimeRowsVisible(boolean visible) {
        if (!visible) {
            startDateLayout.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.VISIBLE);
        } else {
            startDateLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Entering either mode blanks the summary and hides the clear icon, but selectedDates is left
     * as it is until the next calendar callback or clearSelection.
     */
    public void setContinuousMode(boolean checked) {
        curDateText.setText("");
        clearImg.setVisibility(View.GONE);
        // The calendar passes through single mode before range or multi mode is set.
        calendarView.setSelectSingleMode();
        if (checked) {
            calendarView.clearMultiSelect();
            // Range mode swaps in the range month and week views, clears any multi-selection and
            // forces all-day on.
            calendarView.setSelectRangeMode();
            calendarView.setMonthView(CustomRangeMonthView.class);
            calendarView.setWeekView(CustomRangeWeekView.class);
            allDaySwitch.setChecked(true);
            allDayShadow.setVisibility(View.VISIBLE);
        } else {
            calendarView.clearSelectRange();
            calendarView.setSelectMultiMode();
            calendarView.setMonthView(CustomMultiMonthView.class);
            calendarView.setWeekView(CustomMultiWeekView.class);
            allDayShadow.setVisibility(View.GONE);
        }
        // Redraws the calendar so the newly set month and week view classes take effect.
        calendarView.update();
    }

    /**
     * Clears everything first, so the given day becomes the only range start.
     */
    public void selectStartCalendar(final com.haibin.calendarview.Calendar calendarDay) {
        clearSelection();
        if (continuousSwitch.isChecked())
            calendarView.setSelectStartCalendar(calendarDay);
        else {
            continuousSwitch.setChecked(true);
            // Set the range start a moment after switching to continuous mode
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    calendarView.setSelectStartCalendar(calendarDay);
                }
            }, 600);
        }
    }

    /**
     * The end picker opens at the current end time if one exists, otherwise at the current time.
     */
    public void showEndPicker() {
        if (startDate == null) {
            ToastUtils.showToastMessage(getString(R.string.meeting_start_time_tip));
            return;
        } else {
            MiscUtils.hideKeyboard(activity);
            Calendar initCalendar = Calendar.getInstance();
            if (endDate != null)
                initCalendar.setTime(endDate);
            // Only the hour and minute columns are shown
            new TimePickerBuilder(activity, (date, v) -> onEndDatePicked(date, v)).setType(new boolean[]{false, false, false, true, true, false})
                    .setDate(initCalendar)
                    .setCancelText(getString(R.string.cancel))
                    .setSubmitText(getString(R.string.confirm))
                    .setLabel(yearLabel, monthLabel, dayLabel, hourLabel, minuteLabel, secondLabel)
                    .build().show();
        }
    }

    /**
     * The start picker has no precondition and opens at the current start time, or the current
     * time if none is set.
     */
    public void showStartPicker() {
        MiscUtils.hideKeyboard(activity);
        Calendar initCalendar = Calendar.getInstance();
        if (startDate != null)
            initCalendar.setTime(startDate);
        // Only the hour and minute columns are shown
        new TimePickerBuilder(activity, (date, v) -> onStartDatePicked(date, v)).setType(new boolean[]{false, false, false, true, true, false})
                .setDate(initCalendar)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearLabel, monthLabel, dayLabel, hourLabel, minuteLabel, secondLabel)
                .build().show();
    }
}
