/*
 * Handles taps on the "finish" label. For entries with data_type 3 and status 1 or 2, it opens the
 * homework dialog; its listeners fill the fragment's timeSpent and moodId and submit through
 * createDiary.
 */
package hk.calberio.kdg.agenda;

import android.view.View;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.AwardDialog;

import org.json.JSONObject;

class HomeworkClickListener implements View.OnClickListener {
	final AgendaHomeworkFragment fragment;
	final JSONObject data;
	final int status;
	final JSONObject item;

	HomeworkClickListener(AgendaHomeworkFragment fragment, JSONObject data, int status, JSONObject item) {
		this.fragment = fragment;
		this.data = data;
		this.status = status;
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		if(data.optInt("data_type") != 3) return;

		// Unlike DiaryClickListener, a status of 3 does nothing here.
		if(status == 1 || status == 2){
			String[] strings = fragment.getResources().getStringArray(R.array.time_lengths_ten);
			AwardDialog dialog = new AwardDialog(fragment.getActivity(), R.layout.dialog_homework, data);
			dialog.setTimeSpentTypeListener(new HomeworkTimeSpentListener(this, strings));
			dialog.setMoodListener(new HomeworkMoodListener(this));
			dialog.setChoiceListener(new HomeworkSubmitListener(this));
			dialog.showCentered();
		}
	}
}
