/*
 * Shows a swipeable calendar that pages either by month, as a six-row grid of 42 days, or by week,
 * as one row of seven. It reports taps to a CalendarCallback, which also builds the header,
 * weekday and day views. A ViewPager of 1800 pages, starting at page 900, reuses three GridViews
 * chosen by page % 3. Each grid's CalendarAdapter reloads a month from an offset relative to the
 * year and month fields, which init sets to today. Day cells get ids from per-month blocks, and
 * the click path, findAndSelect and selectCell share currentPage, currentAdapter and
 * selectedCellId. setCalendarAdapter must run before pages are selected or cells tapped, because
 * those paths call the callback and use headerView.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollGridView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * After setCalendarAdapter the children from top to bottom are the header view, the weekday row,
 * then the ViewPager added in init.
 */
public class CalendarSelectView extends LinearLayout {

    /**
     * Cell ids start here. Each month of each year owns a block of cellCount ids.
     */
    public static final int BASE_ID = 4000;

    /**
     * Adapter of the most recently selected page; getFirstDate, getLastDate, notifyAdapterChanged
     * and setCurrentDate act on it.
     */
    private CalendarAdapter lastAdapter;
    private ViewPager viewPager;
    /**
     * Both heights are 0 until the first cell is measured in getView; setWeekMode picks between
     * them.
     */
    private int collapsedHeight;
    private int expandedHeight;
    private PagerAdapter pagerAdapter;
    /**
     * Reference date for month offsets and for finding today's anchor cell; init sets it to today
     * and setCurrentDate replaces it.
     */
    public int year;
    public int month;
    public int day;
    /**
     * Never reassigned, so resetToCenter always returns to CENTER_PAGE.
     */
    private int basePage = CENTER_PAGE;
    private CalendarCallback callback;
    /**
     * Id of the cell matching year, month and day, or -1. fillCells sets it only while it is -1,
     * so the first adapter that loads the reference month claims it.
     */
    private int anchorCellId = -1;
    private Context context;
    /**
     * Index 0..41 of the anchor cell in its month grid; anchorIndex % 7 is its weekday column.
     */
    private int anchorIndex = -1;
    /**
     * Page the view treats as current. It can differ from the pager's item until findAndSelect or
     * selectCell pushes it back to the pager.
     */
    private int currentPage = CENTER_PAGE;
    private int selectedCellId = -1;
    /**
     * True until the center page is instantiated or the task posted by setDate runs; while true,
     * findAndSelect does nothing.
     */
    private boolean ignorePageChange = true;
    private CalendarAdapter currentAdapter;
    /**
     * Three grids shared across pages by page % 3, so center page 900 uses index 0 and its
     * neighbours use 1 and 2.
     */
    private GridView[] gridViews = new GridView[3];
    /**
     * Row 0..5 of the anchor cell. computeRow and setRowOffset shift by it so that the center page
     * shows today's week.
     */
    private int selectedRow = 0;
    private boolean weekMode = true;
    private View headerView;

    /**
     * 900 is a multiple of both 6 and 3, so at this page setRowOffset yields selectedRow itself
     * and the grid index is 0.
     */
    public static final int CENTER_PAGE = 900;
    /**
     * Six rows of seven days, enough for any month.
     */
    int cellCount = 42; //天显示的数量

    public CalendarSelectView(Context context) {
        super(context);
        init(context);
    }

    public CalendarSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void onGridItemClick(AdapterView<?> adapterView, View item, int position,
            long row) {
        handleItemClick(position);
    }

    /**
     * Resets the pager to its own current item without animation and takes that page's adapter, so
     * the tap is resolved against the visible grid.
     */
    private void handleItemClick(int i) {
        currentPage = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentPage, false);
        currentAdapter = (CalendarAdapter) gridViews[currentPage % gridViews.length].getAdapter();
        // In week mode the grid shows seven items, so the tapped column is mapped back to its
        // index in the 42 cells.
        selectCell(weekMode ? i + currentAdapter.rowOffset * 7 : i, true);
    }

    /**
     * If the visible page's adapter holds the id, that page becomes currentPage. Otherwise the
     * pager is moved back to currentPage and that adapter is searched. When no cell there has the
     * id, nothing is selected and no callback fires.
     */
    private void findAndSelect(int id, boolean triggerEvent) {
        if (ignorePageChange) {
            return;
        }
        String newDate = null;
        for (GridView gridView : gridViews) {
            final CalendarAdapter calendarAdapter = (CalendarAdapter) gridView.getAdapter();
            if (calendarAdapter != null) {
                // Only the grid shown on the pager's current item is searched here; the other two
                // are skipped.
                if (gridView == gridViews[viewPager.getCurrentItem() % gridViews.length]) {
                    newDate = calendarAdapter.findDateById(id);
                    if (newDate != null) {
                        currentPage = viewPager.getCurrentItem();
                        currentAdapter = calendarAdapter;
                    }
                }
            }
        }
        if (newDate == null) {
            viewPager.setCurrentItem(currentPage, false);
            currentAdapter = (CalendarAdapter) gridViews[currentPage % gridViews.length].getAdapter();
        }
        for (int i = 0; i < CalendarAdapter.getCells(currentAdapter).length; i++) {
            if (id == CalendarAdapter.getCells(currentAdapter)[i].cellId) {
                selectCell(i, triggerEvent);
                break;
            }
        }
    }

    /**
     * Marks cells[position] of currentAdapter as selected. The pager moves first when the cell
     * belongs to a neighbouring month or, in week mode, when a week-edge rule applies; after a
     * move the position is looked up again by date in the new adapter.
     */
    private void selectCell(int position, boolean triggerEvent) {
        String date;
        int monthOffset = Integer.parseInt(CalendarAdapter.getCells(currentAdapter)[position].month) - CalendarAdapter.getMonthNumber(currentAdapter);
        // Example: a December cell on a January page gives 12 - 1 = 11, which maps to -1; a
        // January cell on a December page gives -11, which maps to 1.
        monthOffset = monthOffset == 11 ? -1 : monthOffset == -11 ? 1 : monthOffset;
        switch (monthOffset) {
            case 0:
                date = currentAdapter.formatDate(position);

                if (weekMode) {
                    int targetIndex = currentAdapter.indexOfDate(date);
                    int currentIndex = currentAdapter.indexOfId(selectedCellId);
                    // Column 0..6 of the tapped date, with 0 being Sunday as fillCells lays out
                    // weeks.
                    int weekday = targetIndex % 7;

                    // Tapping the Sunday column after a selection earlier in the grid advances one
                    // page; tapping Saturday after a later selection goes back one. currentIndex
                    // is 0 when selectedCellId is not in this adapter.
                    if (weekday == 0 && currentIndex < targetIndex) {
                        currentPage += 1;
                        viewPager.setCurrentItem(currentPage, false);
                    } else if (weekday == 6 && currentIndex > targetIndex) {
                        currentPage -= 1;
                        viewPager.setCurrentItem(currentPage, false);
                    }
                    currentAdapter = (CalendarAdapter) gridViews[currentPage % gridViews.length].getAdapter();
                    position = currentAdapter.indexOfDate(date);
                }
                break;
            case 1:
                date = currentAdapter.formatDate(position);
                if (weekMode) {
                    // If the next page's adapter still shows the same month, the pager skips two
                    // pages; otherwise it advances by the date's row in that adapter plus one, so
                    // row 0 moves one page ahead.
                    final CalendarAdapter nextAdapter = (CalendarAdapter) gridViews[(currentPage + 1) % gridViews.length].getAdapter();
                    if (CalendarAdapter.getMonthNumber(nextAdapter) == CalendarAdapter.getMonthNumber(currentAdapter)) {
                        currentPage += 2;
                    } else {
                        int row = nextAdapter.rowOfDate(date);
                        currentPage += (row + 1);
                    }
                } else {
                    currentPage += 1;
                }
                viewPager.setCurrentItem(currentPage, false);

                currentAdapter = (CalendarAdapter) gridViews[currentPage % gridViews.length].getAdapter();
                // A day from a neighbouring month is always reported, even when called from
                // selectDay.
                triggerEvent = true;
                // indexOfDate returns 0 when the date is absent, so the first cell is selected in
                // that case.
                position = currentAdapter.indexOfDate(date);

                break;
            case -1:
                date = currentAdapter.formatDate(position);
                if (weekMode) {
                    // If the previous page shows the same month, the pager goes back two pages;
                    // otherwise it goes back 6 minus the date's row, so a date in row 5 moves back
                    // one page.
                    final CalendarAdapter previousAdapter = (CalendarAdapter) gridViews[(currentPage - 1) % gridViews.length].getAdapter();
                    if (CalendarAdapter.getMonthNumber(previousAdapter) == CalendarAdapter.getMonthNumber(currentAdapter)) {
                        currentPage -= 2;
                    } else {
                        int week = previousAdapter.rowOfDate(date);
                        currentPage -= (6 - week);
                    }
                } else {
                    currentPage -= 1;
                }
                viewPager.setCurrentItem(currentPage, false);

                currentAdapter = (CalendarAdapter) gridViews[currentPage % gridViews.length].getAdapter();
                triggerEvent = true;
                position = currentAdapter.indexOfDate(date);

                break;
            // Offsets other than -1, 0 and 1 leave the page unchanged and select the tapped
            // position as it is.
            default:
                viewPager.setCurrentItem(currentPage, false);
                currentAdapter = (CalendarAdapter) gridViews[currentPage % gridViews.length].getAdapter();
                date = currentAdapter.formatDate(position);

        }
        selectedCellId = CalendarAdapter.getCells(currentAdapter)[position].cellId;
        if (triggerEvent) {
            // date comes from formatDate as yyyy-MM-dd, so 2024-03-05 yields 2024, 03 and 05.
            final String[] parts = date.split("-");
            callback.onDateSelected(selectedCellId, parts[0], parts[1], parts[2]);
        }

        // All three grids redraw so each re-evaluates isSelected against the new selectedCellId.
        for (GridView gridView : gridViews) {
            // Month difference between the tapped cell and the page's month. Across a year
            // boundary it is mapped to 1 or -1 before the switch above.
            if (gridView.getAdapter() != null) {
                ((CalendarAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    private int computeRow(int position) {
        // Week-mode row relative to the base page, shifted by today's row. Integer division
        // truncates toward zero, so negatives that are not multiples of six get one extra
        // decrement: -1 / 6 is 0 and becomes -1.
        int i = (position - basePage + selectedRow);
        // Example with selectedRow 2: page 903 gives i = 5 and row 0, page 904 gives i = 6 and row
        // 1, and page 897 gives i = -1 and row -1.
        int row = i / 6;
        if (i % 6 < 0) row--;
        return row;
    }

    /**
     * The first loadMonth(0) runs while anchorCellId is -1, so it records today's cell, index and
     * row before any page is built; computeRow and setRowOffset then use that row.
     */
    private void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);

        for (int i = 0; i < gridViews.length; i++) {
            NoScrollGridView gridView = new NoScrollGridView(this.context);
            gridView.setSelector(R.color.transparent);
            gridViews[i] = gridView;
            gridView.setNumColumns(7);
            gridViews[i].setOnItemClickListener((parent, view, position, id) -> onGridItemClick(parent, view, position, id));
        }

        viewPager = new ViewPager(context);
        addView(viewPager);

        // Formatted as yyyy-MM-dd in the default time zone, so split parts 0, 1 and 2 are year,
        // month and day.
        String todayDate = getTodayDate();
        year = Integer.parseInt(todayDate.split("-")[0]);
        month = Integer.parseInt(todayDate.split("-")[1]);
        day = Integer.parseInt(todayDate.split("-")[2]);

        CalendarAdapter firstAdapter = new CalendarAdapter();
        lastAdapter = currentAdapter = firstAdapter;
        firstAdapter.loadMonth(0);
        // Page 900 maps to grid 0, so instantiateItem for the center page reloads this adapter
        // rather than creating a new one.
        gridViews[CENTER_PAGE % gridViews.length].setAdapter(currentAdapter);

        pagerAdapter = new PagerAdapter() {

            // While positive, getItemPosition answers POSITION_NONE, which makes ViewPager drop
            // and re-instantiate its live pages; each call counts down by one.
            private int refreshCount = 0;

            @Override
            public int getCount() {
                // 1800 pages centered on CENTER_PAGE, giving 900 pages in each direction.
                return 1800;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                if (refreshCount > 0) {
                    refreshCount--;
                    return POSITION_NONE;
                }
                return super.getItemPosition(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Month offset from the reference month, used in month mode; week mode passes
                // computeRow(position) instead.
                final int rowOfYear = position - CENTER_PAGE;
                int index = position % gridViews.length;
                // destroyItem leaves views in place and grids are shared by position % 3, so the
                // grid is detached before being added for its new position.
                if (gridViews[index].getParent() != null) {
                    container.removeView(gridViews[index]);
                }
                container.addView(gridViews[index], 0);
                final CalendarAdapter calendarAdapter = (CalendarAdapter) gridViews[index].getAdapter();
                if (calendarAdapter == null) {
                    final CalendarAdapter adapter = new CalendarAdapter();
                    adapter.loadMonth(weekMode ? computeRow(position) : rowOfYear);
                    if (weekMode) {
                        adapter.setRowOffset(position);
                    }

                    gridViews[index].setAdapter(adapter);
                } else {
                    // The grid's existing adapter is reloaded; in week mode setRowOffset picks
                    // which of the six rows getView shows.
                    calendarAdapter.loadMonth(weekMode ? computeRow(position) : rowOfYear);
                    if (weekMode) {
                        calendarAdapter.setRowOffset(position);
                    }
                    calendarAdapter.notifyDataSetChanged();
                }
                // Instantiating the center page is what first enables findAndSelect.
                if (position == CENTER_PAGE && ignorePageChange) {
                    ignorePageChange = false;
                }
                return gridViews[index];
            }

            // Views stay in the container; instantiateItem moves them itself.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public void notifyDataSetChanged() {
                // Every position is marked for refresh; the counter stays positive until enough
                // getItemPosition calls use it up.
                refreshCount = getCount();
                super.notifyDataSetChanged();
            }
        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage, false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                CalendarAdapter calendarAdapter = (CalendarAdapter) gridViews[position % gridViews.length].getAdapter();
                if (calendarAdapter != null) {
                    lastAdapter = calendarAdapter;
                    callback.createHeaderView(calendarAdapter.getYearText(), calendarAdapter.getMonthText(), headerView);
                    callback.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The branch tests the mode in effect before the call. Leaving week mode turns the week page
     * into a month page through computeRow; otherwise the page is derived from selectedCellId.
     * Pager height then follows the new mode, and the pager refresh re-instantiates the pages.
     * headerView must exist, so setCalendarAdapter has to be called first.
     */
    public void setWeekMode(boolean isWeekMode) {
        int page;
        if (weekMode) {
            currentPage = computeRow(currentPage) + CENTER_PAGE;
            headerView.setVisibility(View.VISIBLE);
        } else {
            // Id of the column-0 cell in the anchor's row: anchorCellId minus the anchor's weekday
            // column.
            int offset = anchorCellId - anchorIndex % 7;
            // Floor division of the id distance by 7; the +1 and the decrement turn truncation
            // into flooring for negatives. Distance -1 gives 0 / 7 = 0 and then -1, -7 gives -6 /
            // 7 = 0 and then -1, and 13 gives 1.
            page = ((selectedCellId - offset + (selectedCellId - offset < 0 ? 1 : 0)) / 7);
            if (selectedCellId - offset < 0) {
                page--;
            }
            page += CENTER_PAGE;
            currentPage = page;
            headerView.setVisibility(View.GONE);
        }
        weekMode = isWeekMode;

        int height = weekMode ? expandedHeight : collapsedHeight;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        viewPager.setLayoutParams(params);

        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPage, false);
    }

    /**
     * Expects yyyy-MM-dd. It loads the target month into an adapter attached to no grid to get the
     * cell id, stores that id as selectedCellId and moves the pager; no callback fires and no grid
     * redraws here.
     */
    public void setDate(String dateText) {
        String[] parts = dateText.split("-");
        int tempYear = Integer.parseInt(parts[0]);
        int tempMonth = Integer.parseInt(parts[1]);
        int monthOffset;
        // Example with reference 2024-03: 2023-11 gives -12 + 8 = -4, and 2025-01 gives 12 - 2 =
        // 10.
        if (tempYear >= year) {
            monthOffset = (tempYear - year) * 12 + (tempMonth - month);
        } else {
            monthOffset = (tempYear - year) * 12 + (tempMonth - month);
        }
        CalendarAdapter calendarAdapter = new CalendarAdapter();
        calendarAdapter.loadMonth(monthOffset);

        // findIdOfDate returns 0 when the date is not among that month's 42 cells.
        selectedCellId = calendarAdapter.findIdOfDate(dateText);
        // Id distance from the column-0 cell of the anchor's row, floored by 7 in the same way as
        // in setWeekMode.
        int offset = selectedCellId - anchorCellId + anchorIndex % 7;
        int page = (offset < 0 ? offset + 1 : offset) / 7;

        if (offset < 0) {
            page--;
        }
        page += CENTER_PAGE;

        currentPage = page;
        viewPager.setCurrentItem(page, false);
        // The flag is cleared in a task posted to this thread's Looper, not during this call.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ignorePageChange = false;
            }
        });
    }

    /**
     * Selects without calling onDateSelected, unless the id's date lies in a neighbouring month,
     * which selectCell always reports.
     */
    public void selectDay(int id) {
        findAndSelect(id, false /* triggerEvent */);
    }

    /**
     * Animated page change; onPageSelected then updates lastAdapter and the header.
     */
    public void nextPage() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    public void prevPage() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    /**
     * anchorCellId is reset before lastAdapter reloads the new reference month, so fillCells
     * records the new anchor. findAndSelect reads the field after that reload, and the pager
     * refresh rebuilds the other pages.
     */
    public void setCurrentDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        anchorCellId = -1;
        callback.createHeaderView(String.valueOf(this.year), String.valueOf(this.month), headerView);
        lastAdapter.loadMonth(0);
        lastAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
        findAndSelect(anchorCellId, true /* triggerEvent */);
    }

    public void notifyAdapterChanged() {
        if (lastAdapter != null) {
            lastAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Date of cell 0 in lastAdapter, which may fall in the previous month.
     */
    public String getFirstDate() {
        return lastAdapter.firstDate;
    }

    /**
     * Date of cell 41 in lastAdapter, which may fall in the next month.
     */
    public String getLastDate() {
        return lastAdapter.lastDate;
    }

    /**
     * Returns a cell id in the BASE_ID scheme, not a grid index.
     */
    public int getSelectPosition() {
        return selectedCellId;
    }

    public String getTodayDate() {
        final Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    /**
     * Stores the callback and adds seven equally weighted weekday views. The weekday row and then
     * the header are each inserted at index 0, so the header ends up above the weekday row. On the
     * first call headerView is still null, and the header starts hidden.
     */
    public void setCalendarAdapter(CalendarCallback calendarAdapter) {
        callback = calendarAdapter;
        final LinearLayout weekdaysRow = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            weekdaysRow.addView(calendarAdapter.createWeekdayView(i), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        addView(weekdaysRow, 0);
        headerView = calendarAdapter.createHeaderView(currentAdapter.getYearText(), currentAdapter.getMonthText(), headerView);
        addView(headerView, 0);
        headerView.setVisibility(View.GONE);
    }

    /**
     * Returns the first match among the three grids in array order, or null when none holds the
     * id.
     */
    public String getDateAt(int id) {
        for (GridView gridView : gridViews) {
            final CalendarAdapter calendarAdapter = (CalendarAdapter) gridView.getAdapter();
            if (calendarAdapter != null) {
                String date = calendarAdapter.findDateById(id);
                if (date != null) {
                    return date;
                }
            }
        }
        return null;
    }

    public int getDayCount() {
        return 8000;
    }

    /**
     * basePage is CENTER_PAGE, so this returns to today's anchor; if the visible grid lacks the
     * anchor id, findAndSelect moves the pager to the center page.
     */
    public void resetToCenter() {
        currentPage = basePage;
        findAndSelect(anchorCellId, true /* triggerEvent */);
    }

    public boolean isWeekMode() {
        return weekMode;
    }

    /**
     * Holds 42 DayCells for one month laid out Sunday-first. loadMonth must run before getView or
     * any lookup, since the cell slots start null. In week mode only the row at rowOffset is
     * exposed to the grid.
     */
    class CalendarAdapter extends BaseAdapter {

        private int daysInMonth = 0;
        private int firstWeekday = 0;
        private MonthHelper helper = null;
        private String yearText = "";
        private DayCell[] cells;
        private String monthText = "";
        /**
         * Row 0..5 shown in week mode; getView and handleItemClick add rowOffset * 7 to turn a
         * column into a cell index.
         */
        public int rowOffset;
        /**
         * Month 1..12 of the in-month cells; selectCell compares it to detect cells from
         * neighbouring months.
         */
        private int monthNumber;
        public int baseId;
        public int dayCount;
        /**
         * Views returned by the callback for each cell index, passed back on the next getView for
         * reuse.
         */
        View[] cellViews;
        public String firstDate;
        public String lastDate;

        public CalendarAdapter() {
            cells = new DayCell[cellCount];
            baseId = BASE_ID;
            cellViews = new View[cellCount];
        }

        /**
         * Lays out the 42 cells: firstWeekday leading days, then the month's days, then next-month
         * days from 1. Example: a 30-day month starting on Wednesday after a 31-day month has
         * firstWeekday 3, leading days 29 to 31, in-month cells 3..32 and days 1..9 in cells
         * 33..41.
         */
        public void fillCells(int year, int month) {
            boolean isSpecialYear = helper.isLeapYear(year);
            daysInMonth = helper.getDaysInMonth(isSpecialYear, month);
            firstWeekday = helper.getFirstWeekday(year, month);

            // For January, month - 1 is 0, which the switch in getDaysInMonth does not match, so
            // it returns the 31 left by the call above, matching December.
            int daysInLastMonth = helper.getDaysInMonth(isSpecialYear, month - 1);
            int nextMonthDay = 1, idOffset = 0;
            dayCount = 0;
            for (int i = 0; i < cells.length; i++, idOffset++) {
                if (i < firstWeekday) {
                    cells[i].day = "" + (daysInLastMonth - firstWeekday + 1 + i);
                    if (month == 1) {
                        cells[i].month = "12";
                        cells[i].year = "" + (year - 1);
                    } else {
                        cells[i].month = "" + (month - 1);
                        cells[i].year = "" + year;
                    }
                    // Every cell, in or out of the month, takes baseId plus its index, so the same
                    // date gets different ids in neighbouring months' grids.
                    cells[i].cellId = baseId + idOffset;
                } else if (i < daysInMonth + firstWeekday) {
                    String tempDate = String.valueOf(i - firstWeekday + 1);
                    cells[i].day = "" + (i - firstWeekday + 1);
                    cells[i].cellId = baseId + idOffset;
                    // Matches the reference date only while no anchor is set; the first matching
                    // load records anchor, selection and row.
                    if (("" + CalendarSelectView.this.year).equals(String.valueOf(year)) &&
                            ("" + CalendarSelectView.this.month).equals(String.valueOf(month)) && ("" + CalendarSelectView.this.day).equals(tempDate) && anchorCellId == -1) {
                        anchorCellId = cells[i].cellId;
                        anchorIndex = i;
                        selectedCellId = cells[i].cellId;
                        selectedRow = i / 7;
                    }
                    dayCount++;
                    setYearText(String.valueOf(year));
                    setMonthText(String.valueOf(month));
                    monthNumber = month;
                    cells[i].month = "" + month;
                    cells[i].year = "" + year;
                } else {
                    cells[i].day = "" + (nextMonthDay++);
                    if (month == 12) {
                        cells[i].month = "1";
                        cells[i].year = "" + (year + 1);
                    } else {
                        cells[i].month = "" + (month + 1);
                        cells[i].year = "" + year;
                    }
                    cells[i].cellId = baseId + idOffset;
                }

                // cells[0] and cells[41] give the first and last dates shown.
                if (i == 0) {
                    this.firstDate = formatDate(i);
                } else if (i == cells.length - 1) {
                    this.lastDate = formatDate(i);
                }
            }
        }

        /**
         * Cells whose id is still -1 are skipped; returns null when no cell has the id.
         */
        public String findDateById(int id) {
            for (int i = 0; i < this.cells.length; i++) {
                if (cells[i].cellId != -1 && cells[i].cellId == id) {
                    return formatDate(i);
                }
            }
            return null;
        }

        /**
         * Returns 0 when the date is absent, the same as a match in cell 0; findIdOfDate,
         * indexOfId and rowOfDate fall back to 0 in the same way.
         */
        public int indexOfDate(String date) {
            for (int i = 0; i < cells.length; i++) {
                if (date.equalsIgnoreCase(formatDate(i))) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Pads month and day to two digits but not the year: 2024, 3 and 5 give 2024-03-05.
         */
        public String formatDate(int i) {
            return cells[i].year
                    + "-" + (Integer.parseInt(cells[i].month) < 10 ? "0" + cells[i].month : cells[i].month)
                    + "-" + (Integer.parseInt(cells[i].day) < 10 ? "0" + cells[i].day : cells[i].day);
        }

        public int findIdOfDate(String date) {
            for (int i = 0; i < cells.length; i++) {
                if (formatDate(i).equalsIgnoreCase(date)) {
                    return cells[i].cellId;
                }
            }
            return 0;
        }

        @Override
        public int getCount() {
            // Week mode exposes one row of seven; month mode exposes all 42 cells.
            return weekMode ? 7 : cells.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (weekMode) {
                // With rowOffset 2, column 3 becomes cell 17.
                position += rowOffset * 7;
            }
            // The in-month range runs from firstWeekday to firstWeekday + daysInMonth - 1.
            boolean isDateInMonth = position < this.daysInMonth + this.firstWeekday && position >= firstWeekday;
            boolean isAnchor = anchorCellId == cells[position].cellId;
            boolean isSelected = selectedCellId == cells[position].cellId;
            cellViews[position] = callback.createDayView(position, cellViews[position], this.cells[position].day, formatDate(position), isAnchor, isSelected, isDateInMonth);

            final View cell = cellViews[position];

            // Heights are measured once, from the first laid-out cell. expandedHeight is one row
            // plus list padding and is used in week mode. collapsedHeight is cellCount / 7 = 6
            // rows plus padding.
            if (collapsedHeight == 0) {
                cell.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (collapsedHeight == 0) {
                            expandedHeight = cell.getHeight() + gridViews[0].getListPaddingTop() + gridViews[0].getListPaddingBottom();
                            collapsedHeight = cell.getHeight() * cellCount / 7 + gridViews[0].getListPaddingTop() + gridViews[0].getListPaddingBottom();

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    weekMode ? expandedHeight : collapsedHeight);
                            viewPager.setLayoutParams(params);
                        }
                        // The listener is removed after its first layout pass whether or not
                        // heights were set, so each one runs once.
                        cell.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }
            return cell;
        }

        /**
         * Converts an offset into a year and a month 1..12, then rebuilds every cell. From
         * 2024-03, offset -3 gives m = 0 and so 2023-12. Offset -14 gives m = -11, so y = 2023 and
         * m = 1. Offset 21 gives m = 24, a multiple of 12, and so 2025-12.
         */
        public void loadMonth(int offset) {
            this.helper = new MonthHelper();
            // Example for the id block below: 2024-03 has y * 12 + m = 24291, so baseId is 4000 +
            // 42 * 24291 = 1024222, and 2024-04 starts 42 higher.
            int y = year, m = month + offset;
            if (m <= 0) {
                y = year + (m / 12 - 1);
                m = 12 + m % 12;
            } else {
                if (m % 12 == 0) {
                    y = year + (m / 12 - 1);
                    m = 12;
                } else {
                    y = year + m / 12;
                    m = m % 12;
                }
            }

            // Cell ids depend on the year and the month number, so each month of each year gets
            // its own block of cellCount ids.
            baseId = BASE_ID + (cellCount * (y * 12 + m));
            // Fresh DayCells start with cellId -1 until fillCells assigns ids.
            for (int i = 0; i < this.cells.length; i++) {
                this.cells[i] = new DayCell();
            }
            fillCells(y, m);
        }

        public int indexOfId(int cellId) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i].cellId == cellId) {
                    return i;
                }
            }
            return 0;
        }

        class DayCell {
            String year, month, day;
            int cellId = -1;
        }

        public String getMonthText() {
            return monthText;
        }

        public String getYearText() {
            return yearText;
        }

        static int getMonthNumber(CalendarAdapter calendarAdapter) {
            return calendarAdapter.monthNumber;
        }

        public int rowOfDate(String date) {
            int i = 0;
            for (i = 0; i < cells.length; i++) {
                if (date.equalsIgnoreCase(formatDate(i))) {
                    return i / 7;
                }
            }
            return 0;
        }

        static DayCell[] getCells(CalendarAdapter adapter) {
            return adapter.cells;
        }

        public void setMonthText(String monthText) {
            this.monthText = monthText;
        }

        public void setYearText(String yearText) {
            this.yearText = yearText;
        }

        public void setRowOffset(int position) {
            // Position 901 with selectedRow 3 gives 904 % 6 = 4; at CENTER_PAGE the result equals
            // selectedRow.
            this.rowOffset = Math.abs(position + selectedRow) % 6;
        }
    }

    /**
     * Keeps its last results in fields, and getDaysInMonth returns the previous value for a month
     * outside 1..12.
     */
    class MonthHelper {

        private int daysInMonth = 0, weekdayOffset = 0;

        public int getDaysInMonth(boolean isLeapYear, int month) {
            switch (month) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    daysInMonth = 31;
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    daysInMonth = 30;
                    break;
                case 2:
                    daysInMonth = 28;
                    if (isLeapYear) {
                        daysInMonth += 1;
                    }
                    break;
                default:
                    break;
            }
            return daysInMonth;
        }

        public int getFirstWeekday(int year, int month) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, 1);
            // Calendar months are zero-based, hence month - 1. DAY_OF_WEEK is 1 for Sunday, so the
            // result runs from 0 for Sunday to 6 for Saturday.
            weekdayOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            return weekdayOffset;
        }

        /**
         * Gregorian rule: century years count only when divisible by 400 (2000 yes, 1900 no),
         * others when divisible by 4. Because 100 is a multiple of 4, type % 4 equals year % 4.
         */
        public boolean isLeapYear(int year) {
            int type = year % 100;
            if (type == 0) {
                if ((year % 400) == 0) {
                    return true;
                }
            } else if ((type % 4) == 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Supplies the header, weekday and day views and receives selection and page events.
     */
    public interface CalendarCallback {

        /**
         * Receives the current header, which is null on the first call from setCalendarAdapter;
         * only that first return value is kept and added to the layout.
         */
        View createHeaderView(String year, String month, View headerView);

        /**
         * cellView is the view this method last returned for the same cell index, or null.
         */
        View createDayView(int position, View cellView,
                           String day, String date,
                           boolean isAnchor, boolean isSelected, boolean isDateInMonth);

        View createWeekdayView(int i);

        /**
         * year, month and day are the parts of a yyyy-MM-dd string, and id is the selected cell
         * id.
         */
        void onDateSelected(int id, String year, String month, String day);

        /**
         * Receives the pager page index, 0..1799.
         */
        void onPageSelected(int position);
    }
}
