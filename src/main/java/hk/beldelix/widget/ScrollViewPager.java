package hk.beldelix.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager screens declare in their layouts: LoginViewPager, whose swiping is off until
 * setScrollble(true).
 */
public class ScrollViewPager extends LoginViewPager {

	public ScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
