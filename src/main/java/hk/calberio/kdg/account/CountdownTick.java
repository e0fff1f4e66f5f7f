/*
 * Runs one tick of the resend countdown on the registration screen: it decrements the activity's
 * resendSeconds and shows the remaining count in the task's view. When the count reaches zero it
 * re-enables the view and cancels the timer.
 */
package hk.calberio.kdg.account;

import android.graphics.Color;

import hk.calberio.kdg.R;

class CountdownTick implements Runnable {
  private final CountdownTask<ParentRegisterActivity> task;

  CountdownTick(CountdownTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    ParentRegisterActivity activity = task.activity;
    activity.resendSeconds--;
    task.view.setText(String.format(activity.getString(R.string.login_tips50), ""+task.activity.resendSeconds));
    task.view.setTextColor(Color.parseColor("#646464"));
    if (task.activity.resendSeconds == 0) {
      task.view.setText(String.format(activity.getString(R.string.account_set_pair_get_again)));
      task.view.setEnabled(true);
      task.view.setTextColor(Color.parseColor("#4A90E2"));
      // The counter is reset to countdownSeconds after cancelling, so the next countdown starts
      // from the full length.
      task.timer.cancel();
      task.activity.resendSeconds = task.activity.countdownSeconds;
    }
  }
}
