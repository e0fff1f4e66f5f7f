/*
 * ViewPager whose swipe paging stays off until setScrollble(true) is called; while it is off, the
 * pager never starts a drag and never takes touches from the children of the current page.
 */
package hk.beldelix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LoginViewPager extends ViewPager
{
	private boolean scrollable = false;
	public LoginViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean isScrollable()
	{
		return scrollable;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning true swallows the event, so the pager does not page.
		if (!scrollable)
			return true;
		else
			return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Returning false leaves the touch with the child views of the current page.
		if (!scrollable)
			return false;
		else
			return super.onInterceptTouchEvent(event);
	}

	public void setScrollble(boolean scrollable)
	{
		this.scrollable = scrollable;
	}
}
