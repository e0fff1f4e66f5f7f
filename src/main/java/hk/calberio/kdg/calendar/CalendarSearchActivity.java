/*
 * Searches the user's calendar entries by keyword and shows the matches as a paged list. The
 * search key and the search button both store the trimmed keyword and ask the list to refresh. The
 * list's onRefresh resets page to 1 and calls requestSearchResults, while load-more advances page
 * first. onTaskResult replaces records on a refresh and appends them on load-more, and it keeps
 * load-more enabled until a page comes back empty.
 */
package hk.calberio.kdg.calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.weight.CalendarItemCell;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarSearchActivity extends BaseActivity {
    private FullListView listView;
    private BaseAdapter resultAdapter;
    private JSONArray records;
    /**
     * True for page-1 searches, so results replace records; false for load-more, so results are
     * appended.
     */
    private boolean isRefreshing;
    private int page = 1;
    private int pageSize = 20;

    private EditText searchEdit;
    private TextView searchButton;

    /**
     * Null until the first non-blank search. After that it keeps the last non-blank keyword,
     * because blank input never overwrites it.
     */
    private String keyword;
    /**
     * Mirrors the management screen's list setup: refresh restarts at page 1, and load-more moves
     * to the next page before requesting.
     */
    private void setupListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                page = 1;
                isRefreshing = true;
                requestSearchResults();
            }

            @Override
            public void onLoadMore() {
                page += 1;
                isRefreshing = false;
                requestSearchResults();
            }

            @Override
            public void onStateChanged(int i) {

            }
        });

        resultAdapter = new BaseAdapter(this) {

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                Object cellObj;
                if (view == null) {
                    CalendarItemCell iCell = new CalendarItemCell(CalendarSearchActivity.this.activityContext, 0);
                    view = iCell.getItemView();
                }
                cellObj = view.getTag();
                CalendarItemCell cell = (CalendarItemCell) cellObj;
                // Search results bind cells in MODE_DATE; the management screen uses MODE_MANAGE.
                cell.setMode(CalendarItemCell.MODE_DATE);
                cell.bindData(this.items, position);
                return view;
            }
        };
        listView.setAdapter(resultAdapter);
    }

    private void onBackClick(View view) {
        finish();
    }

    private TextView emptyView;

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(view -> onBackClick(view));

        emptyView = findViewById(R.id.null_tv);
        searchEdit = findViewById(R.id.search_edit);
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activityContext,
                Color.parseColor("#10555555"), 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener((textView, i, keyEvent) -> onEditorAction(textView, i, keyEvent));

        searchButton = findViewById(R.id.search_btn);
        searchButton.setBackground(ShapeDrawables.createRoundedDrawable(activityContext,
                Color.WHITE, 20));
        searchButton.setOnClickListener(view -> onSearchClick(view));
    }

    /**
     * Only the IME search action is consumed. Blank text triggers no refresh but still hides the
     * keyboard, and other actions return false so that default handling applies.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                keyword = searchEdit.getText().toString().trim();
                listView.startRefresh();
            }
            AndroidUtils.hideSoftInput(this);
            return true;
        }
        return false;
    }

    /**
     * Unlike the keyboard action, this refreshes even when the box is blank, so the request reuses
     * the previous keyword, or null before any search.
     */
    private void onSearchClick(View view) {

        if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
            keyword = searchEdit.getText().toString().trim();
        }
        listView.startRefresh();
        AndroidUtils.hideSoftInput(this);
    }

    /**
     * Sends keyword, page and pageSize; the reply arrives in onTaskResult as
     * TaskType_Calendar_Search_My.
     */
    private void requestSearchResults() {
        HashMap<String, Object> params = UserSession.buildMyCalendarSearchParams(keyword,
                page, pageSize);
        UserSession.getInstance(this).executeTask(params, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType tasktype, Object obj) {
        super.onTaskResult(tasktype, obj);
        removeDialog(DIALOG_LOADING);
        listView.resetState();
        // Any non-JSON result during load-more steps page back, whatever the task type and
        // whatever the page. For example, if page 2 fails, page becomes 1 and the next load-more
        // retries page 2.
        if (!(obj instanceof JSONObject) && !isRefreshing) {
            page -= 1;
        }
        if (obj instanceof Error) {
            showSimpleMessage(((Error) obj).getMessage());
            return;
        }
        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }
        if (json == null) return;
        switch (tasktype) {
            case TaskType_Calendar_Search_My:
                JSONArray list = json.optJSONArray("records");
                if (isRefreshing) {
                    records = list;
                } else {
                    records = MiscUtils.mergeJsonArrays(records, list);
                }
                // Load-more stays enabled after any non-empty page and stops only when a page
                // comes back empty. For example, pages of 20 and then 5 rows keep it on, and the
                // next request, which returns 0 rows, turns it off.
                if (list != null && list.length() > 0) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                resultAdapter.setItems(records);
                // Checks the combined records, so the empty view appears only when nothing at all
                // has matched.
                if (records == null || records.length() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;

        }
    }

    /**
     * Only builds the views; no search is sent here, and requests go out when the user searches or
     * the list refreshes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_search);

        initView();
        setupListView();
    }
}
