/*
 * Shows a pull-to-refresh list of classes for the date shown by the host
 * AttendanceClassesActivity, and opens the attendance screen for a chosen class session. Each
 * refresh, started on resume, by an attendance event or by the user, sends one of two requests
 * depending on pageType. onTaskResult stores the returned classes array and holiday flag,
 * collapses any expanded rows and redraws the list. The adapter and click listeners read classes
 * and selectedIds through the package-level static helpers at the end. The host activity must be
 * an AttendanceClassesActivity, because the date is always read from its dateText.
 */
package hk.calberio.kdg.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.FullListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceClassesFragment extends BaseFragment2{
	
	/**
	 * PAGE_TYPE_LIST makes a refresh use the class-list request; any other pageType uses the group
	 * attendance request. The value is also passed on as "childType".
	 */
	public static final int PAGE_TYPE_LIST = 1;
	public static final int ACTIVITY_TYPE_ATTENDANCE = 2;
	
	private int pageType;
	private String date;
	private boolean holiday;
	/**
	 * Ids of classes whose session rows are expanded. Null until the first toggle in
	 * FrequencyClickListener, and cleared on every list result.
	 */
	private Map<String, Boolean> selectedIds;
	/**
	 * Read directly by ClassListAdapter2; while null the list shows zero rows.
	 */
	JSONArray classes;
	private Date lastUpdated;
	
	FullListView listView;
	BaseAdapter adapter;
	
	/**
	 * Keeps only the time of a "yyyy-MM-dd HH:mm" string, giving "HH:mm". Any parse failure, null
	 * input included, is caught and yields an empty string.
	 */
	private String formatTime(String dateTime){
		String ret = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date d = sdf.parse(dateTime);
			ret = new SimpleDateFormat("HH:mm").format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static AttendanceClassesFragment newInstance(int pageType) {
		AttendanceClassesFragment f = new AttendanceClassesFragment();
		Bundle b = new Bundle();
		b.putInt("pageType", pageType);
		f.setArguments(b);
		return f;
	}
	
	private void loadClassesFor(String date) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The request date is the first space-separated word of the host activity's dateText.
		params.put("params_date", ((AttendanceClassesActivity)activity).dateText.split(" ")[0]);
		params.put("taskType", TaskType.TaskType_AtteClassList);
		
		TaskParams.getInstance(activity).executeTask(params, this);
	}
	
	private void loadClassesOfDate() {
		// Uses the same first word of dateText as its date; the result arrives as
		// TaskType_Groups_GroupAtteList.
		HashMap<String, Object> params = TaskParams.getGroupAttendanceListParams(((AttendanceClassesActivity)activity).dateText.split(" ")[0]);
		TaskParams.getInstance(activity).executeTask(params, this);
	}
	
	private void initView() {
		
		listView = (FullListView)rootView.findViewById(R.id.listView);
		listView.setAdapter(adapter = new ClassListAdapter2(this));
		listView.setOnListener(new FullListView.FullListListener() {

			@Override
			public void onStateChanged(int state) {
			}

			@Override
			public void onLoadMore() {
			}

			@Override
			public void onRefresh() {
				if (pageType == PAGE_TYPE_LIST) {
					loadClassesFor(date);
				} else {
					loadClassesOfDate();
				}
			}

			@Override
			public void onItemClick(AdapterView<?> aView, View view,
					int position, long id) {
			}
		});
	}
	
	/**
	 * On a holiday this only shows a toast. Otherwise it starts AttendanceActivity with the class,
	 * the session id as "fid" and the current date.
	 */
	public void openAttendance(String classId, String className, String frequencuId) {
		if (holiday) {
			Toast.makeText(activity, getString(R.string.atte_holiday_tip), Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(activity, AttendanceActivity.class);
			intent.putExtra("activityType", ACTIVITY_TYPE_ATTENDANCE);
			intent.putExtra("childType", pageType);
			intent.putExtra("classId", classId);
			intent.putExtra("className", className);
			intent.putExtra("fid", frequencuId);
			intent.putExtra("date", ((AttendanceClassesActivity)activity).dateText.split(" ")[0]);
			
			startActivity(intent);
		}
	}
	
	@Override
	public void onTaskResult(TaskType type, Object resp) {
		super.onTaskResult(type, resp);
		// Resets the refresh indicator before the error check, so it also stops when the request
		// fails.
		listView.resetState();
        if (resp instanceof Error) {
        	String m = ((Error)resp).getMessage();
        	showDialogMessage(m, null, null);
        	return;
        }
        
        JSONObject json = null;
        if (resp instanceof JSONObject) {
        	json = (JSONObject)resp;
        }
        
		switch (type) {
		case TaskType_Groups_GroupAtteList:
		case TaskType_AtteClassList: {
			if (json != null) {
				// New data may hold different classes, so every expanded row is collapsed.
				if (selectedIds != null) {
					selectedIds.clear();
				}
				// True only when "holiday" equals "1", ignoring case. A missing key gives "" and
				// so false.
				holiday = json.optString("holiday").equalsIgnoreCase("1");
				this.classes = json.optJSONArray("classes");
				adapter.notifyDataSetChanged();
			}
			break;
		}
		default: {
			
		}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// rootView must exist before initView looks up the list. pageType is only read later, when
		// a refresh runs.
		rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_attendance_class, null);
		pageType = getArguments().getInt("pageType");
		
		initView();
	}
	

	@Override
	public void onEventMainThread(EventMessage msg) {
		super.onEventMainThread(msg);
		switch ((EventType) msg.type) {
		case Event_Attendance:
			// An attendance event reloads the list so that statuses stay current.
			listView.startRefresh();
			break;
		default:
			break;
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, for example after returning from AttendanceActivity.
		listView.startRefresh();
	}
	
	/**
	 * Static accessors let the adapter and the listeners reach the private selection map and time
	 * formatter.
	 */
	static Map<String, Boolean> getSelectedIds(AttendanceClassesFragment fragment) {
		return fragment.selectedIds;
	}
	
	static void setSelectedIds(AttendanceClassesFragment fragment, Map<String, Boolean> ids) {
		fragment.selectedIds = ids;
	}
	
	static String formatTimeOf(AttendanceClassesFragment fragment, String dateTime) {
		return fragment.formatTime(dateTime);
	}
	
}
