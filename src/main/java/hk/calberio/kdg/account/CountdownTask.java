/*
 * A TimerTask that runs on the Timer's background thread and sends each tick to the activity's UI
 * thread, because views may only change there. It holds the activity, button and timer so the tick
 * code can update text and stop the timer.
 */
package hk.calberio.kdg.account;

import android.app.Activity;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

class CountdownTask<A extends Activity> extends TimerTask
{
	final A activity;
	final TextView view;
	final Timer timer;

	CountdownTask(A activity, TextView view, Timer timer)
	{
		this.activity = activity;
		this.view = view;
		this.timer = timer;
	}

	@Override
	public void run()
	{
		// ParentRegisterActivity counts down through CountdownTick, BindParentActivity through CountdownUpdater.
		if (activity instanceof ParentRegisterActivity)
			activity.runOnUiThread(new CountdownTick(this));
		else
			activity.runOnUiThread(new CountdownUpdater(this));
	}
}
