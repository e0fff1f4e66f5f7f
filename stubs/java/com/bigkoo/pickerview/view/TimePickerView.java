// Stand-in for Android-PickerView's TimePickerView (not served by any registry): year to second wheels in a dialog that
// reports the chosen date.
package com.bigkoo.pickerview.view;

import android.view.View;

import com.bigkoo.pickerview.adapter.NumericWheelAdapter;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.contrarywind.view.WheelView;

import java.util.Calendar;

/**
 * Shows six numeric wheels from year to second, set to the builder's date or to now, and rebuilds
 * the day wheel whenever the year or month changes; the years are fixed at 1900 to 2100, which is
 * Android-PickerView's default, with no way to set another range as its setRangDate allows.
 */
public class TimePickerView extends BasePickerView {
    private static final int START_YEAR = 1900;
    private static final int END_YEAR = 2100;
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final OnTimeSelectListener listener;
    private final WheelView[] wheelViews = new WheelView[FIELDS.length];

    public TimePickerView(TimePickerBuilder builder) {
        super(builder.context, builder.cancelText, builder.submitText, null);
        listener = builder.timeSelectListener;
        Calendar date = builder.date == null ? Calendar.getInstance() : builder.date;
        int[] min = {START_YEAR, 1, 1, 0, 0, 0};
        int[] max = {END_YEAR, 12, 31, 23, 59, 59};
        for (int i = 0; i < FIELDS.length; i++) {
            WheelView wheel = new WheelView(context);
            wheel.setAdapter(new NumericWheelAdapter(min[i], max[i]));
            int value = date.get(FIELDS[i]) + (FIELDS[i] == Calendar.MONTH ? 1 : 0);
            wheel.setCurrentItem(value - min[i]);
            wheelViews[i] = wheel;
            addWheel(wheel, builder.labels == null ? null : builder.labels[i]);
            boolean shown = builder.type == null || builder.type.length <= i || builder.type[i];
            wheel.setVisibility(shown ? View.VISIBLE : View.GONE);
            if (wheel.getTag() instanceof View) {
                ((View) wheel.getTag()).setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        }
        wheelViews[0].setOnItemSelectedListener(index -> updateDays());
        wheelViews[1].setOnItemSelectedListener(index -> updateDays());
        updateDays();
    }

    /** The day wheel offers only the days of the chosen month. */
    private void updateDays() {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(START_YEAR + wheelViews[0].getCurrentItem(), wheelViews[1].getCurrentItem(), 1);
        wheelViews[2].setAdapter(new NumericWheelAdapter(1, month.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    @Override
    protected void onSubmit(View submit) {
        Calendar chosen = Calendar.getInstance();
        chosen.clear();
        chosen.set(START_YEAR + wheelViews[0].getCurrentItem(), wheelViews[1].getCurrentItem(), wheelViews[2].getCurrentItem() + 1,
                wheelViews[3].getCurrentItem(), wheelViews[4].getCurrentItem(), wheelViews[5].getCurrentItem());
        if (listener != null) {
            listener.onTimeSelect(chosen.getTime(), submit);
        }
    }
}
