/*
 * Handles taps on the homework cell's status area. Only entries with data_type 3 react. A status
 * of 3 opens the existing diary; status 1 or 2 opens the homework dialog, whose time, mood and
 * submit listeners store their choices in the fragment and create the diary.
 */
package hk.calberio.kdg.agenda;

import android.content.Intent;
import android.view.View;

import hk.calberio.kdg.R;
import hk.calberio.kdg.diary.DiaryDetailActivity;
import hk.calberio.kdg.widget.dialog.AwardDialog;

import org.json.JSONObject;

class DiaryClickListener implements View.OnClickListener {
	final AgendaHomeworkFragment fragment;
	final JSONObject data;
	/**
	 * The isfinish value at bind time, so a change needs a new listener from bindItem.
	 */
	final int status;
	final JSONObject item;

	DiaryClickListener(AgendaHomeworkFragment fragment, JSONObject data, int status, JSONObject item) {
		this.fragment = fragment;
		this.data = data;
		this.status = status;
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		if(data.optInt("data_type") != 3) return;
		if(status == 3){
			Intent intent = new Intent(fragment.getActivity(), DiaryDetailActivity.class);
			// Status 3 items carry the id of the diary already written for them.
			intent.putExtra("id", item.optString("diary_id"));
			fragment.startActivity(intent);
		}
		else if(status == 1 || status == 2){
			// The entries of this array are what the time-spent listener stores as the fragment's
			// timeSpent.
			String[] strings = fragment.getResources().getStringArray(R.array.time_lengths_ten);
			AwardDialog dialog = new AwardDialog(fragment.getActivity(), R.layout.dialog_homework, data);
			dialog.setTimeSpentTypeListener(new DiaryTimeSpentListener(this, strings));
			dialog.setMoodListener(new DiaryMoodListener(this));
			dialog.setChoiceListener(new DiarySubmitListener(this));
			dialog.showCentered();
		}
	}
}
