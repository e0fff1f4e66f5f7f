/*
 * Stores the mood id picked in the homework dialog on the fragment, for HomeworkSubmitListener to
 * send.
 */
package hk.calberio.kdg.agenda;

import android.graphics.drawable.Drawable;

import hk.calberio.kdg.widget.dialog.AwardDialog;

class HomeworkMoodListener implements AwardDialog.OnMoodSelectedListener {
	final HomeworkClickListener clickListener;

	HomeworkMoodListener(HomeworkClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onMoodSelected(String id, String mood, Drawable drawable) {
		// Only the id is kept. The mood text and drawable are ignored.
		clickListener.fragment.moodId = id;
	}
}
