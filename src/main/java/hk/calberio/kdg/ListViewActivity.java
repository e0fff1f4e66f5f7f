/*
 * Shows one of three lists, chosen by the integer "type" extra: agenda messages, a device login
 * log, or the members of a group. onCreate reads the type, initView builds the screen and adapter,
 * and showLoadingDeferred sends the matching UserSession request with this activity as the
 * callback. onTaskResult stores the returned JSON array in dataList and refreshes the adapter.
 * Group members are drawn from filteredList, which the search box recomputes from dataList. page
 * and isRefresh drive paging of the IM agenda list, and deviceId carries the device chosen for
 * logout through to the wipeout result.
 */
package hk.calberio.kdg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.calberio.kdg.attendance.AttendanceActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.MessageCell;
import hk.calberio.kdg.widget.StudentMessageCell;
import hk.calberio.kdg.widget.TeacherMsgCell;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FullListView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import com.prirario.AndroidUtils;
import com.prirario.widget.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListViewActivity extends BaseActivity {

	/**
	 * Values of the EXTRA_TYPE intent extra; each one selects the row layout, the request sent and
	 * the navbar title.
	 */
	public static final int TYPE_AGENDA = 1;
    public static final int TYPE_DEVICE_LOG = 2;
    public static final int TYPE_GROUP_MEMBERS = 3;
    public static final String EXTRA_TYPE = "type";
    
    
    
	private FullListView listView;
	private BaseListAdapter adapter;
	/**
	 * Rows from the most recent response; an IM agenda load-more merges into it instead of
	 * replacing it.
	 */
	private JSONArray dataList;
    /**
     * Only TYPE_GROUP_MEMBERS reads this list; it is either dataList itself or a filtered subset
     * of it.
     */
    private JSONArray filteredList;
    
    /**
     * Null until a logout is confirmed, then holds the id of the device being logged out so the
     * wipeout result can remove that row.
     */
    private String deviceId;
    private int type;

	/**
	 * 1-based page number for the IM agenda list; onRefresh resets it to 1 and onLoadMore advances
	 * it.
	 */
	private int page = 1;
	private int pageSize = 20;

	/**
	 * True when the next IM agenda result should replace dataList rather than be appended to it.
	 */
	private boolean isRefresh;


	/**
	 * Builds rows for whichever list type the activity was opened with; getView switches on the
	 * outer activity's type field.
	 */
	private class ListViewAdapter extends BaseListAdapter {

		final ListViewActivity activity;
        final String deviceId, deviceModel;
        
		/**
		 * deviceId and model describe the phone running the app, so that its own row in the device
		 * log can be recognised.
		 */
		ListViewAdapter (ListViewActivity activity, String deviceId, String model) {
			this.activity = activity;
            this.deviceId = deviceId;
            this.deviceModel = model;
		}

		@Override
		public int getCount() {
            // The member list is counted from filteredList so that the search results match what
            // getView binds; a null list gives an empty list view.
            if (activity.type == TYPE_GROUP_MEMBERS) {
                return activity.filteredList != null ? activity.filteredList.length() : 0;
            }
			return activity.dataList != null ? activity.dataList.length() : 0;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup viewGroup) {
            switch (type) {
                case TYPE_AGENDA: {
                    if (convertView == null) {
                        // User type 1 gets a TeacherMsgCell and every other type gets a
                        // StudentMessageCell; both use the same row layout.
                        if (UserSession.getInstance(activity).getUserType() == 1) {
                            convertView = (new TeacherMsgCell(activity, null, null, R.layout.listcell_msg_type1, null)).getItemView();
                        } else {
                            convertView = (new StudentMessageCell(activity, null, null, R.layout.listcell_msg_type1, null)).getItemView();
                        }
                    }
                    // A recycled view is expected to carry its MessageCell in the view tag, which
                    // the cell set up when it was created.
                    MessageCell cell = (MessageCell) convertView.getTag();
                    JSONObject msg = activity.dataList.optJSONObject(i);
                    // With data_type 7 the flag is written into the JSONObject held in dataList,
                    // so it stays on that message for every later bind.
                    if (activity.getIntent().getIntExtra("data_type", 0) == 7) {
                        try {
                            msg.put("isFromAgenda",true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Also passes the previous row's message, or null for row 0, so the cell can
                    // relate each row to the one before it.
                    cell.bindData(msg, i > 0 ? activity.dataList.optJSONObject(i - 1) : null, i, true, true);
                    break;
                }

                case TYPE_DEVICE_LOG: {
                    if (convertView == null) {
                        convertView = View.inflate(activity,R.layout.listcell_device_log, null);
                    }
                    JSONObject obj = activity.dataList.optJSONObject(i);
                    if (obj != null) {
                        // devicetype 1 gets the iOS icon; any other value, including a missing one
                        // (0), gets the Android icon.
                        int iconResId = (obj.optInt("devicetype") == 1) ?
                                R.drawable.setting_list_icon_ios : R.drawable.setting_list_icon_android;
                        convertView.findViewById(R.id.device_icon).setBackgroundResource(iconResId);
                        TextView time = (TextView) convertView.findViewById(R.id.device_log_time);
                        time.setText(activity.getString(R.string.device_log_time) + obj.optString("logintime"));
                        String deviceName = obj.optString("devicename");
                        // The comparison ignores case. If a row's deviceid equals this phone's id,
                        // the row is labelled with the local model plus a "local device" marker,
                        // for example a model "Pixel 7" becomes "Pixel 7 (" + local label + ")". A
                        // blank name on any other device becomes the "unknown device" string.
                        if (obj.optString("deviceid").equalsIgnoreCase(deviceId)) {
                            deviceName = deviceModel + " (" + activity.getString(R.string.device_log_local_dev) + ")";
                        } else if (obj.optString("devicename").equalsIgnoreCase("")) {
                            deviceName = activity.getString(R.string.device_log_unknow_dev);
                        }
                        ((TextView) convertView.findViewById(R.id.device_name)).setText(deviceName);
                        // An empty city falls back to the "unknown address" string, still prefixed
                        // with the "from" label.
                        String address = obj.optString("city").equalsIgnoreCase("") ? activity.getString(R.string.device_log_from)+activity.getString(R.string.device_log_unknow_addr) : activity.getString(R.string.device_log_from) + obj.optString("city");
                        ((TextView) convertView.findViewById(R.id.device_log_address)).setText(address);
                        // The logout button is hidden on this phone's own row, so only other
                        // devices can be logged out from the list.
                        convertView.findViewById(R.id.device_logout).setVisibility(obj.optString("deviceid").equalsIgnoreCase(deviceId) ? View.GONE : View.VISIBLE);
                        // A new listener is attached on every bind so that it captures the
                        // JSONObject currently shown in this row.
                        convertView.findViewById(R.id.device_logout).setOnClickListener(new DeviceLogoutClickListener(this, obj));
                    }
                    break;
                }
                case TYPE_GROUP_MEMBERS: {
                    if (convertView == null) {
                        MemberCell cell = new MemberCell(activity, R.layout.listcell_groupinfo);
                        convertView = cell.getItemView();
                    }
                    MemberCell cell = (MemberCell) convertView.getTag();
                    JSONObject data = activity.filteredList.optJSONObject(i);
                    cell.bindView(i, (LinearLayout) convertView, data, true);
                    break;
                }
            }

            return convertView;
            
        }

        /**
         * Asks for confirmation before logging a device out. Confirming starts the wipeout
         * request, and cancelling leaves everything as it is.
         */
        class DeviceLogoutClickListener implements View.OnClickListener {

            final ListViewAdapter adapter;
            final JSONObject device;

            DeviceLogoutClickListener(ListViewAdapter adapter,JSONObject device) {
                this.adapter = adapter;
                this.device = device;
            }

            @Override
            public void onClick(View v) {
                activity.showMsgDialog(activity.getString(R.string.device_logout_tip),new LogoutConfirmListener(this),new LogoutCancelListener(this));
            }

            class LogoutConfirmListener implements MsgDialog.ConfirmCallback {

                final DeviceLogoutClickListener clickListener;

                LogoutConfirmListener(DeviceLogoutClickListener clickListener) {
                    this.clickListener = clickListener;
                }

                @Override
                public void onClick() {
                    clickListener.adapter.activity.showLoadingDialog(DIALOG_LOADING);
                    // The id is stored on the activity before the request is sent because the
                    // TaskType_UserWipeout branch of onTaskResult reads it to drop that device's
                    // row.
                    clickListener.adapter.activity.deviceId = clickListener.device.optString("deviceid");
                    UserSession.getInstance(clickListener.adapter.activity).
                            executeTask(UserSession.buildWipeoutParams(clickListener.adapter.activity.deviceId), clickListener.adapter.activity);
                }
            }

            class LogoutCancelListener implements MsgDialog.CancelCallback {

                final DeviceLogoutClickListener clickListener;

                LogoutCancelListener(DeviceLogoutClickListener clickListener) {
                    this.clickListener = clickListener;
                }

                /**
                 * Cancelling sends no request and does not change the list.
                 */
                @Override
                public void onClick() {
                    
                }
            }
        }


    }

    /**
     * Holds one row of the group member list. Of the cell types, only CELL_TYPE_USER (5) is drawn;
     * setMembers stamps that type on every member.
     */
    class MemberCell extends ViewHolder {

        public static final String CELL_TYPE_KEY = "cellType";
        public static final int CELL_TYPE_USER = 5;

        public MemberCell(Context context, int layoutId) {
            super(context, layoutId);
        }
        public void bindView(int position, LinearLayout cellLayout, JSONObject obj, boolean bottomLine) {
            if (obj == null) return;

            // Every child is hidden before the matching section is shown, because a recycled row
            // may still show sections from its previous bind. An object with any other cellType is
            // left as a blank row.
            final int cellType = obj.optInt(CELL_TYPE_KEY);
            //hide all child views first
            for (int i = 0; i < cellLayout.getChildCount(); i++) {
                cellLayout.getChildAt(i).setVisibility(View.GONE);
            }

            itemView.findViewById(R.id.class_top_view).setVisibility(View.GONE);

            switch (cellType) {
                case CELL_TYPE_USER: {
                    View cell = itemView.findViewById(R.id.cell_user);
                    cell.setVisibility(View.VISIBLE);
                    // The divider is made INVISIBLE rather than GONE, so the row keeps its height;
                    // getView always passes true.
                    cell.findViewById(R.id.cell5_diver).setVisibility(bottomLine ? View.VISIBLE : View.INVISIBLE);
                    ImageLoaderHelper.displayByType(obj.optString("head_img"), (ImageView) itemView.findViewById(R.id.cell5_user_header), 3);
                    // The class header appears only when the object has a class_name key. Its text
                    // is name plus count in brackets: class_name "K1" with class_num "25" reads
                    // "K1(25)".
                    cell.findViewById(R.id.top_view).setVisibility(obj.has("class_name") ? View.VISIBLE : View.GONE);
                    ((TextView) cell.findViewById(R.id.num_count)).setText(obj.optString("class_name") + "(" + obj.optString("class_num") + ")");
                    TextView tvTag = (TextView) cell.findViewById(R.id.cell5_tv_right_tag);
                    // member_type 1 shows the tag field in blue, and member_type 3 shows
                    // stu_classno in grey. Any other type clears the text so that a recycled row
                    // does not keep an old tag.
                    if (obj.optInt("member_type") == 1) {
                        tvTag.setText(obj.optString("tag"));
                        tvTag.setTextColor(Color.parseColor("#64A4F3"));
                    } else if (obj.optInt("member_type") == 3) {
                        tvTag.setText(obj.optString("stu_classno"));
                        tvTag.setTextColor(Color.parseColor("#959595"));
                    } else {
                        tvTag.setText("");
                    }

                    ((TextView) cell.findViewById(R.id.cell5_name)).setText(obj.optString("name"));
                    TextView tvTime = ((TextView) itemView.findViewById(R.id.cell5_time));
                    try {
                        tvTime.setTextColor(Color.parseColor("#959595"));
                        // lasttime must match yyyy-MM-dd HH:mm:ss. If parsing fails, for example
                        // on an empty string, the exception is caught and the text is left as it
                        // was before the try.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = format.parse(obj.optString("lasttime"));
                        tvTime.setText(MiscUtils.formatRelativeMillis(context, date.getTime()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The checks below run after the relative time is set, so they override it,
                    // and is_free is checked last. An object with lasttime "" and is_free 1 shows
                    // the free-version text in green, not the uninstalled text.
                    if (obj.optString("lasttime").equalsIgnoreCase("")) {//未安装
                        tvTime.setText(ListViewActivity.this.getString(R.string.notice_app_uninstall));
                        tvTime.setTextColor(Color.parseColor("#EF6A9A"));
                    }
                    if (obj.optInt("is_free") == 1) {
                        tvTime.setText(ListViewActivity.this.getString(R.string.free_version));//免费版
                        tvTime.setTextColor(Color.parseColor("#629755"));
                    }
                    // The parents area starts hidden on every bind and is rebuilt only when
                    // showParent is true. removeAllViews stops a recycled row from piling up
                    // parent entries from earlier binds.
                    cell.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                    if (obj.optBoolean("showParent")) {
                        LinearLayout bottom_layout = (LinearLayout) itemView.findViewById(R.id.bottom_layout);
                        bottom_layout.setVisibility(obj.optBoolean("showParent") ? View.VISIBLE : View.GONE);
                        //移除所有
                        bottom_layout.removeAllViews();
                        bottom_layout.setVisibility(View.VISIBLE);
                        // Each non-null parent entry becomes one inflated row. Entries in the
                        // parents array that are not JSON objects are skipped.
                        if (obj.optJSONArray("parents") != null && obj.optJSONArray("parents").length() > 0) {
                            for (int j = 0; j < obj.optJSONArray("parents").length(); j++) {
                                JSONObject parent = obj.optJSONArray("parents").optJSONObject(j);
                                if (parent != null) {
                                    RelativeLayout v = (RelativeLayout) View.inflate(context, R.layout.item_group_parent, null);
                                    final String phone = parent.optString("phone");
                                    ((TextView) v.findViewById(R.id.parent_name)).setText(parent.optString("name"));
                                    ((TextView) v.findViewById(R.id.phone)).setText(parent.optString("phone"));
                                    v.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // ACTION_DIAL opens the dialer with the number filled
                                            // in and does not place the call; an empty phone does
                                            // nothing.
                                            if (phone.equalsIgnoreCase("")) return;
                                            Uri uri = Uri.parse("tel:" + phone);
                                            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                            ListViewActivity.this.startActivity(intent);
                                        }
                                    });
                                    bottom_layout.addView(v);
                                }
                            }
                        }
                    }
                    // Rows that show parents get a light blue background, and all other rows get
                    // white.
                    itemView.setBackgroundColor(obj.optBoolean("showParent") ? Color.rgb(225, 246, 255) : Color.WHITE);
                    cell.setBackgroundResource(R.drawable.click_bg);
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only students (member_type 3) open AttendanceActivity, which
                            // receives the whole member as a JSON string plus its userid. Taps on
                            // other members do nothing.
                            if (obj.optInt("member_type") == 3 && cellType == CELL_TYPE_USER) {
                                Intent intent = new Intent(ListViewActivity.this, AttendanceActivity.class);
                                intent.putExtra("activityType", 1);
                                intent.putExtra("tabIndex", 2);
                                intent.putExtra("studentObj", obj.toString());
                                intent.putExtra("userid", obj.optString("userid"));
                                ListViewActivity.this.startActivity(intent);
                            }
                        }
                    });
                    break;
                }
            }

        }
    }

    /**
     * Rebuilds dataList from the response and tags every entry with CELL_TYPE_USER so that
     * MemberCell draws it. Non-object entries are skipped, and a null or empty input gives an
     * empty list. filteredList is then set to the same array instance, which clears any active
     * filter.
     */
    private void setMembers(JSONArray members) {
        dataList = new JSONArray();
        if (members != null && members.length() > 0) {
            for (int i = 0; i < members.length(); i++) {
                JSONObject obj = members.optJSONObject(i);
                if (obj != null) {
                    try {
                        obj.put(MemberCell.CELL_TYPE_KEY,MemberCell.CELL_TYPE_USER);
                        dataList.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        filteredList = dataList;
    }

    /**
     * Updates the local copy of an agenda message after an Event_AgendaMsgRead event, matching it
     * by "id" string while ignoring case. The match is marked read, and its item's student_status
     * becomes 2 when notice_type is 1 and 1 otherwise. The event's own status 3 is carried over in
     * place of that: notice_type 1 with event status 3 ends as 3. The adapter is notified once per
     * matching row.
     */
    private void markMessageRead(JSONObject msgItem) {
        if (type != TYPE_AGENDA) return;
        if (msgItem == null || dataList == null || dataList.length() == 0) return;
        for (int i = 0; i < dataList.length(); i++) {
            JSONObject dbMsg = dataList.optJSONObject(i);
            if (dbMsg != null && dbMsg.optString("id").equalsIgnoreCase(msgItem.optString("id"))) {
                try {
                    dbMsg.put("is_read",1);
                    if (dbMsg.optJSONObject("item") != null) {
                        if (dbMsg.optJSONObject("item").optInt("notice_type") == 1) {
                            dbMsg.optJSONObject("item").put("student_status", 2);
                        } else {
                            dbMsg.optJSONObject("item").put("student_status", 1);
                        }
                        JSONObject item = msgItem.optJSONObject("item");
                        if (item != null && item.optInt("student_status") == 3) {
                            dbMsg.optJSONObject("item").put("student_status", 3);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
        }

    }
    
    /**
     * A null or blank filter returns dataList itself, not a copy. Otherwise the untrimmed filter
     * is matched as a case-sensitive substring of "name": "An" keeps "Anna" but not "anna", and "
     * An" needs the leading space.
     */
    private JSONArray filterItems(String filter) {
        if (filter == null || filter.trim().equalsIgnoreCase("")) return dataList;
        JSONArray filteredResult = new JSONArray();
        if (dataList == null || dataList.length() == 0) return filteredResult;
        for (int i = 0; i < dataList.length(); i++) {
            JSONObject obj = dataList.optJSONObject(i);
            if (obj != null && obj.optString("name").contains(filter)) {
                filteredResult.put(obj);
            }
        }
        return filteredResult;
    }

	private void initView() {
		setContentView(R.layout.activity_listview);
		
        // This title from the extra is replaced at the end of initView by the per-type title, so
        // for an agenda with an unlisted data_type such as 5 the title ends up empty.
        TextView title = (TextView) findViewById(R.id.navbar_top_title);
        String titleText = getIntent().getStringExtra("title");
        title.setText(titleText);
        
        // The list and adapter must exist before the search watcher is added, because the watcher
        // calls adapter.notifyDataSetChanged.
        initListView();

        if (type == TYPE_GROUP_MEMBERS) {
            findViewById(R.id.search_view).setVisibility(View.VISIBLE);
            final EditText etSearch = (EditText) findViewById(R.id.search_text);
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every edit refilters the full dataList, so deleting characters widens the
                    // results again. search_layout is shown only while the box is empty.
                    String filter = etSearch.getText().toString();
                    if (filter.length() == 0) {
                        findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.search_layout).setVisibility(View.GONE);
                    }
                    filteredList = filterItems(filter);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        String navbarTitle = "";
        switch (type) {
            case TYPE_AGENDA:
                int dataType = getIntent().getIntExtra("data_type",0);
                switch (dataType) {
                    case 1: {
                        navbarTitle = getString(R.string.agenda_header_item1);
                        break;
                    }
                    case 2: {
                        navbarTitle = getString(R.string.agenda_header_item2);
                        break;
                    }
                    case 3: {
                        navbarTitle = getString(R.string.agenda_header_item3);
                        break;
                    }
                    case 4: {
                        navbarTitle = getString(R.string.agenda_header_item4);
                        break;
                    }
                    case 6: {
                        navbarTitle = getString(R.string.agenda_header_item6);
                        break;
                    }
                    case 7: {
                        navbarTitle = getString(R.string.agenda_header_item8);
                        break;
                    }
                }
                // For agendas the right-hand text is shown first. It is relabelled as "mark all
                // read" unless data_type is 3, where it keeps the layout's own text, and it is
                // then hidden entirely for data_type 7.
                findViewById(R.id.navbar_top_right_text).setVisibility(View.VISIBLE);
                if (getIntent().getIntExtra("data_type",0) != 3) {
                    TextView readText =  (TextView) findViewById(R.id.navbar_top_right_text);
                    readText.setText(getString(R.string.agenda_sign_all_read));
                    readText.setTextColor(Color.parseColor("#08B8BF"));
                    readText.setTextSize(14f);
                }
                if (getIntent().getIntExtra("data_type",0) == 7) {
                    findViewById(R.id.navbar_top_right_text).setVisibility(View.GONE);//im
                }
                break;
            case TYPE_DEVICE_LOG: {
                navbarTitle = getString(R.string.device_log_title);
                break;
            }
            case TYPE_GROUP_MEMBERS: {
                navbarTitle = getIntent().getStringExtra("title");
                break;
            }
        }

        title.setText(navbarTitle);
        
    }

    /**
     * Sends a single mark-read request naming every loaded agenda. The ids are joined with a
     * trailing comma: ids 5 and 9 give "5,9,". The reply is handled in the TaskType_AgendaRead
     * branch of onTaskResult.
     */
    @SuppressWarnings("unused")
	public void onRightTextClick(View v) {
        if (type == TYPE_AGENDA && dataList != null && dataList.length() > 0) {
            String ids = "";
            for (int i = 0; i < dataList.length(); i++) {
                JSONObject obj = dataList.optJSONObject(i);
                if (obj != null) {
                    ids += obj.optString("id")+",";
                }
            }
            showLoadingDialog(DIALOG_LOADING);
            UserSession.getInstance(this).executeTask(UserSession.markAgendaReadParams(ids),this);
        }
    }

	protected void initListView() {
		listView = (FullListView) findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		// Only the IM agenda list (TYPE_AGENDA with data_type 7) is paged, so only it gets the
		// read-more text and animation.
		if (canLoadMore()) {
			listView.setReadmoreText(getString(R.string.refresh_more));
			listView.setReadmoreResource(R.drawable.refresh_animation_list);
		}
		listView.setOnListener(new FullListView.FullListListener() {
			@Override
			public void onStateChanged(final int i) {

			}

			@Override
			public void onRefresh() {

				// A pull-to-refresh restarts from page 1 and flags the result to replace dataList
				// rather than append to it.
				page = 1;
				isRefresh = true;
				showLoadingDeferred();
			}

			@Override
			public void onLoadMore() {
				// Paging asks for pageSize (20) items at the new page number, and the result is
				// merged into dataList because isRefresh is false.
				page++;
				isRefresh = false;
				if (canLoadMore()) {
					UserSession.getInstance(activityContext).executeTask(
							UserSession.buildImAgendaListParams(page, pageSize), ListViewActivity.this);
				}
			}

			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {

			}

		});

        // The device log gets a fixed 40dp text header above its rows, built in code rather than
        // from a layout.
        if (type == TYPE_DEVICE_LOG) {
            TextView hintView = new TextView(this);
            hintView.setTextSize(14f);
            hintView.setText(getString(R.string.device_log_title2));
            hintView.setTextColor(Color.parseColor("#2a2a2a"));
            hintView.setPadding(DensityUtils.dipToPx(this,10),0,0,0);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(this,40));
            hintView.setGravity(Gravity.CENTER_VERTICAL);
            hintView.setLayoutParams(params);
            listView.addHeader(hintView);
        }

        // The local model and the unique device id are handed to the adapter so that it can mark
        // this phone's own row in the device log.
        String deviceModel = android.os.Build.MODEL;
        String deviceId = com.prirario.AndroidUtils.getUniqueDeviceId(this);
        listView.setAdapter(adapter = new ListViewAdapter(this, deviceId, deviceModel));


    }



	/**
	 * True only for the agenda type opened with data_type 7.
	 */
	public boolean canLoadMore() {
		return type == TYPE_AGENDA && getIntent().getIntExtra("data_type",0) == 7;
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // type must be set before initView, which chooses the views and the adapter from it. A
        // missing extra gives 0, which matches none of the list types.
        type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        initView();
        showLoadingDeferred();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These task types are cancelled when the activity is destroyed; a mark-read request
        // is left to finish.
        UserSession.getInstance(this).cancelRequest((ApiTask.TaskType.TaskType_Agenda),this);
        UserSession.getInstance(this).cancelRequest((ApiTask.TaskType.TaskType_IM_Agenda_List),this);
        UserSession.getInstance(this).cancelRequest((ApiTask.TaskType.TaskType_GroupsMembers),this);
        UserSession.getInstance(this).cancelRequest((ApiTask.TaskType.TaskType_UserWipeout),this);
        UserSession.getInstance(this).cancelRequest((ApiTask.TaskType.TaskType_DevicesLog),this);
    }
    

    @Override
    public void showLoadingDeferred() {
        // Starts the refresh indicator and sends the request for the current type. onTaskResult
        // resets the indicator and loading dialog for every result.
        switch (type) {
            case TYPE_AGENDA: {
                listView.startRefresh(); // show loading on listview
                String endTime = getIntent().getStringExtra("ad_time_length");
                // The data_type number is sent as a string, so 2 becomes "2"; ad_time_length is
                // passed as the end time.
                String isReaded = getIntent().getIntExtra("data_type",0)+ "";
                // data_type 7 uses the paged IM agenda list at the current page; every other
                // agenda type uses getAgendaPageParams with a 0 argument.
                if (getIntent().getIntExtra("data_type",0) == 7) {
                    UserSession.getInstance(this).executeTask(
                            UserSession.buildImAgendaListParams(page, pageSize), ListViewActivity.this);
                }else {
                    UserSession.getInstance(this).executeTask(
                            UserSession.getAgendaPageParams(endTime, isReaded, 0), this);
                }
                break;
            }
            case TYPE_DEVICE_LOG: {
                listView.startRefresh();
                String studentId = getIntent().getStringExtra("studentId");
                System.out.println("====id "+studentId);
                UserSession.getInstance(this).executeTask(UserSession.buildDevicesLogParams(studentId),this);
                break;
            }
            case TYPE_GROUP_MEMBERS: {
                listView.startRefresh();
                String groupId = getIntent().getStringExtra("groupId");
                HashMap<String,Object> params = UserSession.buildGroupsMembersParams(groupId, true, 2);
                // Adds "params_list" = "yes" to the parameters built by buildGroupsMembersParams
                // before the request is sent.
                params.put("params_list", "yes");
                UserSession.getInstance(this).executeTask(params, this);
                break;
            }
        }
    }

    @Override
	public void onTaskResult(final ApiTask.TaskType taskType, final Object object) {
		super.onTaskResult(taskType, object);
		// The list state and loading dialog are reset before any checks, so they are cleared for
		// errors and results of every task type.
		listView.resetState();
		removeDialog(DIALOG_LOADING);
		if (object instanceof Error) {
			showErrorDialog(((Error) object).getMessage());
			return ;
		}
		// A result that is not a JSONObject leaves result null; most branches then skip updating,
		// and the AgendaRead branch treats it as no ids.
		JSONObject result = null;
		if (object instanceof JSONObject) {
			result = (JSONObject) object;
		}
		switch (taskType) {
            case TaskType_IM_Agenda_List:
                if (result != null) {
                    JSONArray datas = result.optJSONArray("list");
                    // A refresh replaces the rows, and a load-more merges the new page into the
                    // existing rows. Load-more stays enabled only while a page returns at least
                    // one item, so an empty page ends paging.
                    if (isRefresh) {
                        dataList = datas;
                    } else {
                        dataList = AndroidUtils.mergeJsonArrays(dataList, datas);
                    }
                    if (datas != null && datas.length() != 0) {
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
			case TaskType_Agenda:
            case TaskType_Homework:
				if (result != null) {
					// Agenda and homework results replace dataList outright with their "list"
					// array.
					dataList = result.optJSONArray("list");
					adapter.notifyDataSetChanged();
				}
				break;
            case TaskType_DevicesLog: {
                if (result != null) {
                    dataList = result.optJSONArray("devices");
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            // The toast is shown without checking the result. Rows whose deviceid equals the
            // deviceId stored when the logout was confirmed are dropped into a new array, and all
            // other rows are kept in order.
            case TaskType_UserWipeout: {
                Toast.makeText(this,getString(R.string.device_logout_success),Toast.LENGTH_SHORT).show();
                if (dataList != null && dataList.length() > 0) {
                    JSONArray newDevList = new JSONArray();
                    for (int i = 0; i < dataList.length(); i++) {
                        JSONObject obj = dataList.optJSONObject(i);
                        if (obj != null && !obj.optString("deviceid").equalsIgnoreCase(deviceId)) {
                            newDevList.put(obj);
                        }
                    }
                    dataList = newDevList;
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            case TaskType_AgendaRead: {
                // An agenda counts as read when its id appears within the returned "ids" string;
                // the flag is set on the loaded objects without reloading the list.
                String readAgendaIds = result != null ? result.optString("ids") : "";
                if (dataList != null && dataList.length() > 0) {
                    for (int i = 0; i < dataList.length(); i++) {
                        JSONObject agenda = dataList.optJSONObject(i);
                        if (agenda != null && readAgendaIds.contains(agenda.optString("id"))) {
                            try {
                                agenda.put("is_read", 1) ;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }

            case TaskType_GroupsMembers: {
                if (result != null) {
                    JSONArray members = result.optJSONArray("members");
                    // setMembers resets filteredList to the full list. Clearing the search box
                    // then fires its afterTextChanged, which recomputes the same unfiltered list
                    // and shows search_layout again.
                    setMembers(members);
                    adapter.notifyDataSetChanged();
                    //clear search text
                    ((EditText) findViewById(R.id.search_text)).setText("");
                }
                break;
            }

		}
	}

    @Override
    public void onEventMainThread(EventMessage evtMsg) {
        super.onEventMainThread(evtMsg);
        // Only Event_AgendaMsgRead is handled; its extra is expected to be the JSONObject of the
        // message that was read.
        switch (((EventType) evtMsg.type)) {
            case Event_AgendaMsgRead:
                JSONObject msgItem = (JSONObject) evtMsg.extra;
                markMessageRead(msgItem);
                break;
            default:
                break;
        }
    }
}
