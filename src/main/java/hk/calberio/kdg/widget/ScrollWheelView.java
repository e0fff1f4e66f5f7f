/*
 * Puts one TextView per padded item into a vertical LinearLayout inside the ScrollView, each
 * itemHeight tall. The view's own height is fixed at 2×offset+1 rows, so the selected row sits in
 * the middle between the two drawn lines. selectedIndex indexes the padded list: onScrollChanged
 * updates it and restyles rows while scrolling, and a finger lift snaps to it and reports it.
 * Padding in setItems and the measured height both read offset, so setOffset belongs before
 * setItems.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * Vertical text wheel showing offset rows above and below the selected one, which sits between two
 * lines. The list is padded with offset blank rows at each end, so the selected index counts
 * those: the first item is index offset. When a scroll ends the wheel snaps to the nearest row
 * and tells the listener.
 */
public class ScrollWheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private final LinearLayout container;
    private final Paint linePaint = new Paint();
    private final List<String> items = new ArrayList<>();
    private final int itemHeight;
    /**
     * Blank rows padded at each end, which is also the number of rows shown above and below the
     * selection; with the default 1 the wheel shows three rows.
     */
    private int offset = 1;
    /**
     * Index into items including the blanks; it starts at offset, the first real item.
     */
    private int selectedIndex = 1;
    private float textSize = 15, selectedTextSize = 20;
    private int textColor = Color.GRAY, selectedTextColor = Color.BLACK;
    private OnWheelViewListener listener;

    public ScrollWheelView(Context context) {
        this(context, null);
    }

    public ScrollWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setWillNotDraw(false);
        itemHeight = DensityUtils.dpToPx(context, 40);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
        linePaint.setStrokeWidth(DensityUtils.dpToPx(context, 1));
    }

    public void setOffset(int offset) {
        // Moves selectedIndex by the change so it still points at the same real item: index 1 with
        // offset 1 becomes 3 after setOffset(3).
        selectedIndex += offset - this.offset;
        this.offset = offset;
    }

    public void setTextSize(float size, float selectedSize) {
        textSize = size;
        selectedTextSize = selectedSize;
        refreshItems();
    }

    public void setTextColor(int color, int selectedColor) {
        textColor = color;
        selectedTextColor = selectedColor;
        refreshItems();
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void setItems(List<String> list) {
        items.clear();
        // The blanks let the first and last real items scroll into the middle row: at scrollY 0,
        // offset blanks sit above item index offset.
        for (int i = 0; i < offset; i++) items.add("");
        items.addAll(list);
        for (int i = 0; i < offset; i++) items.add("");
        container.removeAllViews();
        for (String item : items) {
            TextView textView = new TextView(getContext());
            textView.setText(item);
            textView.setGravity(Gravity.CENTER);
            container.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        }
        // New rows are styled against the current selectedIndex, which setItems does not reset.
        refreshItems();
    }

    /**
     * Scrolls to the item at position (0 = the first real item) without telling the listener.
     */
    public void setSeletion(final int position) {
        // Position 0 maps to padded index offset. The scroll is posted so it runs after the rows
        // are laid out, because ScrollView clamps scrollTo to the child's current height.
        selectedIndex = position + offset;
        refreshItems();
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, position * itemHeight);
            }
        });
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }


    private void refreshItems() {
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView textView = (TextView) container.getChildAt(i);
            boolean selected = i == selectedIndex;
            textView.setTextSize(selected ? selectedTextSize : textSize);
            textView.setTextColor(selected ? selectedTextColor : textColor);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is exactly 2×offset+1 rows whatever the parent asks: offset 1 with 40dp rows
        // gives 120dp.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Finds the row in the middle: scrollY divided by row height, rounded, plus offset. With
        // 80 px rows, scrollY 130 gives round(1.625) = 2, and with offset 1 that is index 3.
        int index = Math.round((float) t / itemHeight) + offset;
        // Indexes that fall in the bottom padding are ignored, so scrolling past the last real
        // item keeps that item selected.
        if (index != selectedIndex && index < items.size() - offset) {
            selectedIndex = index;
            refreshItems();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after the lift has been handled; scrolling to
                    // (selectedIndex - offset) rows puts the selected row in the middle between
                    // the lines.
                    smoothScrollTo(0, (selectedIndex - offset) * itemHeight);
                    // The listener gets the padded index, so a call with offset means the first
                    // real item; callers subtract offset for a position in their own list.
                    if (listener != null && selectedIndex < items.size()) listener.onSelected(selectedIndex, items.get(selectedIndex));
                }
            });
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The lines move with scrollY so they stay fixed on screen at the top and bottom of the
        // middle row.
        float top = getScrollY() + offset * itemHeight, bottom = top + itemHeight;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
    }
}
