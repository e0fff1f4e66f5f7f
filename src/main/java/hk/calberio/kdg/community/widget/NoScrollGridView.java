package hk.calberio.kdg.community.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that lays out every row at full height instead of scrolling, so it can sit inside
 * another scrolling container.
 */
public class NoScrollGridView extends GridView{


	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollGridView(Context context) {
		super(context);
	}

	public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Measures with a very large AT_MOST height so all rows are laid out instead of scrolling
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {     
		// MeasureSpec keeps its mode in the top two bits, so the size must fit in 30 bits.
		// Integer.MAX_VALUE >> 2 = 536870911 fits with room to spare.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  
				MeasureSpec.AT_MOST);     
		// Adding 50 only raises the size field (536870961), which is still below 2^30, so the
		// AT_MOST mode bits are unchanged.
		super.onMeasure(widthMeasureSpec, expandSpec+50);     
	}

}
