/*
 * Wraps children into lines. onMeasure walks the visible children, starts a new line when the next
 * one would pass the available width, and records each line's first child index in lineStarts.
 * onLayout relies on those indices, so a layout must follow a measure of the same children. The
 * line counts are read from lineStarts and are current only after a measure.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right, wrapping to a new line when a child does not fit. After a
 * layout pass it reports how many lines there are and how many children fit in the first two.
 */
public class ZFlowLayout extends ViewGroup {
    /** Index of the first child of each line, from the last measure. */
    private final List<Integer> lineStarts = new ArrayList<>();

    public ZFlowLayout(Context context) {
        super(context);
    }

    public ZFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildren(List<View> children) {
        removeAllViews();
        for (View child : children) addView(child);
    }

    public int getLineCount() {
        return lineStarts.size();
    }

    /**
     * Children shown in two lines with room left for one "more" item after them.
     */
    public int getTwoLineViewCount() {
        // lineStarts.get(2) is the index of the first child on the third line, and one less leaves
        // a place for the "more" item; e.g. line starts 0, 3, 5 give 4. The indices count GONE
        // children too.
        if (lineStarts.size() <= 2) return getChildCount();
        return Math.max(0, lineStarts.get(2) - 1);
    }

    /**
     * Children shown when the layout is expanded: all of them.
     */
    public int getExpandLineViewCount() {
        return getChildCount();
    }

    private static int hMargins(View child) {
        // The cast holds because the layout-params overrides below give every child
        // MarginLayoutParams.
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return lp.leftMargin + lp.rightMargin;
    }

    private static int vMargins(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // An UNSPECIFIED width never wraps, so all children go on one line.
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        lineStarts.clear();
        int lineWidth = 0, lineHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Each child is measured against the full width, not against the space left in the
            // line.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            int w = child.getMeasuredWidth() + hMargins(child), h = child.getMeasuredHeight() + vMargins(child);
            // The lineWidth > 0 test keeps a child wider than the whole line from opening an empty
            // line, so it gets a line of its own. Example: with 100 px available and children 40
            // px wide, lines start at indices 0 and 2.
            if (lineStarts.isEmpty() || (!unbounded && lineWidth + w > maxWidth && lineWidth > 0)) {
                lineStarts.add(i);
                // A finished line's height is added only when the next line opens; the last line
                // is added after the loop.
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
            width = Math.max(width, lineWidth);
        }
        height += lineHeight;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Skipping the first line start keeps the first line at the top padding; get(0) is
            // only reached once contains has found an entry.
            if (lineStarts.contains(i) && i != lineStarts.get(0)) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = x + lp.leftMargin, top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + hMargins(child);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + vMargins(child));
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Converts foreign params when a child is added with them; only width and height carry
        // over, and margins start at zero.
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
