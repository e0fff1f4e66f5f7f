/*
 * Submits the diary dialog: it takes the date from the item's create_time and sends the fragment's
 * current timeSpent and moodId to createDiary.
 */
package hk.calberio.kdg.agenda;

import hk.calberio.kdg.widget.dialog.AwardDialog;

class DiarySubmitListener implements AwardDialog.OnChoiceListener {
	final DiaryClickListener clickListener;

	DiarySubmitListener(DiaryClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(String str) {
		String date = "";
		try {
			// Keeps the first ten characters, so a yyyy-MM-dd HH:mm:ss value yields yyyy-MM-dd. A
			// shorter string throws, which is caught, and date stays "".
			date = clickListener.item.optString("create_time").substring(0, 10);
		} catch (Exception e) {
		}
		// The dialog's string is ignored. timeSpent is "0.5" unless a value was picked, and moodId
		// may be null.
		clickListener.fragment.createDiary(clickListener.fragment.timeSpent, date, clickListener.data, clickListener.fragment.moodId);
	}
}
