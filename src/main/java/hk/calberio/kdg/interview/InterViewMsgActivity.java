/*
 * Lists users from the admissions sign-in requests in one of two modes chosen by the "isHome"
 * extra. One mode shows a per-day list that the date arrows move through; the other shows one
 * group's list, fetched page by page under the session name. Each refresh or load-more from the
 * FullListView listener sends a request through TaskParams, and onTaskResult binds the reply to
 * the shared InterViewUserAdapter. The fields page, refreshing and records carry paging state from
 * a request to its result, so readIntent must run before initView, and setupListView must run
 * before the first startRefresh.
 */
package hk.calberio.kdg.interview;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.interview.adapter.InterViewUserAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterViewMsgActivity extends BaseActivity implements View.OnClickListener  {

	/**
	 * Read once from the "isHome" extra and false when it is absent; it decides the request type,
	 * whether paging is possible and whether the date arrows are shown.
	 */
	private boolean fromHome;
	private String groupId;
	private String sessionName;
	
	private TextView dateTv;
	private ImageView lastDayBtn;
	private ImageView nextDayBtn;
	private ImageView qrcodeBtn;
	private ImageView msgBtn;
	private ImageView searchBtn;
	
	private FullListView listView;
	private InterViewUserAdapter adapter;
	/**
	 * Rows gathered across group-list pages: a refresh replaces them and each later page is merged
	 * onto them. Home mode never touches this field and binds its own array.
	 */
	private JSONArray records;
	/**
	 * True while the latest group-list request is a page-1 refresh; onTaskResult also reads it to
	 * decide whether a failed result rolls back page.
	 */
	private boolean refreshing;
	/**
	 * A 1-based page index sent with the group-list request. Load-more raises it before asking,
	 * and a failed load-more lowers it again so the same page is requested next time.
	 */
	private int page = 1;
	private int pageSize = 10;
	
	/**
	 * The day whose warnings are requested in home mode; it starts at the moment the screen opens
	 * and moves in steps of exactly 86,400,000 ms.
	 */
	private Date date;
	/**
	 * Compares formatted strings, so any moment that formats to the same day as now gets the today
	 * suffix; after one step back the label shows the plain date only.
	 */
	private String formatDateLabel() {
		if (MiscUtils.formatDate(date).equals(MiscUtils.formatDate(new Date()))) {
			return MiscUtils.formatDate(date) + getString(R.string.iv_today);
		} else {
			return MiscUtils.formatDate(date);
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_interview_msg);
		
		// Must come first, because initView reads fromHome and date to choose the header layout.
		readIntent();
		initView();
		setupListView();
		
		// Triggers onRefresh through the listener, which sends the first request; listView must
		// already be assigned by setupListView.
		listView.startRefresh();
	}
	
	private void readIntent() {
		date = new Date();
		fromHome = getIntent().getBooleanExtra("isHome", false);
		groupId = getIntent().getStringExtra("groupId");
		sessionName = getIntent().getStringExtra("sessionName");
	}
	
	private void setupListView() {
		listView = (FullListView) findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setReadmoreText(getString(R.string.refresh_more));
		listView.setReadmoreResource(R.drawable.refresh_animation_list);
		
		listView.setOnListener(new FullListView.FullListListener() {
			
			@Override
			public void onStateChanged(int state) {
			}
			
			@Override
			public void onRefresh() {
				// Home mode ignores paging state, and each refresh requests the whole day again.
				if (fromHome) {
					requestWarnHome();
				} else {
					// refreshing makes onTaskResult replace this.records
					// instead of appending to it.
					refreshing = true;
					page = 1;
					requestGroupList();
				}
			}
			
			@Override
			public void onLoadMore() {
				// Load-more only acts in group mode; home mode also switches it off when its
				// result arrives.
				if (!fromHome) {
					refreshing = false;
					page += 1;
					requestGroupList();
				}
			}
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		
		adapter = new InterViewUserAdapter(activityContext);
		listView.setAdapter(adapter);
	}
	
	private void requestGroupList() {
		// Sends the current page with the fixed page size of 10; the reply comes back
		// asynchronously to onTaskResult.
		HashMap<String, Object> param = TaskParams.buildSignInGroupListParams(groupId, page, pageSize);
		param.put("signIn", false);
		TaskParams.getInstance(this).executeTask(param, this);
	}
	
	private void requestWarnHome() {
		// Only the formatted day is sent, so the time part of date has no effect on the request.
		HashMap<String, Object> param = TaskParams.getAdmissionsSignInWarnParams(MiscUtils.formatDate(date));
		TaskParams.getInstance(this).executeTask(param, this);
	}
	
	/**
	 * Flattens groups into one row list: each user takes the session and group fields of its
	 * record, and the first user of each record is marked isMore. For example, records with 3 and
	 * 2 users give 5 rows, with rows 0 and 3 marked. Records without a users array are skipped,
	 * and the user objects are changed in place.
	 */
	private void bindWarnList(JSONArray records) {
		if (records == null) {
			return;
		}
		
		JSONArray array = new JSONArray();
		
		for (int i=0; i<records.length(); i++) {
			JSONObject object = records.optJSONObject(i);
			JSONArray users = object.optJSONArray("users");
			if (users == null) {
				continue;
			}
			
			for (int j=0; j<users.length(); j++) {
				JSONObject user = users.optJSONObject(j);
				
				try {
					user.put("sessionId", object.optString("sessionId"));
					user.put("groupId", object.optString("groupId"));
					user.put("sessionName", object.optString("sessionName"));
					user.put("groupName", object.optString("groupName"));
					if (j==0) {
						user.put("isMore", true);
					}
					array.put(user);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Warn rows show the isMore marker, while group-list rows turn it off.
		adapter.setMoreEnabled(true);
		adapter.setData(array);
	}
	
	private void previousDay() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Moves back exactly 24 hours in milliseconds rather than one calendar day.
		long timeInMillis = cal.getTime().getTime() - 1000 * 24 * 60 * 60;
		cal.setTimeInMillis(timeInMillis);
		date = cal.getTime();

		dateTv.setText(formatDateLabel());
		updateDateArrows();
		listView.startRefresh();
	}
	
	/**
	 * Enables the next arrow only when date plus 24 hours is still before the current clock, so
	 * the list never moves to a future day. Opening on today puts date plus a day in the future,
	 * so the arrow starts disabled. After one step back, that sum equals the opening moment, which
	 * is already past, so the arrow turns active.
	 */
	private void updateDateArrows() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		long timeInMillis = cal.getTime().getTime() + 1000 * 24 * 60 * 60;
		if (timeInMillis < new Date().getTime()) {
			nextDayBtn.setOnClickListener(this);
			nextDayBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDEEEF"), 32));
		} else {
			// Removing the listener, and not only changing the colour, is what stops the click.
			nextDayBtn.setOnClickListener(null);
			nextDayBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#F5F6F7"), 32));
		}
	}
	
	private void nextDay() {		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		long timeInMillis = cal.getTime().getTime() + 1000 * 24 * 60 * 60;
		cal.setTimeInMillis(timeInMillis);
		date = cal.getTime();
		
		dateTv.setText(formatDateLabel());
		updateDateArrows();
		listView.startRefresh();
	}

	private void initView() {
		((TextView)findViewById(R.id.title_tv)).setText(R.string.iv_checkin_warning);
		findViewById(R.id.back_btn).setOnClickListener(this);
		
		qrcodeBtn = (ImageView) findViewById(R.id.menu_qrcode);
		msgBtn = (ImageView) findViewById(R.id.menu_msg);
		searchBtn = (ImageView) findViewById(R.id.menu_search);
		
		qrcodeBtn.setOnClickListener(this);
		msgBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);

		lastDayBtn = (ImageView) findViewById(R.id.last_btn);
		nextDayBtn = (ImageView) findViewById(R.id.next_btn);
		dateTv = (TextView) findViewById(R.id.date_tv);

		// Group mode hides the arrows and shows the session name in place of a date; home mode
		// starts on today with next disabled and previous enabled.
		if (!fromHome) {
			lastDayBtn.setVisibility(View.GONE);
			nextDayBtn.setVisibility(View.GONE);
			dateTv.setText(sessionName);
		} else {
			nextDayBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#F5F6F7"), 32));
			nextDayBtn.setOnClickListener(null);
			lastDayBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDEEEF"), 32));
			lastDayBtn.setOnClickListener(this);
			dateTv.setText(formatDateLabel());
		}
	}

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object task) {
		super.onTaskResult(taskType, task);
		
		removeDialog(DIALOG_LOADING);
		
		// Runs before any early return, so the list's state is reset on every outcome, failures
		// included.
		listView.resetState();
		// Runs before the error check, so a failed or non-JSON group-list load-more undoes its
		// page step. For example, a failed page 3 goes back to 2, and the next load-more asks for
		// 3 again.
		if (!(task instanceof JSONObject) && taskType == ApiTask.TaskType.TaskType_Admissions_Sign_In_Group_List && !refreshing) {
			page -= 1;
		}
		
		if (task instanceof Error) {
			showSimpleMessage(((Error) task).getMessage());
			return;
		}
		
		JSONObject responseJson = null;
		if (task instanceof JSONObject) {
			responseJson = (JSONObject) task;
		}
		
		if(responseJson == null) {
			return ;
		}
		
		switch (taskType) {
		case TaskType_Admissions_Sign_In_Warn_Home:{
			// The day's warnings arrive in a single response, so load-more is switched off.
			listView.setRemoreable(false);
			bindWarnList(responseJson.optJSONArray("data"));
			}
			break;
		case TaskType_Admissions_Sign_In_Group_List:{
			JSONArray records = responseJson.optJSONArray("records");
			if (refreshing) {
                this.records = records;
            } else {
                this.records = MiscUtils.mergeJsonArrays(this.records, records);
            }
			
			// A page of exactly pageSize rows is taken to mean more may follow: 10 rows enable
			// load-more, while 7 or none disable it. A last page of exactly 10 leads to one more
			// request, which returns fewer rows.
			if (null == records || records.length() != pageSize) {
                listView.setRemoreable(false);
            } else {
                listView.setRemoreable(true);
            }
			
			adapter.setMoreEnabled(false);
			adapter.setData(this.records);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.last_btn:
			previousDay();
			break;
		case R.id.next_btn:
			nextDay();
			break;
		}
	}
}
