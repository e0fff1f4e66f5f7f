package com.prirario.widget.wheel;

import android.content.Context;
import android.widget.TextView;

/**
 * The text row of a picker wheel.
 */
public class WheelTextView extends TextView {

    public WheelTextView(Context context) {
        super(context);
    }
}
