package hk.beldelix.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;

/**
 * Month grid for picking a range of days: the picked days are joined into one band with round
 * ends on the first and last day.
 */
public class CustomRangeMonthView extends MonthView {

    public CustomRangeMonthView(Context context) {
        super(context);
    }

    @Override
    protected void onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean isSelectedPre, boolean isSelectedNext) {
        float cx = x + mItemWidth / 2f, cy = y + mItemHeight / 2f;
        float radius = Math.min(mItemWidth, mItemHeight) * 0.4f;
        if (isSelectedPre) canvas.drawRect(x, cy - radius, cx, cy + radius, mSelectedPaint);
        if (isSelectedNext) canvas.drawRect(cx, cy - radius, x + mItemWidth, cy + radius, mSelectedPaint);
        canvas.drawCircle(cx, cy, radius, mSelectedPaint);
    }
}
