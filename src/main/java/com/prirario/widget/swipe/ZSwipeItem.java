/*
 * Swipe-to-reveal row: the last child is the surface, and with two or more children the first is
 * the bottom view. offset is clamped between 0 and the bottom view's width and is the state the
 * layout and touch code share. setOffset turns it into translationX on the surface, and in PullOut
 * mode also on the bottom view. onInterceptTouchEvent records the down point and decides when a
 * move is a horizontal drag. onTouchEvent then follows the finger and settles open or closed on
 * release.
 */
package com.prirario.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row whose surface (last child) is swiped sideways to show the bottom view (first child) at
 * the drag edge. Released past half of the bottom view's width it stays open, else it closes.
 */
public class ZSwipeItem extends FrameLayout {
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge dragEdge = DragEdge.Right;
    private final int touchSlop;
    private float downX, downY, startOffset, offset;
    private boolean dragging;

    public ZSwipeItem(Context context) {
        this(context, null);
    }

    public ZSwipeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void setDragEdge(DragEdge edge) {
        dragEdge = edge;
        requestLayout();
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        // With a single child there is no bottom view, so maxOffset is 0 and the surface cannot
        // move.
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    /**
     * Widest the surface may move: the bottom view's width, toward the inside of the drag edge.
     */
    private float maxOffset() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView == null) return;
        int width = right - left, w = bottomView.getWidth();
        // Example with width 400 and bottom width 120 at the right edge: PullOut places the bottom
        // view at 400, just off the surface, and translation moves it in. LayDown places it at
        // 280, under the surface.
        int x = showMode == ShowMode.PullOut
                ? (dragEdge == DragEdge.Right ? width : -w)
                : (dragEdge == DragEdge.Right ? width - w : 0);
        bottomView.layout(x, bottomView.getTop(), x + w, bottomView.getBottom());
        // Reapplies the offset after layout, clamped to the bottom view's possibly new width.
        setOffset(offset);
    }

    private void setOffset(float value) {
        offset = Math.max(0, Math.min(maxOffset(), value));
        float dx = dragEdge == DragEdge.Right ? -offset : offset;
        getSurfaceView().setTranslationX(dx);
        View bottom = getBottomView();
        if (bottom != null) bottom.setTranslationX(showMode == ShowMode.PullOut ? dx : 0);
    }

    public void open() {
        setOffset(maxOffset());
    }

    public void close() {
        setOffset(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A drag starts only once the horizontal move passes the touch slop and exceeds
                // the vertical move. From then on the parent list may not take the gesture.
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming ACTION_DOWN keeps the following moves coming here when no child handles
                // the touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                setOffset(startOffset + (dragEdge == DragEdge.Right ? -dx : dx));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Example with maxOffset 120: released at 61 the row opens, and at 60 it closes.
                if (offset > maxOffset() / 2) open(); else close();
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
