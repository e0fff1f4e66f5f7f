package hk.beldelix.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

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
        drawRange(canvas, mSelectedPaint, x, y, mItemWidth, mItemHeight, isSelectedPre, isSelectedNext);
    }

    /** The picked day's circle, with a band to the cell's edge on each side whose day is picked too. */
    static void drawRange(Canvas canvas, Paint paint, int x, int y, int width, int height, boolean isSelectedPre, boolean isSelectedNext) {
        float cx = x + width / 2f, cy = y + height / 2f;
        float radius = Math.min(width, height) * 0.4f;
        if (isSelectedPre) canvas.drawRect(x, cy - radius, cx, cy + radius, paint);
        if (isSelectedNext) canvas.drawRect(cx, cy - radius, x + width, cy + radius, paint);
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
