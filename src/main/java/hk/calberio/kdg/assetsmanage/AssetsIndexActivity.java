/*
 * Shows an asset catalogue screen in which a two-level classification tree on the left chooses
 * which category's assets are paged into the list on the right, with a type filter, a search entry
 * and menu shortcuts to other asset screens. onCreate builds the views and then requests the
 * classification tree and the user's permissions. When the tree arrives, applyClassificationTree
 * adds an "all" child to each group, selects the first one and starts a refresh. Refresh and
 * load-more on the right list call requestAssetPage with the shared selectedClassId, filterType
 * and pageIndex, and onTaskError dispatches the replies by task type to replace or extend
 * assetRecords. The "isCheck" flags stored inside classificationTree mark the selected child, and
 * autoSelectFirst tells the group-expand listener whether an expansion came from a child click or
 * should select the group's first child.
 */
package hk.calberio.kdg.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.widget.gridpassword.DisplayUtils;
import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.weight.AssetsApplyAdapter;
import hk.calberio.kdg.attendance.AccountQrCodeActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsIndexActivity extends AppCompatBaseActivity implements View.OnClickListener {

    private ExpandableListView leftListView;
    private FullListView rightListView;
    private TextView classNameView;
    private TextView filterTagView;
    private TextView emptyView;
    private ExpandableListAdapter leftAdapter;
    private BaseAdapter assetsAdapter;
    /**
     * Groups of the tree as received, each given a rewritten "children" array by
     * applyClassificationTree; children carry the "isCheck" selection flag. Null until the tree
     * reply arrives, so the left adapter reports zero groups until then.
     */
    private JSONArray classificationTree;
    /**
     * Rows shown on the right: replaced by a refresh reply and extended by a load-more reply.
     */
    private JSONArray assetRecords;
    /**
     * Three picker entries built in initFilterOptions; the "type" of the chosen entry (0, 1 or 2)
     * is what requestAssetPage sends as filterType.
     */
    JSONArray filterOptions;
    /**
     * Starts at 0, matching the first filter entry, which is also the entry listed first in the
     * picker.
     */
    private int filterType;
    /**
     * Id of the checked child, sent with every page request; stays null until a child has been
     * selected.
     */
    private String selectedClassId;
    /**
     * One-based page number: reset to 1 on refresh, incremented on load-more, and stepped back
     * when a load-more fails without a JSON body.
     */
    private int pageIndex = 1;
    /**
     * True when the last request was a refresh; decides whether a page reply replaces or merges
     * the rows and whether a failure rolls back pageIndex.
     */
    private boolean refreshing;
    /**
     * A reply with exactly this many records enables load-more; a shorter reply marks the last
     * page.
     */
    private final int pageSize = 10;
    /**
     * When true, the next group expansion selects that group's first child and reloads.
     * onChildClicked clears it so that its own expandGroup keeps the clicked child, and the expand
     * listener sets it back to true afterward.
     */
    private boolean autoSelectFirst = true;

    /**
     * Entry order matters, because the index picked in showFilterPicker is used directly as an
     * index into this array.
     */
    private void initFilterOptions(){
        filterOptions = new JSONArray();
        try {
            JSONObject item0 = new JSONObject();
            item0.put("name",getString(R.string.assets_all));
            item0.put("type",0);
            JSONObject item1 = new JSONObject();
            item1.put("name",getString(R.string.assets_gdzc));
            item1.put("type",1);
            JSONObject item2 = new JSONObject();
            item2.put("name",getString(R.string.assets_xhp));
            item2.put("type",2);
            filterOptions.put(item0);
            filterOptions.put(item1);
            filterOptions.put(item2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Group rows and child rows share one layout and differ only in styling. If the expand
     * listener runs while classificationTree is still null, it only restores autoSelectFirst and
     * returns, so the actual first selection happens when applyClassificationTree expands group 0.
     */
    private void initLeftList(){
        leftListView = findViewById(R.id.left_listview);
        leftListView.setAdapter(leftAdapter = new BaseExpandableListAdapter() {
            @Override
            public int getGroupCount() {
                return classificationTree != null ? classificationTree.length() : 0;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                if(classificationTree==null){
                    return 0;
                }
                if(classificationTree.optJSONObject(groupPosition)==null){
                    return 0;
                }
                if(classificationTree.optJSONObject(groupPosition).optJSONArray("children")==null){
                    return 0;
                }
                return classificationTree.optJSONObject(groupPosition).optJSONArray("children").length();
            }

            // getGroup and getChild return null and all ids are 0, because the row views read
            // classificationTree directly by position.
            @Override
            public Object getGroup(int groupPosition) {
                return null;
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return null;
            }

            @Override
            public long getGroupId(int groupPosition) {
                return 0;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return 0;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = View.inflate(appContext, R.layout.item_assets_exlist, null);
                }
                JSONObject item = classificationTree.optJSONObject(groupPosition);
                convertView.setBackgroundColor(Color.parseColor("#F8F8F8"));
                View left_line = convertView.findViewById(R.id.left_line);
                TextView nameView = convertView.findViewById(R.id.name_tv);
                nameView.setText(item.optString("name"));
                // Both branches reset the text color, background and left_line visibility, so a
                // recycled view never keeps another row's expanded look. The expand listener
                // collapses the other groups, so normally only one group is drawn expanded.
                if(isExpanded){
                    nameView.setTextColor(Color.parseColor("#F38E26"));
                    convertView.setBackgroundColor(Color.parseColor("#FFF2E1"));
                    left_line.setVisibility(View.VISIBLE);
                    left_line.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#F38E26"), 4));
                } else {
                    nameView.setTextColor(Color.parseColor("#282828"));
                    convertView.setBackgroundColor(Color.parseColor("#F8F8F8"));
                    left_line.setVisibility(View.GONE);
                }
                return convertView;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = View.inflate(appContext, R.layout.item_assets_exlist, null);
                }
                convertView.setBackgroundColor(Color.parseColor("#EDEEEF"));
                // Children are looked up by position on each bind; after applyClassificationTree,
                // index 0 of every group is the added "all" entry.
                JSONObject item = classificationTree.optJSONObject(groupPosition).optJSONArray("children").optJSONObject(childPosition);
                TextView nameView = convertView.findViewById(R.id.name_tv);
                nameView.setText(item.optString("name"));
                if(item.optBoolean("isCheck")){
                    nameView.setTextColor(Color.parseColor("#F38E26"));
                } else {
                    nameView.setTextColor(Color.parseColor("#282828"));
                }
                // Clicks are taken on the text view, not through the list's child-click mechanism
                // (isChildSelectable returns false). The listener is set again on each bind so it
                // always captures the row's current item and group.
                nameView.setOnClickListener((v) -> onChildClicked(item, groupPosition, v));
                return convertView;
            }

            // Clicking the child that is already checked does nothing. Otherwise every flag in the
            // tree is cleared so that exactly one child ends up checked. All groups are collapsed
            // and the clicked child's group is expanded again with autoSelectFirst false, so the
            // expand listener does not replace the choice with the group's first child. Finally
            // the rows are cleared and a refresh requests page 1 of the new class.
            private void onChildClicked(JSONObject item, int groupPosition, View v){
                if(item.optBoolean("isCheck")){
                    return;
                }
                for(int i = 0; i< classificationTree.length(); i++){
                    JSONArray children = classificationTree.optJSONObject(i).optJSONArray("children");
                    // Every group has a children array here, because applyClassificationTree gives
                    // each group at least the "all" entry.
                    for(int j = 0; j < children.length(); j++){
                        try {
                            children.optJSONObject(j).put("isCheck", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    item.put("isCheck", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                for(int i = 0; i< classificationTree.length(); i++){
                    leftListView.collapseGroup(i);
                }
                autoSelectFirst = false;
                leftListView.expandGroup(groupPosition);
                selectedClassId = item.optString("id");
                // The header shows the group name and the child name separated by " > ".
                classNameView.setText(classificationTree.optJSONObject(groupPosition).optString("name") + " > " + item.optString("name"));
                // Clearing the rows first keeps the previous category's assets off screen while
                // the refresh is running.
                assetsAdapter.setData(null);
                rightListView.startRefresh();
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return false;
            }
        });
        leftListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if(classificationTree == null){
                    if(!autoSelectFirst){
                        autoSelectFirst = true;
                    }
                    return;
                }
                for(int i = 0; i< classificationTree.length(); i++){
                    if(i != groupPosition){
                        leftListView.collapseGroup(i);
                    }
                }
                if(autoSelectFirst){
                    for(int i = 0; i< classificationTree.length(); i++){
                        JSONArray children = classificationTree.optJSONObject(i).optJSONArray("children");
                        for(int j = 0; j < children.length(); j++){
                            try {
                                children.optJSONObject(j).put("isCheck", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        JSONObject item = classificationTree.optJSONObject(groupPosition).optJSONArray("children").optJSONObject(0);
                        item.put("isCheck", true);
                        selectedClassId = item.optString("id");
                        classNameView.setText(classificationTree.optJSONObject(groupPosition).optString("name") + " > " + item.optString("name"));
                        assetsAdapter.setData(null);
                        rightListView.startRefresh();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            leftListView.smoothScrollToPosition(groupPosition);
                        }
                    }, 100L);
                }
                // Restores auto mode after every expansion, so only the single expansion started
                // by onChildClicked skips auto-selection. A later tap on a group header again
                // selects that group's first child.
                if(!autoSelectFirst){
                    autoSelectFirst = true;
                }
            }
        });
        leftListView.expandGroup(0);
    }

    /**
     * Pull-to-refresh and load-more both end in requestAssetPage; the refreshing flag set here
     * tells onTaskError whether to replace or merge the rows.
     */
    private void initRightList(){
        rightListView = findViewById(R.id.right_listview);
        rightListView.setScrollbarFadingEnabled(false);// 一直显示滚动条
        rightListView.setVerticalScrollBarEnabled(false);
        rightListView.setReadmoreText(getString(R.string.refresh_more));
        rightListView.setReadmoreResource(R.drawable.refresh_animation_list);
        rightListView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                pageIndex = 1;
                requestAssetPage();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                pageIndex++;
                requestAssetPage();
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        rightListView.setAdapter(assetsAdapter = new BaseAdapter(appContext) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row view comes from an AssetsApplyAdapter, and the cast below relies on
                // that view's tag holding the adapter, whether the view is new or recycled.
                if(convertView == null){
                    AssetsApplyAdapter adapter = new AssetsApplyAdapter(context, 0);
                    convertView = adapter.getItemView();
                }
                AssetsApplyAdapter adapter = (AssetsApplyAdapter)convertView.getTag();
                // data is the array last passed to setData, normally assetRecords.
                adapter.bind(data.optJSONObject(position));
                return convertView;
            }
        });
    }

    private void initFilterTag(){
        // classNameView is created here during onCreate, before any request is sent, because
        // applyClassificationTree and the expand listener write to it.
        classNameView = findViewById(R.id.class_name_tv);
        filterTagView = findViewById(R.id.filter_tag_tv);
        filterTagView.setOnClickListener((v) -> onFilterTagClicked(v));
    }

    private void onFilterTagClicked(View view){
        showFilterPicker();
    }

    private void initView(){
        emptyView = findViewById(R.id.null_tv);
        TextView titleView = findViewById(R.id.title_tv);
        titleView.setText(R.string.assets_assets_apply);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.index_menu_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.index_menu_mange).setOnClickListener(this);
        findViewById(R.id.index_menu_qrcode).setOnClickListener(this);
        findViewById(R.id.index_menu_record).setOnClickListener(this);
        findViewById(R.id.index_menu_message).setOnClickListener(this);
        // The manage entry starts hidden; only the checkAuth reply can make it visible again.
        findViewById(R.id.index_menu_mange).setVisibility(View.GONE);
    }

    private void initSearchBar(){
        RelativeLayout searchbar = findViewById(R.id.search_layout);
        searchbar.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#10555555"), 50));
        TextView text = findViewById(R.id.search_tv);
        // The search text and the search button both just open AssetsSearchActivity.
        text.setOnClickListener((v) -> onSearchTextClicked(v));
        TextView search_btn = findViewById(R.id.search_btn);
        search_btn.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.WHITE, 20));
        search_btn.setOnClickListener((v) -> onSearchButtonClicked(v));
    }

    private void onSearchTextClicked(View view){
        startActivity(new Intent(appContext, AssetsSearchActivity.class));
    }

    private void onSearchButtonClicked(View view){
        startActivity(new Intent(appContext, AssetsSearchActivity.class));
    }

    /**
     * Only the first picker column exists, so options is the index into filterOptions. The new
     * filterType then applies from page 1, because startRefresh resets pageIndex.
     */
    private void onFilterOptionSelected(int options, int option2, int option3, View v){
        JSONObject item = filterOptions.optJSONObject(options);
        filterTagView.setText(item.optString("name"));
        filterType = item.optInt("type");
        rightListView.startRefresh();
    }

    /**
     * The response sets AppState.inventoryManagement and may reveal the manage menu, which initView
     * hides.
     */
    private void checkAuth(){
        HashMap<String, Object> hashMap = UserSession.buildAssetCheckAuthParams();
        UserSession.getInstance(this).executeTask(hashMap, this);
    }

    private void requestClassificationTree(){
        // The dialog shown here is dismissed at the start of onTaskError.
        loadingDialog.show();
        HashMap<String, Object> hashMap = UserSession.buildAssetTreeClassificationParams();
        UserSession.getInstance(this).executeTask(hashMap, this);
    }

    private void requestAssetPage(){
        // Each call reads the current selectedClassId, filterType and pageIndex, so those fields
        // must be updated before startRefresh or load-more triggers this.
        HashMap<String, Object> hashMap = UserSession.assetPageParams(selectedClassId, filterType, "", pageIndex, pageSize);
        UserSession.getInstance(this).executeTask(hashMap, this);
    }

    /**
     * Rewrites each group in place: the new children array starts with an "all" child whose id is
     * the group's own id, followed by the children that were received. For example, group id 5
     * with children [A, B] becomes [all(5), A, B], so choosing "all" requests class 5. A null tree
     * is ignored, and a JSONException leaves that group partly rewritten.
     */
    private void applyClassificationTree(JSONArray tree){
        if(tree == null){
            return;
        }
        for(int i = 0; i < tree.length(); i++){
            try {
                JSONObject item = tree.optJSONObject(i);
                JSONArray children = new JSONArray();
                JSONObject child = new JSONObject();
                child.put("name", getString(R.string.assets_all));
                // The id is stored as an int and read back with optString, so id 5 becomes
                // selectedClassId "5".
                child.put("id", item.optInt("id"));
                // Only group 0's "all" child is pre-checked and becomes the initial selection.
                if(i == 0) {
                    child.put("isCheck", true);
                    selectedClassId = child.optString("id");
                    classNameView.setText(item.optString("name") + " > " + child.optString("name"));
                }
                children.put(child);
                JSONArray ch = item.optJSONArray("children");
                if(ch != null){
                    for(int j = 0; j < ch.length(); j++){
                        children.put(ch.optJSONObject(j));
                    }
                }
                item.put("children", children);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The tree is assigned before collapsing and expanding, so the expand listener sees the
        // data. expandGroup(0) with autoSelectFirst true also makes the listener select group 0's
        // first child.
        classificationTree = tree;
        for(int i = 0; i < classificationTree.length(); i++){
            leftListView.collapseGroup(i);
        }
        leftListView.expandGroup(0);
        rightListView.startRefresh();
    }

    /**
     * Draws the window behind a transparent status bar (color 0) with dark icons, then pads
     * top_layout by the status bar height so the header is not covered.
     */
    private void setupStatusBar(){
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flag = window.getDecorView().getSystemUiVisibility();
        flag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(flag);
        window.setStatusBarColor(0);
        LinearLayout mTopLayout = findViewById(R.id.top_layout);
        mTopLayout.setPadding(0, DisplayUtils.getStatusBarHeight(appContext), 0, 0);
    }

    /**
     * Builds a single-column picker from the option names; confirming calls onFilterOptionSelected
     * with the chosen index.
     */
    private void showFilterPicker(){
        if(filterOptions == null){
            return;
        }
        com.bigkoo.pickerview.view.OptionsPickerView optionsPickerView = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(appContext, (options1, option2, options3, v) -> onFilterOptionSelected(options1, option2, options3, v))
                .setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm))
                .build();
        List<String> items = new ArrayList<>();
        for (int i = 0; i< filterOptions.length(); i++){
            items.add(filterOptions.optJSONObject(i).optString("name"));
        }
        optionsPickerView.setPicker(items);
        optionsPickerView.show();
    }

    @Override
    public void onTaskError(ApiTask.TaskType type, Object result) {
        super.onTaskError(type, result);
        // appContext is checked before any view is touched, and the method stops here when it is
        // null.
        if(appContext == null){
            return;
        }
        loadingDialog.dismiss();
        rightListView.resetState();
        // A non-JSON result for a load-more undoes the increment from onLoadMore, so the next
        // load-more asks for the same page. For example, if page 2 fails, pageIndex returns to 1
        // and the retry requests 2 again.
        if(!(result instanceof JSONObject) && type == ApiTask.TaskType.TaskType_Asset_Page_Asset && !refreshing){
            pageIndex--;
        }
        // Error results show their message and stop. Any other non-JSON result is dropped without
        // a message.
        if(result instanceof Error){
            String msg = ((Error)result).getMessage();
            showSimpleMessage(msg);
            return;
        }
        JSONObject obj = null;
        if(result instanceof JSONObject){
            obj = (JSONObject)result;
        }
        if(obj == null){
            return;
        }
        switch (type){
            case TaskType_Asset_List_Tree_Classification: {
                JSONArray data = obj.optJSONArray("data");
                applyClassificationTree(data);
                rightListView.startRefresh();
                break;
            }
            case TaskType_Asset_Page_Asset: {
                JSONArray records = obj.optJSONArray("records");
                if(refreshing){
                    assetRecords = records;
                } else {
                    // On load-more the new page is merged onto the rows already shown, e.g. 10
                    // existing rows plus 4 new ones give 14.
                    assetRecords = MiscUtils.mergeJsonArrays(assetRecords, records);
                }
                // Load-more stays enabled only after a full page: 10 records means more may exist,
                // while 7 records or a missing array disables it. A last page of exactly 10 still
                // allows one more request, which then returns fewer.
                rightListView.setRemoreable(records!=null ? records.length() == pageSize : false);
                // The empty view follows the total row count, not the size of the latest page.
                if(assetRecords == null || assetRecords.length() == 0){
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                assetsAdapter.setData(assetRecords);
                break;
            }
            case TaskType_Asset_Check_Auth: {
                AppState.inventoryManagement = obj.optBoolean("inventoryManagement");
                // The manage entry is only ever made visible here and is never hidden again by
                // this reply.
                if(obj.optBoolean("circulationManagement")){
                    findViewById(R.id.index_menu_mange).setVisibility(View.VISIBLE);
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:{
                finish();
                break;
            }
            case R.id.index_menu_mange:{
                Intent intent = new Intent(this, AssetsManageActivity.class);
                startActivity(intent);
                break;
            }
            // The QR code screen is opened with the extra "isLib" set to true.
            case R.id.index_menu_qrcode:{
                Intent intent = new Intent(this, AccountQrCodeActivity.class);
                intent.putExtra("isLib", true);
                startActivity(intent);
                break;
            }
            case R.id.index_menu_record:{
                Intent intent = new Intent(this, AssetsRecordActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.index_menu_message:{
                Intent intent = new Intent(this, AssetsMessageActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_index);

        setupStatusBar();
        initFilterOptions();
        initView();
        initSearchBar();
        initLeftList();
        initFilterTag();
        initRightList();
        requestClassificationTree();
        checkAuth();
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        switch ((EventType)msg.type){
            case Event_Assets_Apply_List:{
                if(rightListView != null){
                    rightListView.startRefresh();
                }
                break;
            }
        }
    }
}
