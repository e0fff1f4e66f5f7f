/*
 * Expandable list that asks a RemoreListener for more data when its end is reached, and shows a
 * footer with a loading animation while the load runs. setAdapter registers an observer that
 * builds the footer once the adapter's getExpandCount is above zero and tells a DataListener
 * whether there is content. A load starts from onLayout when the rows do not fill the view, or
 * from onScrollStateChanged when the last row holds still across two scroll state changes.
 * triggerLoadMore sets loading, shows the footer and calls onLoadMore; the caller must then call
 * finishLoading or resetLoadState to clear loading and hide the footer. setRemoreable(false) swaps
 * the loading row for the finish view.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.adapter.AgendaExpandableAdapter;
import hk.calberio.kdg.widget.SuspendHeaderExpandableListView;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class ReadmoreExpandableListView extends SuspendHeaderExpandableListView implements AbsListView.OnScrollListener {

	/**
	 * The only state value; init sets state to it and onScrollStateChanged requires it.
	 */
	private static final int STATE_READY = 3;

	public ReadmoreExpandableListView(Context context) {
		super(context);
		init(context);
		// Over-scroll mode exists from API level 9; OVER_SCROLL_NEVER turns off the edge effect at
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
	 * True while a RemoreListener is set, unless setRemoreable(false) has turned loading off.
	 */
	private boolean remoreable = true;
	private boolean exhausted = false;

	private void initFooter() {


		// The footer is built at most once, and only when loading is on and the adapter has
		// content; if there is no content yet, the data observer calls this again when data
		// arrives.
		if (remoreable && adapter.getExpandCount() > 0 && footerContainer == null) {
			footerContainer = new FrameLayout(context);
			// Starts hidden; showFooter reveals it when a load begins.
			footerContainer.setVisibility(View.GONE);
			footerContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			footerLayout = new LinearLayout(context);
			readmoreTextView = new TextView(context);
			readmoreTextView.setGravity(Gravity.CENTER);
			// The one-argument setTextSize uses scaled pixels, so this is 20sp.
			readmoreTextView.setTextSize(20);
			readmoreTextView.setTextColor(Color.argb(255, 158, 158, 158));
			// readmoreText and readmoreResource are read only here, so they must be set before the
			// footer is built.
			readmoreTextView.setText(readmoreText);
			loadingIndicator = new ImageView(context);
			loadingIndicator.setBackgroundResource(readmoreResource);
			// The cast requires readmoreResource to name an animation-list drawable.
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

			// The finish view shares the container and stays hidden until setRemoreable(false);
			// setFinishLayout must run before the footer is built for it to be included.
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
			// When a finish view exists the container is left visible, so a finish view shown by
			// setRemoreable(false) stays on screen; only the animation stops.
			if(finishView == null)
			footerContainer.setVisibility(View.GONE);
			if (loadingAnimation != null)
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
		this.setChoiceMode(CHOICE_MODE_SINGLE);
		this.setDrawSelectorOnTop(false);
		// Null removes the default expand and collapse arrow from group rows.
		this.setGroupIndicator(null);
		
		this.setFastScrollEnabled(false);
		this.setFooterDividersEnabled(true);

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
		// loading blocks repeat calls until finishLoading or resetLoadState clears it.
		if (remoreListener != null && (!loading) && (!exhausted) && remoreable) {
			loading = true;
			// The footer is shown before the callback, so a listener that finishes synchronously
			// and calls finishLoading still ends with the footer hidden.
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
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (adapter == null)
			return;
		if (adapter.getExpandCount() == 0)
			return;

		// Adds up the heights of the attached rows, footers included, to see whether they fill the
		// list; three 150px rows in an 800px list sum to 450, so nothing can scroll and a load
		// starts at once.
		contentHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			contentHeight += getChildAt(i).getHeight();
		}

		// The loading check stops this from starting a new load on every layout pass while one is
		// pending.
		if (contentHeight < getHeight() && remoreable && (!loading) && (!exhausted))
		{
			triggerLoadMore();
		}
	}

	/**
	 * Last visible position and on-screen top of the last child from the previous scroll state
	 * change; both are reset to 0 whenever the rest check does not return early.
	 */
	private int lastVisiblePosition;
	private int lastChildTop;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	// Loads more only once the last child is seen at the same position on two consecutive scroll state changes
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (remoreListener == null) return;
			// getCount includes footer rows, so this holds only when the very last row, a footer
			// once one is added, is visible.
			if (getLastVisiblePosition() == getCount() - 1 && state == STATE_READY) {
				View child = view.getChildAt(view.getChildCount() - 1);
				int[] location = new int[2];
				if (child == null)
					return;
				child.getLocationOnScreen(location);
				int top = location[1];
				// First sighting at the end: remember where the last child is and wait for the
				// next state change.
				if (view.getLastVisiblePosition() != lastVisiblePosition
						&& lastChildTop != top) {
					lastVisiblePosition = view.getLastVisiblePosition();
					lastChildTop = top;
					return;
				}
				// Same position and same top as last time, so the list has come to rest at its
				// end.
				if (view.getLastVisiblePosition() == lastVisiblePosition
						&& lastChildTop == top) {
					triggerLoadMore();
				}

			}
			// Every other outcome, including a load just triggered, clears the memory so the next
			// check starts fresh.
			lastVisiblePosition = 0;
			lastChildTop = 0;
	}

	public void setAdapter(final AgendaExpandableAdapter adapter)
	{
		if (adapter == null)
		{
			// A null adapter also turns loading off.
			super.setAdapter(adapter);
			setRemoreable(false);
			return;
		}

		// An empty footer is added once, before super.setAdapter, so the list wraps the adapter
		// for footers and the loading footer can still be added later from the observer.
		if (this.placeholderFooter == null)
		{
			placeholderFooter = new View(context);
			addFooterView(placeholderFooter, null, false);
		}

		if (dataObserver != null)
		{
			// dataObserver is only set after an adapter has been stored, so here this.adapter is
			// the adapter being replaced.
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		// Runs before super.setAdapter, so an adapter that already has content gets its footer at
		// once.
		initFooter();
		super.setAdapter(adapter);
		dataObserver = new DataSetObserver()
		{

			@Override
			public void onChanged() {
				super.onChanged();
				// Builds the footer the first time content arrives; it does nothing once
				// footerContainer exists.
				initFooter();

				if (dataListener != null)
				{
					// Reports loaded or empty on every change, not only the first.
					if (ReadmoreExpandableListView.this.adapter.getExpandCount() > 0)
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

		};
		this.adapter.registerDataSetObserver(dataObserver);
	}

	private DataSetObserver dataObserver;
	private RemoreListener remoreListener;
	private DataListener dataListener;
	int mReserved1;
	int mReserved2;
	private AgendaExpandableAdapter adapter;
	private boolean loading;
	int rowDis;
	private View placeholderFooter;

	/**
	 * The view shown in place of the loading row after setRemoreable(false).
	 */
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
		// Acts only after the footer has been built with a finish view; before that, only the
		// flags change.
		if (finishView != null && footerLayout != null)
		{
			footerLayout.setVisibility(enable?View.VISIBLE:View.INVISIBLE);
			finishView.setVisibility(enable?View.GONE:View.VISIBLE);
		}
	}

	/**
	 * Called on the UI thread from onLayout or a scroll state change; the caller ends the load
	 * with finishLoading.
	 */
	public interface RemoreListener
	{
		void onLoadMore();
	}

	/**
	 * Told after each adapter change whether the adapter's getExpandCount is above zero.
	 */
	interface DataListener
	{
		void onDataLoaded();
		void onDataEmpty();
	}

	public ReadmoreExpandableListView(Context context, AttributeSet attrs) {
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
