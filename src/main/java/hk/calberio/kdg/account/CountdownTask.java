package hk.calberio.kdg.account;

import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer ticks run on the timer thread, so each one is posted to the UI thread before any view is
 * touched.
 */
class CountdownTask extends TimerTask
{
	final BindParentActivity activity;
	final TextView view;
	final Timer timer;

	CountdownTask(BindParentActivity activity, TextView view, Timer timer)
	{
		this.activity = activity;
		this.view = view;
		this.timer = timer;
	}

	@Override
	public void run()
	{
		activity.runOnUiThread(new CountdownUpdater(this));
	}
}
