/*
 * Shows a user's asset borrow and return records as a paged, filterable list under a header with
 * the user's stats, or a prompt to log in by scanning when no user is set. onResume reads the user
 * id from AppState.label and picks the logged-in or logged-out layout. A refresh requests the
 * stats and page 1 of records, and a load-more requests the next page; both go through
 * UserSession.executeTask with this activity as the callback. Replies arrive in onTaskError, which
 * uses the task type to either fill the header or replace or extend the record list. The asset
 * type, record type and status filters are sent with each page request, and changing the record
 * type rebuilds the status choices.
 */
package hk.calberio.kdg.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;

import hk.calberio.kdg.widget.gridpassword.DisplayUtils;
import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.weight.AssetsRecordAdapter;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.library.LibraryConstants;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsBorrowReturnActivity extends AppCompatBaseActivity implements View.OnClickListener {

    private TextView switchUserTv;
    private FullListView listView;
    private BaseAdapter adapter;
    private View headView;
    private RelativeLayout userLayout;
    private RelativeLayout nullLayout;
    private LinearLayout filterLayout;
    /**
     * Copied from AppState.label by updateLoginState and passed unchanged into both the stats and
     * record requests.
     */
    private String userId;
    private TextView filterTypeTv, filterTabTv, filterStatusTv;
    /**
     * Each array holds objects with a display "name" and a request "type"; a picker's selected
     * index is read back from the same array that supplied its labels.
     */
    private JSONArray assetTypes, recordTypes, statusOptions;
    /**
     * Rows shown by the adapter: replaced on a refresh, extended on a load-more.
     */
    private JSONArray records;
    /**
     * True for a refresh and false for a load-more. onTaskError uses it to decide whether to
     * replace or extend records, and whether to step page back after a failure.
     */
    boolean refreshing;
    /**
     * Page numbers start at 1. onRefresh resets this to 1 and onLoadMore increments it before
     * sending the request.
     */
    int page = 1;
    int pageSize = 10;
    /**
     * Current filter values sent with every page request; status holds the text of the chosen
     * option's type, so type 0 is sent as "0" and the "all" option as an empty string.
     */
    private int assetType;
    private String recordType;
    private String status;
    private boolean loggedIn;

    /**
     * Clears the logged-in user when the screen is created, so it starts logged out unless
     * AppState.label is set again before onResume.
     */
    private void resetState() {
        AppState.label = "";
        AppState.userRole = 2;
    }

    /**
     * Clears the list by giving the adapter null, hides the user header and filters, and makes the
     * empty layout clickable so it can start the scan login.
     */
    private void showLoggedOutView() {
        switchUserTv.setVisibility(View.GONE);
        adapter.setData(null);
        userLayout.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        nullLayout.setVisibility(View.VISIBLE);
        nullLayout.setOnClickListener(this);
    }

    /**
     * The user id comes from AppState.label; a null or empty label counts as logged out.
     */
    private void updateLoginState() {
        userId = AppState.label;
        loggedIn = !TextUtils.isEmpty(userId);
    }

    /**
     * Lets the layout draw under a transparent status bar with dark icons. The top layout is then
     * padded by the status bar height so the toolbar is not hidden under the bar.
     */
    private void setupStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int visibility = window.getDecorView().getSystemUiVisibility();
        visibility |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.getDecorView().setSystemUiVisibility(visibility);
        window.setStatusBarColor(Color.TRANSPARENT);
        View topLayout = findViewById(R.id.top_layout);
        topLayout.setPadding(0, DisplayUtils.getStatusBarHeight(appContext), 0, 0);
    }

    /**
     * Shows the header and filters, then starts a list refresh. The refresh reloads both the user
     * stats and page 1 of records.
     */
    private void showUserContent() {
        switchUserTv.setVisibility(View.VISIBLE);
        userLayout.setVisibility(View.VISIBLE);
        filterLayout.setVisibility(View.VISIBLE);
        nullLayout.setVisibility(View.GONE);
        listView.startRefresh();
    }

    /**
     * The order matters: the filter views live inside headView, so initHeadView must run before
     * initFilterOptions. initListView then attaches headView and creates the adapter, which
     * onResume's showLoggedOutView uses.
     */
    private void initView() {
        findViewById(R.id.top_layout).setBackgroundColor(Color.parseColor("#FFDAA3"));
        findViewById(R.id.toolbar_line).setBackgroundColor(Color.parseColor("#FFDAA3"));
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.assets_borrow_return);
        findViewById(R.id.back_btn).setOnClickListener(this);
        switchUserTv = findViewById(R.id.switch_user_tv);
        Drawable bg = ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#10000000"), 50);
        switchUserTv.setBackground(bg);
        switchUserTv.setOnClickListener(this);
        initHeadView();
        initFilterOptions();
        initListView();
    }

    private void initHeadView() {
        headView = View.inflate(this, R.layout.layout_assets_borrow_return_head, null);
        View bottomLayout = headView.findViewById(R.id.bottom_layout);
        bottomLayout.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#FFF0DA"), 8));
        userLayout = headView.findViewById(R.id.user_layout);
        nullLayout = headView.findViewById(R.id.null_layout);
        filterLayout = headView.findViewById(R.id.filter_layout);
    }

    private void initFilterOptions() {
        filterTypeTv = headView.findViewById(R.id.filter_type_tv);
        filterTabTv = headView.findViewById(R.id.filter_tab_tv);
        filterStatusTv = headView.findViewById(R.id.filter_status_tv);
        filterTypeTv.setOnClickListener(this);
        filterTabTv.setOnClickListener(this);
        filterStatusTv.setOnClickListener(this);
        // Only the two objects passed to put() end up in the array, so index 0 is the type-1
        // entry.
        assetTypes = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put("name", getString(R.string.assets_all));
            item.put("type", 0);
            JSONObject gdzc = new JSONObject();
            gdzc.put("name", getString(R.string.assets_gdzc));
            gdzc.put("type", 1);
            JSONObject xhp = new JSONObject();
            xhp.put("name", getString(R.string.assets_xhp));
            xhp.put("type", 2);
            assetTypes.put(gdzc);
            assetTypes.put(xhp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The array is filled with the application, lost and cancel entries in that order, so
        // index 0 is "application".
        recordTypes = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            item.put("name", getString(R.string.assets_all));
            item.put("type", "");
            JSONObject apply = new JSONObject();
            apply.put("name", getString(R.string.assets_apply_record));
            apply.put("type", "application");
            JSONObject lost = new JSONObject();
            lost.put("name", getString(R.string.assets_lost_record));
            lost.put("type", "lost");
            JSONObject cancel = new JSONObject();
            cancel.put("name", getString(R.string.assets_cancel_record));
            cancel.put("type", "cancel");
            recordTypes.put(apply);
            recordTypes.put(lost);
            recordTypes.put(cancel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The starting filters are taken from index 0 of each array. With the entries added above,
        // assetType starts as 1 and recordType as "application".
        assetType = assetTypes.optJSONObject(0).optInt("type");
        filterTypeTv.setText(assetTypes.optJSONObject(0).optString("name"));
        recordType = recordTypes.optJSONObject(0).optString("type");
        filterTabTv.setText(recordTypes.optJSONObject(0).optString("name"));

        // Runs after recordType is set, because the status list it builds depends on that value.
        buildStatusOptions();
    }

    private void initListView() {
        listView = findViewById(R.id.listview);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Both the refresh and load-more callbacks stop the list's loading state and return
        // without sending a request while no user is set.
        listView.setOnListener(new FullListView.FullListListener() {

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onRefresh() {
                if (!loggedIn) {
                    listView.resetState();
                    return;
                }
                // A refresh also re-requests the header stats, so pulling the list updates both
                // the counts and the rows.
                loadUserInfo();
                refreshing = true;
                page = 1;
                loadRecords();
            }

            @Override
            public void onLoadMore() {
                if (!loggedIn) {
                    listView.resetState();
                    return;
                }
                refreshing = false;
                // For example, a load-more after page 1 asks for page 2. If that request fails,
                // onTaskError sets page back to 1, so the next load-more asks for page 2 again.
                page++;
                loadRecords();
            }

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
        });
        adapter = new BaseAdapter(AssetsBorrowReturnActivity.this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // New row views come from AssetsRecordAdapter.getItemView. The cast below
                    // needs each view's tag to be an AssetsRecordAdapter, and recycled views keep
                    // the tag they got when first made.
                    AssetsRecordAdapter adapter = new AssetsRecordAdapter(context, 0);
                    convertView = adapter.getItemView();
                }
                AssetsRecordAdapter recordAdapter = (AssetsRecordAdapter) convertView.getTag();
                JSONObject item = data.optJSONObject(position);
                recordAdapter.bind(item);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        // headView is added as a list header, so the header and filter views scroll together with
        // the records.
        listView.addHeader(headView);
    }

    /**
     * Rebuilds statusOptions for the current recordType and resets the selected status to the
     * "all" entry, whose type is an empty string. Both pickers call this before refreshing, so any
     * earlier status choice is dropped.
     */
    private void buildStatusOptions() {
        statusOptions = new JSONArray();
        try {
            JSONObject all = new JSONObject();
            all.put("name", getString(R.string.assets_all));
            all.put("type", "");
            JSONObject cancelled = new JSONObject();
            cancelled.put("name", getString(R.string.assets_cancelled));
            cancelled.put("type", 0);
            JSONObject pending = new JSONObject();
            pending.put("name", getString(R.string.assets_pending));
            pending.put("type", 1);
            JSONObject unreceive = new JSONObject();
            unreceive.put("name", getString(R.string.assets_unreceive));
            unreceive.put("type", 2);
            JSONObject received = new JSONObject();
            received.put("name", getString(R.string.assets_received));
            received.put("type", 3);
            JSONObject unPass = new JSONObject();
            unPass.put("name", getString(R.string.assets_not_pass));
            unPass.put("type", 4);
            JSONObject returned = new JSONObject();
            returned.put("name", getString(R.string.assets_returned));
            returned.put("type", 5);

            // An empty recordType or "application" offers all seven states, with types 0 to 5
            // after "all".
            if (TextUtils.isEmpty(recordType) || recordType.equals("application")) {
                statusOptions.put(all);
                statusOptions.put(cancelled);
                statusOptions.put(pending);
                statusOptions.put(unreceive);
                statusOptions.put(received);
                statusOptions.put(unPass);
                statusOptions.put(returned);
            } else {
                // Other record types get a shorter list: "all", then cancelled only for "lost",
                // then pending (1), passed (2), and not passed (3). For "cancel" that gives four
                // options, with types "", 1, 2 and 3.
                statusOptions.put(all);
                // 挂失记录
                if (recordType.equals("lost")) {
                    // 已取消
                    statusOptions.put(cancelled);
                }
                // 待审批
                statusOptions.put(pending);
                // 审核通过
                unreceive.put("name", getString(R.string.lib_pass_yes));
                // Here the type-2 entry is given the pass label instead of the unreceived label,
                // while keeping type 2.
                statusOptions.put(unreceive);
                // 审核不通过
                unPass.put("type", 3);
                statusOptions.put(unPass);
            }
            // Called from initFilterOptions and from both type pickers, so the status label always
            // shows "all" right after any rebuild.
            filterStatusTv.setText(all.optString("name"));
            status = all.optString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only assetTypes is checked for null before showing the picker. It is set in onCreate, so the
     * check only matters before that runs.
     */
    private void showAssetTypePicker() {
        if (assetTypes == null) {
            return;
        }
        // options1 is the index of the chosen label. It maps back into assetTypes because the
        // labels below are built in the same order.
        OptionsPickerView pvCustomOptions = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
            JSONObject object = assetTypes.optJSONObject(options1);
            filterTypeTv.setText(object.optString("name"));
            assetType = object.optInt("type");
            buildStatusOptions();
            listView.startRefresh();
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        // The labels are built from the array in index order; this order has to match the index
        // lookup in the callback.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < assetTypes.length(); i++) {
            JSONObject object = assetTypes.optJSONObject(i);
            names.add(object.optString("name"));
        }
        pvCustomOptions.setPicker(names);
        pvCustomOptions.show();
    }

    private void showRecordTypePicker() {
        if (assetTypes == null) {
            return;
        }
        OptionsPickerView pvCustomOptions = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
            JSONObject object = recordTypes.optJSONObject(options1);
            filterTabTv.setText(object.optString("name"));
            recordType = object.optString("type");
            buildStatusOptions();
            listView.startRefresh();
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recordTypes.length(); i++) {
            JSONObject object = recordTypes.optJSONObject(i);
            names.add(object.optString("name"));
        }
        pvCustomOptions.setPicker(names);
        pvCustomOptions.show();
    }

    private void showStatusPicker() {
        if (assetTypes == null) {
            return;
        }
        // Choosing a status only stores its type and refreshes; it does not rebuild the option
        // list.
        OptionsPickerView pvCustomOptions = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
            JSONObject object = statusOptions.optJSONObject(options1);
            filterStatusTv.setText(object.optString("name"));
            // optString turns an integer type into its text, so the cancelled option sends "0".
            status = object.optString("type");
            listView.startRefresh();
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < statusOptions.length(); i++) {
            JSONObject object = statusOptions.optJSONObject(i);
            names.add(object.optString("name"));
        }
        pvCustomOptions.setPicker(names);
        pvCustomOptions.show();
    }

    /**
     * The reply comes back through onTaskError with the type TaskType_Asset_My_Stats and is passed
     * to bindUserStats.
     */
    private void loadUserInfo() {
        HashMap<String, Object> paramMap = UserSession.buildMyStatsParams(userId);
        UserSession.getInstance(AssetsBorrowReturnActivity.this).executeTask(paramMap, AssetsBorrowReturnActivity.this);
    }

    private void loadRecords() {
        // The last argument is pageSize, which onTaskError also compares with the reply size to
        // decide whether more pages exist. The empty string argument is sent as given.
        HashMap<String, Object> paramMap = UserSession.buildApplicationPageParams(userId, assetType , recordType, status, "", page, pageSize);
        UserSession.getInstance(AssetsBorrowReturnActivity.this).executeTask(paramMap, AssetsBorrowReturnActivity.this);
    }

    /**
     * Fills the header from the stats reply. Missing keys show as empty text because optString
     * returns "" for them.
     */
    public void bindUserStats(JSONObject object) {
        ImageView userImg = headView.findViewById(R.id.user_img);
        TextView nameTv = headView.findViewById(R.id.name_tv);
        TextView useIngTv = headView.findViewById(R.id.use_ing_tv);
        TextView applyIngTv = headView.findViewById(R.id.apply_ing_tv);
        TextView waitTv = headView.findViewById(R.id.unreceive_tv);
        TextView returnedTv = headView.findViewById(R.id.returned_tv);
        // When stuClassName is present, the class is added in parentheses; for example, name "X"
        // with class "Y" shows as "X(Y)".
        if (TextUtils.isEmpty(object.optString("stuClassName"))) {
            nameTv.setText(object.optString("name"));
        } else {
            nameTv.setText(object.optString("name") + "(" + object.optString("stuClassName") + ")");
        }
        ImageLoaderHelper.displayByType(object.optString("head_img"), userImg, 3);
        useIngTv.setText(object.optString("useNum"));
        applyIngTv.setText(object.optString("applyNum"));
        waitTv.setText(object.optString("waitNum"));
        returnedTv.setText(object.optString("returnNum"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_borrow_return);
        // Runs before onResume, so a user id left in AppState.label is cleared when the screen is
        // created.
        resetState();
        setupStatusBar();
        initView();
    }

    /**
     * The login state is checked again on every resume, including after returning from the scan
     * screen, so a label set while this screen was away switches it to the logged-in view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateLoginState();
        if (loggedIn) {
            showUserContent();
        } else {
            showLoggedOutView();
        }
    }

    @Override
    public void onTaskError(ApiTask.TaskType type, Object res) {
        super.onTaskError(type, res);
        // Every reply, whether it succeeds or fails, closes the loading dialog and ends the list's
        // refresh or load-more state.
        removeDialog(DIALOG_LOADING_CANCELABLE);
        listView.resetState();
        // A page reply that is not a JSONObject, received during a load-more, undoes that
        // load-more's page increment.
        if (!(res instanceof JSONObject) && type == ApiTask.TaskType.TaskType_Asset_Page_Application && !refreshing) {
            page--;
        }
        // An Error reply shows its message and stops, so neither the list nor the header changes.
        if (res instanceof Error) {
            Error e = (Error) res;
            showSimpleMessage(e.getMessage());
            return;
        }
        JSONObject object = null;
        if (res instanceof JSONObject) {
            object = (JSONObject) res;
        }
        if (object == null) {
            return;
        }
        switch (type) {
            case TaskType_Asset_Page_Application: {
                // A reply with no "records" array gives null items; on a refresh this clears the
                // list.
                JSONArray items = object.optJSONArray("records");
                if (refreshing) {
                    records = items;
                } else {
                    // On a load-more, the new page is combined with the rows already held by
                    // MiscUtils.mergeJsonArrays.
                    records = MiscUtils.mergeJsonArrays(records, items);
                }
                // More pages are offered only when a full page came back. With a pageSize of 10, a
                // reply of 10 items allows another load-more, while 7 items or a missing array
                // does not.
                listView.setRemoreable(items != null && items.length() == pageSize);
                adapter.setData(records);
                break;
            }
            case TaskType_Asset_My_Stats: {
                bindUserStats(object);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.null_layout:{
                // Opens the scan screen with the getAssetsLogin flag. When this screen resumes,
                // onResume reads AppState.label again to see whether a user is now set.
                Intent intent = new Intent(appContext, MipcaActivityCapture.class);
                intent.putExtra("getAssetsLogin", true);
                startActivity(intent);
                break;
            }
            // loggedIn is cleared only locally here; the next onResume recomputes it from
            // AppState.label.
            case R.id.switch_user_tv:{
                AppState.label = "";
                loggedIn = false;
                showLoggedOutView();
                break;
            }
            case R.id.back_btn:
                finish();
                break;
            case R.id.filter_type_tv:
                showAssetTypePicker();
                break;
            case R.id.filter_tab_tv:
                showRecordTypePicker();
                break;
            case R.id.filter_status_tv:
                showStatusPicker();
                break;
            default:
                break;
        }
    }
}
