/*
 * Shows a swipeable calendar: a ViewPager of 1800 pages cycles three GridViews, each bound to a
 * DayAdapter that lays out one month as 42 cells (six rows of seven, Sunday first), with
 * spill-over days from the neighbouring months. In month mode a page maps to a month offset from
 * today's month around CENTER_PAGE; in week mode each month takes six consecutive pages and the
 * grid shows only the row chosen by rowOffset. Cell ids are ID_BASE plus 42 per month of offset
 * plus the cell index; they name a day across grids and are what selection, setDate and the
 * callback exchange. Taps go through handleCellClick and selectCell, which may move the pager to a
 * neighbouring month or week, record selectedCell and redraw every grid. setCalendarAdapter has to
 * supply the CalendarCallback before grids are drawn or pages selected, since views, titles and
 * events all come from it.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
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

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

/**
 * 日历控件
 */
public class CalendarView extends LinearLayout {
    /**
     * Id of cell 0 in the grid for today's month; a grid offset by n months starts at ID_BASE + 42
     * * n, as set in setMonthOffset.
     */
    public static final int ID_BASE = 4000;
    /**
     * Starting pager position, showing today's month or week; with getCount() of 1800 the user can
     * swipe 900 pages back and 899 forward.
     */
    public static final int CENTER_PAGE = 900;
    private Context context;
    /**
     * Three grids are recycled across all pages: page p always uses gridViews[p % 3], so the
     * current page and its two neighbours each have their own grid.
     */
    private GridView[] gridViews = new GridView[3];
    /**
     * Today's date as numbers, month 1-based; every month offset and the today highlight are
     * computed relative to these.
     */
    public int year;
    public int month;
    public int day;
    /**
     * Id and grid index of today's cell, -1 until fillCells first meets today; updateDate resets
     * todayCell so it is found again.
     */
    private int todayCell = -1;
    private int todayIndex = -1;
    //当前的页面
    private int currentPage = CENTER_PAGE;
    /**
     * Adapter that selectCell and selectDay work on; it is re-read from the current page before
     * each selection.
     */
    private DayAdapter gridAdapter;
    /**
     * Adapter of the page last reached by a swipe; it supplies the title, the first and last dates
     * and the week dates.
     */
    private DayAdapter selectedAdapter;
    /**
     * Id of the selected cell, not its index; ids differ between months, so the highlight stays on
     * one day while paging.
     */
    private int selectedCell = -1;
    private CalendarCallback listener;
    private ViewPager pager;
    private View titleView;
    /**
     * Pager heights for month and week mode, zero until getView measures the first drawn cell.
     */
    private int monthHeight;
    private int weekHeight;
    /**
     * Set until the center page is instantiated or setDate's posted task runs; selectDay does
     * nothing while it is set.
     */
    private boolean initPending = true;
    private PagerAdapter pagerAdapter;
    /**
     * Week page showing today's row; weekPageFor and goToToday count from it.
     */
    private int basePage = CENTER_PAGE;
    private boolean weekMode = true;
    /**
     * Row 0 to 5 of today's cell in its month grid, set by fillCells.
     */
    private int todayRow = 0;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
        for (int i = 0; i < gridViews.length; i++) {
            GridView gv = new GridView(this.context);
            gv.setSelector(R.color.transparent);
            gridViews[i] = gv;
            gridViews[i].setNumColumns(7);
            gridViews[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    handleCellClick(position);
                }
            });
        }
        pager = new ViewPager(context);
        this.addView(pager);
        // getTodayDate gives yyyy-MM-dd, so the three parts split on '-' are year, month and day.
        String todayDate = getTodayDate();
        year = Integer.parseInt(todayDate.split("-")[0]);
        month = Integer.parseInt(todayDate.split("-")[1]);
        day = Integer.parseInt(todayDate.split("-")[2]);

        // This adapter, offset 0, fills today's month and so sets todayCell, todayIndex, todayRow
        // and the first selectedCell. It goes to gridViews[900 % 3], that is gridViews[0], the
        // grid of the starting page.
        selectedAdapter = gridAdapter = new DayAdapter();
        gridAdapter.setMonthOffset(0);
        gridViews[CENTER_PAGE % gridViews.length].setAdapter(gridAdapter);
        pager.setAdapter(pagerAdapter = new PagerAdapter() {
            // Number of getItemPosition calls still to answer POSITION_NONE; notifyDataSetChanged
            // sets it to getCount() so every live page is rebuilt with fresh offsets, as after a
            // mode switch.
            private int refreshCount = 0;

            @Override
            public int getItemPosition(Object object) {
                if (refreshCount > 0) {
                    refreshCount--;
                    return PagerAdapter.POSITION_NONE;
                }
                return super.getItemPosition(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                int offset = position - CENTER_PAGE;
                int index = position % gridViews.length;

                // A grid stays attached to its old page because destroyItem removes nothing, so it
                // is detached here first; addView throws for a child that already has a parent.
                if (gridViews[index].getParent() != null) {
                    container.removeView(gridViews[index]);
                }
                container.addView(gridViews[index], 0);
                //如果创建一个新的，则把日期分配进去 否则只通知内容改变
                DayAdapter adapter = (DayAdapter) gridViews[index].getAdapter();
                if (adapter == null) {
                    adapter = CalendarView.this.new DayAdapter();
                    // In week mode the position becomes a month offset via weekPageFor and a row
                    // via setRowOffset; in month mode the offset is the distance from CENTER_PAGE,
                    // so page 903 shows the third month after today's.
                    adapter.setMonthOffset(weekMode ? weekPageFor(position) : offset);
                    if (weekMode) adapter.setRowOffset(position);
                    gridViews[index].setAdapter(adapter);
                } else {
                    adapter.setMonthOffset(weekMode ? weekPageFor(position) : offset);
                    if (weekMode) adapter.setRowOffset(position);
                    adapter.notifyDataSetChanged();
                }
                if (position == CENTER_PAGE && initPending) {
                    initPending = false;
                }
                return gridViews[index];
            }

            @Override
            public void notifyDataSetChanged() {
                refreshCount = getCount();
                super.notifyDataSetChanged();
            }

            // Left empty: the three grids stay in the container and instantiateItem detaches and
            // re-adds each when its index comes round again.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public int getCount() {
                return 1800;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.setCurrentItem(currentPage, false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                //如果有adapter则将 selectedadapter改变
                DayAdapter adapter = (DayAdapter) gridViews[position % gridViews.length].getAdapter();
                // Updates the title to the new grid's month and tells the callback; the selection
                // itself does not move.
                if (adapter != null) {
                    selectedAdapter = adapter;
                    listener.createTitleView(adapter.getYear(), adapter.getMonth(), titleView);
                    listener.onPageSelected(position);

                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }
    private void handleCellClick(int position) {
        // Re-reads the page the user is on so selectCell moves relative to it, and makes that
        // page's adapter gridAdapter.
        currentPage = pager.getCurrentItem();
        pager.setCurrentItem(currentPage, false);
        DayAdapter adapter = gridAdapter = (DayAdapter) gridViews[currentPage % gridViews.length].getAdapter();
        // A week grid shows seven cells, so the tapped position is shifted by rowOffset rows to
        // its index in the full 42 cells; position 3 in row 2 becomes 17.
        selectCell(weekMode ? (position + adapter.rowOffset * 7) : position, true);
    }

    /**
     * Selects the cell with this id in the grid of currentPage; an id that grid does not hold
     * selects nothing. Ignored while initPending is set.
     */
    private void selectDay(int id, boolean fromClick) {
        if (initPending) return;
        String date = null;
        for (GridView gv : gridViews) {
            DayAdapter adapter = (DayAdapter) gv.getAdapter();
            if (adapter != null && pager.getCurrentItem() == gv.getId()) date = adapter.getDateForId(id);
        }
        // When no grid produced a date, the pager returns to currentPage and that page's adapter
        // is searched.
        if (date == null) {
            pager.setCurrentItem(currentPage, false);
            gridAdapter = (DayAdapter) gridViews[currentPage % gridViews.length].getAdapter();
        }
        for (int i = 0; i < gridAdapter.cells.length; i++) {
            if (id == gridAdapter.cells[i].id) {
                selectCell(i, fromClick);
                break;
            }
        }
    }

    /**
     * Selects cell index of gridAdapter, first moving the pager when the cell belongs to another
     * month, then stores its id, reports it to the callback when fromClick is true and redraws
     * every grid.
     */
    private void selectCell(int index, boolean fromClick) {
        String[] ymd;
        String date;
        // Compares the tapped cell's month with the month this grid fills. -1 (or 11 across the
        // year end) means a spill-over day from the previous month and 1 (or -11) one from the
        // next. Any other difference keeps the current page.
        switch (Integer.parseInt(gridAdapter.cells[index].month) - gridAdapter.currentMonth) {
            case 11:
            case -1: {
                date = gridAdapter.formatDateAt(index);
                if (weekMode) {
                    // The page before is either another row of this month, where the pager steps
                    // back two pages, or the last row of the previous month; then row r of that
                    // month lies 6 - r pages back, so a date in row 4 is two pages back.
                    DayAdapter adapter = ((DayAdapter) gridViews[(currentPage - 1) % gridViews.length].getAdapter());
                    if (adapter.currentMonth == gridAdapter.currentMonth) currentPage -= 2;
                    else currentPage -= (6 - adapter.weekIndexOf(date));
                } else {
                    currentPage--;
                }
                pager.setCurrentItem(currentPage, false);
                gridAdapter = (DayAdapter) gridViews[currentPage % gridViews.length].getAdapter();
                // The date is looked up again because the same day sits at another index in the
                // new grid; fromClick is forced on so the callback hears of the page change even
                // for a quiet selection.
                index = gridAdapter.indexOfDate(date);
                fromClick = true;
            }
            break;
            case 0: {
                date = gridAdapter.formatDateAt(index);
                if (weekMode) {
                    // A date in the Sunday column whose previous selection lies earlier in the
                    // grid moves the pager a week forward; one in the Saturday column with a later
                    // previous selection moves it back. indexOfId gives 0 when the previous
                    // selection is not in this grid.
                    int idx = gridAdapter.indexOfDate(date);
                    int selIdx = gridAdapter.indexOfId(selectedCell);
                    if (idx % 7 == 0 && selIdx < idx) pager.setCurrentItem(++currentPage, false);
                    else if (idx % 7 == 6 && selIdx > idx) pager.setCurrentItem(--currentPage, false);
                    gridAdapter = (DayAdapter) gridViews[currentPage % gridViews.length].getAdapter();
                    index = gridAdapter.indexOfDate(date);
                }
            }
            break;
            case -11:
            case 1: {
                date = gridAdapter.formatDateAt(index);
                if (weekMode) {
                    // Mirror of the previous-month case: the next page is either another row of
                    // this month, two pages are skipped, or row 0 of the next month, so row r of
                    // that month lies r + 1 pages ahead.
                    DayAdapter adapter = ((DayAdapter) gridViews[(currentPage + 1) % gridViews.length].getAdapter());
                    if (adapter.currentMonth == gridAdapter.currentMonth) currentPage += 2;
                    else currentPage += (adapter.weekIndexOf(date) + 1);
                } else {
                    currentPage++;
                }
                pager.setCurrentItem(currentPage, false);
                gridAdapter = (DayAdapter) gridViews[currentPage % gridViews.length].getAdapter();
                index = gridAdapter.indexOfDate(date);
                fromClick = true;
            }
            break;
            default: {
                pager.setCurrentItem(currentPage, false);
                gridAdapter = (DayAdapter) gridViews[currentPage % gridViews.length].getAdapter();
                date = gridAdapter.formatDateAt(index);
            }
        }
        selectedCell = gridAdapter.cells[index].id;
        if (fromClick) {
            // Month and day reach the callback as two digits, as formatDateAt pads them.
            ymd = date.split("-");
            listener.onDateSelected(selectedCell, ymd[0], ymd[1], ymd[2]);
        }
        // All grids are redrawn so the old highlight clears and the new one shows on whichever
        // page holds them.
        for (GridView gv : gridViews) {
            if (gv.getAdapter() != null)
                ((DayAdapter)gv.getAdapter()).notifyDataSetChanged();
        }

    }
    // 根据位置计算所对应的page
    private int weekPageFor(int pos) {
        // Week pages come six per month with basePage on today's row, so the month offset is the
        // floor of (pos - basePage + todayRow) / 6. With todayRow 2, page 903 gives 0, page 904
        // gives 1 and page 897 gives -1.
        int i = pos - basePage;
        i = i + todayRow;
        int j = i / 6;
        // Java division rounds toward zero, so a negative i that is not a multiple of 6 is moved
        // one lower to round down.
        return i < 0 && i % 6 != 0 ? j - 1 : j;
    }

    public boolean isWeekMode() {
        return weekMode;
    }

    public void setWeekMode(boolean weekMode) {
        // Leaving week mode, the week page is mapped to its month page with weekPageFor, and the
        // title shows only in month mode.
        if (this.weekMode) {
            currentPage = CENTER_PAGE + weekPageFor(currentPage);
            titleView.setVisibility(VISIBLE);
        } else {
            // first is the id of the Sunday cell in today's row. Ids rise by 7 per row and 42 per
            // six-row month, matching six week pages per month, so the floor of (selectedCell -
            // first) / 7 is the week page distance. With todayIndex 17 and todayCell 4017, first
            // is 4014; selectedCell 4060 gives 46 / 7 = 6, page 906, which weekPageFor maps to
            // month 1 and setRowOffset to row 2.
            int first = (todayCell - todayIndex % 7);
            // The +1 and the decrement below round negative distances down: -1 gives -1 and -7
            // gives -1, not 0.
            int index = (selectedCell - first + (selectedCell - first < 0 ? 1 : 0)) / 7;
            if (selectedCell - first < 0) index--;
            currentPage = CENTER_PAGE + index;
            titleView.setVisibility(GONE);
        }
        this.weekMode = weekMode;
        int h = weekMode ? weekHeight : monthHeight;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h);
        pager.setLayoutParams(params);
        // Every page is rebuilt with the new numbering before the pager jumps to currentPage.
        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(currentPage, false);
    }

    /**
     * Takes a yyyy-MM-dd date, finds its id in a scratch adapter for its month and moves the pager
     * to the week page holding it, with the same id distance as setWeekMode. It neither calls the
     * callback nor redraws the grids.
     */
    public void setDate(String date) {
        String[] ymd = date.split("-");
        int year = Integer.parseInt(ymd[0]), month = Integer.parseInt(ymd[1]);
        int monthOffset = 0;
        monthOffset = year >= this.year ? (year - this.year) * 12 + (month - this.month) : (year - this.year) * 12 + (month - this.month);
        DayAdapter adapter = new DayAdapter();
        adapter.setMonthOffset(monthOffset);
        this.selectedCell = adapter.getIdOfDate(date);
        // todayCell - todayIndex % 7 is the Sunday id of today's row, so idx is the id distance
        // from that row's start.
        int idx = this.selectedCell - todayCell + todayIndex % 7;
        int index = (idx < 0 ? idx + 1 : idx) / 7;
        if (idx < 0) index--;
        currentPage = CENTER_PAGE + index;
        pager.setCurrentItem(currentPage, false);
        // new Handler() posts to the calling thread's looper, so the flag clears only after work
        // already queued there; until then selectDay ignores calls.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                initPending = false;
            }
        });
    }

    /**
     * Selects by id without telling the callback, unless selectCell has to change page.
     */
    public void selectDayQuietly(int id) {
        selectDay(id, false);
    }

    public void nextPage() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    public void previousPage() {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    /**
     * Makes the given date today: todayCell is cleared so refilling selectedAdapter at offset 0
     * finds it again, all pages are rebuilt, and today is selected and reported.
     */
    public void updateDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        todayCell = -1;
        listener.createTitleView(String.valueOf(year), String.valueOf(month), titleView);
        selectedAdapter.setMonthOffset(0);
        selectedAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
        selectDay(todayCell, true);
    }

    public void refreshSelectedAdapter() {
        if (selectedAdapter != null) {
            selectedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Date of cell 0 of the selected page's grid, a spill-over day when the month does not start
     * on Sunday; getLastDate gives cell 41.
     */
    public String getFirstDate() {
        return selectedAdapter.firstDate;
    }

    public String getLastDate() {
        return selectedAdapter.lastDate;
    }

    /**
     * Returns the selected cell's id, not its index.
     */
    public int getSelectPosition() {
        return selectedCell;
    }


    public int getDayCount() {
        return 8000;
    }

    /**
     * Formatted with the default locale and time zone; init splits the result on '-'.
     */
    public String getTodayDate() {
        Date date = new Date();
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Holds one month as 42 cells, the previous month's last days, the month itself, then the next
     * month's first days, and serves all of them in month mode or the row at rowOffset in week
     * mode. setMonthOffset must run before other use, since it creates the cells and the
     * calculator.
     */
    class DayAdapter extends BaseAdapter {
        private int daysInMonth = 0;
        /**
         * 0 is Sunday; it is also the number of spill-over cells before day 1.
         */
        private int firstWeekday = 0;
        private MonthCalculator calculator = null;
        public String lastDate;
        public String firstDate;
        private String year = "";
        private String month = "";
        private Cell[] cells = new Cell[42];
        public int idBase = ID_BASE;
        /**
         * Views returned by createDayView, kept per cell index and handed back as convertView.
         */
        View[] cellViews = new View[42];
        public int rowOffset;

        /**
         * Month 1 to 12 being filled, compared with cell months in selectCell.
         */
        private int currentMonth;
        public int monthDays;

        /**
         * Year, month and day are unpadded number strings; id stays -1 until filled.
         */
        class Cell {
            String year;
            String month;
            String day;
            int id = -1;
        }

        public DayAdapter() {
        }

        public void fillCells(int year, int month) {
            boolean leap = calculator.isLeapYear(year);
            daysInMonth = calculator.getDaysInMonth(leap, month);
            firstWeekday = calculator.getFirstWeekday(year, month);
            // For January month - 1 is 0, which no case matches, so getDaysInMonth returns the 31
            // left by the call above, December's length. The leap flag of year fits February,
            // which only March asks for here.
            int lastMonthDays = calculator.getDaysInMonth(leap, month - 1);
            int j = 1;
            monthDays = 0;
            for (int i = 0; i < cells.length; i++) {
                if (i < firstWeekday) {
                    // The previous month's days end at cell firstWeekday - 1: with firstWeekday 3
                    // and a 30-day previous month, cells 0 to 2 hold 28, 29 and 30.
                    cells[i].day = (lastMonthDays - firstWeekday + 1 + i) + "";//前一月的日子
                    if (month == 1) {
                        cells[i].month = "12";
                        cells[i].year = (year - 1) + "";
                    } else {
                        cells[i].month = (month - 1) + "";
                        cells[i].year = year + "";
                    }
                    cells[i].id = idBase + i;
                } else if (i < (daysInMonth + firstWeekday)) {
                    String sDay = String.valueOf(i - firstWeekday + 1);
                    cells[i].day = (i - firstWeekday + 1) + "";
                    cells[i].id = idBase + i;
                    // Today is matched by comparing numbers as strings; only the first grid to
                    // meet it while todayCell is -1 records it, and it also becomes the selection.
                    if (((CalendarView.this.year + "").equals(String.valueOf(year)) && (CalendarView.this.month + "").equals(String.valueOf(month)) && (CalendarView.this.day + "").equals(sDay))) {
                        if (todayCell == -1) {
                            todayCell = cells[i].id;
                            todayIndex = i;
                            selectedCell = cells[i].id;
                            todayRow = i / 7;
                        }
                    }
                    monthDays++;
                    setYear(String.valueOf(year));
                    setMonth(String.valueOf(month));
                    currentMonth = month;
                    cells[i].month = month + "";
                    cells[i].year = year + "";
                } else {
                    // Next month's days count up from 1 to fill the grid: a 31-day month at
                    // firstWeekday 5 ends at cell 35, leaving cells 36 to 41 numbered 1 to 6.
                    cells[i].day = (j++) + "";
                    if (month == 12) {
                        cells[i].month = "1";
                        cells[i].year = (year + 1) + "";
                    } else {
                        cells[i].month = (month + 1) + "";
                        cells[i].year = year + "";
                    }
                    cells[i].id = idBase + i;
                }
                if (i == 0) firstDate = formatDateAt(i);
                else if (i == cells.length - 1) lastDate = formatDateAt(i);
            }
        }

        /**
         * Returns null when no cell has the id.
         */
        public String getDateForId(int id) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i].id != -1 && cells[i].id == id) {
                    return formatDateAt(i);
                }
            }
            return null;
        }

        public Cell[] getVisibleCells() {
            return weekMode ? Arrays.copyOf(cells, 7) : cells;
        }

        public int indexOfDate(String date) {
            for (int i = 0; i < cells.length; i++) {
                // Builds the same padded form as formatDateAt; returns 0 when nothing matches, so
                // callers land on the first cell.
                String _date = Integer.parseInt(cells[i].month) < 10 ? "0" + (cells[i].month) : (cells[i].month);
                String day = Integer.parseInt(cells[i].day) < 10 ? "0" + (cells[i].day) : (cells[i].day);
                _date = cells[i].year + "-" + _date + "-" + day;
                if (date.equalsIgnoreCase(_date)) return i;
            }
            return 0;
        }

        public String formatDateAt(int index) {
            // Month and day below 10 get a leading zero, so month "3" becomes "03"; the year is
            // used as stored.
            String month = Integer.parseInt(cells[index].month) < 10 ? "0" + (cells[index].month) : (cells[index].month);
            String day = Integer.parseInt(cells[index].day) < 10 ? "0" + (cells[index].day) : (cells[index].day);
            return cells[index].year + "-" + month + "-" + day;
        }

        @Override
        public int getCount() {
            return weekMode ? 7 : cells.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Week mode shows seven cells, so position is moved into the row at rowOffset before
            // indexing the 42 cells.
            if (weekMode) position = position + rowOffset * 7;
            boolean isCurrentMonth = position < (daysInMonth + firstWeekday) && position >= firstWeekday;
            boolean isToday = todayCell == cells[position].id;
            boolean isSelected = selectedCell == cells[position].id;
            cellViews[position] = listener.createDayView(position, cellViews[position], cells[position].day, formatDateAt(position), isToday, isSelected, isCurrentMonth);
            View cellView = cellViews[position];
            // The first drawn cell's height fixes both pager heights: one row plus the grid's list
            // padding for week mode, six rows plus padding for month mode; the listener then
            // removes itself.
            if (monthHeight == 0) {
                cellView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (monthHeight == 0) {
                            weekHeight = cellView.getHeight() + gridViews[0].getListPaddingTop() + gridViews[0].getListPaddingBottom();
                            monthHeight = cellView.getHeight() * 6 + gridViews[0].getListPaddingTop() + gridViews[0].getListPaddingBottom();
                            LinearLayout.LayoutParams params =
                                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, weekMode ? weekHeight : monthHeight);
                            pager.setLayoutParams(params);
                            cellView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
            return cellView;
        }

        /**
         * Returns 0, not -1, when the date is not in this grid; indexOfId below does the same for
         * a missing id.
         */
        public int getIdOfDate(String date) {
            for (int i = 0; i < cells.length; i++) {
                if (formatDateAt(i).equalsIgnoreCase(date)) {
                    return cells[i].id;
                }
            }
            return 0;
        }

        public int indexOfId(int id) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i].id == id) {
                    return i;
                }
            }
            return 0;
        }

        public String getMonth() {
            return month;
        }

        public String getYear() {
            return year;
        }

        /**
         * Dates of the seven cells in row rowOffset, Sunday first.
         */
        public JSONArray getCurrentWeek() {
            JSONArray weeks = new JSONArray();
            for (int i = rowOffset * 7; i < rowOffset * 7 + 7; i++)
                weeks.put(formatDateAt(i));
            return weeks;
        }


        /**
         * Dates of the row holding date, or of row 0 when the date is not in this grid.
         */
        public JSONArray getWeekOf(String date) {
            int idx = weekIndexOf(date);
            JSONArray weeks = new JSONArray();
            for (int i = idx * 7; i < idx * 7 + 7; i++)
                weeks.put(formatDateAt(i));
            return weeks;
        }

        public int weekIndexOf(String date) {
            for (int i = 0; i < cells.length; i++) {
                if (date.equalsIgnoreCase(formatDateAt(i))) {
                    return i / 7;
                }
            }
            return 0;
        }

        public void setMonthOffset(int offset) {
            calculator = new MonthCalculator();
            int y = CalendarView.this.year;
            // The target is today's month plus offset, wrapped into 1 to 12. With month 5: offset
            // 7 gives total 12, December this year; 9 gives 14, February next year; -5 gives 0,
            // December last year; -17 gives -12, December two years back.
            int total = CalendarView.this.month + offset;
            int m = 12;
            int targetYear;
            if (total > 0) {
                if (total % 12 == 0) {
                    targetYear = y + total / 12 - 1;
                } else {
                    targetYear = y + total / 12;
                    m = total % 12;
                }
            } else {
                y--;
                targetYear = y + total / 12;
                m = 12 + total % 12;
            }
            // Ids count months from today's month, so consecutive months follow on by 42 and no
            // two months share ids. They stay near ID_BASE: the agenda's day pager uses them as
            // page numbers below getDayCount().
            idBase = ID_BASE + offset * 42;
            // New cells each time, so a recycled adapter never keeps ids or dates from its
            // previous month.
            for (int i = 0; i < cells.length; i++) {
                cells[i] = new Cell();
            }
            fillCells(targetYear, m);
        }

        public void setMonth(String month) {
            this.month = month;
        }

        public void setYear(String year) {
            this.year = year;
        }

        /**
         * The row is (position + todayRow) mod 6, the same remainder weekPageFor leaves since
         * basePage, 900, is a multiple of 6; page 900 thus shows today's row.
         */
        public void setRowOffset(int position) {
            this.rowOffset = Math.abs(position + todayRow) % 6;
        }
    }//end DayAdapter

    /**
     * Month arithmetic for fillCells; each call also stores its result in the fields days or
     * firstWeekday.
     */
    class MonthCalculator {
        private int days = 0, firstWeekday = 0;

        public boolean isLeapYear(int year) {
            // Gregorian rule: divisible by 4, except century years, which must be divisible by
            // 400.
            if (year % 100 == 0 ? year % 400 == 0 : year % 4 == 0) {
                return true;
            }
            return false;
        }

        public int getFirstWeekday(int year, int month) {
            Calendar date = Calendar.getInstance();
            // Calendar months are 0-based and DAY_OF_WEEK counts from Sunday as 1, so the result
            // runs from 0 for Sunday to 6 for Saturday, the grid's column order. Uses the default
            // time zone.
            date.set(year, month - 1, 1);
            firstWeekday = date.get(Calendar.DAY_OF_WEEK) - 1;
            return firstWeekday;
        }

        /**
         * A month outside 1 to 12 matches no case and returns the last stored value, 0 before any
         * call.
         */
        public int getDaysInMonth(boolean leapYear, int month) {
            switch (month) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    days = 31;
                    break;
                case 2:
                    if (leapYear) {
                        days = 29;
                    } else {
                        days = 28;
                    }
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    days = 30;
                    break;
            }
            return days;
        }
    }

    /**
     * Installs the callback and builds the header: seven equal-width weekday views for indexes 0
     * to 6, then a title view added above them, so the layout reads title, weekdays, pager. The
     * title starts hidden because week mode is the default.
     */
    public void setCalendarAdapter(CalendarCallback adapter) {
        listener = adapter;
        LinearLayout weeks = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            weeks.addView(listener.createWeekdayView(i), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weeks, 0);
        // createTitleView receives the current titleView, null here, and its result is kept; later
        // calls pass this view back to be updated.
        addView(titleView = listener.createTitleView(gridAdapter.getYear(), gridAdapter.getMonth(), titleView), 0);
        titleView.setVisibility(GONE);
    }

    /**
     * Searches the three live grids in order; returns null when none holds the id.
     */
    public String getDateById(int id) {
        for (GridView gv : gridViews) {
            DayAdapter adapter = (DayAdapter) gv.getAdapter();
            if (adapter != null) {
                String date = adapter.getDateForId(id);
                if (date != null) return date;
            }
        }
        return null;
    }

    public String getWeekEndDate(String date) {
        if (selectedAdapter != null)
            return TextUtils.isEmpty(date) ? selectedAdapter.getCurrentWeek().optString(6) : selectedAdapter.getWeekOf(date).optString(6);
        return "";
    }

    public String getWeekStartDate(String date) {
        if (selectedAdapter != null)
            return TextUtils.isEmpty(date) ? selectedAdapter.getCurrentWeek().optString(0) : selectedAdapter.getWeekOf(date).optString(0);
        return "";
    }

    public void goToToday() {
        // currentPage is reset first because selectDay searches the grid of currentPage for
        // today's id; the selection is then reported.
        currentPage = basePage;
        selectDay(todayCell, true);
    }

    /**
     * Supplies every view the calendar shows and receives its events; position is a cell's index
     * among the 42, convertView the view returned before for that index, date is yyyy-MM-dd, and
     * onDateSelected gets the cell id with zero-padded month and day.
     */
    public interface CalendarCallback {
        View createDayView(int position, View convertView, String text, String date, boolean currentDay, boolean selectedDate, boolean currentMonth);

        View createTitleView(String year, String month, View titleView);

        View createWeekdayView(int dayOfWeek);

        void onDateSelected(int id, String year, String month, String day);

        void onPageSelected(int position);
    }

}
