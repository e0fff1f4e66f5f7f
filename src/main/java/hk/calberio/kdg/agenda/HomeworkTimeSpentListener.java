package hk.calberio.kdg.agenda;

import hk.calberio.kdg.widget.TimeSpentTypeView;

class HomeworkTimeSpentListener implements TimeSpentTypeView.OnTimeSpentTypeChangeListener {
	final HomeworkClickListener clickListener;
	final String[] options;

	HomeworkTimeSpentListener(HomeworkClickListener clickListener, String[] options) {
		this.clickListener = clickListener;
		this.options = options;
	}

	@Override
	public void onValueChanged(int newValue) {
		// newValue is used as an index into options. An index outside the array throws
		// ArrayIndexOutOfBoundsException.
		clickListener.fragment.timeSpent = options[newValue];
	}
}
