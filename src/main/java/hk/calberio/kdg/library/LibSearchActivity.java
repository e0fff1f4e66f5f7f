/*
 * A library search screen that lists records matching a keyword in a paged list with
 * pull-to-refresh and load-more. The keyword is taken from the search field, either through the
 * keyboard's search action or the search button, then trimmed and stored, and the list's refresh
 * is started. The list callbacks set the page and the refreshing flag, then call requestRecords,
 * which sends the keyword, page and page size. The reply comes back in onTaskResult, which
 * replaces or appends the records depending on the refreshing flag. It then enables load-more only
 * after a full page and gives the adapter every record gathered so far.
 */
package hk.calberio.kdg.library;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.library.adapter.ClassAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * One-based page number. It is raised before a load-more request and lowered again in
     * onTaskResult if that request brings no JSON back.
     */
    int page = 1;
    int pageSize = 10;
    private FullListView listView;
    private ClassAdapter classAdapter;
    private JSONArray records;
    private String keyword;
    /**
     * True when the last request came from a refresh. onTaskResult uses it to replace rather than
     * append, and to skip the page rollback on failure.
     */
    boolean refreshing;
    private TextView emptyView;

    private void initListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts from the first page, so the reply replaces the old
                // records.
                page = 1;
                refreshing = true;
                fetchPage(LibSearchActivity.this);
            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request, so the request asks for the next page:
                // after the first load, page becomes 2.
                page++;
                refreshing = false;
                fetchPage(LibSearchActivity.this);
            }

            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        classAdapter = new ClassAdapter(this);
        listView.setAdapter(classAdapter);
    }

    private void initSearchBar() {
        EditText searchEdit = findViewById(R.id.search_edit);
        searchEdit.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, 0xFFFFFFFF, 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(searchEdit, v, actionId, event));
        TextView searchBtn = findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(v -> {
            onSearchButtonClick(searchEdit, v);
        });
    }

    private boolean onSearchEditorAction(EditText searchEdit, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The keyword is kept in a field because requestRecords reads it later, when the list
            // callbacks fire, not at this point.
            keyword = searchEdit.getText().toString().trim();
            listView.startRefresh();
            AndroidUtils.hideSoftInput(this);
            return true;
        } else {
            // Any other editor action is reported as unhandled, so the default behaviour still
            // applies.
            return false;
        }
    }

    private void onSearchButtonClick(EditText searchEdit, View v) {
        keyword = searchEdit.getText().toString().trim();
        listView.startRefresh();
        AndroidUtils.hideSoftInput(this);
    }

    static void fetchPage(LibSearchActivity activity) {
        activity.requestRecords();
    }

    private void requestRecords() {
        // The current keyword, page and pageSize are sent together. The reply arrives through
        // onTaskResult as TaskType_Library_Page_By_Classification.
        HashMap<String, Object> data = TaskParams.buildLibraryClassificationPageParams("", keyword, page, pageSize);
        TaskParams.getInstance(this).executeTask(data, this);
    }

    private void initView() {
        emptyView = findViewById(R.id.null_tv);
        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        // The loading dialog and the list state are reset before the result is checked, so an
        // error does not leave the list stuck loading.
        removeDialog(DIALOG_LOADING);
        listView.resetState();
        // A failed load-more undoes its page++: if the request for page 3 fails, page goes back to
        // 2, and the next load-more asks for 3 again.
        if (!(result instanceof JSONObject) && !refreshing) {
            page--;
        }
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
        JSONArray jsonArray;
        switch (type) {
            case TaskType_Library_Page_By_Classification:
                jsonArray = json.optJSONArray("records");
                if (refreshing) {
                    records = jsonArray;
                } else {
                    // Load-more results are appended to the records already shown.
                    records = MiscUtils.mergeJsonArrays(records, jsonArray);
                }
                // Only a full page suggests that more may follow. With pageSize 10, a page of 10
                // enables load-more, while a page of 7, or no "records" array, disables it.
                if (jsonArray != null && jsonArray.length() == pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                // The empty view depends on all records gathered, not on this page alone.
                if (records == null || records.length() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                // The adapter receives a one-element array whose single object holds every record
                // under "items".
                JSONArray array = new JSONArray();
                try {
                    JSONObject object = new JSONObject();
                    object.put("items", records);
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                classAdapter.setData(array);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_search);
        initView();
        initSearchBar();
        initListView();
    }
}
