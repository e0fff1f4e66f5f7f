package decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Spacing between the cells of a two-column staggered goods grid: every cell gets the spacing
 * below it, the left column half of it on its right and the right column half on its left.
 * Full-span rows (headers, footers) get no side spacing. In a plain linear list each item gets the
 * spacing after it (on its right when the list runs horizontally).
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!(view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)) {
            RecyclerView.LayoutManager manager = parent.getLayoutManager();
            if (manager instanceof LinearLayoutManager && ((LinearLayoutManager) manager).getOrientation() == RecyclerView.HORIZONTAL) {
                outRect.set(0, 0, spacing, 0);
            } else {
                outRect.set(0, 0, 0, spacing);
            }
            return;
        }
        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        if (params.isFullSpan()) {
            return;
        }
        if (params.getSpanIndex() == 0) {
            outRect.set(0, 0, spacing / 2, spacing);
        } else {
            outRect.set(spacing / 2, 0, 0, spacing);
        }
    }
}
