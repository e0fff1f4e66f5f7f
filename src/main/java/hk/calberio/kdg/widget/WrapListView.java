/*
 * Lets a ListView take the width of its widest measured child instead of the width it was given,
 * while keeping the height from the normal ListView measure.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class WrapListView extends ListView {

    private int maxChildWidth = 0;

    public WrapListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrapListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightSpec = getMeasuredHeight();
        // Children are measured with the parent's specs so their widths are known. Only rows
        // currently attached count.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int w;
        // Width grows to the widest child seen so far
        for(int i = 0; i < getChildCount(); i++) {
            w = getChildAt(i).getMeasuredWidth();
            maxChildWidth = Math.max(maxChildWidth, w);
        }
        // The width never shrinks on re-measure unless setListWidth lowers the stored maximum.
        setMeasuredDimension(maxChildWidth, heightSpec);
    }

    /**
     * Sets the current list width; measuring only widens it further.
     */
    protected void setListWidth(int width) {
        maxChildWidth = width;
    }
}
