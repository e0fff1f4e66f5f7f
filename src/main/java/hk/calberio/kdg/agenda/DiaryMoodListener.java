/*
 * Stores the mood id picked in the diary dialog on the fragment. DiarySubmitListener later passes
 * it to createDiary.
 */
package hk.calberio.kdg.agenda;

import android.graphics.drawable.Drawable;

import hk.calberio.kdg.widget.dialog.AwardDialog;

class DiaryMoodListener implements AwardDialog.OnMoodSelectedListener {
	final DiaryClickListener clickListener;

	DiaryMoodListener(DiaryClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onMoodSelected(String id, String mood, Drawable drawable) {
		// Only the id is kept. The mood text and drawable are ignored.
		clickListener.fragment.moodId = id;
	}
}
