/*
 * Wraps a Gallery and an overlaid row of indicator dots in one FrameLayout. Selecting an item in
 * the Gallery updates currentPosition, the highlighted dot and an optional PageSelectListener. A
 * DataSetObserver on the adapter rebuilds the dots when the data changes. refreshIndicator is the
 * single place the dots are built, and both setIndicatorStyle and setAdapter go through it. Each
 * fling moves exactly one item and broadcasts its direction. Touches keep an optional outer
 * ViewPager from intercepting except on the last page.
 */
package com.prirario.widget;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * 带指示点的Gallery
 * <p>
 * 用法如下：
 * <br />GuideGallery gg = (GuideGallery)findViewById(R.id.ADGallery01);
 * <br />
 * <br />//设置点的样式
 * <br />   <br />gg.setIndicatorStyle(R.drawable.selected_dot, R.drawable.normal_dot, 16, 16, 6);
 * <br />//设置与ViewPager关联，即使ViewPager中如何Gallery滑动的关系，否则左右滑动广告项过多会有问题
 * <br />   <br />gg.setPager(pager);
 * <br />//设置Gallery数据源
 * <br />   <br />gg.setAdapter(this.adpater);
 * <br />//设置Gallery之间的空间
 * <br />   <br />gg.getGallery().setSpacing(10);//设置左右相隔10像素
 * <br />   <br /><br />
 */
public class GuideGallery extends FrameLayout {
    private Gallery gallery;
    private LinearLayout dotLayout;
    private List<ImageView> dots;
    private DotIndicator indicator;
    private int selectedDotRes; //选中的资源id
    private int normalDotRes;   //正常的图片资源id
    private int dotWidth;       //点的宽度
    private int dotHeight;      //点的高度
    private int dotSpacing;     //点之间的距离
    private Context context;
    private Handler handler;
    private AutoPlayTask playTask;
    /**
     * The inner Gallery sets this false on touch down and true on touch up; startAutoPlay also
     * sets it.
     */
    private boolean autoPlay = false;  //自动播放标识
    private BaseAdapter adapter;
    private FrameLayout.LayoutParams indicatorParams; //指示器布局
    private int currentPosition;  //当前位置
    private ViewPager pager;
    private PageSelectListener selectListener;
    /**
     * Stays -1 until an adapter is set, and refreshIndicator creates no indicator while it is not
     * positive.
     */
    private int pageCount = -1;

    //页面选择
    public interface PageSelectListener {
        void onPageSelected(int position);
    }

    //刷新指示器
    private void refreshIndicator() {
        // The indicator is created lazily, only once an adapter with at least one item exists, and
        // is reused afterwards.
        if (adapter != null && indicator == null && pageCount > 0) {
            indicator = new DotIndicator(context);
            if (indicatorParams != null) {
                indicator.setLayoutParams(indicatorParams);
            }
        }
        if (indicator != null) {
            // Rebuilding resets every dot to the normal style, so the current dot is reselected
            // below.
            indicator.buildDots(adapter.getCount(), dotWidth, dotHeight, dotSpacing);
            if (indicator.getParent() == null) {
                addView(indicator);
            }
            // With a single page the whole indicator is hidden.
            if (pageCount > 0)
                indicator.setVisibility(pageCount == 1 ? GONE : VISIBLE);
            // Keeps the Gallery and the highlighted dot on the same index; setAdapter and a change
            // in item count reset that index to 0.
            gallery.setSelection(currentPosition);
            indicator.selectDot(currentPosition);
        }
    }

    class AutoPlayTask implements Runnable {

        @Override
        public void run() {
        }
    }

    ;

    //指示器内部类
    class DotIndicator extends LinearLayout {

        /**
         * One view per dot, in the same order as the adapter positions.
         */
        private View[] dots = null;
        private int dotCount;

        public DotIndicator(Context context) {
            super(context);
        }

        /**
         * Replaces any existing dots with dotCount views of the given pixel size in a horizontal
         * row, each but the last followed by dotSpacing. Example: 3 dots 16 wide with spacing 6
         * span 16*3 + 6*2 = 60.
         */
        public void buildDots(int dotCount, int dotWidth, int dotHeight, int dotSpacing) {
            this.removeAllViews();  //移除相关view
            this.dotCount = dotCount;
            dots = new View[dotCount];
            this.setOrientation(LinearLayout.HORIZONTAL);

            for (int i = 0; i < dotCount; i++) {
                dots[i] = new View(context);
                dots[i].setBackgroundResource(normalDotRes); //初始化点的样式
                LinearLayout.LayoutParams params = new LayoutParams(dotWidth, dotHeight);
                if (i != dotCount - 1) {
                    params.rightMargin = dotSpacing;
                }
                this.addView(dots[i], params);
            }
        }

        /**
         * Resets every dot to the normal style and highlights dot id, ignoring an id at or past
         * the dot count. With a single dot the row is emptied, so nothing shows.
         */
        public void selectDot(int id) {
            if (dots == null || id >= dots.length) {
                return;
            }
            //恢复普通样式
            for (int i = 0; i < dotCount; i++) {
                dots[i].setBackgroundResource(normalDotRes);
            }
            //设置当前点为选中样式
            View curView = dots[id];
            if (curView != null) {
                curView.setBackgroundResource(selectedDotRes);
            }
            if (dotCount == 1) {
                removeAllViews();
            }
        }
    }

    ;

    public GuideGallery(Context context) {
        super(context);
        init(context);
    }

    public GuideGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    //初始化
    private void init(Context context) {
        this.context = context;
        // The inner Gallery overrides touch handling so it coordinates with the outer pager, steps
        // one item per fling and tracks the autoPlay flag.
        gallery = new Gallery(context) {
            // True when the finger moved right, which means the user wants the previous item.
            private boolean isFlingLeft(MotionEvent event1, MotionEvent event2) {
                return event2.getX() > event1.getX();
            }

            // The pager may intercept only on the last page or when there is at most one page. On
            // every other page, the first included, the pager and its ancestors are told to leave
            // the gesture to the Gallery. Example: with 3 pages, position 2 releases and positions
            // 0 and 1 hold.
            private void updatePagerIntercept() {
                if (pager == null) {
                    return;
                }
                if (pageCount > 1 && pager != null) {
                    int position = currentPosition;
                    if (position == pageCount - 1) {
                        pager.requestDisallowInterceptTouchEvent(false);
                    } else {
                        pager.requestDisallowInterceptTouchEvent(true);
                    }
                } else {
                    pager.requestDisallowInterceptTouchEvent(false);
                }
            }

            // Announces each fling direction with action turnBanner and the key code in the
            // keyCode extra.
            public void sendTurnBroadcast(int keyCode) {
                Intent intent = new Intent();
                intent.setAction("turnBanner");
                intent.putExtra("keyCode", keyCode);
                context.sendBroadcast(intent);
            }

            // The intercept state is refreshed before every dispatch, so it follows
            // currentPosition as the selection changes.
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {

                updatePagerIntercept();
                return super.dispatchTouchEvent(event);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                int keyCode;
                // Maps the swipe to a D-pad key: a rightward swipe selects the previous item and a
                // leftward swipe the next.
                if (isFlingLeft(e1, e2)) {
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                    sendTurnBroadcast(KeyEvent.KEYCODE_DPAD_LEFT);
                } else {
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                    sendTurnBroadcast(KeyEvent.KEYCODE_DPAD_RIGHT);
                }
                // Stepping by key moves exactly one item whatever the fling speed, and returning
                // true skips the Gallery's own fling.
                onKeyDown(keyCode, null);  //模拟键盘事件，相当于模拟触屏事件
                return true;
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {

                updatePagerIntercept();
                return super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        autoPlay = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        autoPlay = true;
                        break;
                }
                updatePagerIntercept();
                return super.onTouchEvent(event);
            }
        };
        gallery.setHorizontalFadingEdgeEnabled(false); //不会遮挡自己的图片
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // The selection is the source of currentPosition, which the intercept logic and
                // refreshIndicator both read.
                currentPosition = position;
                indicator.selectDot(position);
                if (selectListener != null) {
                    selectListener.onPageSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Added first, so the indicator added later is drawn on top of it.
        this.addView(gallery);
    }

    public Gallery getGallery() {
        return this.gallery;
    }

    public ViewPager getPager() {
        return this.pager;
    }

    /**
     * When disabled, this layout never intercepts and leaves the touches to the Gallery.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.isEnabled()) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    //开始自动播放
    public void startAutoPlay() {
        // Posts a new AutoPlayTask once, after 7000 ms, on a newly created Handler.
        autoPlay = true;
        playTask = new AutoPlayTask();
        handler = new Handler();
        handler.postDelayed(playTask, 7000);
    }

    //设置Indicator样式(选中的资源id,正常资源id,点的宽度,点的高度,点之间的距离)
    public void setIndicatorStyle(int sdRes, int ndRes, int dotWidth, int dotHeight, int dotSpacing) {
        // The style is stored and then applied through refreshIndicator, which builds nothing
        // until an adapter with items is present.
        this.selectedDotRes = sdRes;
        this.normalDotRes = ndRes;
        this.dotWidth = dotWidth;
        this.dotHeight = dotHeight;
        this.dotSpacing = dotSpacing;
        refreshIndicator();
    }

    //设置Gallery数据源
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        // Captured now so the observer can detect a change in the item count.
        pageCount = adapter.getCount();
        this.gallery.setAdapter(adapter);
        this.currentPosition = 0;  //选择第一张
        // Each call registers one more observer. When the count changes, the view returns to the
        // first page; when it stays the same, the current page is kept. In both cases the dots are
        // rebuilt.
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                super.onChanged();
                if (pageCount != GuideGallery.this.adapter.getCount()) {
                    pageCount = GuideGallery.this.adapter.getCount();
                    currentPosition = 0;
                }
                refreshIndicator();
            }
        });
        refreshIndicator();
    }

    //设置指示器布局
    public void setGuideLayoutParams(FrameLayout.LayoutParams lp) {
        // Stored for when the indicator is created later, and applied at once if it already
        // exists.
        this.indicatorParams = lp;
        if (indicator != null) {
            indicator.setLayoutParams(lp);
            if (indicator.getParent() == null) {
                addView(indicator);
            }
        }
    }

    //设置item选择监听器
    public void setOnItemSelectedListener(PageSelectListener listener) {
        this.selectListener = listener;
    }

    //设置与ViewPager关联，即使ViewPager中如何Gallery滑动的关系
    public void setPager(ViewPager pager) {
        // Only stored; the inner Gallery reads it on every touch to decide whether the pager may
        // intercept.
        this.pager = pager;
    }

    /**
     * Gallery.setSpacing interprets the value in pixels.
     */
    public void setSpacing(int dip) {
        this.gallery.setSpacing(dip);
    }
}
