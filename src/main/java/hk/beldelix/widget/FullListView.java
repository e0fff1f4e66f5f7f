/*
 * Combines a pull-to-refresh container with a load-more list and turns their touch and scroll
 * events into integer codes for one FullListListener. initView nests the list inside the refresh
 * layout. setOnListener then connects the list's data, click and load-more callbacks and the
 * refresh layout's swipe to that listener, updating the state field as it goes. resetState ends a
 * refresh or a load. With auto scroll on, finger movement and flings slide a caller-supplied
 * toolbar up or down with translation animations, while an optional empty view behind the list is
 * shown or hidden by the list's data callbacks.
 */
package hk.beldelix.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;

public class FullListView extends FrameLayout {
    /**
     * state holds one of these three. startRefresh and the swipe callback set refreshing, the
     * load-more callback sets loading more, and resetState returns it to idle.
     */
    public static final int STATE_IDLE = 100;
    public static final int STATE_REFRESHING = 101;
    public static final int STATE_LOADING_MORE = 102;

    public static final int TOP_POSITION = 0;
    public static final int NOT_TOP_POSITION = 1;

    /**
     * These codes share onStateChanged with the STATE_ and position codes; SCROLL_IDLE and
     * STATE_IDLE both equal 100, so a listener cannot tell them apart by value.
     */
    public static final int SCROLL_IDLE = 100;
    public static final int SCROLL_UP = 3;
    public static final int SCROLL_DOWN = 4;
    public static final int SCROLL_STATE_CHANGED = 5;


    private ReadmoreListView listView;

    private OnScrollChangedListener scrollChangedListener;

    private View topBar;

    private int state = STATE_IDLE;
    private int topState = TOP_POSITION;

    private FullListListener listener;

    private RefreshLayout refreshLayout;

    private android.widget.BaseAdapter adapter;

    private Context context;

    /**
     * Set by detachAdapter; onDataLoaded reads it to put the stored adapter back on the list, then
     * clears it.
     */
    private boolean adapterDetached;

    private View noneView;

    /**
     * Y in pixels of the previous touch event, so each move step is measured against the 7 dp
     * threshold rather than the distance from the first touch.
     */
    private int touchY;

    public FullListView(Context context) {
        super(context);
        initView(context);
    }

    public FullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        refreshLayout = new RefreshLayout(context);
        addView(refreshLayout);
        listView = new ReadmoreListView(context);

        // handleAutoScroll sees each event first, and the result of the list's own onTouchEvent is
        // returned, so normal list scrolling still happens after these checks.
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (autoScroll)
                    handleAutoScroll(v, event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (listener != null) {
                            // Direction is judged per event because touchY is updated after every
                            // move: if 7 dp comes to 14 px, a step from y 100 to 120 reports
                            // SCROLL_DOWN, while a step to 110 reports nothing.
                            if ((int) event.getY() - touchY > DensityUtils.dpToPx(getAppContext(FullListView.this), 7)) {
                                listener.onStateChanged(SCROLL_DOWN);
                            } else if (touchY - (int) event.getY() > DensityUtils.dpToPx(getAppContext(FullListView.this), 7)) {
                                listener.onStateChanged(SCROLL_UP);
                            }
                        }
                        touchY = (int) event.getY();
                        break;
                }

                return listView.onTouchEvent(event);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires on every scroll callback, not only when the range changes; positions count
                // header rows as the list does.
                if (scrollChangedListener != null)
                    scrollChangedListener.onVisibleRangeChanged(view.getFirstVisiblePosition(), view.getLastVisiblePosition());
                // While the first row is visible the toolbar is brought back. Further down, only a
                // fling moves it: it hides when the first visible position grows and shows when it
                // shrinks.
                if (autoScroll) {
                    if (firstVisibleItem == 0) {
                        showToolBar();
                    }
                    if (firstVisibleItem > 0) {
                        if (firstVisibleItem > lastFirstItem && scrollState == SCROLL_STATE_FLING) {
                            hideToolBar();
                        }
                        if (firstVisibleItem < lastFirstItem && scrollState == SCROLL_STATE_FLING) {
                            showToolBar();
                        }
                    }
                    lastFirstItem = firstVisibleItem;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Stored so onScroll can tell a fling from a slow drag.
                FullListView.this.scrollState = scrollState;

                if (listener != null)
                    listener.onStateChanged(SCROLL_STATE_CHANGED);
                if (view != null && view instanceof ReadmoreListView) {
                    ((ReadmoreListView) view).onScrollStateChanged(view, scrollState);
                }
                // At top means the first item is the first visible row and its top is less than 2
                // dp above the edge. Top and not-top are reported only on a transition, while
                // SCROLL_IDLE is sent every time scrolling stops away from the top.
                if (view.getChildAt(0) != null && view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() > -DensityUtils.dpToPx(getAppContext(FullListView.this), 2)) {
                    if (listener != null && topState != TOP_POSITION) {
                        listener.onStateChanged(TOP_POSITION);
                    }
                    topState = TOP_POSITION;
                } else {
                    if (listener != null && topState != NOT_TOP_POSITION) {
                        listener.onStateChanged(NOT_TOP_POSITION);
                    }
                    if (scrollState == SCROLL_STATE_IDLE) {
                        if (listener != null)
                            listener.onStateChanged(SCROLL_IDLE);
                    }
                    topState = NOT_TOP_POSITION;
                }
            }
        });

        refreshLayout.addView(listView);
    }

    /**
     * touchSlop starts at 10 px until setupAutoScroll replaces it; downY, lastY and the deltas
     * belong to handleAutoScroll, and lastFirstItem and scrollState belong to the scroll listener.
     */
    int touchSlop = 10;
    float downY = 0, lastY = 0;
    int lastDelta = 0;
    int deltaY = 0;
    int lastFirstItem = 0;

    int scrollState = 0;

    View headerView;
    View footerView;

    /**
     * Marks the offset as caller-chosen so startRefresh stops applying its default offset.
     */
    public void setRefreshHeader(boolean scale, int top, int slop) {
        customHeaderSet = true;
        refreshLayout.setProgressViewOffset(scale, top, slop);
    }

    boolean customHeaderSet = false;

    /**
     * Cancels a running hide, then animates translationY from wherever the bar is to 0 over 300
     * ms. A show already running is left alone, so repeated calls during a fling do not restart
     * it. autoScrollToolBar must be set before auto scroll is used.
     */
    private void showToolBar() {

        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }

        if (showAnimator == null || !showAnimator.isRunning()) {
            showAnimator = new AnimatorSet();
            ObjectAnimator transAnimator = ObjectAnimator.ofFloat(autoScrollToolBar, "translationY", autoScrollToolBar.getTranslationY(), 0);
            ArrayList<Animator> list = new ArrayList<>();
            list.add(transAnimator);
            showAnimator.setDuration(300);
            showAnimator.playTogether(list);
            showAnimator.start();

        }
    }

    AnimatorSet showAnimator, hideAnimator;

    /**
     * Mirror of showToolBar: slides the bar up by its full height over 200 ms, starting from its
     * current translation so an interrupted show reverses smoothly.
     */
    private void hideToolBar() {

        if (showAnimator != null && showAnimator.isRunning()) {
            showAnimator.cancel();
        }

        if (hideAnimator == null || !hideAnimator.isRunning()) {
            hideAnimator = new AnimatorSet();
            ObjectAnimator transAnimator = ObjectAnimator.ofFloat(autoScrollToolBar, "translationY", autoScrollToolBar.getTranslationY(), -autoScrollToolBar.getHeight());
            ArrayList<Animator> list = new ArrayList<>();
            list.add(transAnimator);
            hideAnimator.setDuration(200);
            hideAnimator.playTogether(list);
            hideAnimator.start();
        }
    }


    View autoScrollToolBar;

    /**
     * Acts only once the list has scrolled past its first row. Direction comes from the total
     * distance since the finger went down: beyond touchSlop, upward motion hides the bar and
     * downward motion shows it. lastDelta is only ever set to 0, so the check passes for any
     * nonzero deltaY.
     */
    private void handleAutoScroll(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (listView.getFirstVisiblePosition() > 0) {
                    float nowY = event.getY();
                    if (Math.abs(nowY - downY) > touchSlop) {
                        lastY = nowY;
                        deltaY = (int) (nowY - downY);
                        if (lastDelta != deltaY) {
                            if (deltaY < 0) {
                                hideToolBar();
                            } else {
                                showToolBar();
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                lastY = event.getY();
                deltaY = lastDelta = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                deltaY = lastDelta = 0;
                break;
        }
    }

    boolean autoScroll;

    /**
     * Uses a fifth of the platform touch slop, truncated: a scaled slop of 24 px gives 4.
     * headerView is dereferenced, so addHeader must be called before auto scroll is turned on.
     */
    private void setupAutoScroll() {
        touchSlop = (int) (0.2 * ViewConfiguration.get(context).getScaledTouchSlop());
        headerView.setBackgroundColor(Color.parseColor("#00000000"));
    }

    /**
     * Ignored while a refresh is already running. Otherwise it clears any load-more or spinner
     * state, applies offsets of 0 and 24 dp unless setRefreshHeader was called, shows the spinner
     * and calls onRefresh just as a swipe would.
     */
    public void startRefresh() {
        if (state == STATE_REFRESHING)
            return;
        resetState();

        state = STATE_REFRESHING;
        if (!customHeaderSet)
            refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        refreshLayout.setRefreshing(true);
        if (listener != null)
            listener.onRefresh();
    }

    public int getCurrentState() {
        return state;
    }

    public View getNoneView() {
        return noneView;
    }

    /**
     * The view starts hidden and goes in at index 0, so the refresh layout and list are drawn
     * above it; each call adds another child without removing an earlier one.
     */
    public void setNoneView(View noneView) {
        this.noneView = noneView;
        noneView.setVisibility(GONE);
        addView(this.noneView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setNoneViewVisibility(int visibility) {
        if (noneView != null)
            noneView.setVisibility(visibility);
    }

    public void removeHeader(View headerView) {
        listView.removeHeaderView(headerView);
    }

    public ListView getPrototype() {
        return listView;
    }


    public View getlisetView() {
        return listView;
    }

    /**
     * Enabling runs setupAutoScroll with its addHeader precondition; disabling only clears the
     * flag and leaves the toolbar where it is.
     */
    public void setIsAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
        if (autoScroll)
            setupAutoScroll();
    }

    public void addFooter(View footerView) {
        this.footerView = footerView;
        listView.addFooterView(footerView);
    }

    public void addHeader(View headerView) {
        this.headerView = headerView;
        listView.addHeaderView(headerView);
    }

    public void setAdapter(android.widget.BaseAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    public void setAutoScrollToolBar(View toolBar) {
        autoScrollToolBar = toolBar;
    }

    public void setFinishLayout(View layout) {
        listView.setFinishLayout(layout);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * Installs the data, click, refresh and load-more callbacks in one go; the empty view is shown
     * when the list reports no data. The click, refresh and load-more callbacks use the listener
     * without a null check, so it must be non-null. This replaces any listener given to
     * setOnItemClickListener, and a later call to that method replaces the one set here.
     */
    public void setOnListener(FullListListener listener) {
        this.listener = listener;

        listView.setOnDataListener(new ReadmoreListView.DataListener() {
            @Override
            public void onDataEmpty() {
                if (getNoneView() != null)
                    getNoneView().setVisibility(VISIBLE);
            }

            @Override
            public void onDataLoaded() {

                // Hides the empty view, then restores the adapter that detachAdapter took off.
                if (getNoneViewOf(FullListView.this) != null)
                    getNoneViewOf(FullListView.this).setVisibility(GONE);
                if (isAdapterDetached(FullListView.this)) {
                    getReadmoreList(FullListView.this).setAdapter(getAdapter(FullListView.this));
                    setAdapterDetached(FullListView.this, false);
                }

                // STATE_IDLE arrives on a later turn of the current thread's looper, after the
                // list has finished handling the data change; the state field itself is not reset
                // here.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {

                        if (getListener(FullListView.this) != null) {
                            getListener(FullListView.this).onStateChanged(STATE_IDLE);
                        }

                    }
                });

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getListener(FullListView.this).onItemClick(parent, view, position, id);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe marks the view as refreshing, so startRefresh ignores further calls
                // until resetState.
                state = STATE_REFRESHING;
                getListener(FullListView.this).onRefresh();
            }
        });


        listView.setOnRemoreListener(new ReadmoreListView.RemoreListener() {
            @Override
            public void onLoadMore() {
                // resetState returns this to idle and also calls finishLoading on the list.
                state = STATE_LOADING_MORE;
                getListener(FullListView.this).onLoadMore();
            }
        });

    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollChangedListener = listener;
    }

    public void setReadmoreResource(int resId) {
        listView.setReadmoreResource(resId);
    }

    public void setReadmoreText(String text) {
        listView.setReadmoreText(text);
    }

    public void setRemoreable(boolean remoreable) {
        listView.setRemoreable(remoreable);
    }

    /**
     * Passing the current bar does nothing. Otherwise the old bar is removed and the new one added
     * last, so it is drawn above the list.
     */
    public void setTopBar(View view) {
        if (topBar == view) {
            return;
        }
        if (topBar != null)
            removeView(topBar);
        addView(view);
        topBar = view;
    }

    /**
     * Ends a refresh and a load-more together, whichever of them was running.
     */
    public void resetState() {
        state = STATE_IDLE;
        refreshLayout.setRefreshing(false);
        listView.finishLoading();
    }

    /**
     * Takes the adapter off the list but keeps the reference, so the next onDataLoaded puts it
     * back; the empty view stays hidden in the meantime.
     */
    public void detachAdapter() {
        adapterDetached = true;
        listView.setAdapter(null);
        if (noneView != null)
            noneView.setVisibility(GONE);
    }

    //访问器
    static Context getAppContext(FullListView o) {
        return o.context;
    }

    static FullListListener getListener(FullListView o) {
        return o.listener;
    }

    static android.widget.BaseAdapter getAdapter(FullListView o) {
        return o.adapter;
    }

    static ReadmoreListView getReadmoreList(FullListView o) {
        return o.listView;
    }

    static boolean isAdapterDetached(FullListView o) {
        return o.adapterDetached;
    }

    static void setAdapterDetached(FullListView o, boolean detached) {
        o.adapterDetached = detached;
    }

    static View getNoneViewOf(FullListView o) {
        return o.noneView;
    }

    static OnScrollChangedListener getScrollChangedListener(FullListView o) {
        return o.scrollChangedListener;
    }

    static void setTopState(FullListView o, int topState) {
        o.topState = topState;
    }

    static int getTopState(FullListView o) {
        return o.topState;
    }

    static void setState(FullListView o, int state) {
        o.state = state;
    }

    static int getTouchY(FullListView o) {
        return o.touchY;
    }

    static void setTouchY(FullListView o, int touchY) {
        o.touchY = touchY;
    }

    static void showToolBarOf(FullListView o) {
        o.showToolBar();
    }

    static void hideToolBarOf(FullListView o) {
        o.hideToolBar();
    }

    static void handleTouchOf(FullListView o, View v, MotionEvent event) {
        o.handleAutoScroll(v, event);
    }

    /**
     * onStateChanged receives codes from several groups: scroll direction, scroll state changed,
     * top or not top, scroll idle, and STATE_IDLE after data loads.
     */
    public interface FullListListener {
        void onRefresh();

        void onLoadMore();

        void onStateChanged(int state);

        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnScrollChangedListener {
        void onVisibleRangeChanged(int firstVisibleItem, int lastVisibleItem);
    }


}
