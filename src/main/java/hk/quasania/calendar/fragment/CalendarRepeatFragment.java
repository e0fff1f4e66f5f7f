/*
 * Edits a weekly repeat rule for a calendar entry and returns it as JSON to the host activity. The
 * rule has a start date, an end (semester end or a chosen date), a set of weekdays, and either one
 * shared time range or a separate range for each day. The rule arrives as a JSON string in the
 * arguments. onCreate builds the views and both adapters, then parses that string into view state.
 * weekItems is the shared state: the day grid toggles it, rebuildSelectedWeeks copies the checked
 * days into selectedWeeks for the per-day list, and per-day time edits write back into weekItems
 * by position. submitResult validates the screen, rebuilds the JSON from the visible texts and
 * finishes the activity with it.
 */
package hk.quasania.calendar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.community.widget.NoScrollListView;
import hk.calberio.kdg.widget.SwitchButton;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

public class CalendarRepeatFragment extends BaseFragment2 {
    private LinearLayout startTimeLayout;
    private TextView startTimeText;
    private LinearLayout repeatTypeLayout;
    private TextView repeatTypeText;
    private LinearLayout frequencyLayout;
    private GridView frequencyGrid;
    private LinearLayout rangeLayout;
    private SwitchButton rangeSwitch;
    private NoScrollListView rangeList;
    private LinearLayout rangeStartLayout;
    private TextView rangeStartText;
    private LinearLayout rangeEndLayout;
    private TextView rangeEndText;

    private BaseAdapter dayAdapter;
    private BaseAdapter rangeAdapter;
    /**
     * Seven entries indexed by weekday position 0..6, each with name, isCheck and, once edited or
     * restored, startTime and endTime; the day grid shows this array directly, so toggles and time
     * edits persist here across rebuilds of selectedWeeks.
     */
    private JSONArray weekItems;
    /**
     * Rebuilt from scratch by rebuildSelectedWeeks and shown by the per-day list; each entry keeps
     * a "position" index pointing back into weekItems.
     */
    private JSONArray selectedWeeks;
    private CommonBottomMenuDialog repeatTypeDialog;
    /**
     * Date-only values chosen for the repeat start and end; they seed the date pickers, while
     * submitResult sends the displayed texts rather than these fields.
     */
    private Date repeatStartDate;
    private Date repeatEndDate;
    /**
     * Time-of-day values for the shared range, used to seed the pickers and to check that start is
     * before end.
     */
    private Date rangeStartDate;
    private Date rangeEndDate;
    // 0: repeat until the end of the semester, 1: repeat until repeatEndDate
    private int endMode;
    /**
     * Picker column labels; empty unless restoreFromArguments finds a Chinese locale, and
     * secondUnit is never set since no picker shows seconds.
     */
    String yearUnit = "", monthUnit = "", dayUnit = "", hourUnit = "", minuteUnit = "", secondUnit = "";

    /**
     * Stores the rule under the same "selectDateJson" key that restoreFromArguments reads and that
     * submitResult uses for its result extra.
     */
    public static CalendarRepeatFragment newInstance(String selectDateJson) {
        CalendarRepeatFragment fragment = new CalendarRepeatFragment();
        Bundle b = new Bundle();
        b.putString("selectDateJson", selectDateJson);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated in onCreate so that initView and restoreFromArguments can fill views before the
        // fragment's view is requested.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_calendar_repeat, null);
        initView();
        // Must follow initView, because restoring writes into weekItems, both adapters and the
        // text views that initView creates.
        restoreFromArguments();
    }

    /**
     * Fills picker labels for the locale, then rebuilds the screen from the argument JSON; only
     * repeatType 3 is read, and any other type leaves the defaults.
     */
    private void restoreFromArguments() {
        if (TaskParams.isChineseLocale(activity)) {
            yearUnit = "年";
            monthUnit = "月";
            dayUnit = "日";
            hourUnit = "時";
            minuteUnit = "分";
        }
        Bundle args = getArguments();
        String selectDateJson = args.getString("selectDateJson");
        // A null or empty argument leaves a blank rule: no start date, semester end, no days
        // checked.
        if (!TextUtils.isEmpty(selectDateJson)) {
            try {
                JSONObject repeatDate = new JSONObject(selectDateJson);
                int repeatType = repeatDate.optInt("repeatType");
                if (repeatType == 3) {
                    String startDate = repeatDate.optString("startDate");
                    String endDate = repeatDate.optString("endDate");
                    // The start date string is shown exactly as received, and submitResult sends
                    // the text back, so the string round-trips unchanged.
                    repeatStartDate = MiscUtils.parseDate(startDate);
                    startTimeText.setText(startDate);
                    // An empty endDate means "until semester end", so endMode keeps its default of
                    // 0.
                    if (!TextUtils.isEmpty(endDate)) {
                        repeatEndDate = MiscUtils.parseDate(endDate);
                        repeatTypeText.setText(endDate);
                        endMode = 1;
                    } else {
                        repeatTypeText.setText(R.string.calendar_end_semester);
                    }
                    String[] weeks = getResources().getStringArray(R.array.weeks_single);
                    JSONArray weeksJson = repeatDate.optJSONArray("weeks");
                    // Each entry's "week" value is an index 0..6 into both weekItems and the
                    // weeks_single names; that day is marked checked and given its stored times.
                    for (int i = 0; i < weeksJson.length(); i++) {
                        JSONObject day = weeksJson.optJSONObject(i);
                        JSONObject dayItem = weekItems.optJSONObject(day.optInt("week"));
                        dayItem.put("isCheck", true);
                        dayItem.put("name", weeks[day.optInt("week")]);
                        dayItem.put("startTime", day.optString("startTime"));
                        dayItem.put("endTime", day.optString("endTime"));
                    }
                    // The grid is refreshed first, then selectedWeeks is rebuilt so the per-day
                    // list shows the restored times.
                    dayAdapter.setData(weekItems);
                    rebuildSelectedWeeks();
                    // diffTime 1 means each day has its own times. Otherwise the shared range is
                    // taken from the first entry, since submitResult writes the same times into
                    // every day in that mode; for example, two days both stored with one start and
                    // end show that pair in the two range fields.
                    int diffTime = repeatDate.optInt("diffTime");
                    if (diffTime == 1) {
                        rangeSwitch.setChecked(true);
                        // Called directly so the per-day list becomes visible without depending on
                        // whether setChecked notifies the change listener.
                        setRangeMode(true);
                    } else {
                        String startTime = weeksJson.optJSONObject(0).optString("startTime");
                        String endTime = weeksJson.optJSONObject(0).optString("endTime");
                        rangeStartDate = MiscUtils.parseTime(startTime);
                        rangeEndDate = MiscUtils.parseTime(endTime);
                        rangeStartText.setText(startTime);
                        rangeEndText.setText(endTime);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the list of checked days, each row with its own start and end time pickers; rows are
     * driven by selectedWeeks through setData in rebuildSelectedWeeks.
     */
    private void initRangeAdapter() {
        rangeAdapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_cal_select_date, null);
                }
                // The selectedWeeks entry for this row, captured by both click listeners below.
                JSONObject item = data.optJSONObject(position);
                TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                TextView startDateTv = (TextView) convertView.findViewById(R.id.start_date_tv);
                TextView endDateTv = (TextView) convertView.findViewById(R.id.end_date_tv);
                LinearLayout startDateLayout = (LinearLayout) convertView.findViewById(R.id.start_date_layout);
                LinearLayout endDateLayout = (LinearLayout) convertView.findViewById(R.id.end_date_layout);
                convertView.findViewById(R.id.content_layout).setBackground(createBackground(1));
                nameTv.setText(item.optString("name") + getString(R.string.calendar_class_period));
                startDateTv.setText(item.optString("startTime"));
                endDateTv.setText(item.optString("endTime"));
                startDateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar c = Calendar.getInstance();
                        // The picker opens on the day's current start time when there is one,
                        // otherwise on the current time; the hour-and-minute-only columns come
                        // from the setType flags.
                        if (!TextUtils.isEmpty(item.optString("startTime"))) {
                            c.setTime(MiscUtils.parseTime(item.optString("startTime")));
                        }
                        new TimePickerBuilder(activity, (date, v1) -> {
                            String startTime = MiscUtils.formatTime(date);
                            String endTime = item.optString("endTime");
                            // A new start must be strictly before an existing end; for example,
                            // with end 09:00, picking 09:00 or 09:30 is rejected and 08:30 is
                            // accepted.
                            if (!TextUtils.isEmpty(endTime) && MiscUtils.parseTime(startTime).getTime() >= MiscUtils.parseTime(endTime).getTime()) {
                                ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
                                return;
                            }
                            // Picking the value already shown only shows a message and changes
                            // nothing.
                            if (startDateTv.getText().toString().equals(startTime)) {
                                ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
                            } else {
                                try {
                                    item.put("startTime", startTime);
                                    // Also written to weekItems by position, because toggling any
                                    // day rebuilds selectedWeeks from weekItems and would
                                    // otherwise lose this edit.
                                    weekItems.optJSONObject(item.optInt("position")).put("startTime", startTime);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startDateTv.setText(item.optString("startTime"));
                            }
                        })
                                .setType(new boolean[]{false, false, false, true, true, false})
                                .setDate(c)
                                .setCancelText(getString(R.string.cancel))
                                .setSubmitText(getString(R.string.confirm))
                                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                                .build()
                                .show();
                    }
                });
                endDateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar c = Calendar.getInstance();
                        // An end time can only be picked once the day has a start time; without
                        // one a message is shown and no picker opens.
                        Date startTime = null;
                        if (!TextUtils.isEmpty(item.optString("startTime"))) {
                            startTime = MiscUtils.parseTime(item.optString("startTime"));
                        }
                        if (!TextUtils.isEmpty(item.optString("endTime"))) {
                            c.setTime(MiscUtils.parseTime(item.optString("endTime")));
                        }
                        if (startTime == null) {
                            ToastUtils.showToastMessage(getString(R.string.meeting_start_time_tip));
                            return;
                        }
                        new TimePickerBuilder(activity, (date, v1) -> {
                            String endTime = MiscUtils.formatTime(date);
                            String startTime1 = item.optString("startTime");
                            // The end must be strictly after the day's start, so an equal time is
                            // rejected just like an earlier one.
                            if (MiscUtils.parseTime(endTime).getTime() <= MiscUtils.parseTime(startTime1).getTime()) {
                                ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
                                return;
                            }
                            if (endDateTv.getText().toString().equals(endTime)) {
                                ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
                            } else {
                                try {
                                    item.put("endTime", endTime);
                                    // Mirrored into weekItems for the same reason as the start
                                    // time, so the edit survives a rebuild of selectedWeeks.
                                    weekItems.optJSONObject(item.optInt("position")).put("endTime", endTime);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                endDateTv.setText(endTime);
                            }
                        })
                                .setType(new boolean[]{false, false, false, true, true, false})
                                .setDate(c)
                                .setCancelText(getString(R.string.cancel))
                                .setSubmitText(getString(R.string.confirm))
                                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                                .build()
                                .show();
                    }
                });
                return convertView;
            }
        };
        // rebuildSelectedWeeks needs rangeAdapter, set just above, and weekItems, which is why
        // initView calls initDayAdapter before this method.
        rangeList.setAdapter(rangeAdapter);
        rebuildSelectedWeeks();
    }

    /**
     * Creates the seven unchecked weekday entries from weeks_single and the grid adapter that
     * toggles them; index i is the weekday position used by every other method.
     */
    private void initDayAdapter() {
        String[] weeks = getResources().getStringArray(R.array.weeks_single);
        weekItems = new JSONArray();
        for (int i = 0; i < 7; i++) {
            JSONObject item = new JSONObject();
            try {
                item.put("name", weeks[i]);
                item.put("isCheck", false);
                weekItems.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        dayAdapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.layout_calendar_day, null);
                }
                JSONObject item = data.optJSONObject(position);
                TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                nameTv.setText(item.optString("name"));
                // Checked days are drawn with background type 3 and unchecked days with type 2, so
                // a redraw is the only visible feedback of a toggle.
                if (item.optBoolean("isCheck")) {
                    nameTv.setBackground(createBackground(3));
                } else {
                    nameTv.setBackground(createBackground(2));
                }
                nameTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Toggles the day, redraws the grid and rebuilds the per-day list;
                            // unchecking removes the day from selectedWeeks, but its times stay in
                            // weekItems and reappear if it is checked again.
                            item.put("isCheck", !item.optBoolean("isCheck"));
                            notifyDataSetChanged();
                            rebuildSelectedWeeks();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return convertView;
            }
        };
        frequencyGrid.setAdapter(dayAdapter);
        dayAdapter.setData(weekItems);
    }

    /**
     * Looks up every view, applies the row background, builds the adapters (day grid first, since
     * the range adapter reads weekItems) and attaches the click and switch handlers.
     */
    private void initView() {
        startTimeLayout = (LinearLayout) rootView.findViewById(R.id.repeat_start_time_layout);
        startTimeText = (TextView) rootView.findViewById(R.id.repeat_start_time_tv);
        repeatTypeLayout = (LinearLayout) rootView.findViewById(R.id.repeat_type_layout);
        repeatTypeText = (TextView) rootView.findViewById(R.id.repeat_type_tv);
        frequencyLayout = (LinearLayout) rootView.findViewById(R.id.repeat_frequency_layout);
        frequencyGrid = (GridView) rootView.findViewById(R.id.repeat_frequency_gridview);
        rangeLayout = (LinearLayout) rootView.findViewById(R.id.repeat_range_layout);
        rangeSwitch = (SwitchButton) rootView.findViewById(R.id.repeat_range_switch);
        rangeList = (NoScrollListView) rootView.findViewById(R.id.repeat_range_list);
        rangeStartLayout = (LinearLayout) rootView.findViewById(R.id.repeat_start_date_layout);
        rangeStartText = (TextView) rootView.findViewById(R.id.repeat_start_date_tv);
        rangeEndLayout = (LinearLayout) rootView.findViewById(R.id.repeat_end_date_layout);
        rangeEndText = (TextView) rootView.findViewById(R.id.repeat_end_date_tv);
        startTimeLayout.setBackground(createBackground(1));
        repeatTypeLayout.setBackground(createBackground(1));
        frequencyLayout.setBackground(createBackground(1));
        rangeLayout.setBackground(createBackground(1));
        rangeStartLayout.setBackground(createBackground(1));
        rangeEndLayout.setBackground(createBackground(1));
        initDayAdapter();
        initRangeAdapter();
        startTimeLayout.setOnClickListener(v -> {
            onStartTimeClick(v);
        });
        repeatTypeLayout.setOnClickListener(v -> {
            onRepeatTypeClick(v);
        });
        // Switch on means a separate time range for each day; off means one shared range.
        rangeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onRangeSwitchChanged(buttonView, isChecked);
        });
        rangeStartLayout.setOnClickListener(v -> {
            onRangeStartClick(v);
        });
        rangeEndLayout.setOnClickListener(v -> {
            onRangeEndClick(v);
        });
    }

    private void onStartTimeClick(View v) {
        showRepeatStartPicker();
    }

    private void onRepeatTypeClick(View v) {
        showRepeatTypeMenu();
    }

    private void onRangeSwitchChanged(SwitchButton buttonView, boolean isChecked) {
        setRangeMode(isChecked);
    }

    private void onRangeStartClick(View v) {
        showRangeStartPicker();
    }

    private void onRangeEndClick(View v) {
        showRangeEndPicker();
    }

    /**
     * The formatted date shown here is what submitResult sends as startDate.
     */
    private void onRepeatStartPicked(Date date, View v) {
        repeatStartDate = date;
        startTimeText.setText(MiscUtils.formatDate(date));
    }

    /**
     * The first menu item opens the end-date picker, and endMode becomes 1 only if a date is
     * confirmed there; the second sets semester end. The menu closes in both cases, before any
     * date is picked.
     */
    private void onRepeatTypeSelected(int itemId) {
        switch (itemId) {
            case R.id.dialog_item1:
                showRepeatEndPicker();
                break;
            case R.id.dialog_item2:
                endMode = 0;
                repeatTypeText.setText(R.string.calendar_end_semester);
                break;
        }
        repeatTypeDialog.dismissDialog();
    }

    /**
     * The displayed text, not repeatEndDate, is what submitResult sends as endDate while endMode
     * is 1.
     */
    private void onRepeatEndPicked(Date date, View v) {
        endMode = 1;
        repeatEndDate = date;
        repeatTypeText.setText(MiscUtils.formatDate(date));
    }

    /**
     * A start must be strictly before a chosen end; the text comparison also rejects a start equal
     * to the shown end when no end date field is set.
     */
    private void onRangeStartPicked(Date date, View v) {
        if (rangeEndDate != null && date.getTime() >= rangeEndDate.getTime()) {
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
            return;
        }
        if (rangeEndText.getText().toString().equals(MiscUtils.formatTime(date))) {
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
        } else {
            rangeStartDate = date;
            rangeStartText.setText(MiscUtils.formatTime(date));
        }
    }

    private void onRangeEndPicked(Date date, View v) {
        // rangeStartDate is non-null here, because showRangeEndPicker refuses to open the picker
        // without a start.
        if (date.getTime() <= rangeStartDate.getTime()) {
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
            return;
        }
        if (rangeStartText.getText().toString().equals(MiscUtils.formatTime(date))) {
            ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
        } else {
            rangeEndDate = date;
            rangeEndText.setText(MiscUtils.formatTime(date));
        }
    }

    /**
     * Collects the checked days in weekday order into a fresh selectedWeeks and hands it to the
     * per-day list; for example, Monday and Wednesday checked give entries with positions 1 and 3.
     */
    private void rebuildSelectedWeeks() {
        selectedWeeks = new JSONArray();
        String[] weeksName;
        if (TaskParams.isChineseLocale(activity)) {
            // Display names come from the localized full-name array or from this English list,
            // both read by the same index, with index 0 being Sunday in the English list.
            weeksName = getResources().getStringArray(R.array.weeks);
        } else {
            weeksName = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        }
        for (int i = 0; i < weekItems.length(); i++) {
            JSONObject weekItem = weekItems.optJSONObject(i);
            if (weekItem.optBoolean("isCheck")) {
                try {
                    JSONObject weekItemJson = new JSONObject();
                    weekItemJson.put("position", i);
                    weekItemJson.put("name", weeksName[i]);
                    weekItemJson.put("startTime", weekItem.optString("startTime"));
                    weekItemJson.put("endTime", weekItem.optString("endTime"));
                    selectedWeeks.put(weekItemJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        rangeAdapter.setData(selectedWeeks);
    }

    /**
     * Per-day mode shows the list of selected days and hides the two shared range rows; shared
     * mode does the reverse.
     */
    private void setRangeMode(boolean perDay) {
        if (perDay) {
            rangeList.setVisibility(View.VISIBLE);
            rangeStartLayout.setVisibility(View.GONE);
            rangeEndLayout.setVisibility(View.GONE);
        } else {
            rangeList.setVisibility(View.GONE);
            rangeStartLayout.setVisibility(View.VISIBLE);
            rangeEndLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the screen in order (start date, at least one day, then the times); each failure
     * shows a message and returns without finishing the activity.
     */
    public void submitResult() {
        JSONObject resultJson = new JSONObject();
        try {
            String startDate = startTimeText.getText().toString();
            if (TextUtils.isEmpty(startDate)) {
                showMessage(getString(R.string.calendar_tips12));
                return;
            }
            if (selectedWeeks.length() == 0) {
                showMessage(getString(R.string.calendar_tips13));
                return;
            }
            resultJson.put("repeatType", 3);
            resultJson.put("startDate", startDate);
            // An empty endDate stands for semester end, which restoreFromArguments reads back as
            // endMode 0.
            if (endMode == 0) {
                resultJson.put("endDate", "");
            } else {
                resultJson.put("endDate", repeatTypeText.getText().toString());
            }
            boolean diffTime = rangeSwitch.isChecked();
            resultJson.put("diffTime", diffTime ? 1 : 0);
            JSONArray weeksJson = new JSONArray();
            if (diffTime) {
                // The first selected day lacking a start, or else an end, stops the loop, and its
                // name fills the message; for example, Tuesday without an end gives
                // calendar_tips15 formatted with Tuesday's name.
                boolean isStartTimeNull = false, isEndTimeNull = false;
                String errorDay = "";
                for (int i = 0; i < selectedWeeks.length(); i++) {
                    JSONObject selectedWeek = selectedWeeks.optJSONObject(i);
                    String startTime = selectedWeek.optString("startTime");
                    if (TextUtils.isEmpty(startTime)) {
                        isStartTimeNull = true;
                        errorDay = selectedWeek.optString("name");
                        break;
                    }
                    String endTime = selectedWeek.optString("endTime");
                    if (TextUtils.isEmpty(endTime)) {
                        isEndTimeNull = true;
                        errorDay = selectedWeek.optString("name");
                        break;
                    }
                    JSONObject day = new JSONObject();
                    day.put("week", selectedWeek.optInt("position"));
                    day.put("startTime", startTime);
                    day.put("endTime", endTime);
                    weeksJson.put(day);
                }
                if (isStartTimeNull) {
                    showMessage(String.format(getString(R.string.calendar_tips14), errorDay));
                    return;
                }
                if (isEndTimeNull) {
                    showMessage(String.format(getString(R.string.calendar_tips15), errorDay));
                    return;
                }
            } else {
                // In shared mode both range texts are required, and the same pair is copied into
                // every selected day.
                String rangeStart = rangeStartText.getText().toString();
                if (TextUtils.isEmpty(rangeStart)) {
                    showMessage(getString(R.string.calendar_tips8));
                    return;
                }
                String rangeEnd = rangeEndText.getText().toString();
                if (TextUtils.isEmpty(rangeEnd)) {
                    showMessage(getString(R.string.calendar_tips9));
                    return;
                }
                for (int i = 0; i < selectedWeeks.length(); i++) {
                    JSONObject selectedWeek = selectedWeeks.optJSONObject(i);
                    JSONObject day = new JSONObject();
                    day.put("week", selectedWeek.optInt("position"));
                    day.put("startTime", rangeStart);
                    day.put("endTime", rangeEnd);
                    weeksJson.put(day);
                }
            }
            // The rule goes back as a JSON string under "selectDateJson" with RESULT_OK, and the
            // activity is finished.
            resultJson.put("weeks", weeksJson);
            Intent intent = new Intent();
            intent.putExtra("selectDateJson", resultJson.toString());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 1: row background, 2: unchecked day, 3: checked day
    public Drawable createBackground(int type) {
        // Any type other than 1, 2 or 3 falls through to a white rounded shape with radius 8.
        switch (type) {
            case 1:
                return ShapeDrawables.createStrokedDrawable(activity, 8, Color.WHITE, Color.parseColor("#F5F5F5"), 2);
            case 2:
                return ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#CDCDCD"), 50);
            case 3:
                return ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#1C84EC"), 50);
        }
        return ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 8);
    }

    /**
     * Opens an hour-and-minute picker for the shared end, but only once a start has been chosen,
     * and seeds it with the current end if one exists.
     */
    public void showRangeEndPicker() {
        if (rangeStartDate == null) {
            ToastUtils.showToastMessage(getString(R.string.meeting_start_time_tip));
            return;
        }
        MiscUtils.hideKeyboard(activity);
        Calendar c = Calendar.getInstance();
        if (rangeEndDate != null) {
            c.setTime(rangeEndDate);
        }
        new TimePickerBuilder(activity, (date, v) -> {
            onRangeEndPicked(date, v);
        })
                .setType(new boolean[]{false, false, false, true, true, false})
                .setDate(c)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build()
                .show();
    }

    /**
     * Date-only picker (year, month, day) for the repeat end, opened from the menu's first item
     * and seeded with the last chosen end date.
     */
    public void showRepeatEndPicker() {
        MiscUtils.hideKeyboard(activity);
        MiscUtils.hideKeyboard(activity);
        Calendar c = Calendar.getInstance();
        if (repeatEndDate != null) {
            c.setTime(repeatEndDate);
        }
        new TimePickerBuilder(activity, (date, v) -> {
            onRepeatEndPicked(date, v);
        })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setDate(c)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build()
                .show();
    }

    /**
     * The bottom menu is built once, on first use, and reused; its listener is attached only at
     * creation.
     */
    public void showRepeatTypeMenu() {
        if (repeatTypeDialog == null) {
            repeatTypeDialog = new CommonBottomMenuDialog(activity, R.layout.dialog_cal_rep_type);
            repeatTypeDialog.setMenuListener(itemId -> {
                onRepeatTypeSelected(itemId);
            });
        }
        repeatTypeDialog.show();
    }

    /**
     * Hour-and-minute picker for the shared start, seeded with the last chosen start when there is
     * one.
     */
    public void showRangeStartPicker() {
        MiscUtils.hideKeyboard(activity);
        Calendar c = Calendar.getInstance();
        if (rangeStartDate != null) {
            c.setTime(rangeStartDate);
        }
        new TimePickerBuilder(activity, (date, v) -> {
            onRangeStartPicked(date, v);
        })
                .setType(new boolean[]{false, false, false, true, true, false})
                .setDate(c)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build()
                .show();
    }

    /**
     * Date-only picker for the repeat start, seeded with the last chosen start date when there is
     * one.
     */
    public void showRepeatStartPicker() {
        MiscUtils.hideKeyboard(activity);
        Calendar c = Calendar.getInstance();
        if (repeatStartDate != null) {
            c.setTime(repeatStartDate);
        }
        new TimePickerBuilder(activity, (date, v) -> {
            onRepeatStartPicked(date, v);
        })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setDate(c)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build()
                .show();
    }
}
