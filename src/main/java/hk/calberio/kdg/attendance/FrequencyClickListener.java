/*
 * Handles taps on a class header. With at most one session it opens attendance for the first one,
 * doing nothing when the array is empty or the entry is null. With several sessions it toggles the
 * class id in the fragment's selectedIds, creating the map on first use, and redraws the list so
 * the row expands or collapses.
 */
package hk.calberio.kdg.attendance;

import android.view.View;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class FrequencyClickListener implements View.OnClickListener{
	
	final ClassListAdapter2 adapter;
	final JSONArray frequencies;
	final JSONObject classInfo;
	
	FrequencyClickListener(ClassListAdapter2 adapter, JSONArray frequencies, JSONObject classInfo) {
		this.adapter = adapter;
		this.frequencies = frequencies;
		this.classInfo = classInfo;
	}

	@Override
	public void onClick(View view) {
		if (frequencies.length() <= 1) {
			JSONObject f = frequencies.optJSONObject(0);
			if (f != null) {
				adapter.fragment.openAttendance(classInfo.optString("id"), classInfo.optString("name") + "-" + f.optString("name"), f.optString("id"));
			}
		} else {
			// 有多个考情, 不跳转
			if (AttendanceClassesFragment.getSelectedIds(adapter.fragment) == null) {
				AttendanceClassesFragment.setSelectedIds(adapter.fragment, new HashMap<String, Boolean>());
			}

			if (ClassListAdapter2.isItemSelected(adapter, classInfo.optString("id"))) {
				AttendanceClassesFragment.getSelectedIds(adapter.fragment).remove(classInfo.optString("id"));
			} else {
				AttendanceClassesFragment.getSelectedIds(adapter.fragment).put(classInfo.optString("id"), true);
			}
			// The redraw makes getView read the new selection and change the row's visibility and
			// arrow.
			adapter.fragment.adapter.notifyDataSetChanged();
		}
	}
	
}
