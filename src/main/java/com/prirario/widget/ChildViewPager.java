/*
 * A ViewPager for use inside another scrolling container. It asks its ancestors not to intercept
 * touches while a gesture is down or moving, and hands interception back to them once the gesture
 * ends or is cancelled. In every case the event is then dispatched normally.
 */
package com.prirario.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class ChildViewPager extends ViewPager {
    public ChildViewPager(@NonNull Context context) {
        super(context);
    }

    public ChildViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // When a ViewGroup is asked to disallow interception on itself, it passes the request
            // up its parent chain.
            case MotionEvent.ACTION_DOWN:
                //通知父容器不要拦截点击事件
                requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                //通知父容器不要拦截点击事件
                requestDisallowInterceptTouchEvent(true);
                break;

            // On cancel and up the request goes straight to the parent, so outer containers can
            // intercept the next gesture.
            case MotionEvent.ACTION_CANCEL:
                //请求父容器拦截事件
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_UP:
                //请求父容器拦截事件
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
