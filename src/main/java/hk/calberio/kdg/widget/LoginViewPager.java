package hk.calberio.kdg.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * Swiping is off by default; pages change only through setCurrentPage until setScrollble(true).
 */
public class LoginViewPager extends ViewPager{
	private boolean scrollEnabled = false;
	private Context context;

	public LoginViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public boolean isScrollEnabled() {
		return this.scrollEnabled;
	}
	
	public int getCurrentPage() {
		return getCurrentItem();
	}
	
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (this.scrollEnabled) {
			return super.onInterceptTouchEvent(event);
		} else {
			// Returning false leaves touches to the child views.
			return false;
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.scrollEnabled) {
			return super.onTouchEvent(event);
		} else {
			return false;
		}
	}
	
	public void setCurrentPage(int page) {
		setCurrentItem(page);
	}
	
	public void setScrollble(boolean scrollable) {
		this.scrollEnabled = scrollable;
	}
	
	/**
	 * Takes effect only if the pager's field named mScroller exists and holds its scroller; otherwise the
	 * exception is logged and the default scroller stays.
	 */
	public void setmDuration(int time) {
		Field mField;
		try {
			// replace the pager's internal scroller field to control the scroll duration
			mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			FixedSpeedScroller mScroller = new FixedSpeedScroller(context,
					new AccelerateInterpolator());
			mField.set(this, mScroller);
			// Setting the duration after installing the scroller is enough, because the duration
			// is read when a scroll starts.
			mScroller.setScrollDuration(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
