/*
 * Lets the user pick members of one group fetched from the server and returns the picks to the
 * calling screen. onCreate reads the intent extras, builds both lists and starts the members
 * request, and onTaskResult turns the reply into a display list whose first row is a category
 * header. It also finds or creates the group's Select record. The picks live in the Selector
 * singleton, keyed by groupId and userType, while the Select's num and selectNum count the group's
 * users and how many are checked. The left list shows all members narrowed by the search box, and
 * the right list, reached through the optional tab bar, shows only the selected ones.
 */
package hk.calberio.kdg.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.Select;
import hk.calberio.kdg.bean.Selector;
import hk.calberio.kdg.bean.User;
import hk.calberio.kdg.widget.CustomFormCheckView;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ChangeTopView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectMembersActivity extends BaseActivity {
	
	private TabBarView tabBar;
	private ChangeTopView topView;
	private String tabNames[];

	private ListView leftListView,rightListView;
	/**
	 * Full display list from the last members reply, with the header at index 0; null until that
	 * reply arrives.
	 */
	private JSONArray memberList;
	/**
	 * filteredMembers backs the left list; selectedMembers holds the rows of memberList present in
	 * Selector, rebuilt when the second tab is chosen; rightMembers is selectedMembers narrowed by
	 * the search text and backs the right list.
	 */
	private JSONArray filteredMembers, selectedMembers, rightMembers;
	private int groupId;
	private BaseAdapter leftAdapter;
	private BaseAdapter rightAdapter;
	/**
	 * This group's record in Selector; onCreate may leave it null, and onTaskResult guarantees a
	 * value before rows are bound.
	 */
	private Select select ;
	/**
	 * Overwritten in onCreate from the "userType" extra (default 0) and passed with groupId to
	 * every Selector call.
	 */
	private int userType = 1;
	
	// The first entry is the category header, followed by one entry per member
	protected JSONArray buildDisplayList(JSONArray inMembers){
		JSONArray array = new JSONArray();
		JSONObject jsoncategory = new JSONObject();
		try {
			// The header row is named by the "title" extra.
			jsoncategory.put("name",getIntent().getStringExtra("title"));
			jsoncategory.put(UserCellView.CELL_TYPE_KEY, UserCellView.TYPE_CATEGORY);
			array.put(jsoncategory);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (inMembers != null && inMembers.length() > 0) {
			for (int i = 0; i < inMembers.length(); i++) {
				JSONObject userJsonObject = inMembers.optJSONObject(i);
				if (userJsonObject != null) {
					try {
						// Each row is a copy, so adding the cell type leaves the reply untouched;
						// optString turns a missing name or id into an empty string and stores
						// userid as a string, e.g. 42 becomes "42", which getSelectedMembers
						// compares against.
						JSONObject jsonUser = new JSONObject(userJsonObject.toString());
						jsonUser.put("name", userJsonObject.optString("name"));
						jsonUser.put("userid", userJsonObject.optString("userid"));
						jsonUser.put(UserCellView.CELL_TYPE_KEY, UserCellView.TYPE_USER);
						array.put(jsonUser);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return array;
	}
	
	/**
	 * Counts the child Selects of cate that have at least one pick, e.g. children with selectNum
	 * 0, 2 and 5 give 2.
	 */
	public int countSelectedCates(Select cate) {
		int num = 0;
		for (Select cates : cate.cates) {
			if (cates.selectNum != 0) {
				num++;
			}
		}
		return num;
	}
	
	protected JSONArray filterMembers(String keyword) {
		// Returning null makes the left adapter report zero rows.
		if (memberList == null || memberList.length() == 0) {
			return null;
		}else if(keyword == null || keyword.equalsIgnoreCase("")){
			// A blank keyword returns memberList itself rather than a copy.
			return memberList;
		}else {
			JSONArray retArray = new JSONArray();
			// The header is put first here; the loop below adds only user rows, so it appears
			// once. For example, the keyword "an" over [header, Ann, Bob, Dan] gives [header, Ann,
			// Dan].
			retArray.put(memberList.optJSONObject(0));
			for (int i = 0; i < memberList.length(); i++) {
				JSONObject userObject = memberList.optJSONObject(i);
				if (userObject == null) continue;
				if(userObject.optInt(UserCellView.CELL_TYPE_KEY) == UserCellView.TYPE_USER){
					String strLetter = userObject.optString("name");
					// The keyword and the name are both compared in lower case and in upper case,
					// so matching ignores the case the keyword is typed in.
					if(strLetter.toLowerCase().contains(keyword.toLowerCase())||strLetter.toUpperCase().contains(keyword.toUpperCase())){
						retArray.put(userObject);
					}
				}
				
			}
			return retArray;
		}
		
	}
	
	/**
	 * Keeps every header row and each user row whose userid matches, ignoring case, the text form
	 * of an id in Selector's user list. Rows are taken in memberList order, so the header stays
	 * first.
	 */
	protected JSONArray getSelectedMembers() {
		JSONArray retArray = new JSONArray();
		ArrayList<User> selectedUsers = Selector.getInstance().getUserList();
		if (memberList == null || memberList.length() == 0) {
			return retArray;
		}else {
			for (int i = 0; i < memberList.length(); i++) {
				JSONObject userObject = memberList.optJSONObject(i);
				if (userObject == null) continue;
				if (userObject.optInt(UserCellView.CELL_TYPE_KEY) == UserCellView.TYPE_CATEGORY) {
					retArray.put(userObject);
				}else {
					for (User user : selectedUsers) {
						if (userObject.optString("userid").equalsIgnoreCase(""+user.userId)) {
							retArray.put(userObject);
						}
					}
				}
				
			}
		}
		return retArray;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On back key press, sets a result first: user ids when "type" is above 1, otherwise the
		// group id. Returning true consumes the event, so the default back handling does not also
		// run.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (getIntent().getIntExtra("type", 0) > 1) {
				finishWithUserIds();
			}else {
				finishWithGroupId();
			}

			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	
	/**
	 * Unlike filterMembers, this keeps header rows wherever they sit and searches selectedMembers
	 * instead of the full list.
	 */
	protected JSONArray filterSelectedMembers(String keyword) {
		if (selectedMembers == null || selectedMembers.length() == 0) {
			return null;
		}else if(keyword == null || keyword.equalsIgnoreCase("")){
			return selectedMembers;
		}else {
			JSONArray retArray = new JSONArray();
			for (int i = 0; i < selectedMembers.length(); i++) {
				JSONObject userObject = selectedMembers.optJSONObject(i);
				if (userObject == null) continue;
				if(userObject.optInt(UserCellView.CELL_TYPE_KEY) == UserCellView.TYPE_CATEGORY){
					retArray.put(userObject);
				}else{
					String strLetter = userObject.optString("name");
					if(strLetter.toLowerCase().contains(keyword.toLowerCase())||strLetter.toUpperCase().contains(keyword.toUpperCase())){
						retArray.put(userObject);
					}								
				}				
			}
			return retArray;
		}
		
	}

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object object) {
		JSONObject result = null;
		// A null object ends here with only the loading dialog removed. An Error is shown as a
		// message. Any other non-JSON object leaves result null, so the members branch is skipped.
		super.onTaskResult(taskType, object);
		
		removeDialog(DIALOG_LOADING);
		if(object == null)return;
		if(object instanceof Error){
			showMsgDialog(((Error)object).getMessage(), null, null);
			return;
		}else if(object instanceof JSONObject){
			result = (JSONObject)object;
		}
		
		switch (taskType) {

		case TaskType_GroupsMembers:
			
			if (result != null && result.has("members")) {
				// Rebuilds the list on each reply, replacing any earlier one.
				memberList = buildDisplayList(result.optJSONArray("members"));
				int type = getIntent().getIntExtra("type", 0);
				// Types 0 and 1 do not look up a Select here and keep the one fetched in onCreate,
				// or get a new empty one below when there is none. With "clean", every earlier selection is discarded and this group
				// starts with none selected.
				if (type != 1 && type != 0) {
					if (getIntent().getBooleanExtra("clean", false)) {
						Selector.getInstance().cleanSelect();

						select = new Select(groupId);
						select.name = getIntent().getStringExtra("title");
						// num counts user rows only: five members give six rows and num 5.
						select.num = (memberList == null ? 0 : (memberList.length() -1));
						select.selectNum = 0;
						select.type = type;
						select.userType = userType;		
						Selector.getInstance().setSelecter(select);
					}else {
						
						select = Selector.getInstance().getSelecterByid(null, groupId, userType);
						
					}
				}
				// Reached when no Select exists for this group yet, including types 0 and 1 with
				// nothing found in onCreate.
				if (select == null) {
					select = new Select(groupId);
					select.name = getIntent().getStringExtra("title");
					select.num = (memberList == null ? 0 : (memberList.length() -1));
					select.selectNum = 0;
					select.type = type;
					select.userType = userType;
					Selector.getInstance().setSelecter(select);
				}

				
				if(select != null){
					// With nothing checked, any stale picks for this group are dropped from
					// Selector. With everything checked, every user is added again;
					// selectAllMembers raises selectNum once per user, e.g. from 5 to 10, so it is
					// reset to num. When num is 0, the first branch wins.
					if(select.selectNum == 0){
						Selector.getInstance().removeUser(groupId,userType);
					}else if(select.selectNum == select.num){
						selectAllMembers(true);
						select.selectNum = select.num;
					}
				}
				// Uses the current search text so that a keyword typed while loading still
				// applies.
				filteredMembers = filterMembers(((EditText)findViewById(R.id.search_text)).getText().toString().trim());
				leftAdapter.notifyDataSetChanged();
			}
			break;
			
		default:
			break;
		}

	}

	protected void initView() {
		
		initLeftList();
		initRightList();
		
		// With the tab bar, the title area holds the tabs and the right text becomes a confirm
		// button; without it, the "title" extra is shown instead.
		if (getIntent().getBooleanExtra("showTabbar", false)) {
			TextView rightView = (TextView) findViewById(R.id.navbar_top_right_text);
			rightView.setText(getString(R.string.confirm));
			rightView.setTextColor(Color.rgb(74, 144, 226));
			findViewById(R.id.navbar_tabbar).setVisibility(View.VISIBLE);
			initTabBar();
		}else {
			findViewById(R.id.navbar_tabbar).setVisibility(View.GONE);
			TextView titleView = (TextView) findViewById(R.id.navbar_top_title);
			titleView.setText(getIntent().getStringExtra("title"));
		}

	}
	
	protected void initLeftList() {
	

		leftListView = (ListView)findViewById(R.id.leftListView);
		final EditText searchText =(EditText)findViewById(R.id.search_text);
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				// The hint layout follows the raw text, while filtering uses the trimmed keyword.
				String keyword = searchText.getText().toString();
				if(keyword.length() == 0){
					findViewById(R.id.search_layout_text).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.search_layout_text).setVisibility(View.GONE);
				}
				filteredMembers = filterMembers(keyword.trim());
				leftAdapter.notifyDataSetChanged();
				// Guards text changes arriving before initRightList has run; the right list is
				// narrowed by the same keyword.
				if (rightAdapter != null) {
					rightMembers = filterSelectedMembers(keyword.trim());
					rightAdapter.notifyDataSetChanged();	
				}

			}
		});
		leftAdapter = new BaseListAdapter(){
			
			@Override
			public int getViewTypeCount() {
				// Row types returned are 1 (header) or 2 (user), and a ListView needs each type to
				// be below the type count, so 3 leaves room for both.
				return 3;
			}

			@Override
			public int getItemViewType(int position) {
				// Matching types let the ListView hand back only a recycled view of the same
				// layout.
				return cellTypeAt(filteredMembers, position);
			}
			@Override
			public int getCount() {
				return filteredMembers == null ? 0 : filteredMembers.length();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				JSONObject object = filteredMembers.optJSONObject(position);
				if(object != null){
					int type = object.optInt(UserCellView.CELL_TYPE_KEY);
					if(convertView == null){
						if(type == UserCellView.TYPE_CATEGORY){
							convertView = new UserCellView(SelectMembersActivity.this,R.layout.item_user_list_category).getItemView();
						}else if(type == UserCellView.TYPE_USER){
							convertView = new UserCellView(SelectMembersActivity.this, R.layout.item_user_list_content).getItemView();
						}
						
					}
					// The cast expects the row view's tag to be the UserCellView that built it.
					UserCellView cell = (UserCellView)convertView.getTag();
					cell.bind(object,type,true);
					
				} 
				return convertView;
			}
			
		};

        leftListView.setAdapter(leftAdapter);
	}
	
	protected void initRightList() {
		rightListView = (ListView) findViewById(R.id.rightListView);
		rightAdapter = new SelectedMembersAdapter();
		rightListView.setAdapter(rightAdapter);
	}
	
	protected void initTabBar() {
		// The tab titles come from a string array, and getCount returns its length; only indexes 0
		// and 1 get a selected background.
		tabNames = getResources().getStringArray(R.array.select_user_tabbar_name);
		tabBar = (TabBarView) findViewById(R.id.navbar_tabbar);
		tabBar.setBackgroundResource(R.drawable.navbar_tab_blue_select);

		TabBarView.TabAdapter ad = new TabBarView.TabAdapter() {
			
			@Override
			public View getView(int index, View view) {
				TextView item;
				if (view == null) {
					item = new TextView(SelectMembersActivity.this);
				}else {
					item = (TextView) view;
				}
				item.setBackgroundColor(Color.rgb(0, 192, 203));
				item.setBackgroundColor(0x00000000);
				item.setTextColor(Color.rgb(74, 144, 226));
				item.setGravity(Gravity.CENTER);
				item.setTextSize(15);
				item.setText(tabNames[index]);
				return item;
			}
			

			@Override
			public View getSelectedView(int index, View view) {
				TextView item;
				if (view == null) {
					item = new TextView(SelectMembersActivity.this);
				}else {
					item = (TextView) view;
				}
				item.setBackgroundColor(0x00000000);
				item.setTextColor(Color.WHITE);
				item.setGravity(Gravity.CENTER);
				item.setTextSize(15);
				item.setText(tabNames[index]);
				switch (index) {
				case 0:

					item.setBackgroundResource(R.drawable.bg_tabbar_blue_left);

					break;
				case 1:

					item.setBackgroundResource(R.drawable.bg_tabbar_blue_right);

					break;
				
				}
				
				return item;
			}
			
			 
			@Override
			public void onItemFocusChange(View v, boolean hasFocus) {
				
			}
			
			@Override
			public int getCount() {
				return tabNames.length;
			}
		};
		
		tabBar.setAdapter(ad);
		tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(int position) {
				switch (position) {
				case 0:
					leftListView.setVisibility(View.VISIBLE);
					rightListView.setVisibility(View.GONE);
					
					leftAdapter.notifyDataSetChanged();
					break;
				case 1:
					rightListView.setVisibility(View.VISIBLE);
					leftListView.setVisibility(View.GONE);
					// Each switch to the second tab rebuilds the selected rows from Selector and
					// shows them unfiltered, whatever the search box holds.
					selectedMembers = getSelectedMembers();
					rightMembers = filterSelectedMembers(null);
					rightAdapter.notifyDataSetChanged();
					break;

				default:
					break;
				}
				
			}
		});
		
		// Starts on the first tab, the full member list.
		tabBar.selectPosition(0);
	}
	
	public void finishWithUserIds() {
			ArrayList<String> userIdList = new ArrayList<String>();
			// Sends every id in Selector's user list, as strings, under "userIds".
			for(User user : Selector.getInstance().getUserList())
				userIdList.add(user.userId + "");
			Intent intent = new Intent();
			intent.putStringArrayListExtra("userIds", userIdList);
			setResult(Activity.RESULT_OK,intent);
			finish();
	}
	
	/**
	 * Changes selectNum once per user row not on the free version (those are skipped), whether or
	 * not that user was already selected, so callers overwrite selectNum afterwards. this.select
	 * must be non-null.
	 */
	public void selectAllMembers(boolean select){
		if(memberList == null || memberList.length() <= 0)return;
	
		for(int i = 0;i< memberList.length();i++)
		{
			JSONObject jsonUser = memberList.optJSONObject(i);
			if(jsonUser == null || jsonUser.optInt(UserCellView.CELL_TYPE_KEY) != UserCellView.TYPE_USER)continue;
			if(jsonUser.optInt("is_free") == 1)continue;
			if(select){
				Selector.getInstance().addUser(groupId, jsonUser.optInt("userid"),userType);
				this.select.selectNum++;
			}else {
				Selector.getInstance().removeUser(groupId, jsonUser.optInt("userid"),userType);
				this.select.selectNum--;
			}
		}
	}
	
	/**
	 * Inner class so each row reaches the activity's select, groupId and adapters. CELL_TYPE_KEY
	 * marks every display row as header or user.
	 */
	class UserCellView extends ViewHolder{	
		
		public static final String CELL_TYPE_KEY = "cellType";
		
		public static final int TYPE_CATEGORY = 1;
		public static final int TYPE_USER = 2;

		public UserCellView(Context context, int resource) {
			super(context, resource);
		}
		
		/**
		 * After the selection change, the change message names this Select's id and the list is
		 * redrawn so the header and rows show the new state. Free members are skipped but
		 * selectNum is still set to num, e.g. num 4 with one free member gives three picks and
		 * selectNum 4.
		 */
		public void onSelectAll(boolean select) {
			selectAllMembers(select);
			SelectMembersActivity.this.select.selectNum = select ? SelectMembersActivity.this.select.num : 0;
			Selector.getInstance().sendCheckChangeMsg(SelectMembersActivity.this.select.id);
			leftAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Moves selectNum by one per toggle, which drives the header check. With num 3, checking
		 * the third user makes selectNum 3 and the redraw shows the header checked.
		 */
		public void onUserChecked(boolean select,int userId, int type) {
			if(select){
				Selector.getInstance().addUser(SelectMembersActivity.this.groupId, userId,type);
				SelectMembersActivity.this.select.selectNum++;
			}else {
				Selector.getInstance().removeUser(SelectMembersActivity.this.groupId, userId,type);
				SelectMembersActivity.this.select.selectNum--;
			}
			Selector.getInstance().sendCheckChangeMsg(SelectMembersActivity.this.select.id);
			leftAdapter.notifyDataSetChanged();
		}
		
		public void bind(final JSONObject object,int type,boolean showArrow) {
			switch (type) {
			case TYPE_CATEGORY:
				final CustomFormCheckView formCheck = ((CustomFormCheckView)itemView.findViewById(R.id.formcheck));
				// The header shows checked only when every user row is counted as selected.
				formCheck.setCheck(select.selectNum == select.num);
				formCheck.setRightIconAndText(context, 0, object.optString("name"));
				formCheck.setIsCheckListener(new CustomFormCheckView.OnCheckListener() {
					
					@Override
					public void onCheckChanged(boolean isChecked) {
						
						onSelectAll(isChecked);
					}
				});
				break;
				
			case TYPE_USER:
				final CustomFormCheckView formcheck = ((CustomFormCheckView)itemView.findViewById(R.id.formcheck));
				formcheck.setRightIconAndText(context, 0, object.optString("name"));
				// The check reflects Selector, not the row, so recycled views show the right
				// state.
				formcheck.setCheck(Selector.getInstance().hasUser(groupId, object.optInt("userid"),userType));
				final TextView contentText = formcheck.getContentTextView();
				TextView version = (TextView)itemView.findViewById(R.id.tv_right_text);
				version.setVisibility(View.GONE);
				// Members on the free version cannot be selected
				if (object.optInt("is_free") == 1) {
					version.setVisibility(View.VISIBLE);
					version.setText(getString(R.string.free_version));
					itemView.setEnabled(false);
					formcheck.setClickEnable(false);
					contentText.setTextColor(Color.parseColor("#a5a5a5"));
					// A free member always shows unchecked, whatever Selector holds.
					formcheck.setCheck(false);

				}else {
					itemView.setEnabled(true);
					formcheck.setClickEnable(true);
					contentText.setTextColor(Color.parseColor("#282828"));
				}
				formcheck.setIsCheckListener(new CustomFormCheckView.OnCheckListener() {
					
					@Override
					public void onCheckChanged(boolean isChecked) {
						onUserChecked(isChecked, object.optInt("userid"),userType);
					}
				});
				itemView.findViewById(R.id.select_bar).setVisibility(View.GONE);
				itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
				itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A tap anywhere on the row flips the current check state.
						onUserChecked(!formcheck.isChecked(), object.optInt("userid"), userType);
						
					}
				});
				break;
			default:
				break;
			}
			
		}
		
	}
	
	/** The row type (category or user) of a member list's row; rows without an object are categories. */
	private static int cellTypeAt(JSONArray members, int position) {
		if(members != null && members.length() > 0){
			JSONObject jsonUser = members.optJSONObject(position);
			if(jsonUser != null){
				return jsonUser.optInt(UserCellView.CELL_TYPE_KEY);
			}
		}
		return UserCellView.TYPE_CATEGORY;
	}

	/**
	 * Backs the right list; each user row there is selected by construction, so unchecking or
	 * tapping it removes the pick.
	 */
	class SelectedMembersAdapter extends BaseListAdapter{

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return cellTypeAt(rightMembers, position);
		}

		@Override
		public int getCount() {
			return rightMembers == null ? 0 : rightMembers.length();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final JSONObject object = rightMembers.optJSONObject(position);
			if (object != null) {
				int type = object.optInt(UserCellView.CELL_TYPE_KEY);
				if (convertView == null) {
					if(type == UserCellView.TYPE_CATEGORY){
						convertView = new UserCellView(SelectMembersActivity.this,R.layout.item_user_list_category).getItemView();
					}else if(type == UserCellView.TYPE_USER){
						convertView = new UserCellView(SelectMembersActivity.this, R.layout.item_user_list_content).getItemView();
						// The arrow and select bar are hidden once when the view is created, since
						// recycled views keep that state.
						convertView.findViewById(R.id.select_bar).setVisibility(View.GONE);
						convertView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
					}
				}
				
				switch (type) {
				case UserCellView.TYPE_CATEGORY:
					((CustomFormCheckView)convertView.findViewById(R.id.formcheck)).setLeftIconVisibility(View.GONE);
					((CustomFormCheckView)convertView.findViewById(R.id.formcheck)).setRightIconAndText(SelectMembersActivity.this, 0, object.optString("name"));
					break;
					
				case UserCellView.TYPE_USER:
					final CustomFormCheckView checkView = ((CustomFormCheckView)convertView.findViewById(R.id.formcheck));
					checkView.setRightIconAndText(SelectMembersActivity.this, 0, object.optString("name"));
					// Always shown checked because every user row here is already selected.
					checkView.setCheck(true);
					checkView.setIsCheckListener(new CustomFormCheckView.OnCheckListener() {
						
						@Override
						public void onCheckChanged(boolean isChecked) {
							if (!isChecked) {
								removeMember(object.optInt("userid"),userType); 
							}
						}
					});
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							removeMember(object.optInt("userid"),userType); 
						}
					});
					break;

				default:
					break;
				}

			}
			return convertView;
		}
		
		public void removeMember(int userId, int userType){
			// Drops the user from both arrays, so a later search, which filters selectedMembers,
			// does not bring the row back. The left list picks up the change when its tab is
			// chosen again.
			rightMembers = excludeUser(rightMembers, userId);
			selectedMembers = excludeUser(selectedMembers, userId);
			rightAdapter.notifyDataSetChanged();
			Selector.getInstance().removeUser(groupId, userId,userType);
			select.selectNum--;
			Selector.getInstance().sendCheckChangeMsg(select.id);
		}
		
		/**
		 * Returns a new array and drops null entries. Header rows carry no "userid", so optInt
		 * gives 0 and they are kept for any nonzero userId.
		 */
		public JSONArray excludeUser(JSONArray array,int userId){
			JSONArray nArray = new JSONArray();
			if (array != null && array.length() >0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.optJSONObject(i);
					if (object == null) 
						continue;
					if (object.optInt("userid") != userId) 
						nArray.put(object);
				}
			}

			
			return nArray;
		}
		
		
	}

	@Override
	public void onBtnBackClick(View v){
		// Same choice as the back key: user ids for "type" above 1, otherwise the group id.
		if (getIntent().getIntExtra("type", 0) > 1) {
			finishWithUserIds();
		}else {
			finishWithGroupId();
		}
		
		System.out.println("===onLeftTextClick " + getIntent().getIntExtra("type", 0));
	}
	

	/**
	 * Confirm always returns user ids, whatever the type.
	 */
	public void onRightTextClick(View v){
		finishWithUserIds();
		
	}


	public void finishWithGroupId() {
		Intent intent = new Intent();
		// The calling screen gets the group id under "groups_id".
		intent.putExtra("groups_id", groupId);
		setResult(Activity.RESULT_OK,intent);
		finish();
	}

	public void onLeftTextClick(View v){
		if (getIntent().getIntExtra("type", 0) > 1) {
			finishWithUserIds();
		}else {
			finishWithGroupId();
		}
		
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user);
		// userType must be set before any Selector lookup below.
		userType = getIntent().getIntExtra("userType", 0);
		initView();
		// groupId is read after initView; the views built there do not use it until the reply
		// arrives.
		groupId = getIntent().getIntExtra("groups_id", 0);	
		
		
		select = Selector.getInstance().getSelecterByid(null, groupId, userType);
		
		// The loading dialog is removed in onTaskResult when the members reply comes back.
		showLoadingDialog(DIALOG_LOADING);
		TaskParams.getInstance(this).executeTask(TaskParams.buildGroupsMembersParams(groupId+"",true,userType), this);
	}
}
