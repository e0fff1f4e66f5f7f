/*
 * Opens the attendance screen for one session row, titled "class name-session name". A row whose
 * session object is null does nothing.
 */
package hk.calberio.kdg.attendance;

import android.view.View;

import org.json.JSONObject;

class ClassClickListener implements View.OnClickListener{
	
	final ClassListAdapter2 adapter;
	final JSONObject frequency;
	final JSONObject classInfo;
	
	ClassClickListener(ClassListAdapter2 adapter, JSONObject frequency, JSONObject classInfo) {
		this.adapter = adapter;
		this.frequency = frequency;
		this.classInfo = classInfo;
	}

	@Override
	public void onClick(View v) {
		if (frequency != null) {
			String className = classInfo.optString("name") + "-" + frequency.optString("name");
			adapter.fragment.openAttendance(classInfo.optString("id"), className, frequency.optString("id"));
		}
	}
	
}
