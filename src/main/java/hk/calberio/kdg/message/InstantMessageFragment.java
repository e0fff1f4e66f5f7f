/*
 * Shows the instant-message tab as a paged list backed by the shared messages array. refreshList
 * and loadMoreMessages send list requests through UserSession, and onTaskResult replaces or
 * appends the returned page before the header and adapter are updated. Tapping a row opens a
 * detail screen chosen by the message's data_type. The right button opens AddNewMessageActivity
 * with request code 1011, and a successful result from it reloads the list; for user type 1 linked
 * to a school, it first shows a drop-down of school entries. Department-change events clear the
 * list and reload it.
 */
package hk.calberio.kdg.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.R;
import hk.calberio.kdg.agenda.HomeWorkActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.diary.DiaryDetailActivity;
import hk.calberio.kdg.tips.TipsDetailPopUpActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.Logger;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.PopListWindow;
import hk.beldelix.widget.FullListView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstantMessageFragment extends MessageTabFragment {

	/**
	 * Holds the unread notices found by the latest visible-range scan; the TaskType_AgendaRead
	 * result applies read marks to these objects.
	 */
	ArrayList<JSONObject>selectedItems;
	
	/**
	 * Created on the first click that needs it and reused afterwards; its adapter reads schoolList
	 * each time it builds a row, so later clicks show the rebuilt list.
	 */
	PopListWindow schoolPopup;

	/**
	 * Rebuilt on each right-button click by a type 1 user: the user's own school sits at index 0,
	 * and the all-schools entry is added at index 1 when the teacher is school-related.
	 */
	JSONArray schoolList;

	/**
	 * With isALl true the object holds only the localized all-schools name, with no school_icon
	 * key, so the popup row falls back to the bundled admin icon. Otherwise it copies name, icon
	 * and admin from the session info, and the object stays without keys when that info is null.
	 */
	private JSONObject buildSchoolInfo(boolean isALl) {
		JSONObject school = new JSONObject();
		if (isALl) {
			UserSession.getInstance(activity).getCurrentUser();
			try {
				school.put("school_name", getString(R.string.all_school));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			JSONObject info = UserSession.getInstance(activity).getInfo();
			if (info != null) {
				try {
					school.put("school_name", info.optString("school_name"));
					school.put("school_icon", info.optString("school_icon"));
					school.put("school_admin", info.optString("school_admin"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		return school;
	}

	@Override
	public View createContentView() {
		// Titles are assigned before super.createContentView() runs, so they are in place when the
		// base view is built.
		if (UserSession.getInstance(activity).getUserType() == 1)
			groupTabTitles = getResources().getStringArray(R.array.admin_group_names);
		else
			groupTabTitles = getResources().getStringArray(R.array.group_names);
		return super.createContentView();
	}

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object result) {
		super.onTaskResult(taskType, result);

		if (activity == null)
			return;

		// An error shows its message and stops the list's loading indicator before returning, so
		// no list data changes.
		if (result instanceof Error) {
			showMessage(((Error) result).getMessage());
			listView.resetState();
			return;
		}

		switch (taskType) {
		case TaskType_IM:

			if (result instanceof JSONObject) {
				try {
					JSONArray dataList = ((JSONObject) result)
							.optJSONArray("list");
					// 101: the list is reloading from the first page
					if ((messages == null)
							|| (listView.getCurrentState() == FullListView.STATE_REFRESHING)) {
						messages = dataList;
						listView.setRemoreable(true);
					} else if (dataList == null || dataList.length() == 0) {
						listView.setRemoreable(false);
					} else {
						// A non-empty later page is appended, e.g. 20 loaded rows plus a page of
						// 20 give 40.
						messages = AndroidUtils.mergeJsonArrays(messages,
								dataList);
					}
					updateHeader();
					listAdapter.notifyDataSetChanged();
					Logger.warnMessage("mContentList===" + messages);
				} catch (Exception e) {
				}
				// The placeholder depends on the merged total, not on the size of the last page.
				if (messages != null && messages.length() > 0) {
					listView.setNoneViewVisibility(View.GONE);
				} else {
					listView.setNoneViewVisibility(View.VISIBLE);
				}
			}

			break;
			
		case TaskType_AgendaRead:

			if (result instanceof JSONObject) {
				try {
					// The ids string from the reply is passed with selectedItems to
					// UserSession.markItemsRead; any exception returns before the list redraws.
					String ids = ((JSONObject) result).optString("ids");
					UserSession.markItemsRead(ids,selectedItems);
				}catch (Exception e) {
					return;
				}

				listAdapter.notifyDataSetChanged();
			}

			// This case returns instead of breaking, so a read-mark reply does not reset the
			// list's refresh state.
			return;

		default:
			break;
		}
		listView.resetState();
	}

	@Override
	public View createHeaderView() {
		return View.inflate(activity, R.layout.listcell_msg_type2, null);
	}

	@Override
	public void setupListAdapter() {
		super.setupListAdapter();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes messages directly. Type 3 hands the whole JSON to the
				// homework screen, type 1 stores the message in the session before opening
				// NoticeDetailActivity, and type 6 passes only the id to the diary screen; other
				// types open nothing.
				JSONObject message = messages.optJSONObject(position);
				Intent intent = null;

				switch (message.optInt("data_type")) {

				case 3:
					
					intent = new Intent(activity, HomeWorkActivity.class);
					intent.putExtra("js", message.toString());
					break;

				case 1:
					UserSession.getInstance(activity).setExtraInfo(message);
					intent = new Intent(activity, NoticeDetailActivity.class);
					break;

				case 6:
					intent = new Intent(activity, DiaryDetailActivity.class);
					intent.putExtra("id", message.optString("id"));
					break;

				default:
					break;
				}

				if (intent != null)
					startActivity(intent);

			}
		});
	}

	@Override
	public void refreshList() {
		super.refreshList();

		// The first page is requested as page 0; later pages come through loadMoreMessages.
		UserSession.getInstance(activity).executeTask(
				UserSession.buildImListParams(null, 0), this);
	}

	@Override
	public void onVisibleRangeChanged(int first, int last) {
		// For non-admin users, selectedItems becomes the result of UserSession.filterUnreadNotices
		// for messages up to the last visible position.
		if (UserSession.getInstance(activity).getUserType() != 1){
		selectedItems = UserSession.filterUnreadNotices(messages, last);
		
		String ids = "";
		for (JSONObject json : selectedItems) {
			ids += json.optString("id")+",";
		}
		}
	}

	@Override
	public void loadMoreMessages(int page) {
		// The page number from the list is passed through unchanged.
		UserSession.getInstance(activity).executeTask(
				UserSession.buildImListParams(null, page), this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK result goes on to the request-code check.
		if (Activity.RESULT_OK != resultCode || Activity.RESULT_CANCELED == resultCode)
			return;

		switch (requestCode) {
		// 1011 is the request code used by every compose launch in this class, so a completed
		// compose reloads the list from page 0.
		case 1011:
			this.refreshList();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View contentView = createContentView(); // 覆写此方法，返回内容主视图

		if (!hasActivityType)
			contentView.findViewById(R.id.btn_back).setVisibility(View.GONE);

		// The header is filled when headerInfo is absent or its type is 1, but the group name is
		// set only when headerInfo is null.
		if (headerInfo == null
				|| (headerInfo != null && headerInfo.optInt("type") == 1)) {

			View tmpView;

			tmpView = headerView.findViewById(R.id.image_top_logo);
			TextView groupName = (TextView) headerView
					.findViewById(R.id.text_group_name);

			ImageView logo = (ImageView) tmpView;
			JSONObject currentUser = UserSession.getInstance(activity)
					.getCurrentUser();
			if (logo != null && currentUser != null) {
				// Gives the logo 2dp of padding on every side, converted to pixels for the screen
				// density.
				logo.setPadding(DensityUtils.dipToPx(activity, 2.0F),
						DensityUtils.dipToPx(activity, 2.0F),
						DensityUtils.dipToPx(activity, 2.0F),
						DensityUtils.dipToPx(activity, 2.0F));
				logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
				String url = currentUser.optString("school_icon");
				String schoolName = currentUser.optString("school_name");
				ImageLoaderHelper.displayByType(url, logo, 2);
			}
			// With accountState 1 the school name comes from the session info; otherwise it comes
			// from the current user.
			if (accountState == 1) {
				JSONObject info = UserSession.getInstance(activity).getInfo();
				if (info != null && headerInfo == null)
					groupName.setText(info.optString("school_name"));
			} else {
				if (currentUser != null && headerInfo == null)
					groupName.setText(currentUser.optString("school_name"));
			}

		}

		// The layout params are read only after setNoneView, since a view inflated with a null
		// parent has none until it is attached. The placeholder is then pushed 200dp down.
		ViewGroup emptyView = (ViewGroup) View.inflate(activity,
				R.layout.none_data, null);
		listView.setNoneView(emptyView);
		((FrameLayout.LayoutParams) emptyView.getLayoutParams()).topMargin =
				DensityUtils.dipToPx(activity, 200.0F);

		((ImageView) emptyView.findViewById(R.id.image_none))
				.setImageResource(R.drawable.replyslip_no_content_icon);
		((TextView) emptyView.findViewById(R.id.text_none))
				.setText(getString(R.string.message_no_im));

		if (rightButton != null) {
			rightButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Type 1 users either pick a school from a popup or, without a related school,
					// go straight to compose with type 1.
					if (UserSession.getInstance(activity).getUserType() == 1) {
						schoolList = new JSONArray();
						schoolList.put(schoolInfoOf(false));
						if (UserSession.getInstance(activity).isTeacherSchoolRelated()) {
							schoolList.put(schoolInfoOf(true));
							// The popup and its adapter are built once; the adapter's getCount and
							// getView read the current schoolList.
							if (schoolPopup == null) {
								schoolPopup = new PopListWindow(activity);
								schoolPopup.setAdapter(new BaseListAdapter() {

									@Override
									public int getCount() {
										if (schoolList == null)
											return 0;
										return schoolList.length();
									}

									@Override
									public View getView(final int position,
											View convertView, ViewGroup parent) {
										if (convertView == null)
											convertView = View
													.inflate(
															activity,
															R.layout.listcell_function_user_list,
															null);
										JSONObject schoolInfo = schoolList
												.optJSONObject(position);
										TextView school = (TextView) convertView
												.findViewById(R.id.school);
										TextView name = (TextView) convertView
												.findViewById(R.id.name);
										ImageView align = (ImageView) convertView
												.findViewById(R.id.user_header);
										if (schoolInfo != null) {
											if (schoolInfo.has("school_icon")) {
												align.setImageResource(0);
												ImageLoaderHelper
														.displayByType(
																schoolInfo.optString("school_icon"),
																align,
																3);
											} else {
												Bitmap icon = BitmapFactory
														.decodeResource(
																getResources(),
																R.drawable.user_demo_admin);
												// The radius of 10000 is passed so the rounding
												// covers the whole icon.
												icon = ImageLoaderHelper
														.roundBitmap(icon, 10000);
												align.setImageBitmap(icon);
											}

											name.setText(schoolInfo
													.optString("school_name"));
											name.setTextColor(Color.parseColor("#2a2a2a"));
											school.setVisibility(View.GONE);
											convertView
													.findViewById(R.id.line)
													.setVisibility(View.VISIBLE);
											convertView
													.setOnClickListener(new View.OnClickListener() {

														@Override
														public void onClick(
																View v) {
															Intent intent = new Intent(
																	activity,
																	AddNewMessageActivity.class);
															// Position 1 is the all-schools entry, so picking it
															// adds the linkSchool flag.
															if (position == 1)
																intent.putExtra(
																		"linkSchool",
																		true);
															if(UserSession.getInstance(activity).getUserType() == 1)
																intent.putExtra("type", 1);
															intent.putExtra(
																	"groups_id",
																	UserSession
																			.getInstance(
																					activity)
																			.getSchoolGroupId());
															startActivityForResult(
																	intent, 1011);
															schoolPopup
																	.dismiss();
														}
													});
										}

										return convertView;
									}
								});
							}
							schoolPopup.showAsDropDown(v);
							

						}else{
							Intent intent = new Intent(activity,
									AddNewMessageActivity.class);
							intent.putExtra("type", 1);
							intent.putExtra("groups_id",UserSession.getInstance(activity).getSchoolGroupId());
							startActivityForResult(intent, 1011);
						}
						
					} else {
						// Non-admin users compose without the type extra and skip the popup.
						Intent intent = new Intent(activity,
								AddNewMessageActivity.class);
						intent.putExtra("groups_id", UserSession
								.getInstance(activity).getSchoolGroupId());
						startActivityForResult(intent, 1011);
					}
				}
			});
		}
		
		// Shows the tips popup under the key "Instant_Message".
		TipsDetailPopUpActivity.show(activity, "Instant_Message");
	}
	
	private JSONObject schoolInfoOf(boolean isAll){
		return buildSchoolInfo(isAll);
	}

	@Override
	public void onEventMainThread(EventMessage event) {
		super.onEventMainThread(event);

		if (event.type == EventType.Event_Change_Dept) {

			if (listAdapter != null) {
				// messages is cleared first so the refresh reply takes the replace branch, and the
				// stale rows disappear at once.
				messages = null;
				listAdapter.notifyDataSetChanged();
				refreshList();
			}
		}
	}

}
