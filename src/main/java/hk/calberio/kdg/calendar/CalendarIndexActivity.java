/*
 * Shows a week calendar strip above a list of the user's calendar entries grouped by date, and
 * loads the entries for the shown week. onCreate wires the buttons, the list and then the
 * calendar; onResume and calendar page changes call startRefresh, whose onRefresh callback runs
 * loadData for the range held in startDate and endDate. The response arrives in onTaskResult,
 * which stores it in dates, the one array read by the day cells, the list adapter and the
 * date-selection scroll. The scrollToToday flag makes the list jump to today's group only on the
 * first result after start or after the today button.
 */
package hk.calberio.kdg.calendar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.weight.CalendarGroupCell;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.CalendarView;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarIndexActivity extends BaseActivity {
    /**
     * page is set back to 1 on refresh and incremented on load-more.
     */
    int page = 1;
    int pageSize = 10;
    String[] weekNames;
    protected CalendarView calendarView;
    private BaseAdapter listAdapter;
    private FullListView fullListView;
    JSONObject dataJson;
    boolean isRefresh;
    private String startDate;
    private String endDate;
    /**
     * Holds one object per date, each with a "date" string and a "list" array; it stays null until
     * the first result. Day cells, date selection and the adapter all read this same array, so
     * replacing it needs both refreshSelectedAdapter and setData.
     */
    private JSONArray dates;
    /**
     * While false, the next calendar result scrolls the list to today's group. It starts false,
     * every result sets it true, and onTodayClick clears it again.
     */
    private boolean scrollToToday;
    private View bottomView;
    /**
     * Taken from manage.add in each result and passed to the manage screen as the "isAdd" extra.
     */
    private boolean canAdd;
    private ImageView addImage;

    private void initCalendar() {
        weekNames = getResources().getStringArray(R.array.weeks);
        calendarView = findViewById(R.id.calendarView);
        calendarView.getTodayDate();
        calendarView.setCalendarAdapter(new CalendarView.CalendarCallback() {
            @Override
            public View createWeekdayView(int position) {
                TextView textView = new TextView(activityContext);
                textView.setText(weekNames[position]);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setPadding(7, 7, 7, 7);
                textView.setTextColor(Color.parseColor("#3292EE"));
                textView.setGravity(Gravity.CENTER);
                return textView;
            }

            @Override
            public void onDateSelected(int position, String year, String month, String day) {
                // Builds the same zero-padded form used in dates, so month 3 becomes "03" while
                // month 11 stays "11".
                String date = formatDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
                if (dates != null) {
                    for (int i = 0; i < dates.length(); i++) {
                        // The loop does not stop on a match, so when a date appears twice the list
                        // ends up on the last matching row.
                        if (dates.optJSONObject(i).optString("date").equals(date)) {
                            fullListView.getPrototype().setSelection(i);
                        }
                    }
                }
            }

            @Override
            public View createTitleView(String year, String month, View oldView) {
                if (oldView == null) {
                    return View.inflate(activityContext, R.layout.calendar_year, null);
                }
                return oldView;
            }

            @Override
            public View createDayView(int position, View oldView, String day, String date, boolean isToday, boolean isSelected, boolean isDateInCurrentMonth) {
                View convertView;
                if (oldView == null) {
                    convertView = View.inflate(activityContext, R.layout.calendar_cal_day, null);
                } else {
                    convertView = oldView;
                }
                TextView textView_day = (TextView) convertView.findViewById(R.id.textView_day);
                textView_day.setText(day);
                // Cells are reused through oldView, so the background and dot are cleared first;
                // otherwise a recycled cell would keep the dot of the date it showed before.
                textView_day.setBackgroundResource(0);
                View point = convertView.findViewById(R.id.point);
                point.setVisibility(View.INVISIBLE);
                if (dates != null) {
                    for (int i = 0; i < dates.length(); i++) {
                        JSONObject dataJson = dates.optJSONObject(i);
                        if (dataJson.optString("date").equals(date)) {
                            JSONArray list = dataJson.optJSONArray("list");
                            if (list != null && list.length() > 0) {
                                point.setVisibility(View.VISIBLE);
                                // A date from now on gets a blue dot. A past date gets a blue dot
                                // only inside the shown month and a grey one outside it.
                                if (MiscUtils.parseDate(date).getTime() >= new Date().getTime()) {
                                    point.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#3292EE"), 6));
                                } else {
                                    if (isDateInCurrentMonth) {
                                        point.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#3292EE"), 6));
                                    } else {
                                        point.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#cccccc"), 6));
                                    }
                                }
                            }
                        }
                    }
                }
                return convertView;
            }

            @Override
            public void onPageSelected(int i) {
                // Takes the new range from calendarView, empties the list and starts a refresh,
                // which reaches loadData through onRefresh with this range.
                startDate = calendarView.getWeekStartDate("");
                endDate = calendarView.getWeekEndDate("");
                listAdapter.setData(null);
                fullListView.startRefresh();
            }
        });
        // The first range is the week around today, and it must be set here because the refresh in
        // onResume reads it through loadData.
        startDate = calendarView.getWeekStartDate(calendarView.getTodayDate());
        endDate = calendarView.getWeekEndDate(calendarView.getTodayDate());
    }

    private void initList() {
        fullListView = findViewById(R.id.listView);
        fullListView.setScrollbarFadingEnabled(false);
        fullListView.setVerticalScrollBarEnabled(false);
        fullListView.setReadmoreText(getString(R.string.refresh_more));
        fullListView.setReadmoreResource(R.drawable.refresh_animation_list);
        fullListView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int i) {
            }

            @Override
            public void onRefresh() {
                // A pull-to-refresh starts again from page 1 with isRefresh set.
                page = 1;
                isRefresh = true;
                loadData();
            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                page++;
                loadData();
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

        // Every row is a CalendarGroupCell bound to the whole data array plus its position, so row
        // i shows dates entry i.
        fullListView.setAdapter(listAdapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    CalendarGroupCell cell = new CalendarGroupCell(context, 0);
                    convertView = cell.getItemView();
                }
                // Relies on the CalendarGroupCell (a ViewHolder) having stored itself as the view's tag. A
                // view without it fails the cast or gives null here.
                CalendarGroupCell cell = (CalendarGroupCell) convertView.getTag();
                cell.bindData(dataArray, position);
                return convertView;
            }
        });
        // The footer holds the today button. loadData hides it, and it is shown again only when a
        // result has dates.
        bottomView = LayoutInflater.from(this).inflate(R.layout.layout_cal_bottom, null);

        TextView tv = bottomView.findViewById(R.id.today_tv);
        tv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#C2E2FF"), 50));
        tv.setOnClickListener((v) -> onTodayClick(v));
        fullListView.addFooter(bottomView);
    }

    private void onTodayClick(View v) {
        if (calendarView != null) {
            // Clearing the flag makes the next loaded result scroll the list to today's group.
            scrollToToday = false;
            calendarView.goToToday();
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener((v) -> onBackClick(v));
        findViewById(R.id.manage_btn).setOnClickListener((v) -> onManageClick(v));
        findViewById(R.id.search_btn).setOnClickListener((v) -> onSearchClick(v));
        addImage = (ImageView) findViewById(R.id.add_img);
        addImage.setOnClickListener((v) -> onAddClick(v));
    }

    private void onManageClick(View v) {
        Intent intent = new Intent(activityContext, CalendarManageActivity.class);
        intent.putExtra("isAdd", canAdd);
        startActivity(intent);
    }

    private void onSearchClick(View v) {
        Intent intent = new Intent(activityContext, CalendarSearchActivity.class);
        startActivity(intent);
    }

    private void onAddClick(View v) {
        Intent intent = new Intent(activityContext, CalendarAddActivity.class);
        startActivity(intent);
    }

    private void loadData() {
        // The today button stays hidden until the response shows there is something to scroll to.
        bottomView.findViewById(R.id.today_tv).setVisibility(View.GONE);
        HashMap<String, Object> params = UserSession.buildMyCalendarParams(startDate, endDate);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Pads month and day to two digits so the result can be compared as a string with the "date"
     * values in dates.
     */
    public String formatDate(int year, int month, int day) {
        return year + "-" + (month < 10 ? "0" + month : "" + month)
                + "-" + (day < 10 ? "0" + day : "" + day);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        // The list state and the loading dialog are reset before the result is checked, so a
        // failed request also ends the spinner.
        super.onTaskResult(type, result);
        fullListView.resetState();
        removeDialog(DIALOG_LOADING);
        // An Error shows its message and stops. Any other result that is not a JSONObject is
        // silently ignored.
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }
        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }
        if (json == null) {
            return;
        }
        switch (type) {
            case TaskType_Calendar_My:
                fullListView.setRemoreable(false);
                dates = json.optJSONArray("dates");
                // dates is assigned before this call so that redrawn day cells place their dots
                // from the new data.
                calendarView.refreshSelectedAdapter();
                listAdapter.setData(dates);
                JSONObject manage = json.optJSONObject("manage");
                // A response without "manage" leaves the buttons and canAdd as they were.
                updateManageButtons(manage);
                if (dates != null && dates.length() > 0) {
                    bottomView.findViewById(R.id.today_tv).setVisibility(View.VISIBLE);
                    if (!scrollToToday) {
                        for (int i = 0; i < dates.length(); i++) {
                            // Today is formatted by MiscUtils.formatDate, so a match needs the
                            // server's "date" strings in that same format.
                            if (dates.optJSONObject(i).optString("date").equals(MiscUtils.formatDate(new Date()))) {
                                fullListView.getPrototype().setSelection(i);
                            }
                        }
                    }
                } else {
                    bottomView.findViewById(R.id.today_tv).setVisibility(View.GONE);
                }
                scrollToToday = true;
                break;
        }
    }

    /**
     * Missing "add" or "view" keys count as false through optBoolean and hide the matching button.
     */
    public void updateManageButtons(JSONObject manage) {
        if (manage == null)
            return;
        canAdd = manage.optBoolean("add");
        if (manage.optBoolean("add")) {
            addImage.setVisibility(View.VISIBLE);
        } else {
            addImage.setVisibility(View.GONE);
        }
        if (manage.optBoolean("view")) {
            findViewById(R.id.manage_btn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.manage_btn).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_index);
        // initView runs first because updateManageButtons uses addImage. initList runs before
        // initCalendar because the calendar callbacks use fullListView and listAdapter.
        initView();
        initList();
        initCalendar();
        trackEvent("", "", "enter_calendar", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made in the add or manage screens show up on return.
        fullListView.startRefresh();
    }
}
