/*
 * Grid layout manager whose onMeasure reports a size covering every item instead of leaving it to
 * the parent's bounds. For each index, measureChild measures an item view with its margins into
 * the shared childSize array. onMeasure adds that size once per row (vertical) or once per column
 * (horizontal) along the scrolling axis, and takes the first measurement for the other axis. An
 * EXACTLY spec on an axis replaces the computed value for that axis.
 */
package hk.calberio.kdg.belvaria.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FullyGridLayoutManager extends GridLayoutManager {


    /**
     * Scratch [width, height] buffer reused by every measureChild call; a skipped or failed
     * measurement leaves the previous values in place.
     */
    private final int[] childSize = new int[2];
    /**
     * A separate State from the one onMeasure receives; measureChild does not read it.
     */
    final RecyclerView.State recyclerState = new RecyclerView.State();


    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * 测量第一个 childView 所占的宽高（含 margin），结果写入 childSizes
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int width, int height, int[] childSizes) {

        // When position is not below the adapter's item count, or measuring throws, childSizes is
        // left as it was, so the caller reuses the previous size.
        if (position < getItemCount()) {

            // The view fetched is always adapter position 0, so each call measures the first item;
            // position only decides whether to measure at all.
            try {
                View view = recycler.getViewForPosition(0);
                if (view != null) {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                    int childWidthSpec = ViewGroup.getChildMeasureSpec(width,
                            getPaddingLeft() + getPaddingRight(), lp.width);
                    int childHeightSpec = ViewGroup.getChildMeasureSpec(height,
                            getPaddingTop() + getPaddingBottom(), lp.height);
                    view.measure(childWidthSpec, childHeightSpec);
                    childSizes[0] = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                    childSizes[1] = view.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;
                    // Returns the measured view to the recycler so layout can reuse it.
                    recycler.recycleView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;
        int count = getItemCount();
        int span = getSpanCount();
        for (int i = 0; i < count; i++) {
            // Both specs are UNSPECIFIED, so the item reports its own size unconstrained by this
            // view.
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSize);


            // Vertical example: 5 items with span 3 add the measured height at i = 0 and i = 3,
            // which gives two rows; width is the i = 0 measurement.
            if (getOrientation() == RecyclerView.HORIZONTAL) {
                if (i % span == 0) {
                    // 每列第一个子view的宽度之和
                    width = width + childSize[0];
                }
                if (i == 0) {
                    // 第一个控件的高度
                    height = childSize[1];
                }

            } else {
                if (i % span == 0) {
                    // 每行第一个子view的高度之和
                    height = height + childSize[1];
                }
                if (i == 0) {
                    // 第一个控件的宽度
                    width = childSize[0];
                }
            }
        }
        // EXACTLY 时使用给定的尺寸
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        }
        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        }
        // With no items the size is 0 by 0 unless an axis is EXACTLY; AT_MOST limits are not
        // applied to the computed size.
        setMeasuredDimension(width, height);


    }


}
