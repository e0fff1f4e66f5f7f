/*
 * Adds spacing to the right and bottom of each item, plus double spacing on the left of adapter
 * position 0. With spacing 10 the first item gets (20, 0, 10, 10) and every other item gets (0, 0,
 * 10, 10).
 */
package hk.calberio.kdg.belvaria.util;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends androidx.recyclerview.widget.RecyclerView.ItemDecoration {


    private int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull androidx.recyclerview.widget.RecyclerView parent, @NonNull androidx.recyclerview.widget.RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.set(spacing * 2, 0, spacing, spacing);

        } else {
            outRect.set(0, 0, spacing, spacing);
        }
    }
}
