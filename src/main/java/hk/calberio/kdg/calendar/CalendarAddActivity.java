/*
 * Screen for filling in and saving a calendar entry. It covers name, subject, hosting teachers,
 * recipients, and either online-meeting details or an offline date/repeat schedule. onCreate finds
 * and styles the views, then initData either makes the current user the default host or requests
 * an existing entry when an "id" extra is given, and loadCalendarOptions requests the subject
 * list. Server replies come back through onTaskResult and child-screen results through
 * onActivityResult; both write into shared fields (hostUsers, subjectId, userIdsDefault,
 * userCodes, meetingType, startDate/endDate, repeatType, selectDateJson). saveCalendar later reads
 * those fields to validate and build the save request.
 */
package hk.calberio.kdg.calendar;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.CustomPopupWindow;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.Selector;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.message.SelectUserActivity;
import hk.calberio.kdg.vod.adapter.VodSingleAdapter;
import hk.calberio.kdg.widget.SwitchButton;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.Logger;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable row and the header buttons use this activity as their listener, so onClick is
 * the single dispatch point for taps.
 */
public class CalendarAddActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult; the recipient picker uses the literal 1010 instead
	 * of a constant, and onActivityResult matches on all three.
	 */
	private static final int REQUEST_TEACHER = 10001;
	private static final int REQUEST_LOCATION = 10002;

	private ImageView backButton;
	private TextView titleText;
	private TextView rightText;

	private LinearLayout nameItemLayout;
	private EditText nameEdit;

	private LinearLayout subjectItemLayout;
	private TextView subjectText;

	private LinearLayout teacherItemLayout;
	private TextView teacherText;

	private LinearLayout sendUserItemLayout;
	private TextView sendUserText;

	/**
	 * Filled only when this activity's intent has linkSchool=true; each picked school id is
	 * appended with a trailing comma, e.g. ["a","b"] gives "a,b,".
	 */
	private String schoolIds;
	private LinearLayout onlineSwitchLayout;
	private SwitchButton onlineSwitch;
	private LinearLayout onlineAboutLayout;
	private EditText onlinePasteEdit;
	private TextView onlineIdentifyText;
	private LinearLayout meetingToolLayout;
	private TextView meetingToolText;

	private LinearLayout startDateLayout;
	private TextView startDateText;
	private LinearLayout endDateLayout;
	private TextView endDateText;

	private LinearLayout meetingIdLayout;
	private EditText meetingIdEdit;

	private LinearLayout meetingPasswordLayout;
	private EditText meetingPasswordEdit;

	private LinearLayout meetingLinkLayout;
	private EditText meetingLinkEdit;

	private LinearLayout locationAboutLayout;

	// 1-一次性 2-多天活动 3-每周重复
	private LinearLayout calendarTypeLayout;
	private TextView calendarTypeText;
	private TextView calendarDescText;

	/**
	 * Corner radius used by getBackgroundDrawable for types 1, 2 and the default case; types 3 and
	 * 4 use 50 instead.
	 */
	private int cornerRadius = 8;
	private CustomPopupWindow subjectPopup;

	private VodSingleAdapter subjectAdapter;
	private JSONArray subjectArray;
	/**
	 * JSON array of {id, name} objects for the hosting teachers; saveCalendar refuses to save when
	 * it is null or empty and joins the ids into a comma list.
	 */
	private JSONArray hostUsers;
	/**
	 * Set only by onSubjectSelected or fillCalendarDetail; an empty value blocks saving.
	 */
	private String subjectId;

	/**
	 * Comma-joined user ids from the recipient picker; together with userCodes it decides whether
	 * any recipient was chosen.
	 */
	private String userIdsDefault = "";//已选择的人员
	/**
	 * JSON array text of picked codes; saveCalendar treats null, "" and "[]" all as no selection.
	 */
	private String userCodes;

	/**
	 * 0 means no meeting tool chosen yet and blocks an online save; -1 is "other" and 1 to 4
	 * follow the mapping in getMeetingTypeName.
	 */
	private int meetingType;

	/**
	 * Minute-precision times from the pickers or the server; the picker callbacks keep the start
	 * strictly before the end.
	 */
	private Date startDate = null;
	private Date endDate = null;

	/**
	 * Copied from the "repeatType" key of selectDateJson; only 1, 2 and 3 get a label.
	 */
	private int repeatType;
	/**
	 * JSON returned by CalendarLocationSetActivity, later extended with "repeatType" and a
	 * human-readable "text"; it is sent as-is for offline entries.
	 */
	private String selectDateJson;
	/**
	 * Picker column labels; they stay empty unless the locale is Chinese, and secondUnit is never
	 * set because the pickers hide seconds.
	 */
	String yearUnit = "";
	String monthUnit = "";
	String dayUnit = "";
	String hourUnit = "";
	String minuteUnit = "";
	String secondUnit = "";

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object result) {
		super.onTaskResult(taskType, result);
		// The loading dialog is removed before any branch so both error and success replies close
		// it.
		removeDialog(DIALOG_LOADING);
		if (result instanceof Error) {
			Error error = (Error) result;
			showSimpleMessage(error.getMessage());
			return;
		}
		JSONObject jsonObject = null;
		if (result instanceof JSONObject) {
			jsonObject = (JSONObject) result;
		}
		// Non-JSON, non-Error results are ignored after the dialog is closed.
		if (jsonObject == null)
			return;

		switch (taskType) {
			case TaskType_School_Subjects:
				showSubjects(jsonObject.optJSONArray("data"));
				break;
			case TaskType_Calendar_Save:
				ToastUtils.showToastMessage(getString(R.string.calendar_added_success));
				// A successful save closes the screen; no other result type finishes it.
				finish();
				break;
			case TaskType_Calendar_Analysis_Meeting_Info:
				fillMeetingInfo(jsonObject);
				break;
			case TaskType_Calendar_Get:
				fillCalendarDetail(jsonObject);
				break;
		}
	}

	/**
	 * Passes the current selectDateJson so the schedule screen can prefill; its reply comes back
	 * under REQUEST_LOCATION and goes to applyRepeatSelection.
	 */
	public void openLocationSet() {
		Intent intent = new Intent(activityContext, CalendarLocationSetActivity.class);
		intent.putExtra("selectDateJson", selectDateJson);
		startActivityForResult(intent, REQUEST_LOCATION);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar_add);
		// initView must run first because initData writes teacherText and an edit load fills many
		// views when its reply arrives.
		initView();
		initData();
		// The subject list is requested in both create and edit mode, so the popup is populated
		// either way.
		loadCalendarOptions();
	}

	private void initView() {
		rightText = findViewById(R.id.right_tv);
		titleText = findViewById(R.id.title_tv);
		titleText.setText(R.string.calendar_class_add);
		backButton = findViewById(R.id.back_btn);

		nameItemLayout = findViewById(R.id.name_item_layout);
		nameEdit = findViewById(R.id.name_edit);
		subjectItemLayout = findViewById(R.id.suject_item_layout);
		subjectText = findViewById(R.id.suject_tv);
		teacherItemLayout = findViewById(R.id.teacher_item_layout);
		teacherText = findViewById(R.id.teacher_tv);
		sendUserItemLayout = findViewById(R.id.senduser_item_layout);
		sendUserText = findViewById(R.id.senduser_tv);
		onlineSwitchLayout = findViewById(R.id.online_switch_layout);
		onlineSwitch = findViewById(R.id.online_switch);

		onlineAboutLayout = findViewById(R.id.online_about_layout);
		onlinePasteEdit = findViewById(R.id.online_paste_edit);
		onlineIdentifyText = findViewById(R.id.online_identify_tv);
		meetingToolLayout = findViewById(R.id.meeting_tool_layout);
		meetingToolText = findViewById(R.id.meeting_tool_tv);
		startDateLayout = findViewById(R.id.start_date_layout);
		startDateText = findViewById(R.id.start_date_tv);
		endDateLayout = findViewById(R.id.end_date_layout);
		endDateText = findViewById(R.id.end_date_tv);
		meetingIdLayout = findViewById(R.id.meeting_id_layout);
		meetingIdEdit = findViewById(R.id.meeting_id_edit);
		meetingPasswordLayout = findViewById(R.id.meeting_password_layout);
		meetingPasswordEdit = findViewById(R.id.meeting_password_edit);
		meetingLinkLayout = findViewById(R.id.meeting_link_layout);
		meetingLinkEdit = findViewById(R.id.meeting_link_edit);
		locationAboutLayout = findViewById(R.id.location_about_layout);
		calendarTypeLayout = findViewById(R.id.calendar_type_layout);
		calendarTypeText = findViewById(R.id.calendar_type_tv);
		calendarDescText = findViewById(R.id.calendar_desc_tv);

		// Type 4 gives the save button its blue pill shape, type 1 the bordered white rows, type 2
		// the online switch box and type 3 the rounded "identify" button.
		rightText.setBackground(getBackgroundDrawable(4));
		rightText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_white, 0, 0, 0);
		nameItemLayout.setBackground(getBackgroundDrawable(1));
		subjectItemLayout.setBackground(getBackgroundDrawable(1));
		teacherItemLayout.setBackground(getBackgroundDrawable(1));
		sendUserItemLayout.setBackground(getBackgroundDrawable(1));
		onlineSwitchLayout.setBackground(getBackgroundDrawable(2));
		onlinePasteEdit.setBackground(getBackgroundDrawable(1));
		onlineIdentifyText.setBackground(getBackgroundDrawable(3));
		meetingToolLayout.setBackground(getBackgroundDrawable(1));
		startDateLayout.setBackground(getBackgroundDrawable(1));
		endDateLayout.setBackground(getBackgroundDrawable(1));
		meetingIdLayout.setBackground(getBackgroundDrawable(1));
		meetingPasswordLayout.setBackground(getBackgroundDrawable(1));
		meetingLinkLayout.setBackground(getBackgroundDrawable(1));
		calendarTypeLayout.setBackground(getBackgroundDrawable(1));

		bindClickListeners();
		createSubjectPopup();
		// Syncs section visibility with the switch's initial state, since the change listener only
		// reacts to later toggles.
		updateOnlineLayout(onlineSwitch.isChecked());
	}

	/**
	 * Builds the subject popup once; its grid adapter stays empty until showSubjects receives the
	 * server list, and a tap goes to onSubjectSelected.
	 */
	private void createSubjectPopup() {
		LinearLayout dialogView = (LinearLayout) LinearLayout.inflate(activityContext, R.layout.dialog_vod_single, null);
		TextView titleTv = dialogView.findViewById(R.id.title_tv);
		titleTv.setText(R.string.calendar_subject);
		GridView gridView = dialogView.findViewById(R.id.grid_view);
		subjectAdapter = new VodSingleAdapter(this);
		gridView.setAdapter(subjectAdapter);
		subjectAdapter.setOnItemSelectedListener((position) -> {
			CalendarAddActivity.this.onSubjectSelected(position);
		});
		// Fixed popup height of 600dp converted to pixels for the current screen density.
		int height = DensityUtils.dpToPx(activityContext, 600.0F);

		subjectPopup = new CustomPopupWindow(dialogView, WindowManager.LayoutParams.MATCH_PARENT, height);
		subjectPopup.setFocusable(true);
		subjectPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		subjectPopup.setOutsideTouchable(true);
		subjectPopup.setAnimationStyle(R.style.AnimBottom);
		// Dismissal by any path (outside tap, close button, selection) restores full window
		// opacity.
		subjectPopup.setOnDismissListener(() -> {
			CalendarAddActivity.this.restoreWindowAlpha();
		});

		int dp10 = DensityUtils.dpToPx(activityContext, 10.0F);
		// 仅顶部两角为圆角
		float[] radii = new float[]{dp10, dp10, dp10, dp10, 0, 0, 0, 0};
		// The eight radii are x/y pairs per corner, so only the first two corners get 10dp
		// rounding.
		View topLayout = dialogView.findViewById(R.id.top_layout);
		topLayout.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#F1F5FA"), radii));

		View closeBtn = dialogView.findViewById(R.id.close_btn);
		closeBtn.setOnClickListener((v) -> {
			CalendarAddActivity.this.dismissSubjectPopup(v);
		});
	}

	private void dismissSubjectPopup(View view) {
		subjectPopup.dismiss();
	}

	private void showSubjectPopup() {
		// Hiding the keyboard first keeps it from covering the bottom-anchored popup.
		MiscUtils.hideKeyboard(this);
		subjectPopup.showAtLocation((View) findViewById(R.id.content_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// 使背景变暗
		new Handler().postDelayed(() -> {
			if (subjectPopup.isShowing()) {
				CalendarAddActivity.this.dimWindow();
			}
		}, 200);
	}

	private void initData() {
		// Chinese locales get unit characters for the picker columns; other locales keep the empty
		// labels.
		if (UserSession.isChineseLocale(this)) {
			yearUnit = "年";
			monthUnit = "月";
			dayUnit = "日";
			hourUnit = "時";
			minuteUnit = "分";
		}

		String id = getIntent().getStringExtra("id");
		// No "id" extra means create mode and the current user becomes the default host; otherwise
		// the entry is fetched and fillCalendarDetail overwrites the fields.
		if (TextUtils.isEmpty(id)) {
			try {
				JSONObject currentUser = UserSession.getInstance(this).getCurrentUser();
				String name = "";
				if (UserSession.isChineseLocale(activityContext)) {
					name = currentUser.optString("name_zh");
				} else {
					// In non-Chinese locales an empty English name falls back to the Chinese one.
					if (currentUser.optString("name_en").equalsIgnoreCase("")) {
						name = currentUser.optString("name_zh");
					} else {
						name = currentUser.optString("name_en");
					}
				}
				JSONObject json = new JSONObject();
				// The {id, name} shape matches what saveCalendar reads ("id") and the teacher
				// label reads ("name").
				json.put("id", UserSession.getInstance(this).getUserId());
				json.put("name", name);
				hostUsers = new JSONArray();
				hostUsers.put(json);

				teacherText.setText(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			loadCalendarDetail(id);
		}
	}

	/**
	 * The reply arrives as TaskType_School_Subjects and is handed to showSubjects.
	 */
	private void loadCalendarOptions() {
		HashMap<String, Object> params = UserSession.buildSchoolSubjectsParams();
		UserSession session = UserSession.getInstance(this);
		session.executeTask(params, this);
	}

	/**
	 * Dims the whole activity window behind the subject popup; restoreWindowAlpha sets opacity
	 * back to 1.
	 */
	private void dimWindow() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.5f;
		getWindow().setAttributes(params);
	}

	private void restoreWindowAlpha() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1f;
		getWindow().setAttributes(params);
	}

	public void bindClickListeners() {
		backButton.setOnClickListener(this);
		rightText.setOnClickListener(this);
		subjectItemLayout.setOnClickListener(this);
		teacherItemLayout.setOnClickListener(this);
		sendUserItemLayout.setOnClickListener(this);
		onlineIdentifyText.setOnClickListener(this);
		meetingToolLayout.setOnClickListener(this);
		startDateLayout.setOnClickListener(this);
		endDateLayout.setOnClickListener(this);
		calendarTypeLayout.setOnClickListener(this);
		// The online switch uses a check-change listener instead of onClick so layout updates
		// follow every state change.
		onlineSwitch.setOnCheckedChangeListener((button, isChecked) -> {
			CalendarAddActivity.this.onOnlineSwitchChanged(button, isChecked);
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.right_tv:
				saveCalendar();
				break;
			case R.id.suject_item_layout:
				showSubjectPopup();
				break;
			case R.id.teacher_item_layout:
				openSwitchTeacher();
				break;
			case R.id.senduser_item_layout:
				openSelectUser();
				break;
			case R.id.online_identify_tv:
				requestMeetingInfo();
				break;
			case R.id.meeting_tool_layout:
				showMeetingTypeMenu();
				break;
			case R.id.start_date_layout:
				showStartDatePicker();
				break;
			case R.id.end_date_layout:
				showEndDatePicker();
				break;
			case R.id.calendar_type_layout:
				openLocationSet();
				break;
		}
	}

	/**
	 * A null list becomes an empty array so subjectArray is never null once a reply has arrived.
	 */
	public void showSubjects(JSONArray array) {
		if (array == null)
			array = new JSONArray();
		subjectArray = array;
		subjectAdapter.setItems(array);
	}

	/**
	 * The position comes from the adapter that holds the same array, so it indexes subjectArray
	 * directly.
	 */
	private void onSubjectSelected(int which) {
		subjectPopup.dismiss();
		JSONObject odj = subjectArray.optJSONObject(which);
		subjectId = odj.optString("id");
		subjectText.setText(subjectArray.optJSONObject(which).optString("name"));
	}

	private void openSwitchTeacher() {
		Intent intent = new Intent(activityContext, CalendarSwitchTeacherActivity.class);
		// Current hosts are sent as JSON text under "checkData" so the teacher screen can show
		// them preselected.
		if (hostUsers != null) {
			intent.putExtra("checkData", hostUsers.toString());
		}
		startActivityForResult(intent, REQUEST_TEACHER);
	}

	private void openSelectUser() {
		Intent intent = new Intent(CalendarAddActivity.this, SelectUserActivity.class);
		// linkSchool and title are forwarded from this activity's own intent, and "type" is fixed
		// to 1.
		intent.putExtra("linkSchool", getIntent().getBooleanExtra("linkSchool", false));
		intent.putExtra("groups_id", UserSession.getInstance(this).getSchoolGroupId());
		intent.putExtra("title", getIntent().getStringExtra("title"));
		intent.putExtra("type", 1);
		intent.putExtra("identifyIndex", 0);
		intent.putExtra("isCalendar", true);
		// clean=false is added only when an earlier selection exists, either user ids or codes;
		// with no earlier selection the extra is left out.
		if (userIdsDefault == null || userIdsDefault.equalsIgnoreCase("")) {

			if (userCodes != null && !userCodes.equalsIgnoreCase("")) {
				intent.putExtra("clean", false);
				System.out.println("===no clean");
			}
		} else {
			intent.putExtra("clean", false);
			System.out.println("===no clean");
		}
		startActivityForResult(intent, 1010);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_TEACHER:
				// Each branch acts only on RESULT_OK with data, so a cancelled child screen leaves
				// the current state untouched.
				if (resultCode == RESULT_OK && data != null) {
					String users = data.getStringExtra("data");
					applyTeacherSelection(users);
				}
				break;
			case REQUEST_LOCATION:
				if (resultCode == RESULT_OK && data != null) {
					String str = data.getStringExtra("selectDateJson");
					applyRepeatSelection(str);
				}
				break;
			case 1010:
				if (resultCode == RESULT_OK && data != null) {

					handleSelectUserResult(data);
				}
				break;
		}
	}

	public void applyTeacherSelection(String users) {
		try {
			// If parsing fails the assignment never happens, so hostUsers and the label keep their
			// previous values.
			hostUsers = new JSONArray(users);
			String str = "";
			for (int i = 0; i < hostUsers.length(); i++) {
				JSONObject obj = hostUsers.optJSONObject(i);
				// Names are joined with a full-width comma and the last character is cut, e.g. A
				// and B give "A，B，" then "A，B".
				str = str + obj.optString("name") + "，";
			}
			teacherText.setText(str.substring(0, str.length() - 1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleSelectUserResult(Intent data) {
		Logger.warnMessage("=== userids: " + data.getIntegerArrayListExtra("userIds"));
		Logger.warnMessage("=== codes: " + data.getStringExtra("codes"));
		// Both fields are reset on every return, so the picker result replaces the earlier
		// selection instead of merging with it.
		userIdsDefault = "";//每次都清空
		userCodes = "";//每次都清空

		ArrayList<String> userIds = data.getStringArrayListExtra("userIds");
		if (userIds == null) {
			userIds = new ArrayList<String>();
		}
		int groupPeopleCount = 0;
		groupPeopleCount = data.getIntExtra("groupMemberSelect", 0);

		// Users picked through search live in the Selector singleton, not in the result intent,
		// and are appended to the id list here.
		JSONArray searchUserArray = Selector.getInstance().getSearchUser();
		if (searchUserArray != null && searchUserArray.length() > 0) {
			for (int i = 0; i < searchUserArray.length(); i++) {
				JSONObject user = searchUserArray.optJSONObject(i);
				if (user != null) {
					userIds.add(user.optString("userid"));
				}
			}
			groupPeopleCount += searchUserArray.length();
		}

		if (userIds.size() > 0) {
			userIdsDefault = "";
			for (String sel : userIds) {
				userIdsDefault += sel + ",";
			}

		}
		// Drops the trailing comma, e.g. ids 3 and 7 give "3,7," then "3,7"; a single empty-free
		// list with no ids leaves "".
		if (userIdsDefault != null && userIdsDefault.contains(",")) {
			userIdsDefault = userIdsDefault.substring(0, userIdsDefault.length() - 1);
		}
		JSONArray codesArray = null;
		try {
			// If "codes" is missing or not a JSON array, codesArray stays null and userCodes stays
			// "", so the counts below remain zero.
			codesArray = new JSONArray(data.getStringExtra("codes"));
			userCodes = codesArray.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int selectGradeCount = 0;
		int selectClassCount = 0;
		int selectGroupCount = 0;
		String identifyAdmin = "";
		if (codesArray != null && codesArray.length() > 0) {
			for (int i = 0; i < codesArray.length(); i++) {
				JSONObject obj = codesArray.optJSONObject(i);
				if (obj != null) {
					int type = obj.optInt("type");
					// Counts codes by type; type 4 adds a fixed admin label rather than a count.
					switch (type) {
						case 1://年级
							selectGradeCount++;
							break;
						case 2://班级
							selectClassCount++;
							break;
						case 3://群组
							selectGroupCount++;
							break;
						case 4://管理员
							identifyAdmin = getString(R.string.identify_admin);
							break;
					}
				}
			}
		}
		ArrayList<String> schools = null;
		// School ids are read only when this screen was opened with linkSchool=true.
		if (getIntent().getBooleanExtra("linkSchool", false)) {
			schools = data.getStringArrayListExtra("schoolIds");
			if (schools != null && schools.size() > 0) {
				schoolIds = "";
				for (String sel : schools) {
					schoolIds += sel + ",";
				}
			}
			System.out.println("------sd " + schoolIds);
		}
		String summary = "";
		// When the intent "type" is not 1 only the people count is shown; otherwise each non-zero
		// category is listed, e.g. 2 grades, 1 class and 3 people give "2…,1…,3…" with the
		// localized unit after each number.
		if (getIntent().getIntExtra("type", 1) != 1) {
			summary = groupPeopleCount + "" + getString(R.string.addnew_msg_select_people);
		} else {
			if (selectGradeCount != 0) {
				summary = summary + selectGradeCount + "" + getString(R.string.addnew_msg_select_grade) + ",";
			}
			if (selectClassCount != 0) {
				summary = summary + selectClassCount + "" + getString(R.string.addnew_msg_select_class) + ",";
			}
			if (selectGroupCount != 0) {
				summary = summary + selectGroupCount + "" + getString(R.string.addnew_msg_select_group) + ",";
			}
			if (userIds.size() > 0) {
				summary = summary + (userIds.size()) + "" + getString(R.string.addnew_msg_select_people) + ",";
			}
			if (schools != null && schools.size() > 0) {
				summary = summary + (schools.size()) + "" + getString(R.string.addnew_msg_select_school) + ",";
			}
			if (!"".equalsIgnoreCase(identifyAdmin)) {
				summary = summary + (identifyAdmin) + ",";
			}
		}
		// Removes the comma left after the last summary part; an empty selection leaves an empty
		// summary.
		if (summary.endsWith(",")) {
			summary = summary.substring(0, summary.lastIndexOf(","));
		}
		sendUserText.setText(summary);
	}

	/**
	 * @param type 1:白底灰边，2:浅蓝底蓝边，3:浅蓝底蓝边大圆角，4:蓝色大圆角，其他:白色圆角
	 */
	public Drawable getBackgroundDrawable(int type) {
		Drawable drawable;
		// Each type combines a fill colour, radius and optional border; any unlisted type falls
		// back to a plain white rounded shape.
		switch (type) {
			case 4:
				drawable = ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#1C84EC"), 50);
				break;
			case 3:
				drawable = ShapeDrawables.createStrokedDrawable(this, 50, Color.parseColor("#EAF3FE"), Color.parseColor("#C2E2FF"), 3);
				break;
			case 2:
				drawable = ShapeDrawables.createStrokedDrawable(this, cornerRadius, Color.parseColor("#EAF3FE"), Color.parseColor("#C2E2FF"), 3);
				break;
			case 1:
				drawable = ShapeDrawables.createStrokedDrawable(this, cornerRadius, Color.WHITE, Color.parseColor("#F5F5F5"), 2);
				break;
			default:
				drawable = ShapeDrawables.createRoundedDrawable(this, Color.WHITE, cornerRadius);
				break;
		}
		return drawable;
	}

	private void onOnlineSwitchChanged(SwitchButton button, boolean checked) {
		updateOnlineLayout(checked);
	}

	/**
	 * Exactly one of the online-meeting section and the offline schedule section is visible at a
	 * time.
	 */
	public void updateOnlineLayout(boolean checked) {

		if (checked) {
			onlineAboutLayout.setVisibility(View.VISIBLE);
			locationAboutLayout.setVisibility(View.GONE);
		} else {
			onlineAboutLayout.setVisibility(View.GONE);
			locationAboutLayout.setVisibility(View.VISIBLE);
		}
	}

	private void requestMeetingInfo() {
		// The pasted text is sent to the server for parsing; the reply is handled as
		// TaskType_Calendar_Analysis_Meeting_Info by fillMeetingInfo.
		String url = onlinePasteEdit.getText().toString();
		if (TextUtils.isEmpty(url)) {
			showSimpleMessage(getString(R.string.calendar_tips16));
			return;
		}
		showLoadingDialog(DIALOG_LOADING);
		HashMap<String, Object> params = UserSession.buildCalendarMeetingAnalysisParams(url);
		UserSession session = UserSession.getInstance(this);
		session.executeTask(params, this);
	}

	/**
	 * Validates in a fixed order (name, subject, hosts, recipients, then online or offline
	 * details), showing the first failing message and returning before any request is sent.
	 */
	public void saveCalendar() {
		String name = nameEdit.getText().toString();
		if (TextUtils.isEmpty(name)) {
			showSimpleMessage(getString(R.string.calendar_tips1));
			return;
		}
		if (TextUtils.isEmpty(subjectId)) {
			showSimpleMessage(getString(R.string.calendar_tips2));
			return;
		}
		if (hostUsers == null || hostUsers.length() == 0) {
			showSimpleMessage(getString(R.string.calendar_please_select_teacher));
			return;
		}
		
		// A recipient exists if either the id list is non-empty or the codes hold more than "[]".
		if (userIdsDefault == null || userIdsDefault.equalsIgnoreCase("")) {

			if (userCodes == null || userCodes.equalsIgnoreCase("") || userCodes.equalsIgnoreCase("[]")) {
				 
				showSimpleMessage(getResources().getString(R.string.addnew_msg_null_user));
				return;
			}
		}

		// Host ids are comma-joined, e.g. ids 5 and 9 give "5,9"; the hosts check above keeps this
		// from running on an empty array.
		String hostIds = "";
		for (int i = 0; i < hostUsers.length(); i++) {
			JSONObject obj = hostUsers.optJSONObject(i);
			hostIds += obj.optString("id") + ",";
		}
		hostIds = hostIds.substring(0, hostIds.length() - 1);

		String selectObjectDes = sendUserText.getText().toString();
		// Common fields go into params first; the online or offline branch then adds its own keys,
		// and a failing check there still returns before executeTask.
		HashMap<String, Object> params = UserSession.buildCalendarSaveParams(name, subjectId, hostIds, 2,userCodes,userIdsDefault, selectObjectDes);
		// Online entries need a meeting tool, both times and a link; meeting id and password may
		// be empty.
		if (onlineSwitch.isChecked()) {
			if (meetingType == 0) {
				showSimpleMessage(getString(R.string.calendar_tips3));
				return;
			}
			if (startDate == null) {
				showSimpleMessage(getString(R.string.calendar_tips8));
				return;
			}
			if (endDate == null) {
				showSimpleMessage(getString(R.string.calendar_tips9));
				return;
			}
			String meetingId = meetingIdEdit.getText().toString();
			String meetingPassword = meetingPasswordEdit.getText().toString();
			String meetingUrl = meetingLinkEdit.getText().toString();
			if (TextUtils.isEmpty(meetingUrl)) {
				showSimpleMessage(getString(R.string.calendar_tips6));
				return;
			}
			params.put("params_online", 1);
			params.put("params_meetingType", meetingType);
			JSONObject meetingObj = new JSONObject();
			try {
				meetingObj.put("meetingType", meetingType);
				meetingObj.put("meetingName", meetingToolText.getText().toString());
				// Times are sent as the displayed text, which the pickers format with
				// formatDateMinute.
				meetingObj.put("startTime", startDateText.getText().toString());
				meetingObj.put("endTime", endDateText.getText().toString());
				meetingObj.put("meetingId", meetingId);
				meetingObj.put("meetingPassword", meetingPassword);
				meetingObj.put("meetingUrl", meetingUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.put("params_meetingJson", meetingObj.toString());
		} else {
			// Offline entries need a schedule from the location screen or from a loaded entry.
			if (TextUtils.isEmpty(selectDateJson)) {
				showSimpleMessage(getString(R.string.calendar_tips7));
				return;
			}
			params.put("params_online", 0);
			params.put("params_repeatType", repeatType);
			params.put("params_selectDateJson", selectDateJson);
		}
		showLoadingDialog(DIALOG_LOADING);
		UserSession session = UserSession.getInstance(this);
		session.executeTask(params, this);
	}

	/**
	 * Maps the same codes that showMeetingTypeMenu stores; any unlisted code gives an empty name.
	 */
	public String getMeetingTypeName(int type) {
		String typeName = "";
		switch (type) {
			case -1:
				typeName = getString(R.string.calendar_others);
				break;
			case 1:
				typeName = "VooV";
				break;
			case 2:
				typeName = "Zoom";
				break;
			case 3:
				typeName = "Microsoft Teams";
				break;
			case 4:
				typeName = "Google Meet";
				break;
		}
		return typeName;
	}

	public void showMeetingTypeMenu() {
		CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(this, R.layout.dialog_cal_meeting_type);
		// Each menu id sets meetingType and the visible tool name together; cancel only dismisses
		// and leaves the previous choice.
		dialog.setMenuListener((int resourceId) -> {
			switch (resourceId) {
				case R.id.dialog_other:
					meetingType = -1;
					this.meetingToolText.setText(R.string.calendar_others);
					break;
				case R.id.dialog_cancel:
					dialog.dismissDialog();
					break;
				case R.id.dialog_voov:
					meetingType = 1;
					this.meetingToolText.setText("VooV");
					break;
				case R.id.dialog_zoom:
					meetingType = 2;
					this.meetingToolText.setText("Zoom");
					break;
				case R.id.dialog_microsoft:
					meetingType = 3;
					this.meetingToolText.setText("Microsoft Teams");
					break;
				case R.id.dialog_google:
					meetingType = 4;
					this.meetingToolText.setText("Google Meet");
					break;
			}
		});
		dialog.show();
	}

	public void fillCalendarDetail(JSONObject info) {
		if (info == null)
			return;
		// Clears the Selector singleton so search users from an earlier session are not added by
		// handleSelectUserResult.
		Selector.getInstance().cleanSelect();//清空之前保存的selector
		nameEdit.setText(info.optString("title"));
		subjectId = info.optString("subjectId");
		subjectText.setText(info.optString("subjectName"));

		hostUsers = info.optJSONArray("hostUserList");
		String name = "";
		if (hostUsers != null && hostUsers.length() > 0) {
			for (int i = 0; i < hostUsers.length(); i++) {
				JSONObject obj = hostUsers.optJSONObject(i);
				// Host names are joined here with an ASCII comma, while applyTeacherSelection uses
				// a full-width one.
				name = name + obj.optString("name") + ",";
			}
			if (!TextUtils.isEmpty(name)) {
				name = name.substring(0, name.length() - 1);
			}
		}
		teacherText.setText(name);
		try {
			// Restoring codes and ids lets a reloaded entry pass saveCalendar's recipient check
			// without reopening the picker.
			JSONObject selectObjectJson = new JSONObject(info.optString("selectObjectJson"));
			userCodes = selectObjectJson.optString("codes");
			userIdsDefault = selectObjectJson.optString("userids");
			
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		sendUserText.setText(info.optString("selectObjectDes"));

		int online = info.optInt("online");
		// online==1 restores meeting fields from the nested meetingJson; any other value restores
		// the offline schedule.
		if (online == 1) {
			// 线上会议
			onlineSwitch.setChecked(true);
			try {
				JSONObject meetingJson = new JSONObject(info.optString("meetingJson"));
				meetingType = meetingJson.optInt("meetingType");
				meetingToolText.setText(getMeetingTypeName(meetingType));
				startDate = MiscUtils.parseDateMinute(meetingJson.optString("startTime"));
				startDateText.setText(meetingJson.optString("startTime"));
				endDate = MiscUtils.parseDateMinute(meetingJson.optString("endTime"));
				endDateText.setText(meetingJson.optString("endTime"));
				meetingIdEdit.setText(meetingJson.optString("meetingId"));
				meetingPasswordEdit.setText(meetingJson.optString("meetingPassword"));
				meetingLinkEdit.setText(meetingJson.optString("meetingUrl"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			onlineSwitch.setChecked(false);
			// 线下
			selectDateJson = info.optString("selectDateJson");
			repeatType = info.optInt("repeatType");
			if (repeatType == 1) {
				calendarTypeText.setText(R.string.calendar_one_time);
			} else if (repeatType == 2) {
				calendarTypeText.setText(R.string.calendar_multi_day_event);
			} else if (repeatType == 3) {
				calendarTypeText.setText(R.string.calendar_repeat_weekly);
			}

			try {
				JSONObject json = new JSONObject(selectDateJson);
				// Writes repeatType back into the stored schedule JSON, matching what
				// applyRepeatSelection produces, and shows its saved "text" description.
				json.put("repeatType", repeatType);
				selectDateJson = json.toString();
				String desc = json.optString("text");
				calendarDescText.setVisibility(View.VISIBLE);
				calendarDescText.setText(desc);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * The reply arrives as TaskType_Calendar_Get and goes to fillCalendarDetail; the id sent is
	 * read from the intent extra.
	 */
	public void loadCalendarDetail(String calendarId) {
		showLoadingDialog(DIALOG_LOADING);
		HashMap<String, Object> params = UserSession.buildCalendarGetParams(getIntent().getStringExtra("id"));
		UserSession session = UserSession.getInstance(this);
		session.executeTask(params, this);
	}

	public void fillMeetingInfo(JSONObject jsonObject) {
		if (jsonObject == null)
			return;
		meetingToolText.setText(jsonObject.optString("meetingName"));
		meetingType = jsonObject.optInt("meetingType");

		String startTime = jsonObject.optString("startTime");
		// An empty time clears both the Date and its text, so the picker checks do not compare
		// against a stale value.
		if (!TextUtils.isEmpty(startTime)) {
			startDate = MiscUtils.parseDateMinute(startTime);
			startDateText.setText(startTime);
		} else {
			startDate = null;
			startDateText.setText("");

		}

		String endTime = jsonObject.optString("endTime");
		if (!TextUtils.isEmpty(endTime)) {
			endDate = MiscUtils.parseDateMinute(endTime);
			endDateText.setText(endTime);
		} else {
			endDate = null;
			endDateText.setText("");

		}

		meetingIdEdit.setText(jsonObject.optString("meetingId"));
		meetingPasswordEdit.setText(jsonObject.optString("meetingPassword"));
		meetingLinkEdit.setText(jsonObject.optString("meetingUrl"));
	}

	/**
	 * Stores the schedule, builds a description from it and saves that text back into the JSON
	 * under "text" so a reload can show it.
	 */
	public void applyRepeatSelection(String str) {
		selectDateJson = str;
		try {
			JSONObject json = new JSONObject(str);
			repeatType = json.optInt("repeatType");
			String typeName = "";
			if (repeatType == 1) {
				typeName = getString(R.string.calendar_one_time);
			} else if (repeatType == 2) {
				typeName = getString(R.string.calendar_multi_day_event);
			} else if (repeatType == 3) {
				typeName = getString(R.string.calendar_repeat_weekly);
			}

			calendarTypeText.setText(typeName);
			String desc = "";
			// One-time and multi-day schedules list their dates joined with "、", e.g. D1 and D2
			// give "D1、D2"; weekly schedules list one line per weekday instead.
			if (repeatType == 1 || repeatType == 2) {
				desc = typeName + "\n";
				desc += getString(R.string.calendar_date) + "：";
				JSONArray arr = json.optJSONArray("dates");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.optJSONObject(i);
					desc += obj.optString("date") + "、";
				}
				// Cuts the last "、"; with an empty dates array this removes the last character of
				// the preceding label instead.
				desc = desc.substring(0, desc.length() - 1);
				desc += "\n";
				desc += getString(R.string.calendar_time) + "：";
				int allDay = json.optInt("allDay");
				if (allDay == 1) {
					desc += getString(R.string.calendar_all_day);
				} else {
					// When not all-day, the time range shown is taken from the first date entry
					// only.
					JSONObject obj = arr.optJSONObject(0);
					desc += obj.optString("startTime") + " - " + obj.optString("endTime");
				}
			} else {
				desc = typeName + "\n";
				JSONArray array = json.optJSONArray("weeks");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					if (UserSession.isChineseLocale(activityContext)) {
						// "week" indexes the localized weekday array, so it must be a valid
						// position in R.array.weeks or weeks2.
						String[] array1 = getResources().getStringArray(R.array.weeks);
						desc += getString(R.string.calendar_every) + "" + array1[obj.optInt("week")] + ":" + obj.optString("startTime") + " " + getString(R.string.calendar_to) + " " + obj.optString("endTime") + "\n";
					} else {
						String[] array1 = getResources().getStringArray(R.array.weeks2);
						desc += getString(R.string.calendar_every) + " " + array1[obj.optInt("week")] + ":" + obj.optString("startTime") + " " + getString(R.string.calendar_to) + " " + obj.optString("endTime") + "\n";
					}

				}
				desc += getString(R.string.calendar_start_date) + ":" + json.optString("startDate") + "\n";
				// A missing end date is shown as repeating until the end of the semester.
				if (TextUtils.isEmpty(json.optString("endDate"))) {
					desc += getString(R.string.calendar_repeat_until) + ":" + getString(R.string.calendar_end_semester);
				} else {
					desc += getString(R.string.calendar_repeat_until) + ":" + json.optString("endDate");
				}


			}
			calendarDescText.setVisibility(View.VISIBLE);
			calendarDescText.setText(desc);
			json.put("text", desc);
			selectDateJson = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a year-to-minute picker starting at the current start time, or now when none is set.
	 */
	public void showStartDatePicker() {
		MiscUtils.hideKeyboard(this);
		Calendar calendar = Calendar.getInstance();
		if (startDate != null)
			calendar.setTime(startDate);

		new com.bigkoo.pickerview.builder.TimePickerBuilder(this, (date, v) -> {
			if (endDate != null) {
				// A start at or after the chosen end is rejected and the previous start is kept.
				if (date.getTime() >= endDate.getTime()) {
					ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
					return;
				}
			}
			// Also rejected when the start equals the end at minute precision, since both texts
			// use formatDateMinute.
			if (endDateText.getText().toString().equals(MiscUtils.formatDateMinute(date))) {
				ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
				return;
			}
			startDate = date;
			startDateText.setText(MiscUtils.formatDateMinute(date));
		}).setType(new boolean[]{true, true, true, true, true, false}).setDate(calendar).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit).build().show();

	}

	public void showEndDatePicker() {
		// The end picker needs a start first, because its callback compares against startDate.
		if (startDate == null) {
			ToastUtils.showToastMessage(getString(R.string.meeting_start_time_tip));
			return;
		}
		MiscUtils.hideKeyboard(this);

		Calendar calendar = Calendar.getInstance();
		if (endDate != null)
			calendar.setTime(endDate);

		new com.bigkoo.pickerview.builder.TimePickerBuilder(this, (date, v) -> {

			// 结束时间须晚于开始时间
			if (date.getTime() <= startDate.getTime()) {
				ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));

				return;
			}

			if (startDateText.getText().toString().equals(MiscUtils.formatDateMinute(date))) {
				ToastUtils.showToastMessage(getString(R.string.meeting_end_than_start_tip));
				return;
			}

			endDate = date;
			endDateText.setText(MiscUtils.formatDateMinute(date));
		}).setType(new boolean[]{true, true, true, true, true, false}).setDate(calendar).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit).build().show();
	}

}
