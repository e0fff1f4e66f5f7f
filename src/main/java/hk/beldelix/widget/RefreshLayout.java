/*
 * Lets a mostly sideways finger drag pass through to the child views instead of being taken as a
 * pull-to-refresh. onInterceptTouchEvent records the touch point on ACTION_DOWN. It then compares
 * each ACTION_MOVE with the previous point. Once one step moves further in X than in Y, it sets
 * isHorizontalScroll and declines interception for the rest of that gesture. All other events fall
 * through to SwipeRefreshLayout's own interception.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.calberio.kdg.R;

public class RefreshLayout extends SwipeRefreshLayout {

    int lastX; // 上次记录的x坐标
    int lastY; // 上次记录的y坐标
    /**
     * Shared between calls of onInterceptTouchEvent for one gesture; only ACTION_DOWN, ACTION_UP
     * and ACTION_CANCEL reset it.
     */
    boolean isHorizontalScroll; // 是否正在水平滚动，在一次滚动事件中，只会赋值一次，后面的滚动事件，都会被忽略
    Context mContext; // 上下文对象

    public RefreshLayout(Context context) {
        super(context);
        init(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // 设置进度条颜色
        this.setColorSchemeResources(android.R.color.holo_orange_light,
                R.color.greenyellow);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: // 手指按下
                isHorizontalScroll = false;
                lastX = (int) ev.getX();
                lastY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: // 手指移动
                // The flag stays set for every later MOVE until the gesture ends or the next one begins.
                if (isHorizontalScroll) { // 如果已经决定水平滚动，则此次事件不处理
                    return false;
                }
                int currentY = (int) ev.getY();
                int currentX = (int) ev.getX();
                //判断水平方向移动距离是否较长
                if (Math.abs(currentY - lastY) < Math.abs(currentX - lastX)) {
                    isHorizontalScroll = true;
                    lastX = currentX;
                    lastY = currentY;
                    return false;
                }
                // Updating on every vertical step means each comparison covers only the latest
                // movement, not the total distance since ACTION_DOWN.
                lastX = currentX;
                lastY = currentY;
                break;
            case MotionEvent.ACTION_UP: // 手指抬起
            case MotionEvent.ACTION_CANCEL:
                // The flag is cleared here and again on ACTION_DOWN.
                isHorizontalScroll = false; // 结束了滚动事件
                break;
        }
        //如果上述判断未通过，直接调用SwipeRefreshLayout的拦截方法
        return super.onInterceptTouchEvent(ev);
    }
}
