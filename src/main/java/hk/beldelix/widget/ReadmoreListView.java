/*
 * List view that asks a RemoreListener for the next page when its end is reached, and shows a
 * footer with a loading animation in the meantime. setAdapter registers an observer that builds
 * the footer once the adapter has items and tells a DataListener whether it is empty. A load
 * starts from onLayout when the rows do not fill the view, or from onScrollStateChanged whenever
 * the scroll state changes with the last row visible. triggerLoadMore sets loading, shows the
 * footer and calls onLoadMore; finishLoading or resetLoadState must follow to clear loading and
 * hide the footer. setRemoreable(false) shows the finish view instead of the loading row.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class ReadmoreListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * The only state value; init sets state to it and onScrollStateChanged checks it.
     */
    private static final int STATE_READY = 3;

    public ReadmoreListView(Context context) {
        super(context);
        init(context);
        // Over-scroll mode exists from API level 9; OVER_SCROLL_NEVER removes the edge effect at
        // the list ends.
        if (Integer.parseInt(Build.VERSION.SDK) >= 9)
        {
            this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    private FrameLayout footerContainer;
    private TextView readmoreTextView;
    private LinearLayout footerLayout;
    private int width;
    private int height;
    private AnimationDrawable loadingAnimation;
    private String readmoreText;
    private View finishView;
    private RotateAnimation expandAnimation;
    private RotateAnimation collapseAnimation;
    private ImageView loadingIndicator = null;
    private int readmoreResource;
    /**
     * Follows whether a RemoreListener is set, and setRemoreable can switch it.
     */
    private boolean remoreable = true;
    private boolean exhausted = false;

    private void initFooter() {


        // Built at most once, only with loading on and at least one item; an adapter that starts
        // empty gets its footer when the observer sees data.
        if (remoreable && adapter.getCount() > 0 && footerContainer == null) {
            footerContainer = new FrameLayout(context);
            // Hidden until showFooter runs at the start of a load.
            footerContainer.setVisibility(View.GONE);
            footerContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            footerLayout = new LinearLayout(context);
            readmoreTextView = new TextView(context);
            readmoreTextView.setGravity(Gravity.CENTER);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the text is 20dp and does not follow the
            // user's font scale.
            readmoreTextView.setTextSize(1, 20);
            readmoreTextView.setTextColor(Color.argb(255, 158, 158, 158));
            // readmoreText and readmoreResource must be set before the footer is built, because
            // they are read only here.
            readmoreTextView.setText(readmoreText);
            loadingIndicator = new ImageView(context);
            loadingIndicator.setBackgroundResource(readmoreResource);
            // Requires readmoreResource to name an animation-list drawable, or the cast fails.
            loadingAnimation = (AnimationDrawable) loadingIndicator.getBackground();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( DensityUtils.dpToPx(context, 40), DensityUtils.dpToPx(context, 40));
            layoutParams.rightMargin = DensityUtils.dpToPx(context, 10);
            footerLayout.addView(loadingIndicator, layoutParams);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = Gravity.CENTER_VERTICAL;
            footerLayout.addView(readmoreTextView, layoutParams2);

            FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            footerContainer.setPadding(0, DensityUtils.dpToPx(context, 5), DensityUtils.dpToPx(context, 10), DensityUtils.dpToPx(context, 5));
            footerContainer.addView(footerLayout, containerLayoutParams);

            // setFinishLayout must run before the footer is built for the finish view to be
            // included; it starts hidden.
            if (finishView != null) {
                footerContainer.addView(finishView, containerLayoutParams);
                finishView.setVisibility(View.GONE);
            }
            // Added as not selectable, so the footer does not act as a list item.
            addFooterView(footerContainer, null, false);
        }
    }

    private int state;

    private void hideFooter() {
        if (footerContainer != null) {
            // A container holding a finish view stays visible, keeping that view on screen after
            // setRemoreable(false); the animation still stops.
            if(finishView == null)
                footerContainer.setVisibility(View.GONE);
            if(loadingAnimation!= null)
                loadingAnimation.stop();
        }
    }

    private void init(Context context) {
        this.context = context;

        this.setDividerHeight(0);
        this.setVerticalFadingEdgeEnabled(false);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setCacheColorHint(Color.TRANSPARENT);
        this.setSelector(android.R.color.transparent);

        Log.v("size", "width:" + width + " height:" + height);

        this.setOnScrollListener(this);

        expandAnimation = new RotateAnimation(0,
                -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setInterpolator(new LinearInterpolator());
        expandAnimation.setDuration(250);
        expandAnimation.setFillAfter(true);

        collapseAnimation = new RotateAnimation(-180,
                0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setInterpolator(new LinearInterpolator());
        collapseAnimation.setDuration(200);
        collapseAnimation.setFillAfter(true);

        state = STATE_READY;

    }

    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    private void triggerLoadMore()
    {
        // loading stays true until finishLoading or resetLoadState, so scrolls and layout passes
        // during a load do not call onLoadMore again.
        if (remoreListener != null && (!loading) && (!exhausted) && remoreable) {
            loading = true;
            // The footer is shown first, so a listener that finishes synchronously still ends with
            // it hidden.
            showFooter();
            remoreListener.onLoadMore();
        }
    }

    private void showFooter() {
        if (footerContainer != null) {
            footerContainer.setVisibility(View.VISIBLE);
            if (loadingAnimation != null)
                loadingAnimation.start();
        }
    }

    /**
     * Call when the load requested through onLoadMore ends, so the next time the end is reached
     * another load can start.
     */
    public void finishLoading()
    {
        resetLoadState();
    }

    public void resetLoadState()
    {
        loading = false;
        hideFooter();
    }

    private int contentHeight;
    private Context context;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if (adapter == null)
            return;
        if (adapter.getCount() == 0)
            return;

        // Sums the heights of the attached rows, footers included; two 200px rows in a 600px list
        // sum to 400, which is short of the height, so a load starts without any scrolling.
        contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            contentHeight += getChildAt(i).getHeight();
        }

        // Layout passes happen often; the loading check keeps them from starting a second load.
        if (contentHeight < getHeight() && remoreable && (!loading) && (!exhausted))
        {
            triggerLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount)
    {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (remoreListener == null) return;
        // getCount counts footer rows too, so this needs the last row, a footer once one is added,
        // to be visible; any scroll state change there, even the start of a drag, calls
        // triggerLoadMore.
        if (getLastVisiblePosition() == getCount() - 1 && state == STATE_READY) {
                triggerLoadMore();
        }
    }

    public void setAdapter(BaseAdapter adapter)
    {
        if (adapter == null)
        {
            super.setAdapter(adapter);
            // A null adapter also disables loading.
            setRemoreable(false);
            return;
        }

        // An empty view named headerView is added once as a footer before super.setAdapter, so the
        // list wraps the adapter for footers and the loading footer can still be added later.
        if (this.headerView == null)
            addFooterView(headerView = new View(context), null, false);

        // Removing the old observer stops a replaced adapter's changes from rebuilding this list's
        // footer or reaching the DataListener.
        if (null != dataObserver && this.adapter != null)
        {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        // Runs before super.setAdapter, so an adapter that already has items gets its footer at
        // once.
        initFooter();
        super.setAdapter(adapter);
        this.adapter.registerDataSetObserver(dataObserver = new DataSetObserver()
        {

            @Override
            public void onChanged() {
                super.onChanged();
                // Builds the footer the first time the adapter gains items; once footerContainer
                // exists this does nothing.
                initFooter();

                if (dataListener != null)
                {
                    // Reports empty or loaded on every change, not only the first.
                    if (ReadmoreListView.this.adapter.getCount() > 0)
                    {
                        dataListener.onDataLoaded();
                    }
                    else
                    {
                        dataListener.onDataEmpty();
                    }
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }

        });
    }

    private DataSetObserver dataObserver;
    private RemoreListener remoreListener;
    private DataListener dataListener;
    int mReserved1;
    int mReserved2;
    private View headerView;

    private BaseAdapter adapter;
    private boolean loading;

    public void setFinishLayout(View layout)
    {
        finishView = layout;
    }

    public void setOnDataListener(DataListener l)
    {
        dataListener = l;
    }

    /**
     * Setting a listener turns loading on and null turns it off, overriding any earlier
     * setRemoreable.
     */
    public void setOnRemoreListener(RemoreListener l) {
        remoreListener = l;
        if (l != null)
            remoreable = true;
        else
            remoreable = false;
    }

    public void setReadmoreResource(int resId) {
        this.readmoreResource = resId;
    }

    public void setReadmoreText(String text) {
        this.readmoreText = text;
    }

    public void setRemoreable(boolean enable) {
        remoreable = enable;
        // Clears loading too, so a pending load does not block a later trigger once loading is
        // enabled again.
        loading = false;
        // Acts only after the footer has been built with a finish view; before that, just the
        // flags change. INVISIBLE keeps the loading row's layout space while the finish view is
        // shown.
        if (finishView != null && footerLayout != null)
        {
            footerLayout.setVisibility(enable?View.VISIBLE:View.INVISIBLE);
            finishView.setVisibility(enable?View.GONE:View.VISIBLE);
        }
    }

    /**
     * Called on the UI thread from onLayout or a scroll state change; end the load with
     * finishLoading.
     */
    public interface RemoreListener
    {
        void onLoadMore();
    }

    /**
     * Told after each adapter change whether the adapter has any items.
     */
    interface DataListener
    {
        void onDataLoaded();
        void onDataEmpty();
    }

    public ReadmoreListView(Context context, AttributeSet attrs) {
        // Same setup as the one-argument constructor; this form is the one used when the list is
        // inflated from XML.
        super(context, attrs);
        init(context);
        if (Integer.parseInt(Build.VERSION.SDK) >= 9)
        {
            this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    boolean mFlag = false;

}
