/*
 * A ListView with a pull-down header that starts a refresh and a footer that signals load-more.
 * init inflates and measures the header, then hides it above the top edge with a negative top
 * padding equal to its height. onTouchEvent moves a state machine among DONE, PULL, RELEASE and
 * REFRESHING as the finger drags, and updateHeaderView redraws the header for whichever state was
 * just set. The refreshing and loading flags keep a refresh and a load-more from overlapping, and
 * the caller clears them through completeRefresh, finishLoadMore or finishRefresh. Load-more is
 * requested when scrolling stops with the last row visible, or when the laid-out rows do not fill
 * the list.
 */
package com.prirario.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirario.AndroidUtils;
import com.prirario.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
	//下拉刷新控件状态
	public static final int STATE_RELEASE = 0;
	public static final int STATE_PULL = 1;
	public static final int STATE_REFRESHING = 2;
	public static final int STATE_DONE = 3;
	public static final int STATE_LOADING = 4;
	/**
	 * The list starts idle with the header hidden, which matches the negative padding that init
	 * applies.
	 */
	private static final int INITIAL_STATE = STATE_DONE;
	protected Context context;
	private FrameLayout footerView;
	private LinearLayout headView;
	private TextView footerText;
	private ImageView footerImage;
	private AnimationDrawable footerAnimation;
	/**
	 * These two flags are set by notifyLoadMore, notifyRefresh and startRefresh, and each of those
	 * checks both. refreshing is cleared only in completeRefresh; loading is cleared in
	 * finishLoadMore and setRemoreable.
	 */
	private boolean loading = false;
	private boolean refreshing = false ;

	public int headWidth;
	public int headHeight;
	public int downX;
	public int downY;
	/**
	 * onScroll keeps this updated. A drag only starts while it is 0, meaning the top row is
	 * showing.
	 */
	public int firstVisibleItem;
	private TextView tipsText;
	private TextView lastUpdatedText;
	private ImageView arrowImage;
	private ImageView headProgress;
	private ProgressBar loadProgress;
	private RotateAnimation rotateUp;
	private RotateAnimation rotateDown;
	private LayoutInflater inflater;
	public int state;
	public int listHeight;
	/**
	 * Set when a pull crosses into RELEASE, so that falling back to PULL plays rotateDown exactly
	 * once; it is reset on ACTION_UP and ACTION_CANCEL.
	 */
	private boolean flipped;
	/**
	 * True from the first touch seen at the top of the list until ACTION_UP or ACTION_CANCEL;
	 * downY is captured at the moment it turns true.
	 */
	private boolean dragStarted ;
	private boolean loadMoreEnabled;
	protected OnRefreshListener refreshListener;
	protected OnLoadMoreListener loadMoreListener;
	private BaseAdapter adapter;
	/**
	 * Stays false until setOnRefreshListener runs, and until then onTouchEvent hands every event
	 * straight to ListView.
	 */
	private boolean refreshEnabled;
	private DataSetObserver footerObserver;

	/**
	 * Constructor with default theme.
	 * 
	 * @param context
	 */
	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
		// Build.VERSION.SDK holds the API level as a string, so it is parsed before being compared
		// with level 9, the level at which setOverScrollMode appeared.
		if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
			this.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
	}

	/**
	 * Constructor with default theme.
	 * 
	 * @param context
	 * @param attrs
	 */
	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
			this.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		
	}

	/**
	 * Builds the footer at most once: only when load-more is enabled and the adapter has at least
	 * one row, and later calls return early because footerView is kept. The adapter must already
	 * be set. The footer starts GONE, and showFooter and hideFooter toggle it.
	 */
	private void ensureFooterView() {
		if(!loadMoreEnabled){
			return ;
		}
		if(adapter.getCount()<=0){
			return;
		}
		if (footerView != null) {
			return;
		}
		footerView = new FrameLayout(context);
		footerView.setVisibility(View.GONE);
		footerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// 创建footerview下的linearlayout，用于存放drawble和text
		LinearLayout layout = new LinearLayout(context);
		//添加画画和文字
		footerText = new TextView(context);
		footerText.setText(context.getString(R.string.refresh_more).toString());
		footerText.setGravity(Gravity.CENTER);
		footerText.setTextSize(20);
		footerText.setTextColor(Color.argb(0xFF, 0x9E, 0x9E, 0x9E));  // 文本
		footerImage = new ImageView(context);
		footerImage.setBackgroundResource(R.drawable.refresh_animation_list);
		// The cast depends on refresh_animation_list being an animation-list drawable; showFooter
		// starts it and hideFooter stops it.
		footerAnimation = (AnimationDrawable) footerImage.getBackground();
		LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(AndroidUtils.dipToPx(context,40),AndroidUtils.dipToPx(context,40));
		imageLayoutParam.rightMargin = AndroidUtils.dipToPx(context,10);
		layout.addView(footerImage,imageLayoutParam);
		LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textLayoutParam.gravity =  Gravity.CENTER_VERTICAL;
		layout.addView(footerText,textLayoutParam);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		footerView.setPadding(0, AndroidUtils.dipToPx(context,5), AndroidUtils.dipToPx(context,10), AndroidUtils.dipToPx(context,5));  
		footerView.addView(layout,layoutParams);
		// Passing false for isSelectable keeps the footer from being clicked or selected like a
		// data row.
		addFooterView(footerView, null, false);
	}

	/**
	 * Callers set state first and then call this method. Only REFRESHING and DONE change the
	 * padding: REFRESHING shows the whole header at 0, and DONE hides it at -headHeight. During
	 * PULL and RELEASE, onTouchEvent sets the padding itself after this call.
	 */
	private void updateHeaderView() {
		loadProgress.setVisibility(View.INVISIBLE);
		switch (state) {
		case STATE_RELEASE:
			arrowImage.setVisibility(View.VISIBLE);
			headProgress.setVisibility(View.GONE);
			tipsText.setVisibility(View.VISIBLE);
			lastUpdatedText.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			// rotateUp fills after, so the arrow stays pointing up until clearAnimation runs.
			arrowImage.startAnimation(rotateUp);
			tipsText.setText(getResources().getString(R.string.refresh_release_text));
			break;

		case STATE_PULL:
			headProgress.setVisibility(View.GONE);
			tipsText.setVisibility(View.VISIBLE);
			lastUpdatedText.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.VISIBLE);
			// flipped means the previous state was RELEASE, so the arrow is turned back down.
			// Coming from DONE, the arrow was already reset by clearAnimation above.
			if (flipped) {
				flipped = false;
				arrowImage.clearAnimation();
				arrowImage.startAnimation(rotateDown);
				tipsText.setText(getResources().getString(R.string.refresh_down_text));
			} else {
				tipsText.setText(getResources().getString(R.string.refresh_down_text));
			}
			break;

		case STATE_REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			// The spinner appears 100 ms later, posted through a Handler bound to the calling
			// thread's Looper.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					loadProgress.setVisibility(View.VISIBLE);
				}
			}, 100);
			headProgress.setVisibility(View.INVISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.GONE);
			tipsText.setText(getResources().getString(R.string.pull_to_refresh_refreshing_label));
			lastUpdatedText.setVisibility(View.GONE);
			break;

		case STATE_DONE:
			// A top padding of minus the measured height pushes the header entirely above the
			// list's top edge.
			headView.setPadding(0, headHeight * (-1), 0, 0);
			loadProgress.setVisibility(View.INVISIBLE);
			headProgress.setVisibility(View.GONE);
			arrowImage.clearAnimation();
			arrowImage.setImageResource(R.drawable.xlistview_arrow);
			tipsText.setText(getResources().getString(R.string.refresh_down_text));
			lastUpdatedText.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void hideFooter() {
		if (footerView != null) {
			footerView.setVisibility(View.GONE);
			footerAnimation.stop();
		}
	}

	/**
	 * Applies the list's look, then inflates and measures the header before adding it, so
	 * headHeight is known before any touch arrives. The list registers itself as its own scroll
	 * listener so that firstVisibleItem is tracked.
	 */
	private void init(Context context) {
		this.context = context;
		this.setDividerHeight(0);
		this.setVerticalFadingEdgeEnabled(false);
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setSelector(android.R.color.transparent);
		this.setOverScrollMode(View.OVER_SCROLL_NEVER);
		inflater = LayoutInflater.from(context);
		headView = (LinearLayout) inflater.inflate(R.layout.pulltorefresh_list_head, null);
		arrowImage = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		arrowImage.setMinimumWidth(70);
		arrowImage.setMinimumHeight(50);
		headProgress = (ImageView) headView.findViewById(R.id.head_progressBar);
		tipsText = (TextView) headView.findViewById(R.id.head_tipsTextView);
		tipsText.setTextColor(Color.argb(0xFF, 0x9E, 0x9E, 0x9E));  // 文本
		lastUpdatedText = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		lastUpdatedText.setTextColor(Color.argb(0xFF, 0xb4, 0xb4, 0xb4));  // 文本
		headProgress.setBackgroundResource(R.drawable.refresh_animation_list);
		loadProgress = (ProgressBar) headView.findViewById(R.id.load_progressBar);

		// The header has no size before layout, so it is measured by hand here. Its height drives
		// both the hiding padding and the drag thresholds.
		measureView(headView);
		headHeight = headView.getMeasuredHeight();
		headWidth = headView.getMeasuredWidth();
		headView.setPadding(0, headHeight * (-1), 0, 0);
		headView.invalidate();

		Log.v("size", "width:" + headWidth + " height:" + headHeight);
		addHeaderView(headView, null, false);
		this.setOnScrollListener(this);
		// Both rotations pivot on the view's centre (0.5, 0.5 relative to itself). The up turn
		// goes from 0 to -180 in 250 ms, and the down turn goes back in 200 ms.
		rotateUp = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateUp.setInterpolator(new LinearInterpolator());
		rotateUp.setDuration(250);
		rotateUp.setFillAfter(true);
		rotateDown = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateDown.setInterpolator(new LinearInterpolator());
		rotateDown.setDuration(200);
		rotateDown.setFillAfter(true);
		state = INITIAL_STATE;
		refreshEnabled = false;
	}

	/**
	 * Measures the view without limits from a parent. The width spec comes from
	 * getChildMeasureSpec with zero size and padding. The height is EXACTLY the layout-param
	 * height when that is positive, and otherwise UNSPECIFIED, so the view takes its wrap-content
	 * height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * 通知刷新
	 */
	private void notifyRefresh() {
		// The refresh is skipped while a load-more is running or another refresh has not
		// completed.
		if (refreshListener != null&&!refreshing &&!loading) {
			refreshing = true ;
			refreshListener.onRefresh();
		}
	}

	/**
	 * 通知加载更多数据
	 */

	private void notifyLoadMore(){
		// loading is set before the listener runs, so a layout or scroll callback that fires
		// during onLoadMore does not start a second load.
		if (loadMoreListener!=null && !loading && !refreshing && loadMoreEnabled) {
			loading = true;
			showFooter();
			loadMoreListener.onLoadMore();
		}
	}

	/**
	 * 显示底部加载图标
	 */
	private void showFooter() {
		if (footerView != null) {
			footerView.setVisibility(View.VISIBLE);
			footerAnimation.start();
		}
	}

	/**
	 * 完成刷新
	 */
	public void finishRefresh() {
		// Clears both in-flight flags, for callers that do not track whether a refresh or a
		// load-more was started.
		completeRefresh();
		finishLoadMore();
	}

	/**
	 * 完成刷新
	 */
	public void completeRefresh() {
		state = STATE_DONE;
		// The completion time is written into the header's last-updated line, after the
		// pull_to_refresh_complete text.
		String curTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		lastUpdatedText.setText(getResources().getString(R.string.pull_to_refresh_complete)+curTime);
		updateHeaderView();
		refreshing = false;
		this.invalidateViews();
	}

	/**
	 * 完成加载更多数据
	 */
	public void finishLoadMore() {
		loading = false;
		hideFooter();
	}

	public void resetHeader() {
		// Snaps the header back to DONE unless a refresh is showing; the refreshing and loading
		// flags are left as they are.
		if (state != STATE_REFRESHING) {
			state = STATE_DONE;
			updateHeaderView();
		}
	}

	public void startRefresh() {
		// State becomes REFRESHING only when the listener runs. Drags are then ignored until
		// completeRefresh.
		if (refreshListener != null && !refreshing && !loading) {
			state = STATE_REFRESHING;
			refreshing = true ;
			updateHeaderView();
			refreshListener.onRefresh();
		}
	}
	/**
	 * Once onInterceptTouchEvent marks a gesture as horizontal, onTouchEvent returns false for the
	 * rest of it. The flag is cleared on the next DOWN or UP.
	 */
	boolean horizontalScrolling = false;
	int lastX;
	int lastY;
	private boolean horizontalMoveAble = false;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With horizontalMoveAble on, the first MOVE whose horizontal step exceeds its vertical
		// step marks the gesture horizontal and stops interception. lastX and lastY are updated on
		// every move, so each diff is measured from the previous move and not from DOWN. For
		// example, dx 12 and dy 5 counts as horizontal.
		int action = ev.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				horizontalScrolling = false;
				lastX = (int) ev.getX();
				lastY = (int) ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (horizontalScrolling) {
					return false;
				}
				int moveY = (int) ev.getY();
				int diffY = moveY - lastY;
				int moveX = (int) ev.getX();
				int diffX = moveX - lastX;
				if(horizontalMoveAble){
					if (Math.abs(diffY) < Math.abs(diffX)) {
						horizontalScrolling = true;
						lastX = moveX;
						lastY = moveY;
						return false;
					}
				}
				lastX = moveX;
				lastY = moveY;
				break;
			case MotionEvent.ACTION_UP:
				horizontalScrolling = false;
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// After each layout with rows, adds up the heights of the attached children. If they are
		// shorter than the list, no scroll can reach the end, so load-more is requested here
		// instead. For example, three 100 px rows in an 800 px list give 300 < 800, which calls
		// notifyLoadMore.
		super.onLayout(changed, l, t, r, b);
		if(adapter==null||adapter.getCount()==0){
			return;
		}
		listHeight = 0 ;
		for (int i = 0; i < getChildCount(); i++) {
			listHeight += getChildAt(i).getHeight();
		}
		if (listHeight < getHeight()) {
			if (loadMoreEnabled && !loading && !refreshing) {
				notifyLoadMore();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (loadMoreListener == null) {
			return;
		}
		if (this.getLastVisiblePosition() == (this.getCount() - 1)) {
			if(state == STATE_DONE){
				notifyLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (horizontalScrolling) {
			return false;
		}
		if(!refreshEnabled){
			return super.onTouchEvent(ev);
		}
		int moveY = 0;
		int moveX = 0;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstVisibleItem == 0 && !dragStarted) {
				// the first item is showing, header has shown or not.
				dragStarted = true;
				downY = (int) ev.getY();
				downX = (int)ev.getX();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			moveY = (int) ev.getY();
			moveX = (int) ev.getX();
			if (!dragStarted && firstVisibleItem == 0) {
				// the first item is showing, header has shown or not.
				dragStarted = true;
				downY = moveY;
			}
			if (state == STATE_REFRESHING || !dragStarted || state == STATE_LOADING) {
				break;
			}

			if (state == STATE_RELEASE) {
				// setSelection(0) keeps the list pinned to its top row while the header is being
				// dragged.
				setSelection(0);
				// Falling back to PULL requires that the header's bottom edge is above its full
				// height, meaning it is no longer fully exposed.
				if (headView.getBottom() < headHeight && (moveY - downY > 0)) {
					state = STATE_PULL;
					updateHeaderView();
				} else if (moveY - downY <= 0) {
					state = STATE_DONE;
					updateHeaderView();
				}
			}

			if (state == STATE_PULL) {
				setSelection(0);

				// Integer division means the finger must travel three header heights. For example,
				// with headHeight 60, d = 180 gives 60 >= 60, which is RELEASE.
				if ((moveY - downY) / 3 >= headHeight) {
					state = STATE_RELEASE;
					flipped = true;
					updateHeaderView();
				} else if (moveY - downY <= 0) {
					state = STATE_DONE;
					updateHeaderView();
				}
			}

			// done下拉刷新
			if (state == STATE_DONE) {
				if ( (moveY - downY) > 0) {
					state = STATE_PULL;
					updateHeaderView();
				}
			}

			if (state == STATE_PULL) {
				// For example, with headHeight 60 and d = 150, the padding is -60 + 50 = -10, so
				// all but 10 px of the header is showing.
				headView.setPadding(0, -1 * headHeight + (moveY - downY) / 3, 0, 0);
			}

			if (state == STATE_RELEASE) {
				// At the threshold this is 0, and it grows past 0 as the pull continues, so the
				// header is stretched below its natural height.
				headView.setPadding(0, (moveY - downY) / 3 - headHeight, 0, 0);
			}

			break;

		case MotionEvent.ACTION_UP:
			// On release, an incomplete pull snaps back and a pull past the threshold starts the
			// refresh. While a load-more runs, any pull snaps back.
			if (state != STATE_REFRESHING && state != STATE_LOADING) {
				if (state == STATE_PULL || loading) {
					state = STATE_DONE;
					updateHeaderView();
				}

				if (state == STATE_RELEASE) {
					state = STATE_REFRESHING;
					updateHeaderView();
					// The header is opened at zero padding before notifyRefresh checks the flags
					// and calls the listener.
					notifyRefresh();
				}
			}
			// Reset on every release, so the next drag captures downY again.
			dragStarted = false;
			flipped = false;
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture, such as a parent taking the touch, drops an unfinished pull
			// back to DONE but leaves a running refresh alone.
			if (state == STATE_PULL || state == STATE_RELEASE) {
				state = STATE_DONE;
				updateHeaderView();
			}
			dragStarted = false;
			flipped = false;
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Each call moves the footer observer from the previous adapter to the given one. Data changes
	 * then retry building the footer.
	 */
	public void setAdapter(BaseAdapter adapter){
		if (this.adapter != null && footerObserver != null) {
			this.adapter.unregisterDataSetObserver(footerObserver);
		}
		this.adapter = adapter;
		String curTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		lastUpdatedText.setText(getResources().getString(R.string.pull_to_refresh_complete)+curTime);
		super.setAdapter(adapter);
		footerObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// Rows may arrive after setAdapter, so every data change retries ensureFooterView.
				// That call does nothing once the footer exists, while the adapter is empty, or
				// while load-more is disabled.
				ensureFooterView();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
			}
		};
		this.adapter.registerDataSetObserver(footerObserver);
	}

	public void setHorizontalMoveAble(boolean horizontalMoveAble) {
		this.horizontalMoveAble = horizontalMoveAble;
	}
	/** 
	 * Sets the listener that will be called when the list is refreshed.
	 * 
	 * @param onRefreshListener The listener to set.
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		refreshListener = onRefreshListener;
		// Any argument enables dragging, null included; with null, notifyRefresh simply skips the
		// callback.
		refreshEnabled = true;
	}

	/**
	 * Sets the listener that will be called when the list is loadmore.
	 * 
	 * @param onLoadMoreListener The listener to set.
	 */
	public void setOnRemoreListener(OnLoadMoreListener onLoadMoreListener) {
		loadMoreListener = onLoadMoreListener;
		if (onLoadMoreListener!=null) {
			this.loadMoreEnabled = true;
		} else {
			this.loadMoreEnabled = false;
		}
		// This runs after loadMoreEnabled is updated. Without an adapter, the footer is built on
		// the adapter's next data change.
		if (adapter != null) {
			ensureFooterView();
		}
	}

	public void setRemoreable(boolean remoreable) {
		// Switches load-more on or off without changing the listener or the footer, and drops a
		// pending loading flag so that the next trigger can fire.
		this.loadMoreEnabled = remoreable;
		this.loading = false;
	}


	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

}
