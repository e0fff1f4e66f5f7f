/*
 * Builds each class row from fragment.classes: the name, the headcount, and either the single
 * session's teacher, time, percent and count, or one child view per session, each with its own
 * check icon. Status "2" marks a session as checked. The header check is on when every session is
 * checked. A multi-session row expands only while its class id is in the fragment's selectedIds.
 * The header's FrequencyClickListener toggles that, and each child's ClassClickListener opens
 * attendance.
 */
package hk.calberio.kdg.attendance;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.beldelix.widget.BaseListAdapter;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

class ClassListAdapter2 extends BaseListAdapter {

	final AttendanceClassesFragment fragment;
	
	ClassListAdapter2(AttendanceClassesFragment parent) {
		this.fragment = parent;
	}
	
	/**
	 * Exactly 100 gives "100" and 0 gives "0". Values in between get two decimals, so 37.5 gives
	 * "37.50". Anything outside 0–100, or NaN, falls through to "0".
	 */
	private String formatPercent(double val){
		String ret =  "0";
		if(val == 100){
			ret =  "100";
		}else if(val == 0){
			ret =  "0";
		}else if(val > 0 && val < 100 ){
			ret =  new DecimalFormat("######0.00").format(val);
		}
		return ret;
	}
	
	private boolean isSelected(String classId) {
		// Is false while no selection map exists yet.
		return AttendanceClassesFragment.getSelectedIds(fragment) == null ? false : AttendanceClassesFragment.getSelectedIds(fragment).containsKey(classId);
	}

	@Override
	public int getCount() {
		return fragment.classes == null ? 0 : fragment.classes.length();
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewgroup) {
		// Views are reused across positions, so every text, icon, listener and child below is
		// reset on each bind.
		if(convertView == null){
			convertView = View.inflate(fragment.getActivity(), R.layout.listcell_attendance_class, null);
			convertView.setTag(Integer.valueOf(i));
		}
		
		JSONObject classInfo = fragment.classes.optJSONObject(i);
		// A null entry returns the view without binding anything.
		if (classInfo == null) {
			return convertView;
		}
		
		final LinearLayout  llChildItem = (LinearLayout) convertView.findViewById(R.id.child_item); 
		final LinearLayout llUnFoldItem = (LinearLayout)convertView.findViewById(R.id.unfold_item_rl);
		final View vUnFoldItem = convertView.findViewById(R.id.unfold_item);
		
		final TextView textTotal = (TextView)convertView.findViewById(R.id.total);
		final TextView textClassName = (TextView)convertView.findViewById(R.id.class_name);
		final View vCheck = convertView.findViewById(R.id.check_state_item);
		final TextView textAppear=(TextView)convertView.findViewById(R.id.appear);

		textClassName.setText(classInfo.optString("name"));
		textTotal.setText(classInfo.optString("p_num"));
		final JSONArray frequencies = classInfo.optJSONArray("frequencys");
		if (frequencies == null) {
			llChildItem.removeAllViews();
			((TextView)convertView.findViewById(R.id.percent_num)).setText("");
			// Clears the listener so a reused view does not act on another class's sessions.
			llUnFoldItem.setOnClickListener(null);
			return convertView;
		}
		
		// 考情分类
		llUnFoldItem.setOnClickListener(new FrequencyClickListener(this, frequencies, classInfo));
		// Child rows are rebuilt from scratch on each bind, because a reused view still holds the
		// previous class's children.
		llChildItem.removeAllViews();
		final TextView textPercentNum=(TextView)convertView.findViewById(R.id.percent_num);
		textPercentNum.setText("");
		int checkedFrequency = 0;
		// Child views are made only when there is more than one session; a single session is shown
		// in the header instead.
		if (frequencies.length() > 1) {
			for(int k=0; k<frequencies.length(); k++){
				View childView = LayoutInflater.from(fragment.getActivity().getApplicationContext()).inflate(R.layout.item_attendance_class, null);
				llChildItem.addView(childView);
				TextView textPeriodSView=(TextView)childView.findViewById(R.id.periods_view_child);
				TextView textApNum=(TextView)childView.findViewById(R.id.ap_num);
				View vCheckChild=childView.findViewById(R.id.check);
					
				JSONObject f = frequencies.optJSONObject(k);
				if (f != null) {
					String teacherAndTime = frequencies.length() == 1 ? f.optString("atte_teacher") : (f.optString("atte_teacher") + " " + AttendanceClassesFragment.formatTimeOf(fragment, f.optString("atte_time")));
					TextView textTeacherAndTime = (TextView) childView.findViewById(R.id.tv_teacher_and_time);
					textTeacherAndTime.setText(teacherAndTime); 
					String status = f.optString("status");
					// Counts checked sessions. With 3 sessions all at "2", checkedFrequency
					// reaches 3 and the header check turns on below.
					if(status.equals("2")){
						vCheckChild.setBackgroundResource(R.drawable.form_check_on);
						checkedFrequency ++;
					}else{
						vCheckChild.setBackgroundResource(R.drawable.attendanceicon_check_fill);
					}
					
					if (frequencies.length() == 1) {
						textAppear.setText(f.optString("a_num"));
					}
					textApNum.setText(f.optString("percent"));
					textPeriodSView.setText(f.optString("name"));
				} 
				
				// Attached even when f is null; ClassClickListener then ignores the tap.
				childView.setOnClickListener(new ClassClickListener(this, f, classInfo));
			}
		}
		// Starts at the unchecked icon, because a reused view may still show the check.
		vCheck.setBackgroundResource(R.drawable.attendanceicon_check_fill);
		final TextView textTimeAndTeacher = (TextView) convertView.findViewById(R.id.tv_cate_teacher_and_time);
		textTimeAndTeacher.setText("");
		if(frequencies.length() > 1){
			if(frequencies.length() == checkedFrequency){
				vCheck.setBackgroundResource(R.drawable.form_check_on);
			}
		} else if (frequencies.length() == 1) {
			JSONObject f = frequencies.optJSONObject(0);
			if (f != null && f.optString("status").equals("2")) {
				vCheck.setBackgroundResource(R.drawable.form_check_on);
			}
			if (f != null) {
				textTimeAndTeacher.setText(f.optString("atte_teacher") + " " + AttendanceClassesFragment.formatTimeOf(fragment, f.optString("atte_time")));
				textPercentNum.setText(f.optString("percent"));
				textAppear.setText(f.optString("a_num"));
			}
		}
		
		// Single-session rows never expand. Multi-session rows are open only while selected, and
		// the arrow icon follows that state.
		if (frequencies.length() == 1 || !isSelected(classInfo.optString("id"))){
			llChildItem.setVisibility(View.GONE);
			vUnFoldItem.setBackgroundResource(R.drawable.icon_list_arrow_next);
		}else {
			llChildItem.setVisibility(View.VISIBLE);
			vUnFoldItem.setBackgroundResource(R.drawable.icon_arrow_down);
		}
		
		return convertView;
	}

	static boolean isItemSelected(ClassListAdapter2 adapter, String classId) {
		return adapter.isSelected(classId);
	}

}
