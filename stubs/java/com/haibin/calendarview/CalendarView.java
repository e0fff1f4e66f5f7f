// Stand-in for haibin CalendarView (com.haibin:calendarview, not served by any registry): a week-day header over a
// month grid that pages by month and selects one day, several days or a range of days.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class CalendarView extends LinearLayout {
    private static final int MODE_SINGLE = 0;
    private static final int MODE_MULTI = 1;
    private static final int MODE_RANGE = 2;

    int shownYear;
    int shownMonth;
    private int selectMode = MODE_SINGLE;
    private Calendar selectedCalendar;
    private final List<Calendar> multiSelected = new ArrayList<>();
    private Calendar rangeStart;
    private Calendar rangeEnd;
    private BaseView monthView;
    /**
     * This class is stored but never turned into a view, since this stub has no week form, whereas
     * the library shows a week view when the calendar is collapsed inside a CalendarLayout.
     */
    private Class<?> weekViewClass = WeekView.class;
    private OnMonthChangeListener monthChangeListener;
    private OnCalendarSelectListener calendarSelectListener;
    private OnCalendarMultiSelectListener multiSelectListener;
    private OnCalendarRangeSelectListener rangeSelectListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    /**
     * attrs reaches only LinearLayout, so none of the library's styling attributes are read by
     * this stub.
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout weekBar = new LinearLayout(context);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = java.util.Calendar.SUNDAY; i <= java.util.Calendar.SATURDAY; i++) {
            TextView name = new TextView(context);
            name.setText(names[i]);
            name.setGravity(Gravity.CENTER);
            name.setTextColor(Color.GRAY);
            weekBar.addView(name, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        selectedCalendar = today();
        shownYear = selectedCalendar.getYear();
        shownMonth = selectedCalendar.getMonth();
        setMonthView(MonthView.class);
    }

    Calendar today() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        return Calendar.of(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH));
    }

    Calendar shift(Calendar calendar, int days) {
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.clear();
        day.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
        day.add(java.util.Calendar.DAY_OF_MONTH, days);
        return Calendar.of(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH) + 1, day.get(java.util.Calendar.DAY_OF_MONTH));
    }

    boolean isSelected(Calendar calendar) {
        switch (selectMode) {
            case MODE_MULTI:
                return multiSelected.contains(calendar);
            case MODE_RANGE:
                return rangeStart != null && (calendar.equals(rangeStart)
                        || rangeEnd != null && calendar.compareTo(rangeStart) >= 0 && calendar.compareTo(rangeEnd) <= 0);
            default:
                return calendar.equals(selectedCalendar);
        }
    }

    void onDayClick(Calendar calendar) {
        if (selectMode == MODE_MULTI) {
            if (!multiSelected.remove(calendar)) {
                multiSelected.add(calendar);
            }
            update();
            if (multiSelectListener != null) {
                // This stub has no size limit: it passes Integer.MAX_VALUE as the maximum and
                // never calls onMultiSelectOutOfSize, unlike the library, which enforces a set
                // maximum.
                multiSelectListener.onCalendarMultiSelect(calendar, multiSelected.size(), Integer.MAX_VALUE);
            }
        } else if (selectMode == MODE_RANGE) {
            boolean isEnd = rangeStart != null && rangeEnd == null && calendar.compareTo(rangeStart) >= 0;
            if (isEnd) {
                rangeEnd = calendar;
            } else {
                rangeStart = calendar;
                rangeEnd = null;
            }
            update();
            if (rangeSelectListener != null) {
                rangeSelectListener.onCalendarRangeSelect(calendar, isEnd);
            }
        } else {
            selectSingle(calendar, true);
        }
    }

    private void selectSingle(Calendar calendar, boolean isClick) {
        selectedCalendar = calendar;
        update();
        if (calendarSelectListener != null) {
            calendarSelectListener.onCalendarSelect(calendar, isClick);
        }
    }

    /** Today's year. */
    public int getCurYear() {
        return today().getYear();
    }

    /** Today's month, from 1. */
    public int getCurMonth() {
        return today().getMonth();
    }

    public Calendar getSelectedCalendar() {
        return selectedCalendar;
    }

    public List<Calendar> getMultiSelectCalendars() {
        List<Calendar> calendars = new ArrayList<>(multiSelected);
        java.util.Collections.sort(calendars);
        return calendars;
    }

    /** Every day from the range's start to its end; empty until the end is chosen. */
    public List<Calendar> getSelectCalendarRange() {
        List<Calendar> days = new ArrayList<>();
        if (rangeStart != null && rangeEnd != null) {
            for (Calendar day = rangeStart; day.compareTo(rangeEnd) <= 0; day = shift(day, 1)) {
                days.add(day);
            }
        }
        return days;
    }

    /** Shows that month; in single mode the day is selected too. */
    public void scrollToCalendar(int year, int month, int day) {
        showMonth(year, month);
        if (selectMode == MODE_SINGLE) {
            selectSingle(Calendar.of(year, month, day), false);
        }
    }

    /**
     * smoothScroll is ignored because this stub redraws its one month grid at once, where the
     * library pages its month ViewPager, animated when asked.
     */
    public void scrollToPre(boolean smoothScroll) {
        showMonth(shownMonth == 1 ? shownYear - 1 : shownYear, shownMonth == 1 ? 12 : shownMonth - 1);
    }

    public void scrollToNext(boolean smoothScroll) {
        showMonth(shownMonth == 12 ? shownYear + 1 : shownYear, shownMonth == 12 ? 1 : shownMonth + 1);
    }

    private void showMonth(int year, int month) {
        boolean changed = year != shownYear || month != shownMonth;
        shownYear = year;
        shownMonth = month;
        monthView.requestLayout();
        update();
        if (changed && monthChangeListener != null) {
            monthChangeListener.onMonthChange(year, month);
        }
    }

    public void update() {
        monthView.invalidate();
    }

    public void setSelectSingleMode() {
        selectMode = MODE_SINGLE;
        update();
    }

    public void setSelectMultiMode() {
        selectMode = MODE_MULTI;
        update();
    }

    public void setSelectRangeMode() {
        selectMode = MODE_RANGE;
        update();
    }

    public void putMultiSelect(Calendar... calendars) {
        for (Calendar calendar : calendars) {
            if (calendar != null && !multiSelected.contains(calendar)) {
                multiSelected.add(calendar);
            }
        }
        update();
    }

    public void clearMultiSelect() {
        multiSelected.clear();
        update();
    }

    public void clearSelectRange() {
        rangeStart = null;
        rangeEnd = null;
        update();
    }

    /** Selects the range and shows its first month. */
    public void setSelectCalendarRange(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        rangeStart = Calendar.of(startYear, startMonth, startDay);
        rangeEnd = Calendar.of(endYear, endMonth, endDay);
        showMonth(startYear, startMonth);
    }

    /** Starts a range at the day, as a first tap would. */
    public void setSelectStartCalendar(Calendar startCalendar) {
        if (selectMode == MODE_RANGE && startCalendar != null) {
            showMonth(startCalendar.getYear(), startCalendar.getMonth());
            rangeStart = null;
            onDayClick(startCalendar);
        }
    }

    /** The class, a MonthView with a (Context) constructor, that draws the month grid. */
    public void setMonthView(Class<?> cls) {
        BaseView view;
        try {
            view = (BaseView) cls.getConstructor(Context.class).newInstance(getContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create month view " + cls, e);
        }
        view.mCalendarView = this;
        if (monthView != null) {
            removeView(monthView);
        }
        monthView = view;
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The class, a WeekView, for the one-week form; kept for that form. */
    public void setWeekView(Class<?> cls) {
        weekViewClass = cls;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        calendarSelectListener = listener;
    }

    public void setOnCalendarMultiSelectListener(OnCalendarMultiSelectListener listener) {
        multiSelectListener = listener;
    }

    public void setOnCalendarRangeSelectListener(OnCalendarRangeSelectListener listener) {
        rangeSelectListener = listener;
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    /**
     * This stub sets no minimum or maximum date, so no out-of-range or out-of-size method in these
     * interfaces is ever called, while the library calls them for days outside its range.
     */
    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnCalendarMultiSelectListener {
        void onCalendarMultiSelectOutOfRange(Calendar calendar);

        void onMultiSelectOutOfSize(Calendar calendar, int maxSize);

        void onCalendarMultiSelect(Calendar calendar, int curSize, int maxSize);
    }

    public interface OnCalendarRangeSelectListener {
        void onCalendarSelectOutOfRange(Calendar calendar);

        void onSelectOutOfRange(Calendar calendar, boolean isOutOfMinRange);

        void onCalendarRangeSelect(Calendar calendar, boolean isEnd);
    }
}
