/*
 * One countdown tick for BindParentActivity, run on the UI thread. The field's type assumes
 * CountdownTask builds this only for that activity.
 */
package hk.calberio.kdg.account;

import android.annotation.SuppressLint;
import android.graphics.Color;

import hk.calberio.kdg.R;

class CountdownUpdater implements Runnable
{
	final CountdownTask<BindParentActivity> task;

	CountdownUpdater(CountdownTask task)
	{
		this.task = task;
	}

	@Override
	@SuppressLint("StringFormatInvalid")
	public void run()
	{
		task.activity.countdownRemaining--;
		task.view.setText(String.format(task.activity.getString(R.string.login_tips47), task.activity.countdownRemaining + ""));
		// With the default of 60, the 60th tick sets the finished text, cancels the timer, enables
		// the button again and resets the counter, so the next startCountdown starts at 60 again.
		if (task.activity.countdownRemaining == 0)
		{
			task.view.setText(String.format(task.activity.getString(R.string.login_tips48), ""));
			task.view.setTextColor(Color.WHITE);
			task.timer.cancel();
			task.view.setEnabled(true);
			task.view.setBackgroundResource(R.drawable.loginbtn_teacher_selector);
			task.activity.countdownRemaining = task.activity.countdownTotal;
		}
	}
}
