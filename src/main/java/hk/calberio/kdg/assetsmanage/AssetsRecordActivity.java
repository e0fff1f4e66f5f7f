/*
 * Shows a paged, filterable list of the user's asset application records. onCreate builds the
 * screen, seeds the type, tab and status filters, and starts a refresh. Each refresh or load-more
 * sets page and refreshing, then requestRecords sends the current filters, keyword and page
 * through UserSession. onTaskError takes the reply, replaces or appends to records, and decides
 * whether more pages can load. Picking a type or tab rebuilds the status choices before reloading,
 * so the status filter restarts at its first entry, and an Event_Assets_Record_List event triggers
 * the same reload.
 */
package hk.calberio.kdg.assetsmanage;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.weight.AssetsRecordAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsRecordActivity extends AppCompatBaseActivity {
    private int lineWidth;
    /**
     * Page number sent with each request, starting at 1. A refresh resets it to 1, a load-more
     * raises it, and a failed load-more steps it back.
     */
    private int page = 1;
    /**
     * True when the latest request came from a refresh, so its reply replaces records instead of
     * being appended to them.
     */
    private boolean refreshing;
    /**
     * Search text, null until the first search. It is captured only when a search is submitted, so
     * later load-mores keep using the same keyword even if the field is edited.
     */
    private String keyword;
    private FullListView listView;
    private BaseAdapter adapter;
    private TextView emptyView;
    /**
     * Numeric asset type taken from the chosen typeOptions entry; the first entry gives 0.
     */
    private int selectedType;
    /**
     * Status filter held as text because the JSON 'type' values are read with optString, e.g. type
     * 3 becomes "3" and the first entry becomes "".
     */
    private String selectedStatus;
    private String selectedTab;
    private TextView filterTypeTv;
    private TextView filterTabTv;
    private TextView filterStatusTv;
    /**
     * Picker choices as JSON objects with a display 'name' and a filter 'type'. The picker lists
     * them in array order, so the picked index maps straight back to an entry here.
     */
    private JSONArray typeOptions;
    private JSONArray tabOptions;
    private JSONArray statusOptions;
    /**
     * Every row loaded so far across pages; it is handed to the adapter whole after each reply.
     */
    private JSONArray records;

    /**
     * Rows asked for per page. A reply holding exactly this many rows is taken to mean another
     * page may exist.
     */
    private final int pageSize = 10;


    private void initLineWidth() {
        // Resets the shared AppState.userRole every time this screen is created. lineWidth is
        // 0.5dp in pixels, e.g. 1.5 at density 3.0 before any rounding dp2px applies.
        AppState.userRole = 0;
        lineWidth = DensityUtils.dp2px(appContext, .5f);
    }

    /**
     * Turns the search header into an editable field. The keyboard search action and the search
     * button both store the text as keyword and reload from page 1 through startRefresh.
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
                    MiscUtils.hideKeyboard(AssetsRecordActivity.this);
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
     * Same steps as the keyboard search action. The keyword changes only here and in that
     * listener, never while typing.
     */
    private void doSearch(EditText searchEdit, View v) {
        keyword = searchEdit.getText().toString();
        listView.startRefresh();
        MiscUtils.hideKeyboard(this);
    }


    /**
     * Lists each type option's 'name' in array order, so the picked index option1 indexes
     * typeOptions directly in onTypePicked. Nothing opens if the options were never built.
     */
    private void showTypePicker() {
        if (typeOptions == null) {
            return;
        }
        OptionsPickerView b = new OptionsPickerBuilder(appContext,
                (option1, option2, option3, v) -> onTypePicked(option1, option2, option3, v))
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < typeOptions.length(); i++) {
            options.add(typeOptions.optJSONObject(i).optString("name"));
        }
        b.setPicker(options);
        b.show();
    }

    /**
     * Same single-column picker as showTypePicker, built over tabOptions.
     */
    private void showTabPicker() {
        if (tabOptions == null) {
            return;
        }
        OptionsPickerView b = new OptionsPickerBuilder(appContext,
                (option1, option2, option3, v) -> onTabPicked(option1, option2, option3, v))
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < tabOptions.length(); i++) {
            options.add(tabOptions.optJSONObject(i).optString("name"));
        }
        b.setPicker(options);
        b.show();
    }

    /**
     * Same single-column picker over statusOptions, which initStatusOptions rebuilds whenever the
     * type or tab changes.
     */
    private void showStatusPicker() {
        if (statusOptions == null) {
            return;
        }
        OptionsPickerView b = new OptionsPickerBuilder(appContext,
                (option1, option2, option3, v) -> onStatusPicked(option1, option2, option3, v))
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < statusOptions.length(); i++) {
            options.add(statusOptions.optJSONObject(i).optString("name"));
        }
        b.setPicker(options);
        b.show();
    }

    /**
     * Only option1 is read because the picker has a single column. Changing the type rebuilds the
     * status list, which also resets selectedStatus and its label, before the list reloads from
     * page 1.
     */
    private void onTypePicked(int option1, int option2, int option3, View v) {
        JSONObject item = typeOptions.optJSONObject(option1);
        filterTypeTv.setText(item.optString("name"));
        selectedType = item.optInt("type");
        initStatusOptions();
        listView.startRefresh();
    }

    /**
     * Works like onTypePicked. The tab also decides which status entries initStatusOptions offers,
     * so the rebuild must run before the reload.
     */
    private void onTabPicked(int option1, int option2, int option3, View v) {
        JSONObject item = tabOptions.optJSONObject(option1);
        filterTabTv.setText(item.optString("name"));
        selectedTab = item.optString("type");
        initStatusOptions();
        listView.startRefresh();
    }

    /**
     * The status affects no other filter, so only the list reloads.
     */
    private void onStatusPicked(int option1, int option2, int option3, View v) {
        JSONObject item = statusOptions.optJSONObject(option1);
        filterStatusTv.setText(item.optString("name"));
        selectedStatus = item.optString("type");
        listView.startRefresh();
    }

    /**
     * Connects the list's refresh and load-more callbacks to the paging state. page and refreshing
     * must be set before requestRecords reads them and before onTaskError interprets the reply.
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
                // Views are reused. getItemView must store its AssetsRecordAdapter as the view's tag,
                // or the cast below fails.
                if (convertView == null) {
                    convertView = new AssetsRecordAdapter(context, 0).getItemView();
                }
                ((AssetsRecordAdapter) convertView.getTag()).bind(data.optJSONObject(position));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Builds the fixed type and tab choices and selects the first of each without loading
     * anything; onCreate's startRefresh then uses these defaults. selectedTab must be set before
     * initStatusOptions runs, because that method branches on it.
     */
    private void initFilters() {
        filterTypeTv = (TextView) findViewById(R.id.filter_type_tv);
        filterTabTv = (TextView) findViewById(R.id.filter_tab_tv);
        filterStatusTv = (TextView) findViewById(R.id.filter_status_tv);
        filterTypeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypePicker();
            }
        });
        filterTabTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTabPicker();
            }
        });
        filterStatusTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusPicker();
            }
        });
        // Type values are ints 0, 1 and 2, read back with optInt.
        typeOptions = new JSONArray();
        try {
            JSONObject assetAll = new JSONObject();
            assetAll.put("name", getString(R.string.assets_all));
            assetAll.put("type", 0);
            JSONObject assetGdzc = new JSONObject();
            assetGdzc.put("name", getString(R.string.assets_gdzc));
            assetGdzc.put("type", 1);
            JSONObject assetXhp = new JSONObject();
            assetXhp.put("name", getString(R.string.assets_xhp));
            assetXhp.put("type", 2);
            typeOptions.put(assetAll);
            typeOptions.put(assetGdzc);
            typeOptions.put(assetXhp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Tab values are strings. The picker shows the entries put into tabOptions in put order,
        // and the first one becomes the default tab.
        tabOptions = new JSONArray();
        try {
            JSONObject tab1 = new JSONObject();
            tab1.put("name", getString(R.string.assets_all));
            tab1.put("type", "");
            JSONObject tab2 = new JSONObject();
            tab2.put("name", getString(R.string.assets_apply_record));
            tab2.put("type", "application");
            JSONObject tab3 = new JSONObject();
            tab3.put("name", getString(R.string.assets_lost_record));
            tab3.put("type", "lost");
            JSONObject tab4 = new JSONObject();
            tab4.put("name", getString(R.string.assets_cancel_record));
            tab4.put("type", "cancel");
            tabOptions.put(tab2);
            tabOptions.put(tab3);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        selectedType = typeOptions.optJSONObject(0).optInt("type");
        filterTypeTv.setText(typeOptions.optJSONObject(0).optString("name"));
        selectedTab = tabOptions.optJSONObject(0).optString("type");
        filterTabTv.setText(tabOptions.optJSONObject(0).optString("name"));
        initStatusOptions();
    }

    /**
     * Rebuilds the status choices from scratch for the current selectedTab. It then resets the
     * status filter and its label to the first entry, whose empty type means no status filter.
     */
    private void initStatusOptions() {
        statusOptions = new JSONArray();
        try {
            JSONObject status1 = new JSONObject();
            status1.put("name", getString(R.string.assets_all));
            status1.put("type", "");
            JSONObject status2 = new JSONObject();
            status2.put("name", getString(R.string.assets_cancelled));
            status2.put("type", 0);
            JSONObject status3 = new JSONObject();
            status3.put("name", getString(R.string.assets_pending));
            status3.put("type", 1);
            JSONObject status4 = new JSONObject();
            status4.put("name", getString(R.string.assets_unreceive));
            status4.put("type", 2);
            JSONObject status5 = new JSONObject();
            status5.put("name", getString(R.string.assets_received));
            status5.put("type", 3);
            JSONObject status6 = new JSONObject();
            status6.put("name", getString(R.string.assets_not_pass));
            status6.put("type", 4);
            JSONObject status7 = new JSONObject();
            status7.put("name", getString(R.string.assets_returned));
            status7.put("type", 5);

            // An empty tab or the 'application' tab gets all seven statuses, with types "" and 0
            // to 5.
            if (TextUtils.isEmpty(selectedTab) || selectedTab.equals("application")) {
                statusOptions.put(status1);
                statusOptions.put(status2);
                statusOptions.put(status3);
                statusOptions.put(status4);
                statusOptions.put(status5);
                statusOptions.put(status6);
                statusOptions.put(status7);
            } else {
                // Other record tabs use a reduced status list with relabelled entries
                statusOptions.put(status1);
                // Only the 'lost' tab keeps the type-0 entry. Other tabs go straight from the
                // empty entry to type 1.
                if (selectedTab.equals("lost")) {
                    statusOptions.put(status2);
                }

                statusOptions.put(status3);
                // The entries are built fresh on each call, so relabelling status4 and giving
                // status6 type 3 here does not carry into the full list on the next rebuild.
                status4.put("name", getString(R.string.lib_pass_yes));
                statusOptions.put(status4);
                // On the 'cancel' tab, for example, the list becomes "", 1, 2, 3, where 2 carries
                // the relabelled name and 3 the not-pass name. On 'lost' it becomes "", 0, 1, 2,
                // 3.
                status6.put("type", 3);
                statusOptions.put(status6);
            }

            // Index 0 is the empty-type entry in both branches, so selectedStatus becomes "" after
            // every rebuild.
            selectedStatus = statusOptions.optJSONObject(0).optString("type");
            filterStatusTv.setText(statusOptions.optJSONObject(0).optString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back closes the screen. emptyView is kept so onTaskError can show it when no rows have been
     * loaded.
     */
    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.title_tv);
        title.setText(R.string.assets_record);
        emptyView = (TextView) findViewById(R.id.null_tv);
    }

    /**
     * Receives both failures and successful replies: null or an Error means failure, and anything
     * else is data. The dialog and list state are cleared first in every case, so the list can
     * accept the next refresh or load-more.
     */
    @Override
    public void onTaskError(ApiTask.TaskType taskType, Object data) {
        super.onTaskError(taskType, data);
        removeDialog(DIALOG_LOADING_CANCELABLE);
        listView.resetState();
        // A null result (no connection or maintenance) has had its message from the base class.
        if (data == null || data instanceof Error) {
            // A failed load-more undoes its page increment. For example, if loading page 3 fails,
            // page returns to 2 and the next load-more asks for 3 again. A failed refresh leaves
            // page at 1.
            if (!refreshing) {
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
                case TaskType_Asset_Page_Borrower_Application:
                    // A refresh replaces records with this page; a load-more merges this page
                    // after the rows already held.
                    JSONArray array = json.optJSONArray("records");
                    if (refreshing) {
                        records = array;
                    } else {
                        records = MiscUtils.mergeJsonArrays(records, array);
                    }

                    // A short or missing page ends paging. For example, 7 rows on page 2 (17 in
                    // total) turns load-more off. Exactly 10 rows keeps it on, so a final full
                    // page is followed by one more request that returns fewer rows.
                    if (array == null || array.length() != pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                    // The empty view depends on the total loaded, not on whether the latest page
                    // was empty.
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

    /**
     * Sends every current filter together with the page; keyword may still be null if no search
     * has run. onTaskError reads rows only from a reply of type
     * TaskType_Asset_Page_Borrower_Application.
     */
    private void requestRecords() {
        HashMap<String, Object> params = UserSession.borrowerApplicationParams(selectedType, selectedTab, selectedStatus, keyword, page, pageSize);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Lets the layout draw under a transparent status bar with dark icons, then pads top_layout by
     * the status bar height so the header stays below the bar.
     */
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

    /**
     * Views and filters are set up before initList, and startRefresh comes last, so the first
     * request carries the default type, tab and status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_record);
        initStatusBar();
        initLineWidth();
        initView();
        initSearch();
        initFilters();
        initList();
        listView.startRefresh();
    }

    /**
     * Another screen can post Event_Assets_Record_List to make this list reload from page 1. The
     * null check skips the reload if listView has not been assigned yet.
     */
    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);
        switch ((EventType) eventMessage.type) {
            case Event_Assets_Record_List:
                if (listView != null) {
                    listView.startRefresh();
                }
                break;
        }
    }
}
