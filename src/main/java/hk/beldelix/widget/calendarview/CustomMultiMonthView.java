package hk.beldelix.widget.calendarview;

import android.content.Context;

import com.haibin.calendarview.MonthView;

/**
 * Month grid for picking several separate days: each picked day is drawn as its own circle.
 */
public class CustomMultiMonthView extends MonthView {

    public CustomMultiMonthView(Context context) {
        super(context);
    }
}
