/*
 * Shows a month or week calendar whose day cells carry small status marks fetched from the server,
 * and keeps it in step with a ViewPager of per-day pages that subclasses supply. onCreate inflates
 * the layout and installs a CalendarCallback that builds the weekday, title and day cells.
 * loadAgenda requests labels for the calendar's first-to-last date range, and onTaskResult stores
 * the JSON and redraws the cells. A calendar page change reloads labels, a day tap goes to
 * onDateSelected, and a pager swipe selects the matching calendar day.
 */
package hk.calberio.kdg.agenda;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.CalendarView;
import hk.beldelix.widget.ScrollViewPager;

import org.json.JSONObject;

public class CalendarFragment extends BaseFragment2 {
    protected CalendarView calendar;
    ScrollViewPager viewPager;
    String[] weekNames;
    /**
     * Label response for the visible range; while it is null, createDayView hides every cell's
     * marks.
     */
    JSONObject dayLabels;

    /**
     * Clearing dayLabels first means cells redrawn before the reply show no marks from the
     * previous range. The range is read from the calendar at call time, so calling this after a
     * page change fetches that page.
     */
    public void loadAgenda() {
        dayLabels = null;
        String type = getAgendaType();
        TaskParams.getInstance(activity).executeTask(TaskParams.getAgendaLabelParams(calendar.getFirstDate(), calendar.getLastDate(), type), this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType task, Object result) {
        super.onTaskResult(task, result);

        // Results that arrive after the fragment has lost its activity are dropped. A label result
        // that is not a JSONObject leaves dayLabels null, so the marks stay hidden.
        if (activity == null) return;
        switch (task) {
            case TaskType_AgendaLabel:
                if (result instanceof JSONObject) {
                    dayLabels = (JSONObject) result;
                    calendar.refreshSelectedAdapter();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weekNames = getResources().getStringArray(R.array.weeks);
        // The view tree is built in onCreate, so subclasses can use rootView, viewPager and
        // calendar right after super.onCreate.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_clander, null);

        viewPager = (ScrollViewPager) rootView.findViewById(R.id.viewPager_content);
        ((TextView) rootView.findViewById(R.id.textView_title)).setText(getString(R.string.page_title_2));

        calendar = (CalendarView) rootView.findViewById(R.id.calendarView);
        calendar.getTodayDate();
        calendar.setCalendarAdapter(new CalendarView.CalendarCallback() {

            @Override
            public View createWeekdayView(int position) {
                TextView tv = new TextView(activity);
                tv.setText(weekNames[position]);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                tv.setPadding(7, 7, 7, 7);
                tv.setTextColor(Color.argb(0xff, 188, 188, 188));
                tv.setGravity(Gravity.CENTER);
                return tv;
            }

            @Override
            public void onDateSelected(int position, String year, String month,
                                       String day) {
                CalendarFragment.this.onDateSelected(position, year, month, day);
            }

            @Override
            public View createTitleView(String year, String month, View titleLayout) {
                // titleLayout is null only on the first call; later calls reuse it and only
                // rewrite the text, so the three navigation listeners are attached once.
                if (titleLayout == null) {
                    titleLayout = View.inflate(activity, R.layout.calendar_year, null);
                    titleLayout.findViewById(R.id.btn_pre).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            calendar.previousPage();
                        }
                    });
                    titleLayout.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            calendar.nextPage();
                        }
                    });
                    titleLayout.findViewById(R.id.btn_today).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            calendar.goToToday();
                        }
                    });

                }
                if (TaskParams.isChineseLocale(activity)) {
                    ((TextView) titleLayout.findViewById(R.id.textView_year)).setText(year + CalendarFragment.this.getString(R.string.year) + month + CalendarFragment.this.getString(R.string.month));
                } else {
                    // A one-digit month such as "3" is padded to "03" so the text matches the
                    // yyyy-MM input pattern.
                    String convertedtime = AndroidUtils.convertDateFormat(year + "-" + (month.length() == 1 ? "0" + month : month), "yyyy-MM", "MMM-yyyy");
                    ((TextView) titleLayout.findViewById(R.id.textView_year)).setText(convertedtime);
                }
                return titleLayout;
            }

            @Override
            public View createDayView(int position, View convertView, String day,
                                      String trueDay, boolean today, boolean selectedDay, boolean active) {
                // Cells are recycled, so every branch below resets colour, background and label
                // visibility; a reused cell keeps nothing from its previous day.
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.calendar_day, null);
                }
                TextView tv = (TextView) convertView.findViewById(R.id.textView_day);

                // Column 0 of each seven-cell row is always pink, even when inactive; other
                // inactive days are grey and the rest black.
                if (position % 7 == 0) {
                    tv.setTextColor(Color.argb(0xff, 241, 123, 166));
                } else if (!active) {
                    tv.setTextColor(Color.argb(0xff, 152, 142, 157));
                } else {
                    tv.setTextColor(Color.BLACK);
                }

                tv.setText(day);
                // Today takes precedence over the selected background; other cells get background
                // resource 0, which clears it.
                if (today) {
                    convertView.findViewById(R.id.view_background).setBackgroundResource(R.drawable.cal_date_current);
                } else if (selectedDay) {
                    convertView.findViewById(R.id.view_background).setBackgroundResource(R.drawable.cal_date_selected);
                } else {
                    convertView.findViewById(R.id.view_background).setBackgroundResource(0);
                }

                ViewGroup label = (ViewGroup) convertView.findViewById(R.id.layout_label);
                if (dayLabels == null || today || selectedDay) {
                    label.setVisibility(View.INVISIBLE);
                } else {
                    // list maps trueDay to a comma string; a missing list or empty entry becomes
                    // "0,0,0". Child i stays visible unless element i is "0", so "1,0,1" shows the
                    // first and third marks and hides the second.
                    JSONObject list = dayLabels.optJSONObject("list");
                    String status = list != null && !TextUtils.isEmpty(list.optString(trueDay)) ? list.optString(trueDay) : "0,0,0";

                    String[] s = status.split(",");
                    label.setVisibility(View.VISIBLE);
                    for (int i = 0; i < label.getChildCount(); i++) {
                        label.getChildAt(i).setVisibility(s[i].equalsIgnoreCase("0") ? View.GONE : View.VISIBLE);
                    }
                }

                return convertView;
            }

            @Override
            public void onPageSelected(int position) {
                loadAgenda();
            }

        });

        // The toggle starts as btn_calendar; leaving week mode switches it to btn_calendar_week
        // and entering week mode switches it back.
        rootView.findViewById(R.id.btn_clander).setBackgroundResource(R.drawable.btn_calendar);
        rootView.findViewById(R.id.btn_clander).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (calendar.isWeekMode()) {
                    calendar.setWeekMode(false);
                    rootView.findViewById(R.id.btn_clander).setBackgroundResource(R.drawable.btn_calendar_week);
                } else {
                    calendar.setWeekMode(true);
                    rootView.findViewById(R.id.btn_clander).setBackgroundResource(R.drawable.btn_calendar);
                }
            }
        });

        // A swipe selects the matching calendar day via selectDayQuietly, while a calendar tap
        // reaches onDateSelected, which subclasses use to move the pager.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                calendar.selectDayQuietly(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        loadAgenda();
    }

    public void onDateSelected(int position, String year, String month, String day) {

    }

    public View createHeaderView(int position) {
        return null;
    }

    /**
     * Agenda type sent with the label request; the base sends null.
     */
    public String getAgendaType() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
