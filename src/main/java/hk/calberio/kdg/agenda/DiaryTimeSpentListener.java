/*
 * Copies the selected entry of the time-length array into the fragment's timeSpent, which the
 * diary dialog's submit then sends.
 */
package hk.calberio.kdg.agenda;

import hk.calberio.kdg.widget.TimeSpentTypeView;

class DiaryTimeSpentListener implements TimeSpentTypeView.OnTimeSpentTypeChangeListener {
	final DiaryClickListener clickListener;
	/**
	 * The time_lengths_ten array loaded by DiaryClickListener.
	 */
	final String[] options;

	DiaryTimeSpentListener(DiaryClickListener clickListener, String[] options) {
		this.clickListener = clickListener;
		this.options = options;
	}

	@Override
	public void onValueChanged(int newValue) {
		// newValue indexes options. An index outside the array throws
		// ArrayIndexOutOfBoundsException.
		clickListener.fragment.timeSpent = options[newValue];
	}
}
