package hk.calberio.kdg.account;

import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer callback; it posts each tick to the UI thread because it updates a view.
 */
class CountdownTask extends TimerTask {
  final ParentRegisterActivity activity;
  final TextView view;
  final Timer timer;

  CountdownTask(ParentRegisterActivity activity, TextView view, Timer timer) {
    this.activity = activity;
    this.view = view;
    this.timer = timer;
  }

  @Override
  public void run() {
    activity.runOnUiThread(new CountdownTick(this));
  }
}
