/*
 * Vertical wheel that rebuilds its children from the adapter on every layout pass, centring the
 * selected item with its neighbours stacked above and below. dragOffset shifts all rows while a
 * finger moves. Each half item of drag moves the selection one step through setSelection and gives
 * back one item height. positionAt resolves neighbours and wraps round when scrollCycle is set.
 */
package com.prirario.widget.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

/**
 * A vertical gallery: the selected item sits in the middle with its neighbours above and below.
 * Dragging moves the items; each item height dragged changes the selection by one.
 */
public class TosGallery extends TosAdapterView<SpinnerAdapter> {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    protected boolean scrollCycle;
    private View selectedView;
    private float lastY, dragOffset;

    public TosGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The position the given distance from the selection, wrapped round when the list cycles;
     * -1 past the ends otherwise.
     */
    protected int positionAt(int distance) {
        int count = getCount(), p = selectedPosition + distance;
        if (count == 0 || selectedPosition < 0) return -1;
        // Example with 5 items: selected 4 at distance 2 gives 1 when cycling and -1 otherwise;
        // selected 0 at distance -1 cycles to 4.
        if (scrollCycle) return ((p % count) + count) % count;
        return p >= 0 && p < count ? p : -1;
    }

    @Override
    public View getSelectedView() {
        return selectedView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        removeAllViewsInLayout();
        selectedView = null;
        if (selectedPosition < 0) return;
        int width = r - l, centre = (b - t) / 2, itemHeight = 0;
        // The first measured row fixes itemHeight for all rows, at least 1. Rows are added in
        // pairs outward until they pass the edge: with height 300 and itemHeight 50, distances 0
        // to 4 are shown. The break stops once distance passes the item count, limiting how often
        // a short cycling list repeats.
        for (int distance = 0, shown = 0; shown < 2 || (itemHeight > 0 && distance * itemHeight <= centre + itemHeight); distance++, shown++) {
            for (int side : distance == 0 ? new int[]{0} : new int[]{-distance, distance}) {
                int position = positionAt(side);
                if (position < 0) continue;
                View child = adapter.getView(position, null, this);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                int h = lp != null && lp.height > 0 ? lp.height : 0;
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        h > 0 ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (itemHeight == 0) itemHeight = Math.max(1, child.getMeasuredHeight());
                // Example with centre 150, itemHeight 50 and no drag: the row just above the
                // selection gets top 75.
                int top = centre - itemHeight / 2 + side * itemHeight + (int) dragOffset;
                addViewInLayout(child, -1, lp != null ? lp : new LayoutParams(width, itemHeight), true);
                child.layout(0, top, width, top + itemHeight);
                child.setSelected(side == 0);
                if (side == 0) selectedView = child;
            }
            if (distance > getCount()) break;
        }
    }

    private int itemHeight() {
        // This is zero before the first layout, so drags have no effect until a selected row
        // exists.
        return selectedView == null ? 0 : selectedView.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                int h = itemHeight();
                // Dragging down moves the selection back. Example with h 50: a dragOffset of 30
                // steps back one and becomes -20. At an end of a non-cycling list the offset is
                // dropped instead.
                while (h > 0 && Math.abs(dragOffset) >= h / 2f) {
                    int step = dragOffset > 0 ? -1 : 1;
                    if (positionAt(step) < 0) {
                        dragOffset = 0;
                        break;
                    }
                    dragOffset += step * h;
                    moveSelection(step);
                }
                requestLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing drops the leftover offset, so the selected row snaps back to the
                // centre.
                dragOffset = 0;
                requestLayout();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveSelection(int step) {
        setSelection(positionAt(step));
    }
}
