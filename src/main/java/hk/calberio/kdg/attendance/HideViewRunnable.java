/*
 * Hides the animated view and clears its animation, but only if the activity's submitting flag is
 * still true when the two-second delay ends.
 */
package hk.calberio.kdg.attendance;

import android.view.View;

class HideViewRunnable implements Runnable {
    final HideAfterAnimationListener listener;
    HideViewRunnable(HideAfterAnimationListener animationListener) {
        this.listener = animationListener;
    }
    @Override
    public void run() {
        if (this.listener.activity.submitting) {
            this.listener.view.setVisibility(View.GONE);
            this.listener.view.clearAnimation();
        }
    }
}
