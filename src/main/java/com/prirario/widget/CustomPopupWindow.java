package com.prirario.widget;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Popup over a content view of the given size; callers set focus, outside touch, background and
 * animation through the PopupWindow API.
 */
public class CustomPopupWindow extends PopupWindow {

    public CustomPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }
}
