package com.prirario.widget;

import android.content.Context;
import android.util.AttributeSet;

import hk.calberio.kdg.community.widget.NoScrollGridView;

/**
 * The non-scrolling grid: NoScrollGridView, which lays out every row at full height so it can
 * sit inside another scrolling container.
 */
public class StaticGridView extends NoScrollGridView {

    public StaticGridView(Context context) {
        super(context);
    }

    public StaticGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
