package hk.beldelix.widget.calendarview;

import android.content.Context;

import com.haibin.calendarview.WeekView;

/**
 * Week grid for picking several separate days: each picked day is drawn as its own circle.
 */
public class CustomMultiWeekView extends WeekView {

    public CustomMultiWeekView(Context context) {
        super(context);
    }
}
