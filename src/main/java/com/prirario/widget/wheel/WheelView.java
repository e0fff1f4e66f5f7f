package com.prirario.widget.wheel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A picker wheel; with setScrollCycle(true) the last item is followed by the first again.
 */
public class WheelView extends TosGallery {

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollCycle(boolean cycle) {
        scrollCycle = cycle;
        requestLayout();
    }

    /**
     * Selects the position; the wheel moves there at once, animate or not.
     */
    public void setSelectedItem(int position, boolean animate) {
        setSelection(position);
    }
}
