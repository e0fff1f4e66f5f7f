/*
 * Shows the user's groups in two tabs, a managed list and a joined list. Each tab is split into
 * titled sections by group type, with a grid of group cells in each section. Selecting a tab shows
 * its list and, when that tab has no data yet, requests the full group list. The reply reaches
 * onTaskUpdate, where splitGroups sorts the groups between the two tabs, groupByType builds the
 * sections and refreshAdapters pushes them into the adapters. The fields groupLists, listViews and
 * adapters are parallel lists indexed by tab, all built together in buildListViews. Update events
 * either patch one group in place or reload the data.
 */
package hk.calberio.kdg.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirario.AndroidUtils;
import com.prirario.widget.StaticGridView;
import com.prirario.widget.TabBarView;

import hk.calberio.kdg.AddFragActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsFragment extends BaseFragment2 {

    public static final int TYPE_GROUP = 1; // 来自圈子
    public static final int TYPE_CLASS = 2; // 来自班级

    private TabBarView tabBar;
    private String[] tabTitles;                     // 标题列表
    /**
     * Initial tab requested through selectTab. A value of 1 maps to tab position 0, any other
     * non-zero value maps to position 1, and 0 means no preset.
     */
    private int currentTab;                         // 当前选择

    /**
     * Section arrays, one per tab. Each entry is null until data arrives, then holds an array of
     * {title, array} objects built by groupByType.
     */
    private ArrayList<JSONArray> groupLists;        // 圈子数组
    private ArrayList<FullListView> listViews;      // 列表
    private ArrayList<GroupListAdapter> adapters;   // 适配器
    /**
     * When true, initTabs hides the back button.
     */
    private boolean showBackButton;                 // 是否隐藏返回按钮

    /**
     * Looks views up in rootView, so it only works after onCreate has inflated the layout.
     */
    private View findView(int vId){
        return rootView.findViewById(vId);
    }

    // 根据组类型筛选
    private JSONArray filterByGroupType(String groupType, JSONArray groups){
        // Null or empty input yields null rather than an empty array.
        if(groups == null || groups.length() == 0){
            return null;
        }
        JSONArray rs = new JSONArray();
        for(int i = 0; i < groups.length(); i++){
            JSONObject js = groups.optJSONObject(i);
            // Matching ignores case, and entries that are not JSON objects are skipped.
            if(js != null && js.optString("group_type").equalsIgnoreCase(groupType)){
                rs.put(js);
            }
        }
        return rs;
    }

    // 按组类型分组
    private JSONArray groupByType(JSONArray groups){
        // Null or empty input is returned unchanged, so callers may get null back.
        if(groups == null || groups.length() == 0){
            return groups;
        }
        // 生成组类型字符串
        ArrayList<String> types = new ArrayList<String>();
        JSONArray rs = new JSONArray();
        // Collects the distinct group_type values in first-seen order, and that order becomes the
        // section order. Objects without a group_type fall under the empty string.
        for(int i = 0; i < groups.length(); i++){
            JSONObject js = groups.optJSONObject(i);
            if(js != null){
                if(!types.contains(js.optString("group_type"))){
                    types.add(js.optString("group_type"));
                }
            }
        }
        // 根据类型生成可用键值对
        for(int i = 0; i < types.size(); i++){
            JSONObject js = new JSONObject();
            try {
                js.put("title", types.get(i));
                js.put("array", filterByGroupType(types.get(i), groups));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            rs.put(js);
        }
        return rs;
    }

    // 加载列表
    private void loadTab(int index){
        // Shows the tab's refresh indicator before the request goes out; onTaskUpdate resets it
        // when the reply comes back.
        listViews.get(index).startRefresh();
        HashMap<String, Object> tp = TaskParams.buildGroupsListParams();
        // Stores the tab index under tag_ in the request parameters. The rest of the request is
        // the same for every tab, and a single reply refills both tabs through splitGroups.
        tp.put("tag_", index);
        tp.put("params_type", "1");
        TaskParams.getInstance(activity).executeTask(tp, this);
    }
    // 刷新
    private void refreshAdapters(){
        // Relies on adapters, groupLists and listViews having the same size, as buildListViews
        // creates them.
        if(adapters != null && adapters.size() > 0){
            for(int i = 0; i < adapters.size(); i++){
                adapters.get(i).setGroups(groupLists.get(i));
                adapters.get(i).notifyDataSetChanged();
                // Ends the refresh indicator on every list, not only on the one that made the
                // request.
                listViews.get(i).resetState();
            }
        }
    }

    // 分离圈子
    private void splitGroups(JSONArray groups){
        // Null or empty input leaves the data in both tabs as it was.
        if(groups == null || groups.length() == 0){
            return;
        }
        JSONArray teachersGroups = new JSONArray();                 // 管理的圈子
        JSONArray studentsGroups = new JSONArray();                 // 加入的圈子

        for(int i = 0; i < groups.length(); i++){
            JSONObject js = groups.optJSONObject(i);
            // 管理有两种情形
            // 1、是自己教学的班级
            // 2、多个用户都属于管理层共同管理的圈子
            if((js != null && js.optInt("teach") == 1) ||
                    (js != null && js.optInt("type") == 2)){
                teachersGroups.put(js);
                continue;
            }
            // Other groups go to tab 1 unless their type is 1. A type-1 group goes to tab 1 only
            // when the user type is 1 and the host activity is not MainActivity; otherwise it is
            // dropped. Example: {teach 0, type 1} for a user of type 2 appears in neither tab.
            if(js.optInt("type") != 1){
                studentsGroups.put(js);
            }else{
                if(TaskParams.getInstance(activity).getUserType() == 1){
                    if (!(activity instanceof MainActivity)) {
                        studentsGroups.put(js);
                    }
                }
            }
        }
        // Indices 0 and 1 must already exist, which the null placeholders from buildListViews
        // provide whenever there are at least two tabs. Only these two indices are filled here.
        groupLists.set(0, groupByType(teachersGroups));
        groupLists.set(1, groupByType(studentsGroups));
    }

    // 构建列表
    private void buildListViews(){
        // Builds one hidden FullListView and one adapter per tab title and stacks the lists in the
        // content frame. onItemSelected later makes one of them visible.
        FrameLayout contentView = (FrameLayout) findView(R.id.contenvView);
        groupLists = new ArrayList<JSONArray>();
        listViews = new ArrayList<FullListView>();
        adapters = new ArrayList<GroupListAdapter>();

        for(int i = 0 ; i < tabTitles.length; i++){
            FullListView listView = new FullListView(activity);
            listView.setVisibility(View.GONE);
            GroupListAdapter adapter = new GroupListAdapter();
            listView.setAdapter(adapter);
            adapters.add(adapter);
            // Placeholder so that setting groupLists by index works before any data arrives.
            groupLists.add(null);
            listViews.add(listView);

            // Copied to a final local so each listener refreshes the tab it belongs to.
            final int index = i;
            listView.setOnListener(new FullListView.FullListListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                }

                @Override
                public void onStateChanged(int state) {

                }

                @Override
                public void onRefresh() {
                    // Pull-to-refresh reloads through loadTab; taps are handled by the cell views
                    // instead.
                    loadTab(index);
                }

                @Override
                public void onLoadMore() {

                }
            });
            contentView.addView(listView);
        }
    }

    // 初始化标签栏
    private void initTabs(){
        // A true showBackButton hides the back button.
        if(showBackButton){
            findView(R.id.btn_back).setVisibility(View.GONE);
        }
        // The tab titles must be read before buildListViews, which sizes its lists from them.
        tabTitles = getResources().getStringArray(R.array.group_class_tabs);
        buildListViews();
        tabBar = (TabBarView) findView(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            // 获取内容视图
            private View bindTab(View cell, int index, boolean checked){
                // Reuses the recycled cell when one is given, otherwise inflates a new one.
                if(cell == null){
                    cell = View.inflate(activity, R.layout.item_tab_line, null);
                }
                ViewGroup vg = (ViewGroup) cell;
                ((TextView)vg.findViewById(R.id.text_name)).setText(tabTitles[index]);

                //线条左右边距
                View spaceLineView=cell.findViewById(R.id.line);
                RelativeLayout.LayoutParams spaceLineParams=(RelativeLayout.LayoutParams)spaceLineView.getLayoutParams();
                // Insets the underline by 20dp on each side.
                spaceLineParams.rightMargin= DensityUtils.dpToPx(activity, 20f);
                spaceLineParams.leftMargin= DensityUtils.dpToPx(activity, 20f);
                spaceLineView.setLayoutParams(spaceLineParams);
                // The selected tab gets blue text and a visible underline; the others get black
                // text and no underline.
                if(checked){
                    ((TextView)vg.findViewById(R.id.text_name)).setTextColor(Color.argb(255, 74, 144, 226));
                    vg.findViewById(R.id.line).setVisibility(View.VISIBLE);
                }else{
                    ((TextView)vg.findViewById(R.id.text_name)).setTextColor(Color.BLACK);
                    vg.findViewById(R.id.line).setVisibility(View.GONE);
                }
                return cell;
            }

            @Override
            public View getView(int position, View view) {
                return bindTab(view, position, false);
            }

            @Override
            public View getSelectedView(int position, View view) {
                return bindTab(view, position, true);
            }

            @Override
            public int getCount() {
                return tabTitles == null ? 0 : tabTitles.length;
            }

            @Override
            public void onItemFocusChange(View view, boolean hasFocus) {

            }
        });
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // 选中tab则显示列表,其他列表不显示
                for(int i = 0; i < tabTitles.length; i++){
                    if(i == index){
                        listViews.get(i).setVisibility(View.VISIBLE);
                    }else{
                        listViews.get(i).setVisibility(View.GONE);
                    }
                }
                // Notifies the adapter, then loads the tab only if it has no sections yet, so
                // switching back to a filled tab sends no request.
                adapters.get(index).notifyDataSetChanged();
                JSONArray item = groupLists.get(index);
                if(item == null || item.length() == 0){
                    loadTab(index);
                }
            }
        });
        tabBar.selectPosition(0);

        // A preset from selectTab hides the tab bar, which fixes the screen on one tab. currentTab
        // 1 shows position 0, and any other non-zero value shows position 1.
        if(currentTab != 0){
            tabBar.setVisibility(View.INVISIBLE);
            tabBar.selectPosition(currentTab == 1 ? 0 : 1);
        }
    }

    @Override
    public void onTaskUpdate(ApiTask.TaskType taskType, Object result, Object extra) {
        super.onTaskResult(taskType, result);
        // Ignores replies once the fragment has no activity.
        if(activity == null){
            return;
        }

        // Uses extra as the tab index when it is an Integer, otherwise tab 0.
        int tag = 0;
        if(extra != null && extra instanceof Integer){
            tag = (Integer) extra;
        }
        // Resets the refresh indicator before any result check, so it stops on null, error and
        // success alike.
        listViews.get(tag).resetState();

        if(result == null){
            return;
        }
        if(result instanceof Error){
            // 显示系统错误信息
            showDialogMessage(((Error) result).getMessage(),null,null);
            return;
        }
        JSONObject js = null;
        if(result instanceof JSONObject){
            js = (JSONObject)result;
        }
        switch (taskType){
            // 加载圈子
            case TaskType_GroupsList: {
                // An absent or empty list keeps the data already shown.
                if(js != null && js.has("list")){
                    JSONArray groups = js.optJSONArray("list");
                    if(groups != null && groups.length() > 0){
                        splitGroups(groups);
                        refreshAdapters();
                    }
                }
                break;
            }
        }
    }
    // 后退按钮
    public void setBackVisibility(int status){
        // Does nothing when the layout has no back button view.
        if(findView(R.id.btn_back) != null){
            findView(R.id.btn_back).setVisibility(status);
        }
    }

    // 显示内定的标签
    public void selectTab(int tab){
        // Stored even when tabBar is still null, so a call made before onCreate still takes effect
        // later in initTabs.
        currentTab = tab;
        if(currentTab == 1){ // 默认圈子
            if (tabBar == null)
                return;
            tabBar.selectPosition(0);   // 圈子
        }else{
            if (tabBar == null)
                return;
            tabBar.selectPosition(1);   // 班级
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootView must be set before initTabs, which finds every view through it.
        rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_admin_group, null);
        initTabs();
    }
    public void setShowBack(Boolean showBack)
    {
        // Only has an effect if called before onCreate, because initTabs reads the flag once.
        this.showBackButton = showBack.booleanValue();
    }
    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);

        EventType type = (EventType) msg.type;
        switch (type) {
            case Event_Update_Group_Data://刷新某个圈子/班级资料
                // The updated group is matched by id against every item in every section of every
                // tab. The ids are compared as strings, ignoring case.
                JSONObject groupData = (JSONObject)msg.extra;
                if(groupLists != null && groupLists.size() != 0){
                    for (int i = 0; i < groupLists.size(); i++) {
                        JSONArray groups = groupLists.get(i);
                        if(groups !=  null && groups.length() != 0){
                            for (int j = 0; j < groups.length(); j++) {
                                JSONObject groupItem = groups.optJSONObject(j);
                                JSONArray group = null;
                                if(groupItem != null){
                                    group = groupItem.optJSONArray("array");
                                }
                                if(group != null && group.length() > 0){
                                    for (int k = 0; k < group.length(); k++) {
                                        JSONObject item = group.optJSONObject(k);
                                        if(item != null && item.optString("id").equalsIgnoreCase(groupData.optString("id"))){
                                            try {
                                                // Keeps the old role_type when the update lacks one,
                                                // so the role badge stays as it was.
                                                if (!groupData.has("role_type")) {
                                                    groupData.put("role_type", item.optInt("role_type"));
                                                }
                                                // Replaces the item in place inside the section
                                                // array the adapters already hold.
                                                group.put(k,groupData);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // The break leaves only the innermost loop, so the
                                            // remaining sections and tabs are still searched and
                                            // refreshed again on any further match.
                                            refreshAdapters();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // When no group data has been loaded yet, the event is ignored.
                return;
            case Event_UpdateGroup_Logo: //更换圈子logo
                // A logo change reloads through tab 0, and the shared reply refills both tabs.
                loadTab(0);
            default:
                break;

        }
    }

    // 适配器
    class GroupListAdapter extends BaseListAdapter{
        /**
         * Each entry is one section object holding a title and an array, as built by groupByType.
         */
        JSONArray groups;   // 圈子数据数组

        private void setGroups(JSONArray groups) {
            this.groups = groups;
        }

        @Override
        public int getCount() {
            return this.groups == null ? 0 : this.groups.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is a section: a title above a grid. The grid's own adapter is kept in the
            // row's ViewHolder and reused along with the row.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(activity, R.layout.listcell_grid_in_list, null);
                holder.titleView = ((TextView)convertView.findViewById(R.id.list_title));
                holder.gridView = ((StaticGridView)convertView.findViewById(R.id.gridView));
                holder.cellAdapter = new GroupCellAdapter();
                holder.gridView.setAdapter(holder.cellAdapter);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            JSONObject item = groups.optJSONObject(position);
            if (item != null) {
                holder.titleView.setText(item.optString("title"));
                // The cell adapter is attached again on every bind, not only when the row is first
                // inflated.
                holder.gridView.setAdapter(holder.cellAdapter);
                holder.cellAdapter.setItems(item.optJSONArray("array"));
                holder.cellAdapter.notifyDataSetChanged();
            } else {
                // Entries that are not objects show an empty grid.
                holder.cellAdapter.setItems(null);
                holder.cellAdapter.notifyDataSetChanged();
            }
            return convertView;
        }

        // 单组容器对象
        class ViewHolder{
            TextView titleView;
            GroupCellAdapter cellAdapter;
            StaticGridView gridView;
        }
        // 单元适配器
        class GroupCellAdapter extends BaseListAdapter {
            /**
             * Group objects of one section; null shows no cells.
             */
            JSONArray items;

            public void setItems(JSONArray items) {
                this.items = items;
            }

            @Override
            public int getCount() {
                return this.items == null ? 0 : this.items.length();
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                if (convertView == null)
                    convertView = View.inflate(activity,
                            R.layout.item_im, null);
                final JSONObject item = this.items.optJSONObject(position);
                if (item != null) {
                    // 显示圈子标识
                    ImageLoaderHelper.displayByType(item.optString("logo"), (ImageView) convertView.findViewById(R.id.image), 2);// 圖片
                    // 显示圈子名称
                    if (TaskParams.isChineseLocale(activity)) {
                        ((TextView) convertView.findViewById(R.id.title)).setText(item.optString("name_zh"));// 圈子名稱

                        ((TextView) convertView.findViewById(R.id.time)).setText(MiscUtils.formatRelativeMinute(activity, item.optString("msg_lasttime")));
                    } else {
                        // Outside Chinese locales the English name is used, falling back to
                        // name_zh when name_en is empty or missing. The time is reformatted from
                        // yyyy-MM-dd HH:mm into a month-name, 12-hour form.
                        String en_name = item.optString("name_en");
                        String groupName = "";
                        if (en_name.equalsIgnoreCase("")) {
                            groupName = item.optString("name_zh");
                        } else {
                            groupName = item.optString("name_en");
                        }
                        ((TextView) convertView.findViewById(R.id.title)).setText(groupName);// 圈子名稱

                        ((TextView) convertView.findViewById(R.id.time)).setText(AndroidUtils.convertDateFormat(
                                item.optString("msg_lasttime"), "yyyy-MM-dd HH:mm", "MMM dd hh:mm aa"));
                    }
                    // 角色类型
                    TextView roleTypeView = (TextView) convertView.findViewById(R.id.text_role_type);
                    // 未读消息数目
                    TextView msgNumView = (TextView) convertView.findViewById(R.id.msg);
                    // The role badge is hidden by default. It is shown, with a blue rounded
                    // background, only for role_type 1 or 2.
                    roleTypeView.setVisibility(View.INVISIBLE);
                    if (item.optInt("role_type") == 1 || item.optInt("role_type") == 2) {
                        roleTypeView.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#478de5"), 10));
                        roleTypeView.setVisibility(View.VISIBLE);
                    }
                    int msgNum = item.optInt("msg_num");
                    // 显示数目
                    if (msgNum > 0) {
                        msgNumView.setVisibility(View.VISIBLE);
                        // Counts above 99 are capped: 150 shows 99+, 5 shows 5, and 0 or less
                        // hides the counter.
                        String s = msgNum > 99 ? "99+" : msgNum + "";
                        msgNumView.setText("" + s);
                    } else {
                        msgNumView.setVisibility(View.INVISIBLE);
                    }
                    // 点击事件
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An isGroup argument set to true opens the group info screen.
                            // Otherwise the tap opens AddFragActivity with activityType 3, titled
                            // by the group's name field rather than name_zh or name_en.
                            if (getArguments() != null && getArguments().getBoolean("isGroup")) {
                                Intent intent = new Intent(activity, GroupInfoActivity.class);
                                intent.putExtra("js", item.toString());
                                startActivity(intent);
                            }else{
                                Intent intent = new Intent(activity, AddFragActivity.class);
                                intent.putExtra("activityType", 3);
                                //通知
                                intent.putExtra("isNotice", false);
                                intent.putExtra("isFromGroupInfo",true);
                                intent.putExtra("title",item.optString("name"));
                                // The id is passed as an int, so an id that is not a number
                                // becomes 0.
                                intent.putExtra("groupsId",item.optInt("id"));
                                intent.putExtra("js", item.toString());
                                startActivity(intent);
                            }
                        }
                    });
                }
                return convertView;
            }
        }
    }
}
