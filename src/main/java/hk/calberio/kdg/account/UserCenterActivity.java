/*
 * Shows the signed-in user's profile as a pull-to-refresh list. A header view holds the avatar,
 * name, class and level, and the rows below it are built from a user-info request. onCreate builds
 * the list, wraps it in a ChangeTopView, makes that the content view and sends the request. The
 * reply comes back through onTaskResult, which rebuilds the shared cells array from the response's
 * base and expand parts, rebinds the header and refreshes the adapter. Each row is a JSONObject
 * whose cellType value picks both its layout and how CellViewHolder fills it, and scrolling
 * switches the navigation bar between a transparent and a tinted look.
 */
package hk.calberio.kdg.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.widget.gridpassword.DisplayUtils;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.message.AddNewActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ChangeTopView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity {

    /**
     * Created in code rather than inflated, then handed to the top view as its content.
     */
    private ListView listView;
    /**
     * Inflated once, added as the list header and filled by bindHeader from the session user.
     */
    private RelativeLayout headerView;
    private BaseAdapter adapter;
    private ChangeTopView topBar;
    /**
     * Flat list of row objects in display order. The adapter reads it directly, so any rebuild
     * must be followed by notifyDataSetChanged.
     */
    private JSONArray cells;
    /**
     * The base object of the last user-info response, which buildInfoCells turns into profile
     * rows.
     */
    private JSONObject userInfo;

    /**
     * Must run before initTopBar, which hands listView to the top view. The adapter's positions
     * index cells only; the header view added here sits outside that index.
     */
    private void initList() {
        headerView = (RelativeLayout) View.inflate(UserCenterActivity.this, R.layout.listcell_usercenter_header, null);
        listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.parseColor("#EDEDED"));
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        listView.addHeaderView(headerView);
        listView.setAdapter(adapter = new BaseListAdapter() {

            @Override
            public int getViewTypeCount() {
                // Row types run from 1 to 3, so a count of 4 keeps every type id below the count,
                // as ListView requires.
                return 4;
            }

            @Override
            public int getItemViewType(int position) {
                // With no rows, or with a position past the end (as when getView asks about the
                // row after the last one), the answer is TYPE_HEADER, which hides the preceding
                // row's divider.
                if (cells == null || cells.length() <= 0) {
                    return 1;
                }
                if (position >= cells.length()) {
                    return 1;
                }
                JSONObject cell = cells.optJSONObject(position);
                if (cell != null) {
                    return cell.optInt(CellViewHolder.CELL_TYPE_KEY);
                }
                return 1;
            }

            @Override
            public int getCount() {
                return cells == null ? 0 : cells.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject cell = cells.optJSONObject(position);
                if (cell != null) {
                    int viewType = cell.optInt(CellViewHolder.CELL_TYPE_KEY);
                    // Only a missing view is inflated, because ListView passes back a recycled
                    // view of the same type. Item rows and empty rows share the content layout but
                    // have different type ids, so each reuses only its own kind.
                    if (convertView == null) {
                        switch (viewType) {
                            case CellViewHolder.TYPE_HEADER:
                                convertView = new CellViewHolder(UserCenterActivity.this, R.layout.listcell_usercenter_category).getItemView();
                                break;
                            case CellViewHolder.TYPE_ITEM:
                            case CellViewHolder.TYPE_EMPTY:
                                convertView = new CellViewHolder(UserCenterActivity.this, R.layout.listcell_usercenter_content).getItemView();
                                break;
                        }
                    }
                    // The holder is read back from the view's tag, which is how a recycled row
                    // finds the holder it was built with.
                    CellViewHolder viewHolder = (CellViewHolder) convertView.getTag();
                    // The type of the following row decides whether the divider is shown
                    viewHolder.bind(cell, getItemViewType(position + 1));
                }

                return convertView;
            }
        });

    }

    /**
     * Appends the profile section: one header row, then six item rows for name, gender, birthday,
     * age, phone and email. It appends rather than replaces, so onTaskResult clears cells first.
     * With no userInfo nothing is added.
     */
    protected void buildInfoCells() {

        if (userInfo == null) {
            return;
        }
        if (cells == null) {
            cells = new JSONArray();
        }
        JSONObject header = new JSONObject();
        JSONObject name = new JSONObject();
        JSONObject sex = new JSONObject();
        JSONObject birth = new JSONObject();
        JSONObject age = new JSONObject();
        JSONObject mail = new JSONObject();
        JSONObject phone = new JSONObject();
        JSONObject about = new JSONObject();
        // JSONObject.put throws only for a null key or a non-finite number, and neither occurs
        // with these literal keys and values, so the handlers only log.
        try {
            header.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_HEADER);
            header.put("key", getString(R.string.user_center_title1));
            header.put("value", "");
            // edit set to true makes the header's right-hand text ignore clicks in
            // CellViewHolder.bind.
            header.put("edit", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cells.put(header);

        try {
            name.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_ITEM);
            name.put("name", getString(R.string.user_center_fullname));
            name.put("value", userInfo.optString("name_zh"));
            sex.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_ITEM);
            sex.put("name", getString(R.string.user_center_gender));
            // A sex of 0 gives an empty value, 1 gives the male label and any other number the
            // female label, so 2 shows the female label. A missing field reads as 0 and shows
            // nothing.
            sex.put("value", userInfo.optInt("sex") == 0 ? "" :
                    (userInfo.optInt("sex") == 1 ? getString(R.string.user_center_gender_man) :
                            getString(R.string.user_center_gender_woman)));
            birth.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_ITEM);
            birth.put("name", getString(R.string.user_center_birthday));
            birth.put("value", userInfo.optString("birthday"));
            age.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_ITEM);
            age.put("name", getString(R.string.user_center_age));
            // Stored as a number. optInt gives 0 when the field is missing or not numeric, so the
            // row then shows 0.
            age.put("value", userInfo.optInt("age"));
            phone.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_ITEM);
            phone.put("name", getString(R.string.user_center_phone));
            phone.put("value", userInfo.optString("phone"));
            mail.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_ITEM);
            mail.put("name", getString(R.string.user_center_email));
            mail.put("value", userInfo.optString("email"));
            about.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_ITEM);
            about.put("name", getString(R.string.user_center_about));
            about.put("value", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The append order here is the order the rows appear on screen.
        cells.put(name);
        cells.put(sex);
        cells.put(birth);
        cells.put(age);
        cells.put(phone);
        cells.put(mail);
    }

    /**
     * For each category object in the expand array, appends a header row with the category name,
     * the add label and the category type. It then appends one item row per entry in that
     * category's items array, or a single empty row when items is missing or empty, and skips
     * non-object entries at both levels. Example: [{category C, items [a, b]}, {category D, items
     * []}] yields header C, a, b, header D, then an empty row.
     */
    protected void buildExpandCells(JSONArray array) {
        if (array == null || array.length() <= 0) {
            return;
        }
        if (cells == null) {
            cells = new JSONArray();
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject info = array.optJSONObject(i);
            if (info == null) {
                continue;
            }
            JSONObject header = new JSONObject();
            try {
                header.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_HEADER);
                header.put("key", info.optString("category"));
                header.put("value", getString(R.string.user_center_add));
                // The type travels with the header so that its click can choose what to do in
                // CellViewHolder.bind.
                header.put("type", info.optInt("type"));
                cells.put(header);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray items = info.optJSONArray("items");
            if (items != null && items.length() > 0) {
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    if (item == null) {
                        continue;
                    }
                    try {
                        // Response objects are tagged in place and added as they are, so their own
                        // name and value fields are what the item row shows.
                        item.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_ITEM);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cells.put(item);
                }
            } else {
                JSONObject emptyCell = new JSONObject();
                try {
                    emptyCell.put(CellViewHolder.CELL_TYPE_KEY, CellViewHolder.TYPE_EMPTY);
                    emptyCell.put("emptyText", getString(R.string.user_center_empty));
                    cells.put(emptyCell);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs listView from initList. The nav bar starts in the state onScrollToTop restores: round
     * back button shown, plain one hidden, transparent background.
     */
    protected void initTopBar() {
        topBar = new ChangeTopView(this);
        topBar.addContent(listView);
        final View navBar = View.inflate(this, R.layout.navbar_top, null);
        navBar.findViewById(R.id.navbar_top).setBackgroundColor(Color.TRANSPARENT);
        // -1 is MATCH_PARENT, and the bar is 45dp tall.
        navBar.setLayoutParams(new ViewGroup.LayoutParams(-1, DisplayUtils.dp2px(this, 45.0F)));
        navBar.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        topBar.setTopBar(navBar);
        navBar.findViewById(R.id.btn_left).setVisibility(View.GONE);
        navBar.findViewById(R.id.btn_left_round).setVisibility(View.VISIBLE);
        navBar.findViewById(R.id.navbar_top).setBackgroundColor(Color.TRANSPARENT);
        // This later call decides the back icon that stays, replacing the one set before
        // setTopBar.
        navBar.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev);
        topBar.setOnListener(new ChangeTopView.TopListener() {
            @Override
            public void onRefresh() {
                // Resends the same user-info request as loadUserInfo with this activity as the
                // callback, so the reply again goes through onTaskResult.
                UserSession.getInstance(UserCenterActivity.this).executeTask(
                        UserSession.buildUserInfoParams(UserSession.getInstance(UserCenterActivity.this).getCurrentUser().optString("userid"), true),
                        UserCenterActivity.this);
            }

            @Override
            public void onScrollToTop() {
                navBar.findViewById(R.id.btn_left_round).setVisibility(View.VISIBLE);
                navBar.findViewById(R.id.btn_left).setVisibility(View.GONE);
                navBar.findViewById(R.id.navbar_top).setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onScrollAway() {
                navBar.findViewById(R.id.btn_left_round).setVisibility(View.GONE);
                navBar.findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
                // Once the list scrolls away from the top, the round button gives way to the plain
                // one over a tinted background.
                navBar.findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#ddfffafa"));
            }
        });
    }

    /**
     * Holds one row view and fills it from a cell object according to its cellType. The constants
     * are the values stored under cellType and also serve as the adapter's view type ids.
     */
    class CellViewHolder extends ViewHolder {

        public static final String CELL_TYPE_KEY = "cellType";
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_ITEM = 2;
        public static final int TYPE_EMPTY = 3;

        public CellViewHolder(Context context, int viewRes) {
            super(context, viewRes);
        }

        /**
         * nextType is the type of the row below, and an item row shows its bottom line only when
         * another item follows. A null cell leaves the view untouched.
         */
        public void bind(final JSONObject cell, int nextType) {
            if (cell == null) {
                return;
            }
            int cellType = cell.optInt(CELL_TYPE_KEY);
            switch (cellType) {
                case TYPE_HEADER:
                    // Header rows clear any whole-row click and take clicks only on their
                    // right-hand text.
                    itemView.setOnClickListener(null);
                    ((TextView) itemView.findViewById(R.id.header_title)).setText(cell.optString("key"));
                    ((TextView) itemView.findViewById(R.id.header_right_text)).setText(cell.optString("value"));
                    itemView.findViewById(R.id.header_right_text).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int type = cell.optInt("type");
                            // The profile header (edit true) ignores the click. Types 1 and 4
                            // return inside their branch, so only other category types reach the
                            // AddNewActivity start below, with the type and category name.
                            if (cell.has("edit") && cell.optBoolean("edit")) {
                                return;
                            } else if (type == 1 || type == 4) {
                                Intent intent = new Intent(UserCenterActivity.this, EditUserInfoActivity.class);
                                intent.putExtra("editType", EditUserInfoActivity.EDIT_TYPE_1);
                                intent.putExtra("type", type);
                                intent.putExtra("name", cell.optString("key"));
                                return;
                            }
                            Intent intent = new Intent(UserCenterActivity.this, AddNewActivity.class);
                            intent.putExtra("type", type);
                            intent.putExtra("category", cell.optString("key"));
                            UserCenterActivity.this.startActivity(intent);
                        }
                    });
                    break;
                case TYPE_ITEM:
                    ((TextView) itemView.findViewById(R.id.content_title)).setText(cell.optString("name"));
                    ((TextView) itemView.findViewById(R.id.content_right_text)).setText(cell.optString("value"));
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    // For rows header, name, sex: name sees TYPE_ITEM below it and shows its line,
                    // while sex, being last, gets TYPE_HEADER from getItemViewType and hides it.
                    itemView.findViewById(R.id.bottom_line).setVisibility(nextType == TYPE_ITEM ? View.VISIBLE : View.INVISIBLE);
                    break;
                // Empty rows clear the title and right text a recycled row may hold, show only the
                // centre text and never show the bottom line.
                case TYPE_EMPTY:
                    ((TextView) itemView.findViewById(R.id.content_title)).setText("");
                    ((TextView) itemView.findViewById(R.id.content_right_text)).setText("");
                    ((TextView) itemView.findViewById(R.id.center_text)).setText(cell.optString("emptyText"));
                    itemView.findViewById(R.id.bottom_line).setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Fills the list header from the session's current user, not from the response, and does
     * nothing when there is no current user. A level of 3 shows as Lv.3.
     */
    protected void bindHeader() {
        JSONObject user = UserSession.getInstance(this).getCurrentUser();
        if (user == null) {
            return;
        }
        ImageLoaderHelper.displayByType(user.optString("head_img"), (ImageView) headerView.findViewById(R.id.user_center_header), 3);
        ((TextView) headerView.findViewById(R.id.user_center_name)).setText(user.optString("name"));
        ((TextView) headerView.findViewById(R.id.user_center_class)).setText(user.optString("class_name"));
        ((TextView) headerView.findViewById(R.id.user_center_level)).setText("Lv." + user.optInt("level"));
    }

    /**
     * Shows the refresh indicator and sends the user-info request for the current user id. topBar
     * must already exist, and the reply arrives in onTaskResult, which turns the indicator off.
     */
    protected void loadUserInfo() {
        topBar.setRefreshing(true);
        UserSession.getInstance(this).executeTask(
                UserSession.buildUserInfoParams(UserSession.getInstance(UserCenterActivity.this).getCurrentUser().optString("userid"), true),
                this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object data) {
        super.onTaskResult(type, data);
        // The indicator stops before any early return, so it also ends on empty, failed or
        // unexpected replies.
        topBar.setRefreshing(false);
        if (data == null) {
            return;
        }
        // A failed request arrives as an Error and is shown in a dialog, and the list keeps its
        // previous rows.
        if (data instanceof Error) {
            showMsgDialog(((Error) data).getMessage(), null, null);
            return;
        }
        JSONObject obj = null;
        // Data of any other class leaves obj null, so the switch below changes nothing.
        if (data instanceof JSONObject) {
            obj = (JSONObject) data;
        }
        switch (type) {
            case TaskType_UserInfo:
                if (obj != null) {
                    // Replaced before rebuilding because both build methods append; without this,
                    // each refresh would add a second copy of every row.
                    cells = new JSONArray();
                    userInfo = obj.optJSONObject("base");
                    buildInfoCells();
                    buildExpandCells(obj.optJSONArray("expand"));
                    bindHeader();
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initTopBar needs listView, setContentView needs topBar, and loadUserInfo
        // calls topBar.setRefreshing.
        initList();
        initTopBar();
        setContentView(topBar);
        loadUserInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
