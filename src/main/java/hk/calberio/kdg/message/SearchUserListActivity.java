/*
 * Searches the members of a group by a name passed in the intent and lets the user tick any of
 * them. The ticks are merged with users picked earlier and returned through the shared Selector.
 * onCreate loads the earlier picks from Selector into selectedUserMap, keyed by "userid", and then
 * starts the search. onTaskResult appends the returned members and refreshes the list, and ticking
 * or tapping a row adds or removes that user in the map. confirmSelection writes every map value
 * back to Selector before closing with result code 10026.
 */
package hk.calberio.kdg.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.Selector;
import hk.calberio.kdg.widget.CustomFormCheckView;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUserListActivity extends BaseActivity {

    private ListView listView;
    private BaseAdapter adapter;
    private JSONArray userArray;

    private String searchName;
    /**
     * Users picked before this screen opened, read from Selector.
     */
    private JSONArray selectedUsers;
    /**
     * Current picks keyed by "userid". Picking an id again replaces the stored object, so each id
     * is returned once.
     */
    private HashMap<String, Object> selectedUserMap;
    /**
     * Ids of the earlier picks only; users ticked on this screen are not added here.
     */
    private ArrayList<String>selectedUserIds;
    /**
     * Read from the "groups_id" extra with 0 when it is absent, and sent to the search as a
     * string.
     */
    private int groupsId;

    /**
     * An empty name skips the request, leaving the list empty and showing no loading dialog.
     */
    private void searchUsers() {
        if (!searchName.equals("")) {
            showLoadingDialog(DIALOG_LOADING);
            TaskParams.getInstance(this).executeTask(TaskParams.buildSearchGroupsMembersParams(groupsId+ "", "y", searchName), this);
        }
    }

    /**
     * members is created here, before the first request, so that getCount and the result handler
     * always have an array to read and append to.
     */
    private void initView() {
        members = new JSONArray();
        listView = (ListView) findViewById(R.id.userListView);
        adapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return members == null ? 0 : members.length();
            }

            class ViewHolder {
                CustomFormCheckView checkBox;
                TextView rightText;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = View.inflate(SearchUserListActivity.this, R.layout.item_search_user_list, null);
                    holder.checkBox = (CustomFormCheckView) convertView.findViewById(R.id.formcheck);
                    holder.rightText = (TextView) convertView.findViewById(R.id.tv_right_text);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final JSONObject user = members.optJSONObject(position);
                if (user != null) {
                    holder.checkBox.setRightIconAndText(SearchUserListActivity.this, 0, user.optString("name"));

                    // Users whose is_free is "1" are shown disabled with the free-version label.
                    // Other rows are set back to enabled because a reused view keeps the state it
                    // was given before.
                    if (user.optString("is_free").equals("1")) {
                        holder.checkBox.setClickEnable(false);
                        convertView.setClickable(false);
                        convertView.setEnabled(false);
                        holder.rightText.findViewById(R.id.tv_right_text).setVisibility(View.VISIBLE);
                        ((TextView)holder.rightText.findViewById(R.id.tv_right_text)).setText(R.string.free_version);
                    } else {
                        holder.checkBox.setClickEnable(true);
                        convertView.setClickable(true);
                        convertView.setEnabled(true);
                        holder.rightText.findViewById(R.id.tv_right_text).setVisibility(View.GONE);
                    }

                    // The checkbox listener and the row tap both update the map. The row tap flips
                    // the box itself before updating.
                    holder.checkBox.setIsCheckListener(new CustomFormCheckView.OnCheckListener() {
                        @Override
                        public void onCheckChanged(boolean b) {
                            if (b) {
                                selectedUserMap.put(user.optString("userid"), user);
                            } else {
                                selectedUserMap.remove(user.optString("userid"));
                            }
                            notifyDataSetChanged();
                        }
                    });
                    final ViewHolder holder2 = holder;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean b = !holder2.checkBox.isChecked();
                            holder2.checkBox.setCheck(b);
                            if (b) {
                                selectedUserMap.put(user.optString("userid"), user);
                            } else {
                                selectedUserMap.remove(user.optString("userid"));
                            }
                            notifyDataSetChanged();
                        }
                    });
                    // The box is first set from map membership. JSONObject.equals compares
                    // references, so in the checks below a user ticked on this screen matches its
                    // own stored object, while an earlier pick matches through selectedUserIds.
                    holder.checkBox.setCheck(selectedUserMap.containsKey(user.optString("userid")));
                    if (!selectedUserMap.isEmpty()) {
                        if (selectedUserMap.get(user.optString("userid")) != null) {
                            if (selectedUserIds != null && selectedUserIds.size() > 0) {
                                if (((JSONObject)selectedUserMap.get(user.optString("userid"))).equals(user)
                                        || selectedUserIds.contains(user.optString("userid"))) {
                                    holder.checkBox.setCheck(true);
                                } else {
                                    holder.checkBox.setCheck(false);
                                }
                            }


                        }
                    }
                }

                return convertView;
            }
        };

        listView.setAdapter(adapter);
    }

    /**
     * Entries come out in HashMap order, not in the order they were picked. The intent carries no
     * extras, so the picks travel only through Selector.
     */
    public void confirmSelection() {
        Intent data = new Intent();
        JSONArray array = new JSONArray();
        for (String userId : selectedUserMap.keySet()) {
            array.put(selectedUserMap.get(userId));
        }
        Selector.getInstance().setSearchUser(array);
        setResult(10026, data);
        finish();
    }
    /**
     * Collects the search results. Each successful response is appended to the earlier entries
     * rather than replacing them.
     */
    private JSONArray members;
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object object) {
        super.onTaskResult(taskType, object);
        removeDialog(DIALOG_LOADING);
        // A null result or a response without "members" shows the no-result view. An empty
        // "members" array just leaves the list empty.
        if (object == null) {
            findViewById(R.id.ll_no_result).setVisibility(View.VISIBLE);
            return;
        }
        if (object instanceof Error) {
            showMsgDialog(((Error) object).getMessage(), null, null);
            return;
        }
        JSONObject result = null;
        if (object instanceof JSONObject) {
            result = (JSONObject) object;
        }

        switch (taskType) {
            case TaskType_SearchGroupsMembers:
                if (result != null && result.has("members")) {
                    JSONArray array = result.optJSONArray("members");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object1 = array.optJSONObject(i);
                        // Entries that are not JSON objects are skipped.
                        if (object1 == null) {
                            continue;
                        }
                        members.put(object1);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    findViewById(R.id.ll_no_result).setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user_list);
        ((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.select_user_list);
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.rgb(74, 144, 226));
        TextView right = (TextView) findViewById(R.id.navbar_top_right_text);
        right.setText(getString(R.string.confirm));
        right.setTextColor(Color.rgb(74, 144, 226));
        // Back also returns 10026 but leaves Selector untouched, so the earlier picks stay as they
        // were.
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(10026);
                finish();
            }
        });

        // The adapter reads selectedUserMap only when it binds rows. With members empty, getCount
        // is 0 until results arrive, which is after the map is created below.
        initView();
        selectedUserMap = new HashMap<>();
        selectedUserIds = new ArrayList<>();
        searchName = getIntent().getStringExtra("searchName");
        groupsId = getIntent().getIntExtra("groups_id", 0);
        selectedUsers = Selector.getInstance().getSearchUser();
        if (selectedUsers != null && selectedUsers.length() > 0) {
            // Each earlier pick goes into both the id list and the map.
            for (int i = 0; i< selectedUsers.length(); i++) {
                JSONObject object = selectedUsers.optJSONObject(i);
                selectedUserIds.add(object.optString("userid"));
                selectedUserMap.put(object.optString("userid"), object);
            }
        }
        searchUsers();
    }

    public void onRightTextClick(View v) {
        confirmSelection();
    }
}
