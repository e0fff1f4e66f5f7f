/*
 * A Gallery that shifts itself horizontally by rewriting its left margin. It can also tell a
 * linked ViewPager whether to intercept touches, depending on which item is selected.
 */
package com.prirario.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import androidx.viewpager.widget.ViewPager;

//gallery超出边界的左右对齐方式的问题
public class GalleryAlign extends Gallery {
    private ViewPager viewPager;

    public GalleryAlign(Context context) {
        super(context);
        init();
    }

    public GalleryAlign(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {

    }

    /**
     * Derives a left margin from child v's width and reference width w. A child no wider than w is
     * centred, and a wider one is offset by the full excess with _diff counted twice. Example:
     * width 300, w 200, _diff 10 gives 100 - 20 = 80, so the margin is -80. Width 150 gives 75 -
     * 100 - 10 = -35, so the margin is 35. The layout params must be MarginLayoutParams.
     */
    public void alignChild(View v, int w, int _diff) {
        int width = v.getWidth();
        int nextDiff = 0;
        if (width <= w) {
            nextDiff = width / 2 - w / 2;
        } else {
            nextDiff = width - w;
            _diff *= 2;
        }

        nextDiff -= _diff;

        ViewGroup.MarginLayoutParams p = (MarginLayoutParams) getLayoutParams();
        p.setMargins(-nextDiff, p.topMargin, p.rightMargin, p.bottomMargin);
        setLayoutParams(p);
    }

    /**
     * At the first or last item, or with at most one item, the pager may intercept so a swipe can
     * change pages; in between, the Gallery keeps the touches.
     */
    public void updatePagerIntercept() {
        if (viewPager == null)
            return;
        int pageCount = getAdapter().getCount();
        if (pageCount > 1 && viewPager != null) {
            int position = getSelectedItemPosition();
            if (position == 0 || position == pageCount - 1) {
                viewPager.requestDisallowInterceptTouchEvent(false);
            } else {
                viewPager.requestDisallowInterceptTouchEvent(true);
            }
        } else {
            viewPager.requestDisallowInterceptTouchEvent(false);
        }
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

}
