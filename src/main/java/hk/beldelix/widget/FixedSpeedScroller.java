/*
 * A Scroller that ignores the requested duration and runs every scroll for a fixed time, 1500 ms
 * unless setScrollDuration changes it.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedSpeedScroller extends Scroller {

	private int scrollDuration = 1500; // 默认滑动1.5s

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public int getScrollDuration() {
		return scrollDuration;
	}

	/**
	 * The new value applies only to scrolls started after this call.
	 */
	public void setScrollDuration(int scrollDuration) {
		this.scrollDuration = scrollDuration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The requested duration is discarded. Example: a 250 ms request still takes 1500 ms.
		super.startScroll(startX, startY, dx, dy, scrollDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		// Without this override, the four-argument form would use Scroller's own default duration.
		super.startScroll(startX, startY, dx, dy, scrollDuration);
	}

}
