/*
 * Draws a row of page indicator dots, each centred in its own FrameLayout cell. setDotResources
 * stores the styles, buildDots creates the cells with the normal style, and setSelect highlights
 * one dot.
 */
package com.prirario.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.prirario.AndroidUtils;

//页面导航器
public class PageGuide extends LinearLayout {
    private Context context;
    private FrameLayout[] containers = null;
    private View[] dots = null;
    private int selectedRes;
    private int normalRes;
    private int dotCount;

    public PageGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    //创建显示器
    public void buildDots(int dotCount, int width, int height) {
        this.removeAllViews();
        this.dotCount = dotCount;
        containers = new FrameLayout[dotCount];
        dots = new View[dotCount];
        this.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < dotCount; i++) {
            containers[i] = new FrameLayout(context);
            dots[i] = new View(context);
            // normalRes is read here, so setDotResources must be called before buildDots for the
            // dots to get a style.
            dots[i].setBackgroundResource(normalRes); //初始化点的样式
            containers[i].addView(dots[i], new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
            // Each cell has weight 1, so the cells share the row's width. A cell is also larger
            // than its dot by the pixel values AndroidUtils.dipToPx returns for 6 and 10 dip.
            this.addView(containers[i], new LinearLayout.LayoutParams(width + AndroidUtils.dipToPx(context, 6.0F), height + AndroidUtils.dipToPx(context, 10.0F), 1));
        }
    }

    //设置资源
    public void setDotResources(int selectedRes, int normalRes) {
        this.selectedRes = selectedRes;
        this.normalRes = normalRes;
    }

    //设置选中
    public void setSelect(int id) {
        //恢复普通样式
        for (int i = 0; i < dotCount; i++) {
            // Clearing every dot first leaves only the chosen one highlighted.
            dots[i].setBackgroundResource(normalRes);
        }
        //设置当前点为选中样式
        View curView = dots[id];
        if (curView != null) {
            curView.setBackgroundResource(selectedRes);
        }
        // With a single page no indicator is shown, so its cell is removed.
        if (dotCount == 1) {
            removeAllViews();
        }
    }
}
