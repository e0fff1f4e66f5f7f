/*
 * Shows one group, received as a JSON string in the "cates" extra, as a single top row with its
 * child entries listed beneath it, each with a checkbox and a count bar. The search box narrows
 * the children by a case-insensitive name match through filterCates, which swaps currentCates (the
 * array the outer adapter reads) while rootCates keeps the full tree. Selection state lives in
 * Select objects obtained from Selector. Ticking a child sets its selectNum, then
 * updateSelectedCount recounts the group and posts its id to the check-change listener. Tapping a
 * child opens either another instance of this activity or SelectMembersActivity, and the list is
 * redrawn when that screen returns RESULT_OK.
 */
package hk.calberio.kdg.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.widget.StaticListView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.Select;
import hk.calberio.kdg.bean.Selector;
import hk.calberio.kdg.widget.CustomFormCheckView;
import hk.calberio.kdg.widget.CustomSelectCountBar;
import hk.beldelix.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsLayersActivity extends BaseActivity {

    /**
     * rootCates is a one-element array holding the group passed in and is never filtered;
     * currentCates is either that same array or a filtered copy from filterCates.
     */
    private JSONArray rootCates;
    private JSONArray currentCates;

    /**
     * Returns null when no group is loaded, and rootCates itself for a null or empty keyword.
     * Otherwise it returns a one-element array whose object copies the root with "cates" replaced
     * by the matching children, for example children "Alice" and "Bob" with keyword "al" give
     * cates [Alice]. A root without a "cates" key yields an empty array, so the list shows no
     * rows.
     */
    protected JSONArray filterCates(String keyword) {
        if (rootCates == null || rootCates.length() == 0) return null;
        if (keyword == null || keyword.equalsIgnoreCase("")) return rootCates;

        JSONArray result = new JSONArray();

        JSONObject root = rootCates.optJSONObject(0);

        if (root != null) { // 二级群组
            if (root.has("cates")) {
                JSONArray cates = root.optJSONArray("cates");
                JSONArray matches = new JSONArray();
                if (cates != null && cates.length() > 0) { //找出当前群组下的所有用户
                    for (int i = 0; i < cates.length(); i++) {
                        JSONObject cate = cates.optJSONObject(i);
                        String name = cate.optString("name");
                        // Both sides are lowered and raised before comparing, so a match does not
                        // depend on the case of either the name or the keyword; a missing name
                        // reads as "" and never matches a non-empty keyword.
                        if (name.toLowerCase().contains(keyword.toLowerCase()) || //符合条件
                                name.toUpperCase().contains(keyword.toUpperCase())
                        ) {
                            matches.put(cate);
                        }
                    }
                }
                try {
                    // The copy is made through toString so that rootCates keeps every child.
                    // Putting the reduced "cates" into root itself would lose the unmatched children
                    // for later searches.
                    JSONObject rootCopy = new JSONObject(root.toString());
                    rootCopy.put("cates", matches);
                    result.put(rootCopy);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Selection record for the displayed group, resolved in onCreate with no parent; its cates are
     * the child records read by the listener and by updateSelectedCount.
     */
    private Select rootSelect;

    private BaseListAdapter adapter;
    private hk.calberio.kdg.bean.Selector.CheckChangeListener checkChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user);

        // The listener is kept in a field so that onDestroy can remove this same object. It
        // recounts only when the changed id belongs to one of rootSelect's children, so an id
        // posted from a child group screen makes this screen recount as well.
        Selector.getInstance().setCheckChangeListener(checkChangeListener = new Selector.CheckChangeListener() {
            @Override
            public void check(int id) { // 有用户或者组 id 被选中或者删除
                //判断發生變動的群組id是否是自己群組內的
                boolean isInclude = false;
                for (Select s : rootSelect.cates) {
                    if (s.id == id) {
                        isInclude = true;
                    }
                }
                if (isInclude) {
                    updateSelectedCount();
                }
            }
        });

        try {
            // The extra holds one group object; wrapping it in a one-element array lets
            // filterCates and the outer list treat it as a single row.
            JSONObject o = new JSONObject(getIntent().getStringExtra("cates"));
            rootSelect = Selector.getInstance().getSelecterByid(
                    null, o.optInt("id"), o.optInt("user_type"));
            rootCates = new JSONArray();
            rootCates.put(o);
            // Starts as the same array instance, so the unfiltered list shows the whole group.
            currentCates = rootCates; // 初始化
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after rootSelect is set, because the adapter's getView reads it.
        initView();

    }

    public void initView() {
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("title"));
        TextView leftText = ((TextView) findViewById(R.id.navbar_top_left_text));
        leftText.setTextColor(Color.rgb(74, 144, 226));
        leftText.setText(getString(R.string.select_user_list));
        final EditText searchEdit = (EditText) findViewById(R.id.search_text);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // search_layout is visible only while the box is empty. The filter gets trimmed
                // text, so "  " hides the layout but still lists every child.
                String keyword = searchEdit.getText().toString();
                if (keyword.length() == 0) {
                    findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_layout).setVisibility(View.GONE);
                }
                currentCates = filterCates(keyword.trim());
                adapter.notifyDataSetChanged();
            }
        });
        final ListView leftListView = (ListView) findViewById(R.id.leftListView);
        // The outer adapter makes one row per entry of currentCates, normally one. Each row embeds
        // a StaticListView with its own UserListAdapter for the children.
        adapter = new BaseListAdapter() {

            @Override
            public int getCount() {
                return currentCates == null ? 0 : currentCates.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = View.inflate(GroupsLayersActivity.this, R.layout.item_select_member, null);
                    holder.checkView = (CustomFormCheckView) convertView.findViewById(R.id.formcheck);
                    holder.innerList = (StaticListView) convertView.findViewById(R.id.listView);
                    holder.innerAdapter = new UserListAdapter();
                    holder.innerList.setAdapter(holder.innerAdapter);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final JSONObject cate = currentCates.optJSONObject(position);

                if (cate == null) return convertView;

                // The group row shows as checked only when selectNum equals num, where selectNum
                // is the count of fully selected children kept by updateSelectedCount.
                holder.checkView.setCheck(rootSelect.selectNum == rootSelect.num);
                holder.checkView.setRightIconAndText(GroupsLayersActivity.this, 0, cate.optString("name"));
                // A new listener is attached on each bind because the row view may be recycled.
                // Toggling hands rootSelect and the row's user_type to updateListSelectNum, then
                // redraws so the child checkboxes follow.
                holder.checkView.setIsCheckListener(new CustomFormCheckView.OnCheckListener() {
                    @Override
                    public void onCheckChanged(boolean isCheck) {
                        Selector.getInstance().updateListSelectNum(rootSelect, isCheck, cate.optInt("user_type"));
                        adapter.notifyDataSetChanged();
                    }
                });
                // A row without "cates" passes null, which gives the inner list zero items.
                holder.innerAdapter.setItems(cate.optJSONArray("cates"));
                holder.innerAdapter.notifyDataSetChanged();

                return convertView;
            }

            class ViewHolder {
                CustomFormCheckView checkView;
                StaticListView innerList;
                UserListAdapter innerAdapter;
            }

            class UserListAdapter extends BaseListAdapter {
                JSONArray items;

                public void setItems(JSONArray array) {
                    items = array;
                }

                @Override
                public int getCount() {
                    return items == null ? 0 : items.length();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = View.inflate(GroupsLayersActivity.this, R.layout.item_user_list_content, null);
                    }
                    final JSONObject object = items.optJSONObject(position);
                    final Select member = Selector.getInstance().getSelecterByid(rootSelect, object.optInt("id"), object.optInt("user_type"));
                    final CustomFormCheckView checkView = (CustomFormCheckView) convertView.findViewById(R.id.formcheck);
                    // Selection is all-or-nothing per child: it counts as checked only when
                    // selectNum has reached num.
                    checkView.setCheck(member.selectNum == member.num);
                    checkView.setRightIconAndText(GroupsLayersActivity.this, 0, object.optString("name"));
                    checkView.setIsCheckListener(new CustomFormCheckView.OnCheckListener() {
                        @Override
                        public void onCheckChanged(boolean isCheck) {
                            // For example, with num 12 checking sets selectNum to 12 and
                            // unchecking sets it to 0; the recount and redraw then update the
                            // group checkbox.
                            member.selectNum = isCheck ? member.num : 0;
                            updateSelectedCount();
                            adapter.notifyDataSetChanged();
                        }
                    });

                    final CustomSelectCountBar countBar = (CustomSelectCountBar) convertView.findViewById(R.id.select_bar);
                    // The bar is given the selected and total counts of this child.
                    countBar.updateState(GroupsLayersActivity.this, member.selectNum, member.num);

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The presence of "cates" decides the target: a child with sub-entries
                            // reopens this activity with its own JSON, and any other child opens
                            // SelectMembersActivity with its id and user_type. Both forward "type"
                            // (default 0) and use request code 1010, which onActivityResult
                            // matches.
                            if (object.has("cates")) {
                                Intent i = new Intent(GroupsLayersActivity.this, GroupsLayersActivity.class);
                                i.putExtra("title", object.optString("name"));
                                i.putExtra("cates", object.toString());
                                i.putExtra("type", getIntent().getIntExtra("type", 0));
                                startActivityForResult(i, 1010);
                            } else {
                                Intent it = new Intent(GroupsLayersActivity.this, SelectMembersActivity.class);
                                it.putExtra("title", object.optString("name"));
                                it.putExtra("groups_id", object.optInt("id"));
                                it.putExtra("type", getIntent().getIntExtra("type", 0));
                                it.putExtra("userType", object.optInt("user_type"));
                                startActivityForResult(it, 1010);
                            }
                        }
                    });
                    return convertView;
                }
            }
        };
        leftListView.setAdapter(adapter);
    }

    @Override
    public void onBtnBackClick(View view) {
        finishWithResult();
    }

    public void onLeftTextClick(View view) {
        finishWithResult();
    }

    /**
     * The result intent carries no extras; selections stay in the Select objects, so the caller
     * only learns RESULT_OK.
     */
    public void finishWithResult() {
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * A redraw after request 1010 picks up selections changed on the child screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (resultCode == RESULT_CANCELED) {
            } else {
                if (requestCode == 1010) {
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // 更新该群组的选中人数, 同时可能递归更新父定组
    protected void updateSelectedCount() {
        // Counts the children whose selectNum equals num, for example (5/5), (0/4) and (2/2) give
        // 2. A child with num 0 and selectNum 0 also counts.
        int mySelect = 0;
        for (Select s : rootSelect.cates) {
            if (s.selectNum == s.num) mySelect++;
        }
        rootSelect.selectNum = mySelect;
        // Posts this group's id, so a listener whose group contains this id recounts too.
        Selector.getInstance().sendCheckChangeMsg(rootSelect.id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener keeps check messages from reaching this activity after it is
        // destroyed.
        Selector.getInstance().removeCheckChangeListener(checkChangeListener);
    }
}
