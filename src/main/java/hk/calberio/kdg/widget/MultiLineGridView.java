/*
 * A grid view that measures tall enough to show every row.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MultiLineGridView extends GridView {

	public MultiLineGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiLineGridView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with Integer.MAX_VALUE >> 2 gives the largest size the spec's size bits can
		// hold, so no rows are clipped.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
