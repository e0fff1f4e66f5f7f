/*
 * Lets the user pick message recipients from a tree of groups loaded from the server, and returns
 * the picked group codes, user ids and a count to the screen that started it. onCreate builds the
 * views and calls loadGroups, whose reply reaches onTaskResult; that fills cates, seeds the shared
 * Selector singleton with the tree and filters cates into filteredCates for the left list. The
 * navigation tabs switch between that full list and a right list that buildSelectedCates derives
 * from the Selector's picks. The identify tabs narrow the left list by user_type, and the search
 * box filters whichever list is showing. Check boxes and row clicks either update the Selector
 * directly or open child screens with request code 1010, and both lists are refreshed when those
 * return. onRightTextClick, also reached from the back button, walks the Selector's tree to build
 * the result and finishes with RESULT_OK.
 */
package hk.calberio.kdg.message;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prirario.AndroidUtils;
import com.prirario.widget.StaticListView;
import com.prirario.widget.TabBarView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.Select;
import hk.calberio.kdg.bean.Selector;
import hk.calberio.kdg.bean.User;
import hk.calberio.kdg.widget.CustomFormCheckView;
import hk.calberio.kdg.widget.CustomSelectCountBar;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.Logger;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectUserActivity extends BaseActivity {

    /**
     * Top-level categories whose "cates" children are cut down to the entries that have picks.
     * buildSelectedCates rebuilds this array, and filterSelectedCates reads it as its source.
     */
    private JSONArray selectedCates;
    /**
     * Top-level categories from the latest server reply, each holding its child groups under
     * "cates". filterCates, getCatesByUserType and buildSelectedCates all read from it, and
     * onTaskResult replaces it on each successful load.
     */
    private JSONArray cates;
    private ListView leftListView;
    private ListView rightListView;
    private BaseAdapter leftAdapter;
    private BaseAdapter rightAdapter;
    private int groupsId;
    private TabBarView navTabBar;
    private TabBarView identifyTabBar;
    private EditText searchText;
    private String[] tabNames;
    /**
     * Data behind the right list (GroupAdapter). It is null when there are no selected categories.
     */
    private JSONArray filteredSelectedCates;
    /**
     * Data behind the left list (CategoryAdapter). It is either cates itself, a filtered copy of
     * it, or null when nothing is loaded.
     */
    private JSONArray filteredCates;
    /**
     * Starts true, so the first selection the identify tab bar reports shows no tip bubble. The
     * flag is then cleared, and every later selection shows the tip for that tab.
     */
    boolean ignoreNextSelect = true;
    /**
     * Users chosen on the search screen, read from Selector's search-user array and shown in the
     * footer under the right list.
     */
    private JSONArray searchUsers;
    private BaseAdapter searchAdapter;
    /**
     * Set from the "linkSchool" intent extra. It makes loadGroups request school departments,
     * hides the header check boxes and count bars, and makes row clicks toggle a pick instead of
     * opening a child screen.
     */
    boolean linkSchool;

    /**
     * Walks a Select node and all its descendants depth first. Wherever a node is fully picked, it
     * removes from users every entry with that node's id as groupId and the same userType, because
     * the whole group is already sent as a code by collectSelectedIds.
     */
    private void removeSelectedUsers(Select select, ArrayList<User> users) {
        // Together the two clauses mean num equals selectNum and num is not negative. For example,
        // num 5 with selectNum 5 matches, num 0 with selectNum 0 also matches, and num 5 with
        // selectNum 2 does not.
        if ((select.num == select.selectNum && select.num > 0)
                || (select.num == select.selectNum && select.num == 0)) {
            Iterator<User> it = users.iterator();
            while (it.hasNext()) {
                User u = it.next();
                if (u.groupId == select.id
                        && select.userType == u.userType) {
                    it.remove();
                }
            }
        }
        // Children are visited whether or not this node matched, so users of fully picked
        // subgroups inside a partly picked group are removed too.
        if (select.cates != null && select.cates.size() > 0) {
            for (Select select2 : select.cates) {
                removeSelectedUsers(select2, users);
            }
        }
    }

    /**
     * 根据用户身份类型返回该身份的根目录集合
     * @param type 用户身份类型
     * @return 该身份的根目录集合
     */
    private JSONArray getCatesByUserType(String type) {
        JSONArray jsonArray = new JSONArray();
        if(cates == null || cates.length() == 0)
            return jsonArray;
        for (int i = 0; i < cates.length(); i++) {
            JSONObject cateObject = cates.optJSONObject(i);
            if (cateObject == null)
                continue;
            // optString yields "" for a missing key, so an empty type keeps only categories with
            // an empty or absent user_type. The comparison ignores letter case.
            if (cateObject.optString("user_type").equalsIgnoreCase(type)) {
                jsonArray.put(cateObject);
            }
        }
        return jsonArray;
    }

    /**
     * Linear scan that compares only "id", not user_type. buildSelectedCates uses it to keep a
     * child from being added twice when several Select entries match it. A null or empty array
     * gives false.
     */
    private boolean containsId(JSONArray jsonArray, int id) {
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null && jsonObject.optInt("id") == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the identity filter tabs. names and colors are paired by index, so colors needs at
     * least as many entries as names. The selected tab is drawn as white text on its own color
     * with an 8dp corner radius; the others are grey text on a light grey shape.
     */
    private void initIdentifyTabs() {
        final String[] names = getResources().getStringArray(R.array.identify_select_names2);
        final String[] colors = getResources().getStringArray(R.array.identify_select_colors2);
        identifyTabBar = (TabBarView) findViewById(R.id.identify_tabbar);
        final int radius = DensityUtils.dipToPx(this, 8);
        identifyTabBar.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getSelectedView(int position, View convertView) {
                if (convertView == null) {
                    convertView = View.inflate(SelectUserActivity.this, R.layout.item_identify_select,
                            null);
                }
                TextView textView = (TextView) convertView.findViewById(R.id.text);
                textView.setText(names[position]);
                textView.setTextColor(Color.WHITE);
                textView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext,
                        Color.parseColor(colors[position]), radius));
                return convertView;
            }

            @Override
            public View getView(int position, View convertView) {
                if (convertView == null) {
                    convertView = View.inflate(SelectUserActivity.this, R.layout.item_identify_select,
                            null);
                }
                TextView textView = (TextView) convertView.findViewById(R.id.text);
                textView.setText(names[position]);
                textView.setTextColor(Color.parseColor("#CCCCCC"));
                textView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext,
                        Color.parseColor("#EDEDED"), radius));
                return convertView;
            }

            @Override
            public void onItemFocusChange(View v, boolean hasFocus) {

            }

            @Override
            public int getCount() {
                return names == null ? 0 : names.length;
            }
        });
        final String[] tips = getResources().getStringArray(R.array.identify_select_tip2);
        // Each selection re-filters the left list and refreshes it. Every selection except the
        // first also pops a tip bubble under the chosen tab, using the tips array at the same
        // index.
        identifyTabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                if (!ignoreNextSelect) {
                    new TipPopup(SelectUserActivity.this).showTipBubble(identifyTabBar.getChildAt(position),
                            tips[position]);
                } else {
                    ignoreNextSelect = false;
                }
                // Position 0 shows every category filtered by the search text. With the linkSchool
                // extra set, every position behaves the same way.
                if (position == 0) {
                    String text = ((EditText) findViewById(R.id.search_text)).getText().toString().trim();
                    filteredCates = filterCates(text);
                } else {
                    if (getIntent().getBooleanExtra("linkSchool", false)) {
                        String text = ((EditText) findViewById(R.id.search_text)).getText().toString().trim();
                        filteredCates = filterCates(text);
                    } else {
                        // Without linkSchool, position 1 keeps user_type "2" and position 2 keeps
                        // user_type "1". Any other position leaves "", which keeps only categories
                        // with no user_type. The search text is not applied in this branch.
                        String userType = "";
                        switch (position) {
                            case 1:
                                userType = "2";
                                break;
                            case 2:
                                userType = "1";
                                break;
                        }
                        filteredCates = getCatesByUserType(userType);
                    }
                }
                leftAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the footer for the right list, which shows searchUsers. Each row starts checked.
     * Unchecking removes the entry at that index from Selector's search-user array, and checking
     * writes the row's item back at the same index.
     */
    private View createFootView() {
        View view = getLayoutInflater().inflate(R.layout.select_user_footview, null);
        StaticListView listView = (StaticListView) view.findViewById(R.id.list_footview);
        searchAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return searchUsers == null ? 0 : searchUsers.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Standard holder pattern: views are looked up once when a row is inflated, and
                // reused rows get their holder back from the tag.
                FootViewHolder holder = null;
                if (convertView == null) {
                    holder = new FootViewHolder();
                    convertView = View.inflate(SelectUserActivity.this, R.layout.select_user_footview_item, null);
                    holder.checkView = (CustomFormCheckView) convertView.findViewById(R.id.formcheck);
                    holder.rightText = (TextView) convertView.findViewById(R.id.tv_right_text);
                    holder.searchTabLayout = (LinearLayout) convertView.findViewById(R.id.ll_search_tab);
                    holder.tabCheckView = (CustomFormCheckView) convertView.findViewById(R.id.formcheck_tab);
                    convertView.setTag(holder);
                } else {
                    holder = (FootViewHolder) convertView.getTag();
                }
                final JSONObject item = searchUsers.optJSONObject(position);
                if (item != null) {
                    holder.checkView.setRightIconAndText(SelectUserActivity.this, 0, item.optString("name"));
                    holder.checkView.setCheck(true);
                    final FootViewHolder finalHolder = holder;
                    holder.checkView.setIsCheckListener(new CustomFormCheckView.OnCheckListener() {
                        // JSONArray.remove(int) exists only from API 19, hence the KITKAT target
                        // on this callback.
                        @TargetApi(Build.VERSION_CODES.KITKAT)
                        @Override
                        public void onCheckChanged(boolean isCheck) {
                            if (!isCheck) {
                                finalHolder.checkView.setCheck(false);
                                Selector.getInstance().getSearchUser().remove(position);
                            } else {
                                finalHolder.checkView.setCheck(true);
                                try {
                                    Selector.getInstance().getSearchUser().put(position, item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            notifyDataSetChanged();
                        }
                    });
                    // A tap anywhere on the row flips the check view's state, the same as tapping
                    // the check view itself.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean isChecked = !finalHolder.checkView.isChecked();
                            finalHolder.checkView.setCheck(isChecked);
                        }
                    });
                    // Rows whose "is_free" is "1" show the free_version label; all other rows hide
                    // it.
                    if (item.optString("is_free").equals("1")) {
                        holder.rightText.findViewById(R.id.tv_right_text).setVisibility(View.VISIBLE);
                        ((TextView) holder.rightText.findViewById(R.id.tv_right_text)).setText(R.string.free_version);
                    } else {
                        holder.rightText.findViewById(R.id.tv_right_text).setVisibility(View.GONE);
                    }
                }
                // Only the first row shows the header strip. Its label is select_users followed by
                // the number of search users; with 3 users it reads the label plus "(3)".
                if (position == 0) {
                    holder.searchTabLayout.setVisibility(View.VISIBLE);
                    holder.tabCheckView.setLeftIconVisibility(View.GONE);
                    holder.tabCheckView.setRightIconAndText(SelectUserActivity.this, 0, SelectUserActivity.this.getResources().getString(R.string.select_users) + "(" + searchUsers.length() + ")");
                } else {
                    holder.searchTabLayout.setVisibility(View.GONE);
                }
                return convertView;
            }

            class FootViewHolder {
                CustomFormCheckView checkView;
                TextView rightText;
                LinearLayout searchTabLayout;
                CustomFormCheckView tabCheckView;
            }
        };
        listView.setAdapter(searchAdapter);
        return view;
    }

    /**
     * Handles replies from the two loading requests. The loading dialog is dismissed first, so it
     * closes whether the reply is data, an error or null.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object object) {
        super.onTaskResult(taskType, object);
        removeDialog(DIALOG_LOADING);
        if (object == null)
            return;
        // An Error from any task other than the group load only shows its message.
        if (object instanceof Error && taskType != ApiTask.TaskType.TaskType_GroupsLayers) {
            showMsgDialog(((Error) object).getMessage(), null, null);
            return;
        }
        // A failed group load gets a dialog that cannot be dismissed by tapping outside. Confirm
        // calls loadGroups again, and Cancel leaves the lists empty.
        if (object instanceof Error) {
            switch (taskType) {
                case TaskType_GroupsLayers:
                    new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.load_fail))
                            .setPositiveButton(getResources().getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            loadGroups();
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
                    break;
            }
            return;
        }
        JSONObject jsonObject = null;
        if (object instanceof JSONObject) {
            jsonObject = (JSONObject) object;
        }
        switch (taskType) {
            // A group reply without "cates" changes nothing and leaves the lists as they were.
            case TaskType_GroupsLayers:
                if (jsonObject != null && jsonObject.has("cates")) {
                    cates = jsonObject.optJSONArray("cates");
                    if (cates != null && cates.length() > 0) {
                        Selector selector = Selector.getInstance();
                        // The Selector is reset and reseeded when the "clean" extra is true (the
                        // default) or it holds no entries. So a caller passing clean=false keeps
                        // the picks made earlier, as long as the Selector has any.
                        if (getIntent().getBooleanExtra("clean", true)
                                || selector.getSelecterList().size() == 0) {
                            selector.cleanSelect();
                            for (int i = 0; i < cates.length(); i++) {
                                JSONObject catesObject = cates.optJSONObject(i);
                                if (catesObject != null) {
                                    // Each top-level category's children are passed to
                                    // setSelecter. The three-argument form with true is used
                                    // unless the "type" extra is 1.
                                    if (getIntent().getIntExtra("type", 0) != 1) {
                                        selector.setSelecter(null, catesObject.optJSONArray("cates"), true);
                                    } else {
                                        selector.setSelecter(null, catesObject.optJSONArray("cates"));
                                    }
                                }
                            }
                        }
                    }
                    // The left list is refiltered with the current search text, then the identify
                    // tab the caller asked for (default 0) is selected.
                    String text = ((EditText) findViewById(R.id.search_text)).getText().toString().trim();
                    filteredCates = filterCates(text);
                    identifyTabBar.selectPosition(getIntent().getIntExtra("identifyIndex", 0));
                    leftAdapter.notifyDataSetChanged();
                }
                break;
            // The school reply is wrapped in one synthetic top-level category named all_school
            // whose "cates" is the "schools" array. This lets the same two-level adapters show it
            // as a single section.
            case TaskType_UserSchoolDepts:
                if (jsonObject != null) {
                    cates = new JSONArray();
                    JSONObject jsonObject1 = new JSONObject();
                    try {
                        jsonObject1.put("cates", jsonObject.optJSONArray("schools"));
                        jsonObject1.put("name", getString(R.string.all_school));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cates.put(jsonObject1);
                    // Unlike the group load, the Selector is reseeded here only when "clean" is
                    // true, with no fallback for an empty Selector.
                    if (getIntent().getBooleanExtra("clean", true)) {
                        Selector.getInstance().cleanSelect();
                        if (cates != null && cates.length() > 0) {
                            for (int i = 0; i < cates.length(); i++) {
                                JSONObject catesObject = cates.optJSONObject(i);
                                if (catesObject != null) {
                                    Selector.getInstance().setSelecter(null, catesObject.optJSONArray("cates"));
                                }
                            }
                        }
                    }
                    String text = ((EditText) findViewById(R.id.search_text)).getText().toString().trim();
                    filteredCates = filterCates(text);
                    leftAdapter.notifyDataSetChanged();
                    identifyTabBar.selectPosition(getIntent().getIntExtra("identifyIndex", 0));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts direct children that have at least one pick, whether partly or fully picked; it
     * counts groups, not users. For children with selectNum 0, 3 and 5 it returns 2. A null node
     * gives 0, but a non-null node must have a non-null cates list.
     */
    public int countSelectedChildren(Select selected) {
        int num = 0;
        if (selected != null && selected.cates.size() > 0) {
            for (Select select : selected.cates) {
                if (select != null) {
                    if (select.selectNum != 0)
                        num++;
                }
            }
        }
        return num;
    }

    /**
     * Returns null when nothing is loaded, and cates itself (not a copy) for null or empty text.
     * Otherwise it returns copies of every top-level category with "cates" reduced to the children
     * whose name contains the text.
     */
    protected JSONArray filterCates(String text) {
        if (cates == null || cates.length() == 0)
            return null;
        if (text == null || text.equalsIgnoreCase(""))
            return cates;
        JSONArray newCates = new JSONArray();
        for (int i = 0; i < cates.length(); i++) {
            JSONObject cateObject = cates.optJSONObject(i);
            if (cateObject != null) {
                JSONArray subCates = cateObject.optJSONArray("cates");
                JSONArray newSubCates = new JSONArray();
                if (subCates != null && subCates.length() > 0) {
                    for (int j = 0; j < subCates.length(); j++) {
                        JSONObject subObject = subCates.optJSONObject(j);
                        if (subObject != null) {
                            String subName = subObject.optString("name");
                            // Matching is a substring test that ignores letter case, so "ab"
                            // matches "Class AB". Top-level names are never tested, so a top-level
                            // category with no matching child still appears with an empty list.
                            if (subName.toLowerCase().contains(text.toLowerCase())
                                    || subName.toUpperCase().contains(text.toUpperCase())) {
                                newSubCates.put(subObject);
                            }
                        }
                    }
                }
                try {
                    // Copying through toString and reparsing leaves cates untouched, so the next
                    // search starts again from the full data.
                    JSONObject jsonObject = new JSONObject(cateObject.toString());
                    jsonObject.put("cates", newSubCates);
                    newCates.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return newCates;
    }

    /**
     * The adapters are created before initNavTabs, because its final selectPosition(0) may run the
     * tab listener, which refreshes leftAdapter. initIdentifyTabs runs after it, which is why that
     * listener checks identifyTabBar for null.
     */
    protected void initView() {
        TextView rightView = (TextView) findViewById(R.id.navbar_top_right_text);
        rightView.setText(getString(R.string.confirm));
        rightView.setTextColor(Color.rgb(0x4A, 0x90, 0xE2));
        initLeftList();
        initRightList();
        initNavTabs();
        LinearLayout viewIdentify = (LinearLayout) findViewById(R.id.view_identify);
        viewIdentify.setVisibility(View.VISIBLE);

        initIdentifyTabs();
        searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The hint layout is visible only while the box is empty, judged on the untrimmed
            // text. The trimmed text filters the left list on navigation tab 0 and the selected
            // list on any other tab.
            @Override
            public void afterTextChanged(Editable s) {
                String text = searchText.getText().toString();
                if (text.length() == 0) {
                    findViewById(R.id.search_layout_text).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_layout_text).setVisibility(View.GONE);
                }
                if (navTabBar.getCurrentPosition() == 0) {
                    filteredCates = filterCates(text.trim());
                    leftAdapter.notifyDataSetChanged();
                } else {
                    filteredSelectedCates = filterSelectedCates(text.trim());
                    rightAdapter.notifyDataSetChanged();
                }
            }
        });
        View searchUserBtn = findViewById(R.id.search_user_layout);
        searchUserBtn.setVisibility(View.VISIBLE);
        // Blank search text does nothing. Otherwise the search screen opens with the text and
        // groupsId, using request code 10025, which onActivityResult pairs with result code 10026.
        searchUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchText.getText().toString().trim().equals("")) {
                    return;
                } else {
                    Intent intent = new Intent(SelectUserActivity.this, SearchUserListActivity.class);
                    intent.putExtra("searchName", searchText.getText().toString().trim());
                    intent.putExtra("groups_id", groupsId);
                    AndroidUtils.hideSoftInput(SelectUserActivity.this);
                    startActivityForResult(intent, 10025);
                }

            }
        });
        // Calendar callers get the identify row hidden after it has been built, so its tab state
        // still exists and onRightTextClick can read it.
        if (getIntent().getBooleanExtra("isCalendar", false))
            viewIdentify.setVisibility(View.GONE);
    }

    /**
     * Depth-first walk of the picks. A fully picked node (selectNum == num) adds {"type","id"}
     * with both values as strings, and its children are then skipped. Any other node recurses into
     * its children. For example, a node with num 4 and selectNum 4 adds one code and hides its
     * subtree.
     */
    public void collectSelectedIds(JSONArray codes, ArrayList<String> userIds, ArrayList<Select> selects, int identifyIndex) {
        // identifyIndex filters at every level. 0 keeps all nodes, 1 skips userType 1, 2 skips
        // userType 2, and 3 keeps only userType 1. Any other index adds nothing. userIds is passed
        // down but not written here.
        switch (identifyIndex) {
            case 0:
                for (Select s : selects) {
                    // Because the test is equality, a node with num 0 and selectNum 0 also
                    // produces a code.
                    if (s.selectNum == s.num) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("type", s.type + "");
                            jsonObject.put("id", s.id + "");
                            codes.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (s.cates.size() > 0)
                            collectSelectedIds(codes, userIds, s.cates, identifyIndex);
                    }
                }
                break;
            case 1:
                for (Select s : selects) {
                    if (s.userType == 1)
                        continue;
                    if (s.selectNum == s.num) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("type", s.type + "");
                            jsonObject.put("id", s.id + "");
                            codes.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (s.cates.size() > 0)
                            collectSelectedIds(codes, userIds, s.cates, identifyIndex);
                    }
                }
                break;
            case 2:
                for (Select s : selects) {
                    if (s.userType == 2)
                        continue;
                    if (s.selectNum == s.num) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("type", s.type + "");
                            jsonObject.put("id", s.id + "");
                            codes.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (s.cates.size() > 0)
                            collectSelectedIds(codes, userIds, s.cates, identifyIndex);
                    }
                }
                break;
            case 3:
                for (Select s : selects) {
                    if (s.userType != 1)
                        continue;
                    if (s.selectNum == s.num) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("type", s.type + "");
                            jsonObject.put("id", s.id + "");
                            codes.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (s.cates.size() > 0)
                            collectSelectedIds(codes, userIds, s.cates, identifyIndex);
                    }
                }
                break;
        }
    }

    /**
     * Rebuilds the right list's data. For each top-level category it keeps the children that match
     * an entry in the Selector's top-level list by id and user_type and that have either their own
     * picks or a picked child. Only that top-level list is searched, not deeper Select nodes.
     */
    protected JSONArray buildSelectedCates() {
        JSONArray selectedCates = new JSONArray();
        ArrayList<Select> selects = Selector.getInstance().getSelecterList();
        if (cates != null && cates.length() > 0) {
            for (int i = 0; i < cates.length(); i++) {
                JSONObject cateObj = cates.optJSONObject(i);
                if (cateObj != null) {
                    JSONArray subCates = cateObj.optJSONArray("cates");
                    JSONArray newSubCates = new JSONArray();
                    if (subCates != null && subCates.length() > 0) {
                        for (int j = 0; j < subCates.length(); j++) {
                            JSONObject subObj = subCates.optJSONObject(j);
                            if (subObj != null) {
                                for (Select s : selects) {
                                    if (s.id == subObj.optInt("id") && s.userType == subObj.optInt("user_type")
                                            && !containsId(newSubCates, s.id)
                                            && (countSelectedChildren(s) != 0 || s.selectNum != 0)) {
                                        newSubCates.put(subObj);
                                    }
                                }
                            }
                        }
                    }
                    // Every top-level category is copied even when no child qualifies, so the
                    // right list keeps one header per category with possibly empty contents.
                    try {
                        JSONObject jsonObject = new JSONObject(cateObj.toString());
                        jsonObject.put("cates", newSubCates);
                        selectedCates.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return selectedCates;
    }

    /**
     * Same filter as filterCates, applied to selectedCates. It returns null when there are no
     * selected categories and the array itself for null or empty text.
     */
    protected JSONArray filterSelectedCates(String text) {
        if (selectedCates == null || selectedCates.length() == 0)
            return null;
        if (text == null || text.equalsIgnoreCase(""))
            return selectedCates;
        JSONArray newSelectedCates = new JSONArray();
        for (int i = 0; i < selectedCates.length(); i++) {
            JSONObject cateObject = selectedCates.optJSONObject(i);
            if (cateObject != null) {
                JSONArray subCates = cateObject.optJSONArray("cates");
                JSONArray newSubCates = new JSONArray();
                if (subCates != null && subCates.length() > 0) {
                    for (int j = 0; j < subCates.length(); j++) {
                        JSONObject subObject = subCates.optJSONObject(j);
                        if (subObject != null) {
                            String subName = subObject.optString("name");
                            if (subName.toLowerCase().contains(text.toLowerCase())
                                    || subName.toUpperCase().contains(text.toUpperCase())) {
                                newSubCates.put(subObject);
                            }
                        }
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject(cateObject.toString());
                    jsonObject.put("cates", newSubCates);
                    newSelectedCates.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return newSelectedCates;
    }

    /**
     * The left list shows the full category tree through CategoryAdapter, which reads
     * filteredCates.
     */
    protected void initLeftList() {
        leftListView = (ListView) findViewById(R.id.leftListView);
        leftAdapter = new CategoryAdapter(this);
        leftListView.setAdapter(leftAdapter);
    }

    /**
     * Request 1010 comes from the child group screens, which change the Selector. The left list
     * only needs redrawing, while the right list's data is rebuilt from scratch without the search
     * filter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1010) {
            if (leftAdapter != null) {
                Selector.getInstance().getSelecterList();
                leftAdapter.notifyDataSetChanged();
            }
            if (rightAdapter != null) {
                selectedCates = buildSelectedCates();
                filteredSelectedCates = filterSelectedCates(null);
                rightAdapter.notifyDataSetChanged();
            }
        }
        // Clearing the search box runs afterTextChanged, which refilters the visible list.
        // searchUsers is then reread so the footer shows the new results.
        if (requestCode == 10025 && resultCode == 10026) {
            searchText.setText("");
            searchUsers = Selector.getInstance().getSearchUser();
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back does not cancel: it returns the current picks exactly like the confirm button.
     */
    @Override
    public void onBtnBackClick(View view) {
        this.onRightTextClick(view);
    }

    /**
     * linkSchool is read before loadGroups, which chooses the request from it. groupsId is read
     * before the request is sent, and the search button reads it only when tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user);
        if (getIntent().getBooleanExtra("linkSchool", false)) {
            linkSchool = true;
        }
        searchUsers = Selector.getInstance().getSearchUser();
        initView();
        groupsId = getIntent().getIntExtra("groups_id", 0);
        loadGroups();
    }

    /**
     * Builds the result for the caller from the Selector's picks and the current identify tab,
     * then closes the screen.
     */
    public void onRightTextClick(View view) {
        ArrayList<Select> selects = Selector.getInstance().getSelecterList();
        JSONArray codes = new JSONArray();
        ArrayList<String> userIds = new ArrayList<String>();
        ArrayList<User> allListUser = Selector.getInstance().getUserList();
        int type = getIntent().getIntExtra("type", 0);
        int currentPosition = identifyTabBar.getCurrentPosition();
        Logger.log("" + currentPosition);
        int allCount = 0;
        for (Select select : selects) {
            // Removes, from the list returned by getUserList, users already covered by a fully
            // picked group, before that list is turned into userIds below.
            removeSelectedUsers(select, allListUser);
            // Unless the "type" extra is 1, allCount sums selectNum over the top-level picks. Tab
            // 0 counts all, tab 1 only userType 2 and tab 2 only userType 1; tab 3 adds nothing.
            // For picks of 3 (userType 2) and 4 (userType 1), tab 1 gives 3.
            if (type != 1) {
                int num = select.selectNum;
                if (num > 0) {
                    switch (currentPosition) {
                        case 0:
                            allCount += num;
                            break;
                        case 1:
                            if (select.userType == 2)
                                allCount += num;
                            break;
                        case 2:
                            if (select.userType == 1) {
                                allCount += num;
                            }
                            break;
                    }
                }
            }
        }
        // The remaining users follow the same tab rule as allCount, so tab 3 sends no user ids.
        for (User user : allListUser) {
            switch (currentPosition) {
                case 0:
                    userIds.add(user.userId + "");
                    break;
                case 1:
                    if (user.userType == 2) {
                        userIds.add(user.userId + "");
                    }
                    break;
                case 2:
                    if (user.userType == 1) {
                        userIds.add(user.userId + "");
                    }
                    break;
            }
        }
        // Codes are collected with the same tab index. collectSelectedIds also handles index 3,
        // keeping only userType 1.
        collectSelectedIds(codes, userIds, selects, currentPosition);

        // A final pass drops codes by their "type": tab 1 drops type 4 and tab 2 drops type 3.
        JSONArray cleanCodes = new JSONArray();
        for (int i = 0; i < codes.length(); i++) {
            if (currentPosition == 1 && codes.optJSONObject(i).optInt("type") == 4)
                continue;
            if (currentPosition == 2 && codes.optJSONObject(i).optInt("type") == 3)
                continue;
            cleanCodes.put(codes.optJSONObject(i));
        }
        Intent intent = new Intent();
        intent.putExtra("codes", cleanCodes.toString());
        intent.putStringArrayListExtra("userIds", userIds);
        intent.putExtra("groupMemberSelect", allCount);
        // Tab positions above 100 are reported as 0.
        if (identifyTabBar.getCurrentPosition() > 100) {
            intent.putExtra("identifyIndex", 0);
        } else {
            intent.putExtra("identifyIndex", identifyTabBar.getCurrentPosition());
        }
        // In school mode, also returns the ids of top-level picks that are fully selected (num ==
        // selectNum).
        if (linkSchool) {
            ArrayList<String> schoolIds = new ArrayList<String>();
            for (Select select : selects) {
                if (select.num == select.selectNum) {
                    schoolIds.add(select.id + "");
                }
            }
            intent.putExtra("schoolIds", schoolIds);
        }
        System.out.println("====userIds>" + userIds);
        System.out.println("====codes>" + cleanCodes);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The footer is added before setAdapter, which ListView requires on API levels below 19.
     */
    protected void initRightList() {
        rightListView = (ListView) findViewById(R.id.rightListView);
        rightAdapter = new GroupAdapter(this);
        rightListView.addFooterView(createFootView());
        rightListView.setAdapter(rightAdapter);
    }

    /**
     * Builds the two navigation tabs, which switch between the full left list and the selected
     * right list. The selected tab gets a left-end or right-end background for positions 0 and 1;
     * any further tab gets none.
     */
    protected void initNavTabs() {
        findViewById(R.id.navbar_tabbar).setVisibility(View.VISIBLE);
        tabNames = getResources().getStringArray(R.array.select_user_tabbar_name);
        navTabBar = (TabBarView) findViewById(R.id.navbar_tabbar);
        navTabBar.setBackgroundResource(R.drawable.navbar_tab_blue_select);
        navTabBar.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public View getView(int position, View convertView) {
                TextView view = (TextView) ((convertView == null) ? new TextView(SelectUserActivity.this)
                        : convertView);
                view.setBackgroundColor(Color.rgb(0x00, 0xC0, 0xCB));
                view.setBackgroundColor(0);
                view.setTextColor(Color.rgb(0x4A, 0x90, 0xE2));
                view.setGravity(Gravity.CENTER);
                view.setTextSize(15);
                view.setText(tabNames[position]);
                return view;
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                TextView view = null;
                if (convertView == null) {
                    view = new TextView(SelectUserActivity.this);
                } else {
                    view = (TextView) convertView;
                }
                view.setBackgroundColor(0);
                view.setTextColor(Color.WHITE);
                view.setGravity(Gravity.CENTER);
                view.setTextSize(15);
                view.setText(tabNames[position]);
                switch (position) {
                    case 0:
                        view.setBackgroundResource(R.drawable.bg_tabbar_blue_left);
                        break;

                    case 1:
                        view.setBackgroundResource(R.drawable.bg_tabbar_blue_right);
                        break;

                    default:
                        break;
                }
                return view;
            }

            @Override
            public int getCount() {
                return tabNames.length;
            }

            @Override
            public void onItemFocusChange(View v, boolean hasFocus) {

            }
        });
        final EditText searchEditText = (EditText) findViewById(R.id.search_text);
        navTabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int position) {
                // Tab 0 shows the left list, refilters it with the search text and re-enables the
                // identify tabs.
                switch (position) {
                    case 0:
                        leftListView.setVisibility(View.VISIBLE);
                        rightListView.setVisibility(View.GONE);
                        filteredCates = filterCates(searchEditText.getText().toString().trim());
                        leftAdapter.notifyDataSetChanged();
                        if (identifyTabBar != null)
                            identifyTabBar.setSelectAble(true);
                        break;
                    // Tab 1 rebuilds the selected data without a search filter, recomputes the
                    // left list's data by identify tab, shows the right list and locks the
                    // identify tabs.
                    case 1:
                        rightListView.setVisibility(View.VISIBLE);
                        leftListView.setVisibility(View.GONE);
                        selectedCates = buildSelectedCates();
                        filteredSelectedCates = filterSelectedCates(null);
                        if (getIntent().getBooleanExtra("linkSchool", false)) {
                            String text = ((EditText) findViewById(R.id.search_text)).getText().toString().trim();
                            filteredCates = filterCates(text);
                        } else {
                            // On this path identify tab 3 keeps user_type "1", tabs 1 and 2 keep
                            // "2", and any other tab keeps only categories with no user_type.
                            String userType = "";
                            switch (identifyTabBar.getCurrentPosition()) {
                                case 3:
                                    userType = "1";
                                    break;
                                case 1:
                                    userType = "2";
                                    break;
                                case 2:
                                    userType = "2";
                                    break;
                            }
                            filteredCates = getCatesByUserType(userType);
                        }
                        rightAdapter.notifyDataSetChanged();
                        if (identifyTabBar != null)
                            identifyTabBar.setSelectAble(false);
                        break;
                }
            }
        });
        // Opens on the full list at startup.
        navTabBar.selectPosition(0);
    }

    /**
     * Shows the loading dialog that onTaskResult dismisses. School mode requests school
     * departments; otherwise it requests the group layers for groupsId, sent as a string.
     */
    protected void loadGroups() {
        showLoadingDialog(DIALOG_LOADING);
        if (linkSchool) {
            TaskParams.getInstance(this).executeTask(TaskParams.buildSchoolDeptsParams(), this);
        } else {
            TaskParams.getInstance(this).executeTask(TaskParams.getGroupsLayersParams(groupsId + ""), this);
        }
    }

    /**
     * Left list adapter. Each row is a top-level category from filteredCates, with a header check
     * box and a nested UserListAdapter for its child groups.
     */
    class CategoryAdapter extends BaseListAdapter {

        final SelectUserActivity activity;

        CategoryAdapter(SelectUserActivity activity) {
            this.activity = activity;
        }

        /**
         * True only when every child has a Select whose selectNum equals num. An empty array gives
         * false because count stays 0; for 3 children with 2 fully picked it is also false.
         */
        public boolean allSelected(JSONArray subUsers) {
            int count = 0;
            for (int i = 0; i < subUsers.length(); i++) {
                JSONObject object = subUsers.optJSONObject(i);
                if (object != null) {
                    Select select = Selector.getInstance().getSelecterByid(null, object.optInt("id"), object.optInt("user_type"));
                    if (select != null) {
                        if (select.selectNum == select.num) {
                            count++;
                        }
                    }
                }
            }
            return count != 0 && count == subUsers.length();
        }

        /**
         * Applies a check or uncheck to one child group through the Selector. It then calls
         * removeUser with the object's own id when it has "cates", and with the found Select's id
         * otherwise.
         */
        public void updateCategory(JSONObject object, boolean isCheck) {
            Select select = Selector.getInstance().getSelecterByid(null, object.optInt("id"), object.optInt("user_type"));
            Selector.getInstance().updateListSelectNum(select, isCheck, object.optInt("user_type"));
            if (object.has("cates")) {
                Selector.getInstance().removeUser(object.optInt("id"), object.optInt("user_type"));
            } else {
                Selector.getInstance().removeUser(select.id, object.optInt("user_type"));
            }
        }

        @Override
        public int getCount() {
            return filteredCates == null ? 0 : filteredCates.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder = null;
            if (convertView == null) {
                holder = new CategoryViewHolder();
                convertView = View.inflate(activity, R.layout.item_select_member, null);
                holder.checkBox = (CustomFormCheckView) convertView.findViewById(R.id.formcheck);
                holder.categoryList = (StaticListView) convertView.findViewById(R.id.listView);
                holder.userAdapter = new UserListAdapter();
                holder.categoryList.setAdapter(holder.userAdapter);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }
            // Rows are bound by position, so a reused row gets a new check listener and a new user
            // list each time.
            JSONObject cateObj = filteredCates.optJSONObject(position);
            if (cateObj != null) {
                if (activity.linkSchool) {
                    holder.checkBox.setVisibility(View.GONE);
                    convertView.findViewById(R.id.driver_line).setVisibility(View.GONE);
                }
                holder.checkBox.setRightIconAndText(activity, 0, cateObj.optString("name"));
                holder.checkBox.setIsCheckListener(new CategoryCheckListener(this, cateObj));
                JSONArray subUsers = cateObj.optJSONArray("cates");
                // The header box shows checked only when all children are fully picked.
                holder.checkBox.setCheck(allSelected(subUsers));
                holder.userAdapter.setUsers(subUsers);
                holder.userAdapter.notifyDataSetChanged();
            }
            return convertView;
        }

        class UserListAdapter extends BaseListAdapter {

            JSONArray users;

            public void setUsers(JSONArray users) {
                this.users = users;
            }

            @Override
            public int getCount() {
                return users == null ? 0 : users.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_user_list_content, null);
                }
                final JSONObject object = users.optJSONObject(position);
                if (object != null) {
                    final CustomFormCheckView checkView = (CustomFormCheckView) convertView
                            .findViewById(R.id.formcheck);
                    // A child with no Select yet counts as unchecked and shows 0 of 0 on its count
                    // bar.
                    final Select select = Selector.getInstance().getSelecterByid(null, object.optInt("id"), object.optInt("user_type"));
                    checkView.setRightIconAndText(activity, 0, object.optString("name"));
                    final boolean isChecked = (select != null && select.selectNum == select.num);
                    checkView.setCheck(isChecked);
                    checkView.setIsCheckListener(new UserCheckListener(CategoryAdapter.this, object));
                    CustomSelectCountBar countBar = (CustomSelectCountBar) convertView
                            .findViewById(R.id.select_bar);
                    // For nested groups the bar shows how many child groups have picks against
                    // num. For leaf groups it shows selectNum against num.
                    if (object.has("cates")) {
                        countBar.updateState(activity, activity.countSelectedChildren(select), select != null ? select.num : 0);
                    } else {
                        countBar.updateState(activity, select == null ? 0 : select.selectNum, select != null ? select.num : 0);
                    }
                    if (activity.linkSchool) {
                        convertView.findViewById(R.id.select_bar).setVisibility(View.INVISIBLE);
                        convertView.findViewById(R.id.right_arrow).setVisibility(View.INVISIBLE);
                        convertView.findViewById(R.id.select_bar).setVisibility(View.INVISIBLE);
                    }
                    // The click listener stores the opposite of the state shown when the row was
                    // bound; in school mode a click applies that value.
                    convertView.setOnClickListener(new UserClickListener(CategoryAdapter.this, object, !isChecked));
                }
                return convertView;
            }

        }

        class CategoryViewHolder {
            CustomFormCheckView checkBox;
            StaticListView categoryList;
            UserListAdapter userAdapter;

        }

    }

    /**
     * Right list adapter with the same two-level layout as CategoryAdapter, built from
     * filteredSelectedCates. Its header box has no icon, so each header acts only as a label.
     */
    class GroupAdapter extends BaseListAdapter {

        final SelectUserActivity activity;

        GroupAdapter(SelectUserActivity activity) {
            this.activity = activity;
        }

        /**
         * Same as updateCategory except removeUser runs only for nested groups.
         */
        public void updateGroup(JSONObject object, boolean isCheck) {
            Select select = Selector.getInstance().getSelecterByid(null, object.optInt("id"), object.optInt("user_type"));
            Selector.getInstance().updateListSelectNum(select, isCheck, object.optInt("user_type"));
            if (object.has("cates")) {
                Selector.getInstance().removeUser(object.optInt("id"), object.optInt("user_type"));
            }
        }

        @Override
        public int getCount() {
            return filteredSelectedCates == null ? 0 : filteredSelectedCates.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupViewHolder holder = null;
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = View.inflate(activity, R.layout.item_select_member, null);
                holder.checkBox = (CustomFormCheckView) convertView.findViewById(R.id.formcheck);
                holder.memberList = (StaticListView) convertView.findViewById(R.id.listView);
                holder.memberAdapter = new MemberAdapter();
                holder.memberList.setAdapter(holder.memberAdapter);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            JSONObject groupObject = filteredSelectedCates.optJSONObject(position);
            if (groupObject != null) {
                if (activity.linkSchool) {
                    holder.checkBox.setVisibility(View.GONE);
                    convertView.findViewById(R.id.driver_line).setVisibility(View.GONE);
                }
                holder.checkBox.setLeftIconVisibility(View.GONE);
                JSONArray subGroups = groupObject.optJSONArray("cates");
                holder.checkBox.setRightIconAndText(activity, 0, groupObject.optString("name"));
                holder.memberAdapter.setMembers(subGroups);
                holder.memberAdapter.notifyDataSetChanged();
            }
            return convertView;
        }

        class MemberAdapter extends BaseListAdapter {

            JSONArray members;

            public void setMembers(JSONArray members) {
                this.members = members;
            }

            @Override
            public int getCount() {
                return members == null ? 0 : members.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_user_list_content, null);
                }
                JSONObject object = members.optJSONObject(position);
                if (object != null) {
                    final CustomFormCheckView checkView = (CustomFormCheckView) convertView
                            .findViewById(R.id.formcheck);
                    Select select = Selector.getInstance().getSelecterByid(null, object.optInt("id"), object.optInt("user_type"));
                    // Unlike the left list, a Select is expected to exist for every row here,
                    // since buildSelectedCates only keeps children it matched in the Selector.
                    final boolean isChecked = (select.selectNum == select.num);
                    checkView.setCheck(isChecked);
                    checkView.setRightIconAndText(activity, 0, object.optString("name"));
                    checkView.setIsCheckListener(new MemberCheckListener(GroupAdapter.this, object));
                    CustomSelectCountBar countBar = (CustomSelectCountBar) convertView
                            .findViewById(R.id.select_bar);
                    if (object.has("cates")) {
                        countBar.updateState(activity, countSelectedChildren(select), select.num);
                    } else {
                        countBar.updateState(activity, select.selectNum, select.num);
                    }
                    if (activity.linkSchool) {
                        convertView.findViewById(R.id.select_bar).setVisibility(View.INVISIBLE);
                        convertView.findViewById(R.id.right_arrow).setVisibility(View.INVISIBLE);
                        convertView.findViewById(R.id.select_bar).setVisibility(View.INVISIBLE);
                    }
                    convertView.setOnClickListener(new MemberClickListener(GroupAdapter.this, object, !isChecked));
                }
                return convertView;
            }

            /**
             * Counts child groups with any picks, like the activity's method of the same name, but
             * with no null checks.
             */
            public int countSelectedChildren(Select select) {
                int num = 0;
                for (Select s : select.cates) {
                    if (s.selectNum != 0)
                        num++;
                }
                return num;
            }

        }

        class GroupViewHolder {

            CustomFormCheckView checkBox;

            StaticListView memberList;

            MemberAdapter memberAdapter;

        }

    }

    /**
     * The header box applies isCheck to each direct child's Select through updateListSelectNum.
     * Unlike updateCategory it calls no removeUser. The left list is then redrawn so child rows
     * and the header state are read again.
     */
    class CategoryCheckListener implements CustomFormCheckView.OnCheckListener {

        final CategoryAdapter categoryAdapter;

        final JSONObject category;


        CategoryCheckListener(CategoryAdapter categoryAdapter, JSONObject category) {
            this.categoryAdapter = categoryAdapter;
            this.category = category;
        }

        @Override
        public void onCheckChanged(boolean isCheck) {
            JSONArray subUsers = category.optJSONArray("cates");
            if (subUsers != null && subUsers.length() > 0) {
                for (int i = 0; i < subUsers.length(); i++) {
                    JSONObject object = subUsers.optJSONObject(i);
                    if (object != null) {
                        Select select = Selector.getInstance().getSelecterByid(null, object.optInt("id"), object.optInt("user_type"));
                        Selector.getInstance().updateListSelectNum(select, isCheck, object.optInt("user_type"));
                    }
                }
            }
            leftAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Each change goes through updateCategory and then redraws the left list so counts and the
     * header state stay consistent.
     */
    class UserCheckListener implements CustomFormCheckView.OnCheckListener {

        final CategoryAdapter categoryAdapter;

        final JSONObject user;

        UserCheckListener(CategoryAdapter categoryAdapter, JSONObject user) {
            this.categoryAdapter = categoryAdapter;
            this.user = user;
        }

        @Override
        public void onCheckChanged(boolean isCheck) {
            categoryAdapter.updateCategory(user, isCheck);
            leftAdapter.notifyDataSetChanged();
        }

    }

    /**
     * In school mode a click applies the stored check value directly. Otherwise nested groups open
     * GroupsLayersActivity with the whole JSON object, and leaf groups open SelectMembersActivity
     * with the id and user_type. Both forward the "type" extra and use request code 1010 so the
     * lists refresh on return.
     */
    class UserClickListener implements View.OnClickListener {

        final CategoryAdapter categoryAdapter;

        final JSONObject user;

        final boolean checked;

        UserClickListener(CategoryAdapter categoryAdapter, JSONObject user, boolean checked) {
            this.categoryAdapter = categoryAdapter;
            this.user = user;
            this.checked = checked;
        }

        @Override
        public void onClick(View v) {
            if (categoryAdapter.activity.linkSchool) {
                categoryAdapter.updateCategory(user, checked);
                leftAdapter.notifyDataSetChanged();
            } else {
                if (user.has("cates")) {
                    Intent intent = new Intent(categoryAdapter.activity, GroupsLayersActivity.class);
                    intent.putExtra("title", user.optString("name"));
                    intent.putExtra("cates", user.toString());
                    intent.putExtra("type", categoryAdapter.activity.getIntent().getIntExtra("type", 0));
                    categoryAdapter.activity.startActivityForResult(intent, 1010);
                } else {
                    Intent intent = new Intent(categoryAdapter.activity, SelectMembersActivity.class);
                    intent.putExtra("title", user.optString("name"));
                    intent.putExtra("groups_id", user.optInt("id"));
                    intent.putExtra("type", categoryAdapter.activity.getIntent().getIntExtra("type", 0));
                    intent.putExtra("userType", user.optInt("user_type"));
                    categoryAdapter.activity.startActivityForResult(intent, 1010);
                }
            }
        }

    }

    /**
     * Right-list counterpart of UserCheckListener, routed through updateGroup and redrawing the
     * right list.
     */
    class MemberCheckListener implements CustomFormCheckView.OnCheckListener {

        final GroupAdapter groupAdapter;

        final JSONObject member;

        MemberCheckListener(GroupAdapter groupAdapter, JSONObject member) {
            this.groupAdapter = groupAdapter;
            this.member = member;
        }

        @Override
        public void onCheckChanged(boolean isCheck) {
            groupAdapter.updateGroup(member, isCheck);
            rightAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Right-list counterpart of UserClickListener, with the same school-mode toggle and the same
     * child screens on request code 1010.
     */
    class MemberClickListener implements View.OnClickListener {

        final GroupAdapter groupAdapter;

        final JSONObject member;

        final boolean checked;

        MemberClickListener(GroupAdapter groupAdapter, JSONObject member, boolean checked) {
            this.groupAdapter = groupAdapter;
            this.member = member;
            this.checked = checked;
        }

        @Override
        public void onClick(View v) {
            if (groupAdapter.activity.linkSchool) {
                groupAdapter.updateGroup(member, checked);
                rightAdapter.notifyDataSetChanged();
            } else {
                if (member.has("cates")) {
                    Intent intent = new Intent(groupAdapter.activity, GroupsLayersActivity.class);
                    intent.putExtra("title", member.optString("name"));
                    intent.putExtra("cates", member.toString());
                    intent.putExtra("type", groupAdapter.activity.getIntent().getIntExtra("type", 0));
                    groupAdapter.activity.startActivityForResult(intent, 1010);
                } else {
                    Intent intent = new Intent(groupAdapter.activity, SelectMembersActivity.class);
                    intent.putExtra("title", member.optString("name"));
                    intent.putExtra("groups_id", member.optInt("id"));
                    intent.putExtra("type", groupAdapter.activity.getIntent().getIntExtra("type", 0));
                    intent.putExtra("userType", member.optInt("user_type"));
                    groupAdapter.activity.startActivityForResult(intent, 1010);
                }
            }
        }

    }

    /**
     * Short-lived tip bubble shown under an identify tab. Each call creates a new window that
     * dismisses itself.
     */
    class TipPopup {

        PopupWindow tipWindow;

        Context context;

        public TipPopup(Context context) {
            this.context = context;
        }

        private void showTipBubble(View anchor, String text) {
            TextView textView = new TextView(context);
            textView.setTextSize(12);
            textView.setText(text);
            textView.setTextColor(Color.BLACK);
            textView.setBackgroundResource(R.drawable.bubble_im);
            textView.setPadding(DensityUtils.dipToPx(context, 10), DensityUtils.dipToPx(context, 15),
                    DensityUtils.dipToPx(context, 10), DensityUtils.dipToPx(context, 10));
            int popupWidth = DensityUtils.dipToPx(context, 100);
            tipWindow = new PopupWindow(textView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            tipWindow.setFocusable(true);
            tipWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            tipWindow.setOutsideTouchable(true);
            // The x offset centers the 100dp bubble under the anchor: anchor width / 2 minus half
            // the bubble width. With a 200px anchor and a 300px bubble that is 100 - 150 = -50px.
            tipWindow.showAsDropDown(anchor, -popupWidth / 2 + anchor.getWidth() / 2, 0);
            // The Handler is bound to the calling thread's looper, so the window is dismissed on
            // that thread about 2 seconds later, unless a tap outside has closed it first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tipWindow.dismiss();
                }
            }, 2000L);
        }

    }

}
