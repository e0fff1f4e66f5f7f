package com.prirario.widget;

import android.content.Context;
import android.util.AttributeSet;

import hk.calberio.kdg.community.widget.NoScrollListView;

/**
 * The non-scrolling list: NoScrollListView, which lays out every row at full height so it can
 * sit inside another scrolling container.
 */
public class StaticListView extends NoScrollListView {

    public StaticListView(Context context) {
        super(context);
    }

    public StaticListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
