// Stand-in for GalleryLayoutManager (github.hellocsl, not served by any registry): a LinearLayoutManager that pads the
// list so every item can reach the centre, snaps the nearest item there, hands each item its distance from the centre
// (in items) to an ItemTransformer and reports the item that comes to rest in the centre.
package github.hellocsl.layoutmanager.gallery;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class GalleryLayoutManager extends LinearLayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private RecyclerView recyclerView;
    private ItemTransformer itemTransformer;
    private OnItemSelectedListener onItemSelectedListener;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public GalleryLayoutManager(int orientation) {
        super(null, orientation, false);
    }

    /** Becomes the list's layout manager; the list must have no fling listener. */
    public void attach(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setLayoutManager(this);
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (rv.getLayoutManager() == GalleryLayoutManager.this) {
                    transformItems();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && rv.getLayoutManager() == GalleryLayoutManager.this) {
                    selectCentreItem();
                }
            }
        });
    }

    public void setItemTransformer(ItemTransformer itemTransformer) {
        this.itemTransformer = itemTransformer;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (recyclerView == null || getChildCount() == 0) {
            return;
        }
        OrientationHelper helper = OrientationHelper.createOrientationHelper(this, getOrientation());
        int size = getOrientation() == HORIZONTAL ? getWidth() : getHeight();
        final int pad = Math.max(0, (size - helper.getDecoratedMeasurement(getChildAt(0))) / 2);
        int current = getOrientation() == HORIZONTAL ? recyclerView.getPaddingLeft() : recyclerView.getPaddingTop();
        if (Math.abs(current - pad) > 1) {
            final RecyclerView rv = recyclerView;
            rv.post(() -> {
                // Unlike the library, which centres the end items in its own layout, this stub
                // changes the list's padding and turns off clipping to padding so that the first
                // and last items can reach the centre.
                rv.setClipToPadding(false);
                if (getOrientation() == HORIZONTAL) {
                    rv.setPadding(pad, rv.getPaddingTop(), pad, rv.getPaddingBottom());
                } else {
                    rv.setPadding(rv.getPaddingLeft(), pad, rv.getPaddingRight(), pad);
                }
                scrollToPositionWithOffset(Math.max(selectedPosition, 0), 0);
            });
            return;
        }
        transformItems();
        if (selectedPosition == RecyclerView.NO_POSITION) {
            selectCentreItem();
        }
    }

    private void transformItems() {
        if (itemTransformer == null) {
            return;
        }
        OrientationHelper helper = OrientationHelper.createOrientationHelper(this, getOrientation());
        int centre = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int measurement = helper.getDecoratedMeasurement(child);
            int offset = helper.getDecoratedStart(child) + measurement / 2 - centre;
            itemTransformer.transformItem(this, child, measurement == 0 ? 0 : offset / (float) measurement);
        }
    }

    private void selectCentreItem() {
        View centreView = snapHelper.findSnapView(this);
        if (centreView == null) {
            return;
        }
        int position = getPosition(centreView);
        if (position != selectedPosition) {
            selectedPosition = position;
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(recyclerView, centreView, position);
            }
        }
    }

    public interface ItemTransformer {
        /** fraction: the item's distance from the centre in item sizes, negative before it. */
        void transformItem(GalleryLayoutManager layoutManager, View item, float fraction);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(RecyclerView recyclerView, View item, int position);
    }
}
