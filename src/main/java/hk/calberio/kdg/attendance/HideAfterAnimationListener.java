/*
 * When an animation ends, marks the activity as submitting and schedules HideViewRunnable for two
 * seconds later to remove the animated view, unless submitting has been cleared by then.
 */
package hk.calberio.kdg.attendance;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

class HideAfterAnimationListener implements Animation.AnimationListener {

    final AttendanceActivity activity;

    final View view;

    HideAfterAnimationListener(AttendanceActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.activity.submitting = true;
        new Handler().postDelayed(new HideViewRunnable(this), 2000);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
