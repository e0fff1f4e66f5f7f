package hk.beldelix.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekView;

/**
 * Week grid for picking a range of days: the picked days are joined into one band with round
 * ends on the first and last day.
 */
public class CustomRangeWeekView extends WeekView {

    public CustomRangeWeekView(Context context) {
        super(context);
    }

    @Override
    protected void onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean isSelectedPre, boolean isSelectedNext) {
        CustomRangeMonthView.drawRange(canvas, mSelectedPaint, x, y, mItemWidth, mItemHeight, isSelectedPre, isSelectedNext);
    }
}
