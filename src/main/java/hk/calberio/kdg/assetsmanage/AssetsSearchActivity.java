/*
 * Searches assets by keyword and shows the matches as a paged list of cards. A search from the
 * keyboard or the button stores the keyword and starts a refresh. The list's refresh and load-more
 * callbacks set page and refreshing, requestRecords asks UserSession for that page, and
 * onTaskError replaces or appends records and decides whether more pages remain. onCreate does not
 * call startRefresh itself, so loads start from a search or an Event_Assets_Apply_List event.
 */
package hk.calberio.kdg.assetsmanage;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.weight.AssetsApplyAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsSearchActivity extends AppCompatBaseActivity {
    /**
     * Page number sent with each request. It resets to 1 on refresh, rises on load-more, and steps
     * back when a load-more of the asset page fails.
     */
    private int page = 1;
    /**
     * True when the latest request came from a refresh, so its reply replaces records instead of
     * being appended.
     */
    private boolean refreshing;
    /**
     * Set only when a search is submitted; null until then.
     */
    private String keyword;
    private FullListView listView;
    private BaseAdapter adapter;
    private TextView emptyView;
    private JSONArray records;

    /**
     * Rows asked for per page. A reply with exactly this many rows keeps load-more enabled.
     */
    private final int pageSize = 10;


    /**
     * Connects the refresh and load-more callbacks to the paging state before any request is made.
     * The adapter binds each row as a card from the JSON object at its position.
     */
    private void initList() {
        listView = (FullListView) findViewById(R.id.listview);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                page = 1;
                requestRecords();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                page = page + 1;
                requestRecords();
            }

            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

            }
        });
        adapter = new BaseAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Views are reused. getItemView must store its AssetsApplyAdapter as the view's tag,
                // or the cast below fails.
                if (convertView == null) {
                    convertView = new AssetsApplyAdapter(context, 0).getItemView();
                }
                ((AssetsApplyAdapter) convertView.getTag()).bindCard(data.optJSONObject(position), true);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Turns the search header into an editable field. The keyboard search action and the search
     * button both store the text as keyword and reload from page 1.
     */
    private void initSearch() {
        findViewById(R.id.search_tv).setVisibility(View.GONE);
        findViewById(R.id.search_layout).setBackground(
                ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#10555555"), 50));
        EditText searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = searchEdit.getText().toString();
                    listView.startRefresh();
                    MiscUtils.hideKeyboard(AssetsSearchActivity.this);
                    return true;
                }
                return false;
            }
        });
        TextView searchBtn = (TextView) findViewById(R.id.search_btn);
        searchBtn.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.WHITE, 20));
        searchBtn.setOnClickListener(v -> doSearch(searchEdit, v));
    }

    /**
     * Same steps as the keyboard search action, so later load-mores keep using the submitted
     * keyword.
     */
    private void doSearch(EditText searchEdit, View v) {
        keyword = searchEdit.getText().toString();
        listView.startRefresh();
        MiscUtils.hideKeyboard(this);
    }


    /**
     * Only the keyword and page vary between requests; the first two arguments are fixed at "" and
     * 0.
     */
    private void requestRecords() {
        HashMap<String, Object> params = UserSession.assetPageParams("", 0, keyword, page, pageSize);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void initStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int option = window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(option);
        window.setStatusBarColor(Color.TRANSPARENT);
        ((android.widget.LinearLayout) findViewById(R.id.top_layout)).setPadding(0, DisplayUtils.getStatusBarHeight(appContext), 0, 0);
    }

    private void initView() {
        emptyView = (TextView) findViewById(R.id.null_tv);
        TextView title = (TextView) findViewById(R.id.title_tv);
        title.setText(R.string.assets_search);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Receives both failures and successful replies. Unlike the record screen, a failure rolls
     * page back only for TaskType_Asset_Page_Asset, so failures of other tasks leave paging
     * untouched.
     */
    @Override
    public void onTaskError(ApiTask.TaskType taskType, Object data) {
        super.onTaskError(taskType, data);
        loadingDialog.dismiss();
        listView.resetState();
        // A null result (no connection or maintenance) has had its message from the base class.
        if (data == null || data instanceof Error) {
            // For example, a failed load-more of page 4 returns page to 3, so the next load-more
            // asks for 4 again.
            if (!refreshing && taskType == ApiTask.TaskType.TaskType_Asset_Page_Asset) {
                page = page - 1;
            }
            if (data != null) {
                showSimpleMessage(((Error) data).getMessage());
            }
        } else {
            JSONObject json = null;
            if (data instanceof JSONObject) {
                json = (JSONObject) data;
            }
            switch (taskType) {
                case TaskType_Asset_Page_Asset:
                    // A refresh replaces records with this page; a load-more merges it after the
                    // rows already held.
                    JSONArray array = json.optJSONArray("records");
                    if (refreshing) {
                        records = array;
                    } else {
                        records = MiscUtils.mergeJsonArrays(records, array);
                    }

                    // Fewer than 10 rows, or none, turns load-more off. Exactly 10 rows leaves it
                    // on.
                    if (array == null || array.length() != pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                    // The empty view depends on the total loaded, not on the latest page alone.
                    if (records == null || records.length() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    adapter.setData(records);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_search);
        initStatusBar();
        initView();
        initSearch();
        initList();
    }

    /**
     * An Event_Assets_Apply_List event reloads the current search from page 1. It does nothing if
     * listView has not been assigned yet.
     */
    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);
        switch ((EventType) eventMessage.type) {
            case Event_Assets_Apply_List:
                if (listView != null) {
                    listView.startRefresh();
                }
                break;

        }
    }
}
