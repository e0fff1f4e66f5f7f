/*
 * Wraps content in a pull-to-refresh layout and reports when that content is scrolled to or away
 * from its top. List views go straight into the refresh layout and are watched through their
 * scroll-state changes. Any other view is stacked into a vertical LinearLayout inside an
 * InterceptScrollView, which is watched through its scroll offset. Both paths write the shared
 * scrollState and call the TopListener only when that state flips. The top bar, bottom bar and
 * empty view are siblings of the refresh layout in this FrameLayout, and the view starts in the
 * refreshing state.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class ChangeTopView extends FrameLayout {

	private Context context;
	private View topBar;
	private View bottomBar;
	private View noneView;// 数据为空的显示界面。
	private RefreshLayout refreshLayout;
	private TopListener listener;
	/**
	 * 非列表的内容放到此ScrollView中，以便监听滚动。
	 */
	private ScrollView scrollView;
	public static final int STATE_TOP = 0;
	public static final int STATE_SCROLLED = 1;
	/**
	 * Holds STATE_TOP or STATE_SCROLLED and is checked before each listener call, so onScrollToTop
	 * and onScrollAway fire once per transition rather than on every scroll event.
	 */
	private int scrollState = 0;

	public ChangeTopView(Context context) {
		super(context);
		initView(context);
	}

	public ChangeTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private boolean initialized = false;

	private void initView(Context context) {
		this.context = context;
		refreshLayout = new RefreshLayout(this.context);
		addView(refreshLayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (listener != null) {
					listener.onRefresh();
				}
			}
		});
		// The refresh indicator shows as soon as the view is built and stays until
		// setRefreshing(false) is called.
		setRefreshing(true);
	}

	public void addContent(final View content) {
		if (content instanceof AbsListView) {
			((AbsListView) content).setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Setting this scroll listener replaces any the list already had, so a
					// ReadmoreListView gets its state changes passed on by hand here.
					if (content instanceof ReadmoreListView) {
						((ReadmoreListView) content).onScrollStateChanged(view, scrollState);
					}
					// This runs only when the scroll state changes, not on every frame. The list
					// counts as at the top when item 0 is first and its top edge is less than 2dp
					// above the list. For example, where 2dp is 6 px, a top of -1 px still counts
					// as the top.
					if (view.getFirstVisiblePosition() == 0
							&& view.getChildAt(0).getTop() > -DensityUtils.dpToPx(context, 2.0F)) {
						if (listener != null && ChangeTopView.this.scrollState != STATE_TOP) {
							listener.onScrollToTop();
						}
						ChangeTopView.this.scrollState = STATE_TOP;
					} else {
						if (listener != null && ChangeTopView.this.scrollState != STATE_SCROLLED) {
							listener.onScrollAway();
						}
						ChangeTopView.this.scrollState = STATE_SCROLLED;
						// When a drag starts away from the top, the focused row loses focus.
						if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
							View focusView = ((AbsListView) content).getFocusedChild();
							if (focusView != null) {
								focusView.clearFocus();
							}
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}

			});
			refreshLayout.addView(content);
		} else {
			// The scroll view and its vertical container are built for the first non-list view.
			// Later non-list views are appended below it in the same container.
			if (scrollView == null) {
				scrollView = new InterceptScrollView(context);
				LinearLayout container = new LinearLayout(context);
				container.setOrientation(LinearLayout.VERTICAL);
				scrollView.addView(container, new LayoutParams(-1, -1));
				refreshLayout.addView(scrollView, new LayoutParams(-1, -1));
			}
			content.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
			((LinearLayout) scrollView.getChildAt(0)).addView(content);
		}
	}

	/**
	 * 可横向滑动
	 */
	private boolean horizontalMoveAble = true;

	int lastTouchX;
	int lastTouchY;
	/**
	 * Touch tracking shared with InterceptScrollView: the last pointer position, and whether the
	 * current gesture has been judged horizontal.
	 */
	boolean horizontalMoving = false;

	class InterceptScrollView extends ScrollView {

		public InterceptScrollView(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				horizontalMoving = false;
				lastTouchX = (int) ev.getX();
				lastTouchY = (int) ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				System.out.println("-------" + horizontalMoving);
				// Once a gesture is judged horizontal it stays that way until the next down or up.
				// During that time the scroll view does not intercept, so the moves go to its
				// child.
				if (horizontalMoving) {
					return false;
				}
				int y = (int) ev.getY();
				int x = (int) ev.getX();
				int offsetX = x - lastTouchX;
				int offsetY = y - lastTouchY;
				// Compares movement since the previous move event. For example, dx 30 and dy 10 is
				// horizontal, while dx 10 and dy 30 falls through to normal vertical interception.
				if (horizontalMoveAble && Math.abs(offsetX) > Math.abs(offsetY)) {
					horizontalMoving = true;
					lastTouchX = x;
					lastTouchY = y;
					return false;
				}
				lastTouchX = x;
				lastTouchY = y;
				break;
			case MotionEvent.ACTION_UP:
				horizontalMoving = false;
				break;
			}
			return super.onInterceptTouchEvent(ev);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			int scrollY = getScrollY();
			// Less than 2dp scrolled counts as the top, the same tolerance the list path uses.
			if (scrollY < DensityUtils.dpToPx(context, 2.0F)) {
				if (listener != null && scrollState != STATE_TOP) {
					listener.onScrollToTop();
				}
				scrollState = STATE_TOP;
			} else {
				if (listener != null && scrollState != STATE_SCROLLED) {
					listener.onScrollAway();
				}
				scrollState = STATE_SCROLLED;
			}
		}

	}

	public View getNoneView() {
		return noneView;
	}

	public int getScrollState() {
		return scrollState;
	}

	public View getTopBar() {
		return topBar;
	}

	public void setBottomBar(View bottomBar) {
		if (this.bottomBar == bottomBar)
			return;
		if (this.bottomBar != null) {
			removeView(this.bottomBar);
		}
		// A FrameLayout bar keeps its own layout params and is only forced to the bottom. A
		// LinearLayout bar gets full width and wrap-content height at the bottom. Any other view
		// is added with default params.
		if (bottomBar instanceof FrameLayout) {
			LayoutParams lp = (LayoutParams) bottomBar.getLayoutParams();
			lp.gravity = Gravity.BOTTOM;
		} else if (bottomBar instanceof LinearLayout) {
			LayoutParams lp = new LayoutParams(-1, -2);
			lp.gravity = Gravity.BOTTOM;
			addView(bottomBar, lp);
			this.bottomBar = bottomBar;
			return;
		}
		addView(bottomBar);
		this.bottomBar = bottomBar;
	}

	public void setHorizontalMoveAble(boolean horizontalMoveAble) {
		this.horizontalMoveAble = horizontalMoveAble;
	}

	public void setNoneView(View noneView) {
		this.noneView = noneView;
		noneView.setLayoutParams(new LayoutParams(-1, -1));
		// Index 0 puts the empty view beneath the refresh layout and the bars in drawing order.
		addView(this.noneView, 0);
	}

	public void setOnListener(TopListener listener) {
		this.listener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		if (refreshing) {
			// Places the progress indicator between 0 and 24dp from the top before it shows.
			refreshLayout.setProgressViewOffset(false, 0,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
		}
		refreshLayout.setRefreshing(refreshing);
	}

	public void setTopBar(View topBar) {
		if (this.topBar == topBar)
			return;
		if (this.topBar != null) {
			removeView(this.topBar);
		}
		// The bar is added last, so it draws over the content. The previous bar is removed first,
		// so only one top bar is present.
		addView(topBar);
		this.topBar = topBar;
	}

	public interface TopListener {
		public void onRefresh();

		public void onScrollToTop();

		public void onScrollAway();
	}
}
