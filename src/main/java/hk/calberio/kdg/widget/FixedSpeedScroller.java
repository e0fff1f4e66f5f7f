/*
 * A Scroller that runs every scroll for one configurable duration, 1500 ms unless
 * setScrollDuration changes it, whatever duration a caller passes.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedSpeedScroller extends Scroller {
    private int duration = 1500;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public int getScrollDuration() {
        return duration;
    }

    public void setScrollDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The duration argument is ignored in favour of the stored field, as in the overload below.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
