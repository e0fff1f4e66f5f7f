package hk.calberio.kdg.community.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that measures all its items at full height instead of scrolling, so it can sit
 * inside another scrolling container.
 */
public class NoScrollRecycerView extends RecyclerView{


	public NoScrollRecycerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollRecycerView(Context context) {
		super(context);
	}

	public NoScrollRecycerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Measures with a very large AT_MOST height so all items are laid out instead of scrolling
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
