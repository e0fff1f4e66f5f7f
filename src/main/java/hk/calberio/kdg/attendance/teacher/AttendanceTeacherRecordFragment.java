/*
 * Shows a user's attendance records one week at a time, with previous and next buttons that move
 * the shown week. onCreate inflates the layout and runs initDate, initView and initListView in
 * that order, then starts a list refresh. The list's onRefresh callback loads the week around date
 * through UserSession, and onTaskResult takes the reply, flattens it in showRecords and hands it
 * to the adapter. The date field is the only week state: both week bounds, the range label and
 * whether the next button works are all recomputed from it.
 */
package hk.calberio.kdg.attendance.teacher;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceTeacherRecordFragment extends BaseFragment2 implements View.OnClickListener{
	private ImageView lastButton;
	private ImageView nextButton;
	private TextView dateText;
	private FullListView listView;
	private AttendanceTeacherRecordAdapter recordAdapter;
	/**
	 * Any instant inside the shown week; only its week matters, since each bound is rebuilt from
	 * it, though its time of day carries into those bounds.
	 */
	private Date date;
	private String userId;

	/**
	 * Stores userId in the fragment arguments so initDate can read it back, including when the
	 * system re-creates the fragment from its saved arguments.
	 */
	public static AttendanceTeacherRecordFragment newInstance(String userId){
		AttendanceTeacherRecordFragment ft = new AttendanceTeacherRecordFragment();
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		ft.setArguments(bundle);
		return ft;
	}
	
	/**
	 * Starts on the week containing the current moment; must run before initView, whose label
	 * reads date, and needs the arguments bundle set by newInstance.
	 */
	private void initDate() {
		date = new Date();
		userId = getArguments().getString("userId");
	}

	private void initListView() {
		listView = (FullListView) rootView.findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setReadmoreText(getString(R.string.refresh_more));
		listView.setReadmoreResource(R.drawable.refresh_animation_list);
		listView.setOnListener(new FullListView.FullListListener(){

			@Override
			public void onRefresh() {
				// Each refresh reloads the whole shown week, first day to last, from the current
				// value of date.
				loadRecords(AttendanceTeacherRecordFragment.this.getWeekStart(), AttendanceTeacherRecordFragment.this.getWeekEnd());
			}

			@Override
			public void onLoadMore() {
			}

			@Override
			public void onItemClick(AdapterView<?> aview, View view, int position, long id) {
			}

			@Override
			public void onStateChanged(int state) {
			}
			
		});
		recordAdapter = new AttendanceTeacherRecordAdapter(activity);
		// When the adapter reports success, the list is refreshed so the week's records are
		// fetched again.
		recordAdapter.setListener(new AttendanceTeacherRecordAdapter.OnSuccessListener(){

			@Override
			public void onSuccess() {
			    listView.startRefresh();
			}
		});
		listView.setAdapter(recordAdapter);
	}
	
	private void loadRecords(String dateFrom, String dateTo) {
		HashMap<String, Object> params = UserSession.buildMyAttendanceListParams(userId, dateFrom, dateTo);
		// This fragment is passed as the result handler; onTaskResult handles the
		// TaskType_My_Atte_List reply.
		UserSession.getInstance(activity).executeTask(params, this);
	}
	
	// 只有当前显示的一周已经过去时才允许切换到下一周
	private void updateNextButton(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.date);
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek()+6);
		// The week's last day keeps date's time of day, so adding one day gives that moment on the
		// next week's first day, and the button works only once that moment is before now.
		// Example: for a week running Sunday to Saturday, the next button stays disabled until the
		// following Sunday at the stored time of day.
		if(calendar.getTime().getTime()+86400000L<new Date().getTime()){
			nextButton.setOnClickListener(this);
			nextButton.setBackground(ShapeDrawables.createStrokedDrawable(activity, 32, Color.WHITE, Color.parseColor("#d6d6d6"),1));
		}else{
			// The two looks differ only in fill and border colour; removing the listener is what
			// stops clicks.
			nextButton.setOnClickListener(null);
			nextButton.setBackground(ShapeDrawables.createStrokedDrawable(activity, 32, Color.parseColor("#EEEFF0"), Color.parseColor("#EEEFF0"),1));
		}
	}

	private void initView() {
		lastButton = (ImageView) rootView.findViewById(R.id.last_btn);
		lastButton.setBackground(ShapeDrawables.createStrokedDrawable(activity, 32, Color.WHITE, Color.parseColor("#d6d6d6"),1));
		lastButton.setOnClickListener(this);
		// The next button starts disabled because the starting week contains today and so has not
		// passed yet.
		nextButton = (ImageView) rootView.findViewById(R.id.next_btn);
		nextButton.setBackground(ShapeDrawables.createStrokedDrawable(activity, 32, Color.parseColor("#EEEFF0"), Color.parseColor("#D6D6D6"),1));
		nextButton.setOnClickListener(null);
		dateText = (TextView) rootView.findViewById(R.id.date_tv);
		dateText.setText(getDateRangeText());
	}
	
	/**
	 * Moves a copy of date to the week's first day and formats that day with MiscUtils.formatDate;
	 * date itself is not changed.
	 */
	public String getWeekStart() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.date);
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		return MiscUtils.formatDate(calendar.getTime());
	}
	
	/**
	 * Same as getWeekStart but for the day numbered six after the first day of week; where weeks
	 * start on Sunday that is Saturday.
	 */
	public String getWeekEnd() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.date);
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek()+6);
		return MiscUtils.formatDate(calendar.getTime());
	}
	private String getDateRangeText(){
		// Dashes in both formatted bounds become dots, and the two are joined by " - ".
		return getWeekStart().replace("-", ".")+" - "+getWeekEnd().replace("-", ".");
	}
	
	/**
	 * Each element of lists is a day object with a date and a groups array, and every group is
	 * copied in order into one flat array. Only a day's first group gets items_title set to that
	 * day's date, marking where each day begins. Example: day A with two groups and day B with one
	 * give three items, with titles on items 0 and 2. Days without groups add nothing, and a null
	 * or empty list gives the adapter an empty array.
	 */
	public void showRecords(JSONArray lists) {
		JSONArray array = new JSONArray();
		if (lists!=null&&lists.length()>0){
			for (int i=0;i<lists.length();i++){
				JSONObject object = lists.optJSONObject(i);
				JSONArray groups = object.optJSONArray("groups");
				
				if(groups!=null&&groups.length()>0){
					for (int j=0;j<groups.length();j++){
						JSONObject items = groups.optJSONObject(j);
						if (j==0){
							try {
								items.put("items_title",object.optString("date"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						array.put(items);
					}
				}
				
			}
		}
		recordAdapter.setData(array);
		
	}

	public void previousWeek() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.date);
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		// One day before the week's first day is the previous week's last day, so the bounds
		// recomputed from date describe the previous week.
		calendar.setTimeInMillis(calendar.getTime().getTime() - 86400000L);
		this.date = calendar.getTime();
		this.dateText.setText(getDateRangeText());
		this.listView.startRefresh();
		updateNextButton();
	}
	
	public void nextWeek() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.date);
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek()+6);
		// One day past the week's last day lands on the next week's first day.
		calendar.setTimeInMillis(calendar.getTime().getTime() + 86400000L);
		this.date = calendar.getTime();
		this.dateText.setText(getDateRangeText());		
		this.listView.startRefresh();
		updateNextButton();
	}
	
	@Override
	public void onTaskResult(ApiTask.TaskType type, Object result) {
		super.onTaskResult(type, result);
		// Results that arrive when activity is null are ignored.
		if(activity == null) return;
		this.listView.resetState();
		this.listView.setRemoreable(false);
		// An Error shows its message; any other result that is not a JSONObject only resets the
		// list's loading state.
		if (result instanceof Error) {
			this.listView.resetState();
			showMessage(((Error) result).getMessage());
		} else {
			JSONObject object = null;
			if (result instanceof JSONObject){
				object = ((JSONObject)result);
			}
			if (object==null){
				this.listView.resetState();
				this.listView.setRemoreable(false);
				return ;
			}
			switch (type) {
			case TaskType_My_Atte_List:
				// The reply's dates array holds the per-day objects that showRecords flattens.
				showRecords(object.optJSONArray("dates"));
				break;
			
			default:
				break;
			}
		}
		
	}
	
	
	
	@Override
	public void onClick(View v) {
		// The next button reaches here only while it has this listener, which initView and
		// updateNextButton remove while the shown week has not passed.
		switch (v.getId()) {
		case R.id.last_btn:
			previousWeek();
			break;
		case R.id.next_btn:
			nextWeek();
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The later steps depend on this order: date first for the label, then the buttons, then
		// the list that the final startRefresh uses.
		rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_attendance_teacher_record, null);
		initDate();
		initView();
		initListView();
		listView.startRefresh();
	}


}
