/*
 * Builds a bottom dialog of scrolling wheels for picking a text item, one or two years, a year
 * with a month, or a full date, and reports the choice through listener callbacks when the finish
 * button is pressed. The constructor inflates a layout chosen by mode and locale and wires the
 * finish button. A show method then fills the wheels, wraps the content in a CustomBottomDialog
 * and shows it, so listeners and a show call come after construction. Wheel selection listeners
 * write into shared fields, and the finish handler reads those fields or the adapters' items
 * according to mode. In non-Chinese locales, twelve-item numeric wheels display English month
 * abbreviations, which the handler maps back to numbers.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.widget.wheel.TosAdapterView;
import com.prirario.widget.wheel.TosGallery;
import com.prirario.widget.wheel.WheelTextView;
import com.prirario.widget.wheel.WheelView;

import hk.calberio.kdg.R;
import hk.welrolor.TaskParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WheelPickerDialog {
    private LinearLayout contentView;
    private Context context;
    private CustomBottomDialog dialog;

    private WheelAdapter contentAdapter;
    private WheelAdapter yearAdapter;
    private WheelAdapter monthAdapter;
    private WheelAdapter dayAdapter;

    private YearChangeListener yearListener;
    private MonthChangeListener monthListener;
    private DateSelectedListener dateListener;
    private DateRangeSelectedListener dateRangeListener;
    private RangeStartChangeListener rangeStartListener;
    private RangeEndChangeListener rangeEndListener;
    private TextSelectedListener textListener;
    private YearMonthSelectedListener yearMonthListener;
    /**
     * These three fields change meaning with the show method used: in showYearMonth selectedYear
     * and selectedMonth are the two year wheels; in showDateRange selectedYear is the year wheel
     * and selectedDay the month wheel; in initYearWheel and initYearRange they hold a start and an
     * end year.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private int currentYear;
    private int currentMonth;
    private int dayIndex;
    /**
     * Half-width of every generated year list: lists run from base minus 20 to base plus 19, which
     * is 40 entries, so index 20 always holds the base year.
     */
    private int yearRange = 20;
    private ArrayList<String> contentItems;
    private ArrayList<String> yearItems;
    private ArrayList<String> yearLabels;
    private ArrayList<String> dayItems;
    /**
     * Set only by showDateRange from its configDay argument and compared with selectedDay by the
     * MODE_YEAR_MONTH_CHANGE finish check.
     */
    private int startDay;
    private boolean isRange;
    private int mode;
    /**
     * The mode picks the inflated layout in initView and the branch the finish button runs; it is
     * fixed at construction.
     */
    public static final int MODE_RANGE_END = 101;
    public static final int MODE_DATE_RANGE = 102;
    public static final int MODE_TEXT = 103;
    public static final int MODE_YEAR_MONTH_CHANGE = 104;
    public static final int MODE_YEAR_MONTH = 105;
    public static final int MODE_DATE = 106;
    public static final int MODE_RANGE_START = 107;

    public WheelPickerDialog(Context context, int mode, ArrayList<String> contentItems) {
        this.context = context;
        this.contentItems = contentItems;
        this.mode = mode;
        initView();
    }

    public WheelPickerDialog(Context context, int mode) {
        this.context = context;
        this.mode = mode;
        initView();
    }

    /**
     * Only the finish button id is handled. Each branch reads its values and calls its listener,
     * and reaching the end of the switch dismisses the dialog; a branch that returns leaves the
     * dialog open.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_finish) {
                switch (mode) {
                    case MODE_DATE:
                        if (dateListener != null) {
                            WheelView wheelYear = (WheelView) contentView.findViewById(R.id.wheel_year);
                            WheelView wheelMonth = (WheelView) contentView.findViewById(R.id.wheel_month);
                            WheelView wheelDay = (WheelView) contentView.findViewById(R.id.wheel_day);
                            // getItem builds a fresh view from the adapter's list at that
                            // position, so the text read here is the list value, or a month name
                            // after the English renaming.
                            WheelTextView yearText = (WheelTextView) yearAdapter.getItem(wheelYear.getSelectedItemPosition());
                            int year = Integer.parseInt(yearText.getText().toString());
                            int month;
                            try {
                                // Chinese layouts show month numbers, parsed directly; other
                                // locales show names such as "Mar", mapped by indexOfItem to 3, or
                                // to 0 when no name matches.
                                if (TaskParams.isChineseLocale(context)) {
                                    WheelTextView monthText = (WheelTextView) monthAdapter.getItem(wheelMonth.getSelectedItemPosition());
                                    month = Integer.parseInt(monthText.getText().toString());

                                } else {
                                    WheelTextView monthText = (WheelTextView) monthAdapter.getItem(wheelMonth.getSelectedItemPosition());
                                    month = indexOfItem(monthNames, monthText.getText().toString());
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                // A month text that fails to parse becomes 0 instead of aborting
                                // the callback.
                                month = 0;
                            }
                            // Day stays 0 when its text does not parse; the year parse above has
                            // no such fallback.
                            int day = 0;
                            try {
                                WheelTextView dayText = (WheelTextView) dayAdapter.getItem(wheelDay.getSelectedItemPosition());
                                day = Integer.parseInt(dayText.getText().toString());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            dateListener.onDateSelected(year , month , day);
                            // Returning here means the dialog is not dismissed on this path;
                            // without a listener the branch breaks and the dialog closes.
                            return;
                        }
                        break;

                    case MODE_DATE_RANGE:
                        if (dateRangeListener != null) {
                            WheelView wheelYear = (WheelView) contentView.findViewById(R.id.wheel_year);
                            WheelView wheelMonth = (WheelView) contentView.findViewById(R.id.wheel_month);
                            WheelView wheelDay = (WheelView) contentView.findViewById(R.id.wheel_day);
                            WheelTextView yearText = (WheelTextView) yearAdapter.getItem(wheelYear.getSelectedItemPosition());
                            WheelTextView monthText = (WheelTextView) monthAdapter.getItem(wheelMonth.getSelectedItemPosition());
                            WheelTextView dayText = (WheelTextView) dayAdapter.getItem(wheelDay.getSelectedItemPosition());
                            int year = Integer.parseInt(yearText.getText().toString());
                            // Same month mapping as MODE_DATE but without a try, so a
                            // NumberFormatException escapes the click handler.
                            int month = TaskParams.isChineseLocale(context) ? Integer.parseInt(monthText.getText().toString())
                                    : indexOfItem(monthNames, monthText.getText().toString());
                            int day = Integer.parseInt(dayText.getText().toString());
                            System.out.println("===" + year + "," + month + "," + day + ",");
                            dateRangeListener.onDateRangeSelected(year, month, day);
                        }
                        break;

                    // Reports the pair last written by the wheel listeners of initYearWheel or
                    // initYearRange.
                    case MODE_RANGE_END:
                        if (rangeEndListener != null) {
                            rangeEndListener.onRangeEndChanged(selectedYear, selectedMonth);
                        }
                        break;

                    case MODE_TEXT:
                        if (textListener != null) {
                            WheelView wheelContent = (WheelView) contentView.findViewById(R.id.wheel_content);
                            WheelTextView text = (WheelTextView) contentAdapter.getItem(wheelContent.getSelectedItemPosition());
                            textListener.onTextSelected(text.getText().toString());
                        }
                        break;

                    // Returns in every case, so this mode never reaches the dismissal below.
                    case MODE_RANGE_START:
                        if (rangeStartListener != null) {
                            rangeStartListener.onRangeStartChanged(selectedYear, selectedMonth);
                        }
                        return;

                    case MODE_YEAR_MONTH:
                        if (yearMonthListener != null) {

                            // In showYearMonth both wheels hold years; equal years show the toast
                            // and keep the dialog open.
                            if (selectedYear == selectedMonth) {
                                Toast.makeText(context, context.getString(R.string.edit_arc_stime_not_late), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            yearMonthListener.onYearMonthSelected(selectedYear, selectedMonth);
                        }
                        break;

                    case MODE_YEAR_MONTH_CHANGE:


                        // With isRange true, selectedYear may not exceed selectedMonth, and on a
                        // tie selectedDay may not exceed startDay; for example 2023, 2023,
                        // selectedDay 5 and startDay 3 shows the toast. With isRange false each
                        // comparison is reversed.
                        if (isRange) {//判断时间范围是否正确
                            if (selectedYear > selectedMonth) {
                                Toast.makeText(context, context.getString(R.string.edit_arc_stime_not_late), Toast.LENGTH_SHORT).show();
                                return;
                            } else if (selectedYear == selectedMonth) {
                                if (selectedDay > startDay) {
                                    Toast.makeText(context, context.getString(R.string.edit_arc_stime_not_late), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        } else {
                            if (selectedYear < selectedMonth) {
                                Toast.makeText(context, context.getString(R.string.edit_arc_stime_not_late), Toast.LENGTH_SHORT).show();
                                return;
                            } else if (selectedYear == selectedMonth) {
                                if (selectedDay < startDay) {
                                    Toast.makeText(context, context.getString(R.string.edit_arc_stime_not_late), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }


                        // The year listener receives selectedYear, and the month listener receives
                        // selectedDay, the value the month wheel of initDateWheels or
                        // resetYearMonth writes.
                        if (yearListener != null) {
                            yearListener.onYearChanged(selectedYear);
                        }
                        if (monthListener != null) {
                            monthListener.onMonthChanged(selectedDay);
                        }
                        break;
                }
                // Runs for every branch that breaks, including those whose listener was null.
                dialog.dismiss();
            }
        }
    };

    /**
     * Returns day labels "1" to N as strings: 31 for months 1, 3, 5, 7, 8, 10 and 12, 30 for 4, 6,
     * 9 and 11, and for February 29 when year is divisible by 4, otherwise 28. For example (2024,
     * 2) gives "1" to "29". Any other month, such as 0 from a failed parse, yields an empty list.
     */
    private ArrayList<String> getDaysInMonth(int year, int month) {
        ArrayList<String> days = new ArrayList<String>();
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                for (int i = 1; i < 32; i++) {
                    days.add("" + i);
                }
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                for (int i = 1; i < 31; i++) {
                    days.add("" + i);
                }
                break;
            case 2:
                if (year % 4 == 0) {
                    for (int i = 1; i < 30; i++) {
                        days.add("" + i);
                    }
                } else {
                    for (int i = 1; i < 29; i++) {
                        days.add("" + i);
                    }
                }
                break;

        }
        return days;
    }

    /**
     * Returns the 1-based position of a case-insensitive match, so "sep" in monthNames gives 9.
     * Null or empty value, null or empty list, and no match all return 0.
     */
    private int indexOfItem(List<String> items, String value) {
        if (value == null || value.equalsIgnoreCase("") || items == null || items.size() <= 0) {
            return 0;
        }

        for (int i = 0; i < items.size(); i++) {
            if (value.equalsIgnoreCase(items.get(i))) {
                return i + 1;
            }
        }

        return 0;
    }

    /**
     * Stays null until the first WheelAdapter is built; every adapter construction replaces it
     * with a new twelve-entry list, and the MODE_DATE branch reads it after adapters exist.
     */
    ArrayList<String> monthNames = null;

    /**
     * Renders each string as a centred WheelTextView of fixed height. The list is held by
     * reference, so setItems swaps it and the caller must then call notifyDataSetChanged.
     */
    private class WheelAdapter extends BaseAdapter {
        int itemHeight = 50;
        ArrayList<String> items = null;

        public WheelAdapter(ArrayList<String> items) {
            // Converts the 50 dp default to pixels once per adapter, using the outer class's
            // context.
            itemHeight = dpToPx(context, itemHeight);
            this.items = items;

            initMonthNames();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public View getItem(int position) {
            // Passes no recycled view and no parent, so each call creates a new WheelTextView; the
            // finish handler relies on this to read item text.
            return this.getView(position, null, null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public String getItemText(int position) {
            if (items == null || items.size() <= 0) {
                return "";
            }

            // Position is not range-checked here; an index past the end throws from ArrayList.
            return items.get(position);
        }

        public void initMonthNames() {
            monthNames = new ArrayList<String>();
            monthNames.clear();
            monthNames.add("Jan");
            monthNames.add("Feb");
            monthNames.add("Mar");
            monthNames.add("Apr");
            monthNames.add("May");
            monthNames.add("Jun");
            monthNames.add("Jul");
            monthNames.add("Aug");
            monthNames.add("Sep");
            monthNames.add("Oct");
            monthNames.add("Nov");
            monthNames.add("Dec");
        }

        public void setItems(ArrayList<String> items) {
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WheelTextView textView = null;
            View view = convertView;
            // A new styled view is made only when none is recycled; a recycled view keeps its
            // styling and only its text is replaced.
            if (view == null) {
                textView = new WheelTextView(context);
                textView.setLayoutParams(new com.prirario.widget.wheel.TosGallery.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
                textView.setTextSize(25);
                textView.setTextColor(Color.parseColor("#646464"));
                textView.setGravity(Gravity.CENTER);
                view = textView;

            }

            // For positions past the list end, the view is returned without setting its text.
            if (position < items.size()) {
                String value = items.get(position);
                if (textView == null)
                    textView = (WheelTextView) view;
                textView.setText(value);
                boolean ischinese = TaskParams.isChineseLocale(context);

                // Outside the Chinese locale, a list of exactly twelve items whose value parses to
                // 12 or less shows monthNames at the same position, so position 2 with value "3"
                // shows "Mar". The name follows the position, not the value, and non-numeric
                // values are caught and left as they are.
                if (!ischinese) {//判断是否为英文语言
                    if (this.items != null && this.items.size() == 12)//月份界面
                    {
                        try {
                            if (Integer.parseInt(value) <= 12) {
                                textView.setText(monthNames.get(position));
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return view;
        }

    }

    /**
     * Scales by display density and truncates toward zero, so 50 dp at density 1.5 gives 75 px.
     */
    public int dpToPx(Context cx, int dps) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps,
                cx.getResources().getDisplayMetrics());
    }

    public CustomBottomDialog getDialog() {
        return dialog;
    }

    /**
     * Available from construction on, since contentView is inflated in the constructor.
     */
    public WheelView getContentWheel() {
        return (WheelView) contentView.findViewById(R.id.wheel_content);
    }

    /**
     * The year index counts from the current calendar year minus 20, matching the list of
     * initYearMonthDayWheels; with calendar year 2024, year 2020 selects index 16. Month and day
     * are 1-based values turned into indexes.
     */
    public void setDate(int year, int month, int day) {
        ((WheelView) contentView.findViewById(R.id.wheel_year)).setSelection(year - (Calendar.getInstance().get(Calendar.YEAR) - yearRange));
        ((WheelView) contentView.findViewById(R.id.wheel_month)).setSelection(month - 1);
        ((WheelView) contentView.findViewById(R.id.wheel_day)).setSelection(day - 1);
    }

    /**
     * Receives year, month 1 to 12 (or 0 when unmatched) and day from the MODE_DATE finish branch.
     */
    public interface DateSelectedListener {
        public void onDateSelected(int year, int month, int day);
    }

    public interface DateRangeSelectedListener {
        public void onDateRangeSelected(int year, int month, int day);
    }

    public interface RangeStartChangeListener {
        public void onRangeStartChanged(int year, int month);
    }

    public interface RangeEndChangeListener {
        public void onRangeEndChanged(int year, int month);
    }

    public interface TextSelectedListener {
        public void onTextSelected(String text);
    }

    public interface MonthChangeListener {
        public void onMonthChanged(int month);
    }

    public interface YearChangeListener {
        public void onYearChanged(int year);
    }

    public interface YearMonthSelectedListener {
        public void onYearMonthSelected(int year, int month);
    }

    /**
     * Listeners are read only when finish is pressed, so they can be set any time before that.
     */
    public void setYearMonthListener(YearMonthSelectedListener yearMonthListener) {
        this.yearMonthListener = yearMonthListener;
    }

    public void setTextListener(TextSelectedListener textListener) {
        this.textListener = textListener;
    }

    public void setMonthListener(MonthChangeListener monthListener) {
        this.monthListener = monthListener;
    }

    public void setYearListener(YearChangeListener yearListener) {
        this.yearListener = yearListener;
    }

    public void setDateListener(DateSelectedListener dateListener) {
        this.dateListener = dateListener;
    }

    public void setDateRangeListener(DateRangeSelectedListener dateRangeListener) {
        this.dateRangeListener = dateRangeListener;
    }

    public void setRangeStartListener(RangeStartChangeListener rangeStartListener) {
        this.rangeStartListener = rangeStartListener;
    }

    public void setRangeEndListener(RangeEndChangeListener rangeEndListener) {
        this.rangeEndListener = rangeEndListener;
    }

    /**
     * Selects by index with animation; the index is not checked against the content list.
     */
    public void setContentPosition(int position) {
        ((WheelView) contentView.findViewById(R.id.wheel_content)).setSelectedItem(position, true);
    }

    /**
     * Both visible wheels list years here, centred on year and on month; the day wheel and its
     * label are hidden. The fields are set first because initYearMonth builds its lists from them,
     * not from its parameters.
     */
    public void showYearMonth(int year, int month) {
        this.selectedYear = year;
        this.selectedMonth = month;
        contentView.findViewById(R.id.layout_y_m_d).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.wheel_day).setVisibility(View.GONE);
        contentView.findViewById(R.id.text_wheel_day).setVisibility(View.GONE);

        initYearMonth(year, month);

        // Each show call wraps the same contentView in a new CustomBottomDialog, and dismiss acts
        // on the latest one.
        dialog = new CustomBottomDialog(context, contentView);
        dialog.show();
    }

    /**
     * The content wheel's list is the one passed to the three-argument constructor.
     */
    public void showText() {
        contentView.findViewById(R.id.layout_text).setVisibility(View.VISIBLE);
        initContentWheel();

        dialog = new CustomBottomDialog(context, contentView);
        dialog.show();
    }

    /**
     * Stores startMonth in selectedDay and startDay in selectedMonth; the month wheel starts at
     * selectedDay - 1 and updates selectedDay, while selectedMonth is compared with selectedYear
     * by the MODE_YEAR_MONTH_CHANGE finish check.
     */
    public void showDateRange(int startYear, int startMonth, int startDay, int configDay, boolean isRange) {
        this.isRange = isRange;
        this.selectedYear = startYear;
        this.selectedDay = startMonth;
        this.selectedMonth = startDay;
        this.startDay = configDay;
        contentView.findViewById(R.id.layout_y_m_d).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.wheel_day).setVisibility(View.GONE);
        contentView.findViewById(R.id.text_wheel_day).setVisibility(View.GONE);

        initDateWheels();

        dialog = new CustomBottomDialog(context, contentView);
        dialog.show();
    }

    /**
     * All three wheels start at today's date from Calendar.
     */
    public void showYearMonthDay() {
        contentView.findViewById(R.id.layout_y_m_d).setVisibility(View.VISIBLE);
        initYearMonthDayWheels();

        dialog = new CustomBottomDialog(context, contentView);
        dialog.show();
    }

    /**
     * Builds 40 years from selectedYear - 20 to selectedYear + 19, so 2020 gives 2000 to 2039 with
     * 2020 at index 20. This year wheel wraps around.
     */
    private void initYearMonth(int y, int m) {
        final ArrayList<String> yearItems = new ArrayList<>();
        for (int i = (selectedYear - yearRange); i < (selectedYear + yearRange); i++) {
            yearItems.add(i + "");
        }
        final WheelView wheelYear = (WheelView) contentView.findViewById(R.id.wheel_year);
        wheelYear.setScrollCycle(true);
        yearAdapter = new WheelAdapter(yearItems);
        wheelYear.setAdapter(yearAdapter);
        // The expression reduces to yearRange, index 20, the centre of the list.
        wheelYear.setSelectedItem(selectedYear - (selectedYear - yearRange), true);
        wheelYear.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                selectedYear = Integer.parseInt(yearItems.get(position));
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {

            }

        });
        // yearItems.size() / 2 is also 20, the same centre index.
        wheelYear.setSelection(yearItems.size() / 2);

        // the month wheel shows a second year list here
        final ArrayList<String> monthItems = new ArrayList<>();
        // Centred on selectedMonth, which in this mode holds a second year.
        for (int i = (selectedMonth - yearRange); i < (selectedMonth + yearRange); i++) {
            monthItems.add(i + "");
        }
        TextView monthText = (TextView) contentView.findViewById(R.id.text_wheel_month);
        // The month label is replaced with the year label text, since this wheel lists years.
        monthText.setText(context.getString(R.string.wheel_year));
        final WheelView wheelMonth = (WheelView) contentView.findViewById(R.id.wheel_month);
        wheelMonth.setScrollCycle(true);
        monthAdapter = new WheelAdapter(monthItems);
        wheelMonth.setAdapter(monthAdapter);
        // selectedDay - 1 is passed first, then setSelection is called below with the middle index
        // 20, whose value is selectedMonth.
        wheelMonth.setSelectedItem(selectedDay - 1, true);
        wheelMonth.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                selectedMonth = Integer.parseInt(monthItems.get(position));
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {

            }

        });
        wheelMonth.setSelection(monthItems.size() / 2);
    }

    /**
     * No wrap-around; index 20, the yearRange value, is selected at start.
     */
    private void initContentWheel() {
        final WheelView wheelContent = (WheelView) contentView.findViewById(R.id.wheel_content);
        wheelContent.setScrollCycle(false);
        contentAdapter = new WheelAdapter(contentItems);
        wheelContent.setAdapter(contentAdapter);
        wheelContent.setSelectedItem(yearRange, true);
    }

    /**
     * MODE_RANGE_START uses the year dialog layout with its tip text; every other mode picks the
     * Chinese or English layout. Only the finish button gets a click listener.
     */
    private void initView() {
        if (mode == MODE_RANGE_START) {
            contentView = (LinearLayout) View.inflate(context, R.layout.wheel_view_year_dialog, null);
            ((TextView) contentView.findViewById(R.id.tv_tip)).setText(context.getString(R.string.edit_arc_learn_date));
        } else {
            if (TaskParams.isChineseLocale(context)) {
                contentView = (LinearLayout) View.inflate(context, R.layout.wheel_view_dialog, null);
            } else {
                contentView = (LinearLayout) View.inflate(context, R.layout.wheel_view_dialog_en, null);
            }
        }

        contentView.findViewById(R.id.btn_finish).setOnClickListener(clickListener);
    }

    /**
     * Same year list as initYearMonth but without wrap-around. The month wheel lists "1" to "12"
     * and starts at selectedDay - 1, so selectedDay 3 selects "3"; its listener writes the chosen
     * month number back into selectedDay.
     */
    private void initDateWheels() {
        final ArrayList<String> yearItems = new ArrayList<>();
        for (int i = (selectedYear - yearRange); i < (selectedYear + yearRange); i++) {
            yearItems.add(i + "");
        }
        final WheelView wheelYear = (WheelView) contentView.findViewById(R.id.wheel_year);
        wheelYear.setScrollCycle(false);
        yearAdapter = new WheelAdapter(yearItems);
        wheelYear.setAdapter(yearAdapter);
        wheelYear.setSelectedItem(selectedYear - (selectedYear - yearRange), true);
        wheelYear.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                selectedYear = Integer.parseInt(yearItems.get(position));
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {
            }

        });

        final ArrayList<String> monthItems = new ArrayList<>();
        for (int i = 1; i < 13; i++) {
            monthItems.add(i + "");
        }
        final WheelView wheelMonth = (WheelView) contentView.findViewById(R.id.wheel_month);
        wheelMonth.setScrollCycle(false);
        monthAdapter = new WheelAdapter(monthItems);
        wheelMonth.setAdapter(monthAdapter);
        wheelMonth.setSelectedItem(selectedDay - 1, true);
        wheelMonth.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                selectedDay = Integer.parseInt(monthItems.get(position));
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {

            }
        });
    }

    /**
     * The year and month listeners recompute the day list from currentYear and currentMonth and
     * push it into dayAdapter, so the day count follows the chosen month and year; the year wheel
     * is centred on the current year at index 20.
     */
    private void initYearMonthDayWheels() {
        Calendar ca = Calendar.getInstance();
        int year = ca.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so one is added to get 1 to 12.
        int month = ca.get(Calendar.MONTH) + 1;
        int day = ca.get(Calendar.DATE);

        final WheelView dayWheel = (WheelView) contentView.findViewById(R.id.wheel_day);
        final ArrayList<String> yearItems = new ArrayList<>();
        for (int i = (year - yearRange); i < (year + yearRange); i++) {
            yearItems.add(i + "");
        }
        final WheelView yearWheel = (WheelView) contentView.findViewById(R.id.wheel_year);
        yearWheel.setScrollCycle(false);
        yearAdapter = new WheelAdapter(yearItems);
        yearWheel.setAdapter(yearAdapter);
        yearWheel.setSelectedItem(yearRange, true);
        yearWheel.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                currentYear = Integer.parseInt(yearItems.get(position));
                dayItems = getDaysInMonth(currentYear, currentMonth);
                dayAdapter.setItems(dayItems);
                dayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {
            }

        });
        // Seeded after the listener is attached, so a month change before any year scroll uses
        // today's year.
        currentYear = year;

        final ArrayList<String> monthItems = new ArrayList<>();
        for (int i = 1; i < 13; i++) {
            monthItems.add(i + "");
        }
        final WheelView wheelMonth = (WheelView) contentView.findViewById(R.id.wheel_month);
        wheelMonth.setScrollCycle(false);
        monthAdapter = new WheelAdapter(monthItems);
        wheelMonth.setAdapter(monthAdapter);
        wheelMonth.setSelectedItem(month - 1, true);
        wheelMonth.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                try {
                    currentMonth = Integer.parseInt(monthItems.get(position));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // A month of 0 makes getDaysInMonth return an empty day list.
                    currentMonth = 0;
                }
                dayItems = getDaysInMonth(currentYear, currentMonth);
                dayAdapter.setItems(dayItems);
                dayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {

            }
        });
        // Seeds currentMonth so a year change before any month scroll uses today's month.
        currentMonth = month;

        dayItems = getDaysInMonth(year, month);
        dayWheel.setScrollCycle(false);
        dayAdapter = new WheelAdapter(dayItems);
        dayWheel.setAdapter(dayAdapter);
        // day - 1 turns the 1-based day into an index; today's month list always has at least that
        // many days.
        dayWheel.setSelectedItem(day - 1, true);
        dayWheel.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                try {
                    // Stores the chosen day number, not its index.
                    dayIndex = Integer.parseInt(dayItems.get(position));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    dayIndex = 0;
                }
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {

            }
        });
    }

    /**
     * Lists season labels "(i - 1)~i" for i from the current year minus 20 to plus 19. When y is
     * in that range, selectedYear becomes y and selectedMonth y + 1; otherwise both fall back to
     * the year before the current one and the one after it.
     */
    private void initYearWheel(int y) {
        yearItems = new ArrayList<String>();
        Calendar ca = Calendar.getInstance();
        int year = ca.get(Calendar.YEAR);

        for (int i = year - yearRange; i < (year + yearRange); i++) {
            // With current year 2024 the first label is "2003~2004", so index k holds "(2003 +
            // k)~(2004 + k)".
            yearItems.add((i - 1) + "~" + i);
            if (i == y) {
                selectedYear = y;
                selectedMonth = y + 1;
            }
        }
        final WheelView yearWheel = (WheelView) contentView.findViewById(R.id.wheel_content);
        yearWheel.setScrollCycle(false);
        yearWheel.setAdapter(new WheelAdapter(yearItems));
        // selectedYear differs from y only when the loop never met y, so the fallback centre index
        // 20 is used, whose label starts with year - 1.
        if (selectedYear != y) {
            selectedYear = year - 1;
            selectedMonth = selectedYear + 1;
            yearWheel.setSelectedItem(yearRange, true);
        } else {
            // Index y - (year - 20) + 1 puts y first in the label: with current year 2024 and y
            // 2020 that is index 17, "2020~2021".
            yearWheel.setSelectedItem(y - (year - yearRange) + 1, true);
        }
        yearWheel.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                String t = yearItems.get(position);
                // The part before "~" becomes selectedYear and the next year selectedMonth,
                // matching the pair reported by the range finish branches.
                String[] temp = t.split("~");
                selectedYear = Integer.parseInt(temp[0]);
                selectedMonth = selectedYear + 1;
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {
            }

        });
    }

    /**
     * Both wheels share one label list of 40 years around the current year, with the locale's year
     * suffix in Chinese; the start wheel writes selectedYear and the end wheel selectedMonth.
     */
    private void initYearRange(int y, int m) {
        selectedYear = y;
        selectedMonth = m;
        yearLabels = new ArrayList<>();
        Calendar ca = Calendar.getInstance();
        int year = ca.get(Calendar.YEAR);
        String showText = "";
        if (TaskParams.isChineseLocale(context)) {
            showText = context.getString(R.string.year);
        }
        // A year outside the listed range keeps index 0, the first year.
        int selectstartYear = 0;
        int selectEndYear = 0;

        for (int i = year - yearRange; i < (year + yearRange); i++) {
            yearLabels.add(i + showText);
            if (i == y) {
                // indexOf finds the label just added, so the index equals i - (year - 20).
                int index = yearLabels.indexOf(i + showText);
                selectstartYear = index;
            }
            if (i == m) {
                int index = yearLabels.indexOf(i + showText);
                selectEndYear = index;
            }
        }
        final WheelView yearStartWheel = (WheelView) contentView.findViewById(R.id.wheel_year_start);
        yearStartWheel.setScrollCycle(false);
        yearStartWheel.setAdapter(new WheelAdapter(yearLabels));
        yearStartWheel.setSelection(selectstartYear);
        final WheelView yearEndWheel = (WheelView) contentView.findViewById(R.id.wheel_year_end);
        yearEndWheel.setScrollCycle(false);
        yearEndWheel.setAdapter(new WheelAdapter(yearLabels));
        yearEndWheel.setSelection(selectEndYear);
        yearStartWheel.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                String label = yearLabels.get(position);
                // The first four characters drop any suffix, which holds for four-digit years.
                selectedYear = Integer.parseInt(label.substring(0, 4));
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {
            }

        });
        yearEndWheel.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                String label = yearLabels.get(position);
                selectedMonth = Integer.parseInt(label.substring(0, 4));
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {
            }

        });

    }

    /**
     * dialog is null until a show method runs, hence the check.
     */
    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * A y of 0 only shows a toast and creates no dialog.
     */
    public void showYearList(int y) {
        if (y == 0) {
            Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
            return;
        }
        contentView.findViewById(R.id.layout_text).setVisibility(View.VISIBLE);
        initYearWheel(y);
        dialog = new CustomBottomDialog(context, contentView);
        dialog.show();
    }

    /**
     * Only startYear is checked; an endYear outside the range selects index 0 on the end wheel.
     */
    public void showYearRange(int startYear, int endYear) {
        if (startYear == 0) {
            Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
            return;
        }
        initYearRange(startYear, endYear);
        dialog = new CustomBottomDialog(context, contentView);
        dialog.show();
    }

    /**
     * Rebuilds the year and month wheels in place around the current selectedYear and selectedDay
     * without creating or showing a dialog. The year wheel wraps and the month wheel does not, and
     * their listeners write selectedYear and selectedDay as in initDateWheels.
     */
    public void resetYearMonth() {
        final ArrayList<String> yearItems = new ArrayList<>();
        for (int i = (selectedYear - yearRange); i < (selectedYear + yearRange); i++) {
            yearItems.add(i + "");
        }
        final WheelView wheelYear = (WheelView) contentView.findViewById(R.id.wheel_year);
        wheelYear.setScrollCycle(true);
        yearAdapter = new WheelAdapter(yearItems);
        wheelYear.setAdapter(yearAdapter);
        wheelYear.setSelectedItem(selectedYear - (selectedYear - yearRange), true);
        wheelYear.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                selectedYear = Integer.parseInt(yearItems.get(position));
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {
            }

        });

        final ArrayList<String> monthItems = new ArrayList<>();
        for (int i = 1; i < 13; i++) {
            monthItems.add(i + "");
        }
        final WheelView wheelMonth = (WheelView) contentView.findViewById(R.id.wheel_month);
        wheelMonth.setScrollCycle(false);
        monthAdapter = new WheelAdapter(monthItems);
        wheelMonth.setAdapter(monthAdapter);
        wheelMonth.setSelectedItem(selectedDay - 1, true);
        wheelMonth.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                selectedDay = Integer.parseInt(monthItems.get(position));
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {

            }
        });
    }

}
