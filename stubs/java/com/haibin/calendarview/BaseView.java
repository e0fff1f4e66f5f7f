// Stand-in for haibin CalendarView's day-grid base (not served by any registry): lays out days in 7 columns starting on
// Sunday, draws each through overridable hooks and hands taps on a day to the CalendarView.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public abstract class BaseView extends View {
    protected CalendarView mCalendarView;
    protected int mItemWidth;
    protected int mItemHeight;
    protected final Paint mCurMonthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mSelectTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mCurDayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BaseView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mItemHeight = (int) (46 * density);
        for (Paint paint : new Paint[]{mCurMonthTextPaint, mSelectTextPaint, mCurDayTextPaint}) {
            paint.setTextSize(15 * density);
            paint.setTextAlign(Paint.Align.CENTER);
        }
        mCurMonthTextPaint.setColor(Color.BLACK);
        mSelectTextPaint.setColor(Color.WHITE);
        mCurDayTextPaint.setColor(0xFF00B3F5);
        mSelectedPaint.setColor(0xFF00B3F5);
    }

    /** The days shown, one per cell from the top left; null leaves a cell empty. */
    abstract List<Calendar> getItems();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = (getItems().size() + 6) / 7;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rows * mItemHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mItemWidth = getWidth() / 7;
        List<Calendar> items = getItems();
        for (int i = 0; i < items.size(); i++) {
            Calendar calendar = items.get(i);
            if (calendar == null) {
                continue;
            }
            // Columns always start on Sunday in this stub, while the library can be set to start
            // weeks on Monday or Saturday.
            int x = (i % 7) * mItemWidth;
            int y = (i / 7) * mItemHeight;
            boolean selected = mCalendarView.isSelected(calendar);
            if (selected) {
                onDrawSelected(canvas, calendar, x, y, mCalendarView.isSelected(mCalendarView.shift(calendar, -1)),
                        mCalendarView.isSelected(mCalendarView.shift(calendar, 1)));
            }
            onDrawText(canvas, calendar, x, y, selected);
        }
    }

    /** Background of a selected day; the flags tell whether the days before and after are selected too. */
    protected void onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean isSelectedPre, boolean isSelectedNext) {
        // By default this stub draws a filled circle, whereas in the library MonthView declares
        // this hook abstract, so each month view must draw its own selection.
        float radius = Math.min(mItemWidth, mItemHeight) * 0.4f;
        canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight / 2f, radius, mSelectedPaint);
    }

    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean isSelected) {
        Paint paint = isSelected ? mSelectTextPaint : calendar.equals(mCalendarView.today()) ? mCurDayTextPaint : mCurMonthTextPaint;
        float baseline = y + mItemHeight / 2f - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(String.valueOf(calendar.getDay()), x + mItemWidth / 2f, baseline, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mItemWidth > 0) {
            int index = (int) (event.getY() / mItemHeight) * 7 + Math.min((int) (event.getX() / mItemWidth), 6);
            List<Calendar> items = getItems();
            if (index >= 0 && index < items.size() && items.get(index) != null) {
                mCalendarView.onDayClick(items.get(index));
            }
        }
        return true;
    }
}
