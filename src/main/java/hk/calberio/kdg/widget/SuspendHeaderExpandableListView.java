/*
 * Keeps a separate header view in step with the group shown at the top of an expandable list, and
 * expands or collapses groups using open/closed state that the adapter stores. On a scroll or a
 * layout pass, the first visible row's packed position is split into a group and a child and
 * passed to updateHeader. updateHeader has the adapter draw the header and records whether the
 * header should show, and dispatchDraw applies that flag on each draw. While the header shows, a
 * press and release inside its box is consumed and reported to the OnHeaderGroupClickListener. The
 * list adapter must also implement ExpandableGroupAdapter.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Every constructor registers this view as its own scroll listener and group click listener, so
 * header updates and group toggling need no outside wiring.
 */
public class SuspendHeaderExpandableListView extends ExpandableListView implements ExpandableListView.OnGroupClickListener,AbsListView.OnScrollListener {
	private static final int OPAQUE_ALPHA = 255;
	
	/**
	 * The same object as the list adapter, cast in setAdapter; updateHeader does nothing while it
	 * is null.
	 */
	private ExpandableGroupAdapter groupAdapter;
	/**
	 * Written by updateHeader; dispatchDraw turns it into the header's visibility, and
	 * onTouchEvent only intercepts touches while it is true.
	 */
	private boolean headerVisible;
	private View headerView;
	/**
	 * Header size captured at each ACTION_DOWN; ACTION_UP compares against the size from the last
	 * press, and both stay 0 if no header view was set.
	 */
	private int headerWidth;
	private int headerHeight;
	private OnHeaderGroupClickListener headerClickListener;
	private float touchDownX;
	private float touchDownY;
	
	/** 
	 * 头部的偏移量
	 */
	private int headerOffset;
	
	/**
	 * 头部的内边距
	 */
	private int headerPadding;
	
	@SuppressWarnings("unused")
	private boolean headerPinned;
	
	private View secondaryHeaderView;
	
	@SuppressWarnings("unused")
	private ExpandableGroupAdapter headerAdapter;
	
	private int headerMode = HeaderPositionProvider.LEVEL_LOW;
	
	public static final int STATE_COLLAPSED = 0;
	public static final int STATE_EXPANDED = 1;
	
	public SuspendHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Replaces any scroll or group click listener already held, and a caller setting its own
		// later would stop the header updates or the toggling in onGroupClick.
		registerListeners();
	} 
	
	public SuspendHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		registerListeners();
	} 
	
	public SuspendHeaderExpandableListView(Context context) {
		super(context);
		registerListeners();
	} 
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	private void onHeaderClicked() {
		// The first visible flat position is converted to a packed position whose group is the one
		// the header shows; for example, a child row of group 2 at the top gives groupPos 2.
		long pos = getExpandableListPosition(getFirstVisiblePosition());
		int groupPos = ExpandableListView.getPackedPositionGroup(pos);
		
		System.out.println("======headerViewClick > " + groupPos);
		
		if (headerClickListener != null) {
		    // Passes the attached child at index groupPos and a fixed id of 0.
		    View view = getChildAt(groupPos);
		    headerClickListener.onGroupClick(this, view, groupPos, 0);
		}
	}
	
	private void registerListeners() {
		//添加滚动监听
		setOnScrollListener(this);
		//添加组点击监听
		setOnGroupClickListener(this);
	}
	
	/**
	 * 更新header状态
	 * @param groupPosition
	 * @param childPosition
	 */
	public void updateHeader(int groupPosition, int childPosition) {
		// Does nothing until both setSuspendHeaderView and setAdapter have run; drawHeader is
		// called with full alpha even for a negative group.
		if (headerView != null && groupAdapter != null) {
			groupAdapter.drawHeader(headerView, groupPosition, childPosition, OPAQUE_ALPHA);
			// getPackedPositionGroup gives -1 when the flat position maps to no group, such as a
			// list header row, and that hides the header.
			if (groupPosition < 0) {
				headerVisible = false;
			} else {
				headerVisible = true;
			}
		}
	}
	
	/**
	 * 同步header和listView的滚动
	 * @param view 被滚动的view
	 * @param firstVisibleItem 滚动条顶部显示的位置
	 * @param visibleItemCount 实际绘制列表项
	 * @param totalItemCount listView可绘制的项
	 */
	public void syncHeaderOnScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        long exPos = getExpandableListPosition(firstVisibleItem);
        int groupPosition = ExpandableListView.getPackedPositionGroup(exPos);
        int childPosition = ExpandableListView.getPackedPositionChild(exPos);
        updateHeader(groupPosition, childPosition);
        
        // Group 0 at the top also hides the header here, but dispatchDraw reapplies headerVisible
        // on the next draw, so this GONE lasts only until then.
        if (groupPosition == 0 && headerView != null) {
        	headerView.setVisibility(View.GONE);
        }
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerView != null) {
			headerView.setVisibility(headerVisible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * 给header设置备用adapter
	 * @param headerView
	 * @param adapter
	 */
	public void setSecondaryHeader(View headerView, ExpandableGroupAdapter adapter) {
		this.secondaryHeaderView = headerView;
		this.headerAdapter = adapter;
	}
	
	/**
	 * layout绘制
	 */
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Refreshing after layout keeps the header matched to the top row when the list is laid
		// out again, not only when it scrolls.
		super.onLayout(changed, left, top, right, bottom);
		long exPos = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = ExpandableListView.getPackedPositionGroup(exPos);
        int childPosition = ExpandableListView.getPackedPositionChild(exPos);
        updateHeader(groupPosition, childPosition);
	}
	
	/**
	 * 主要的事件响应列表项
	 */
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// The adapter's stored state is flipped, and the list call follows the new state.
		if (groupAdapter.getGroupState(groupPosition) == ExpandableGroupAdapter.STATE_EXPANDED) {
			groupAdapter.setGroupState(groupPosition, ExpandableGroupAdapter.STATE_COLLAPSED);
			parent.collapseGroup(groupPosition);
		} else if (groupAdapter.getGroupState(groupPosition) == ExpandableGroupAdapter.STATE_COLLAPSED) {
			groupAdapter.setGroupState(groupPosition, ExpandableGroupAdapter.STATE_EXPANDED);
			parent.expandGroup(groupPosition);
		}
		
		// Returning true marks the click as handled, so ExpandableListView skips its own toggle
		// and only the calls above change the list; a group in any other state, such as
		// STATE_PARTIAL, is left as it is, but the click is still consumed.
		return true;
	}

	/**
	 * header可见时处理header区域的点击
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (headerVisible) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = ev.getX();
				touchDownY = ev.getY();
				// The header area is the header view's size as laid out, a box from this view's
				// top left corner; a press there is consumed so the list rows do not react to it.
				if (headerView != null) {
					headerWidth = headerView.getWidth();
					headerHeight = headerView.getHeight();
				}
				// Example: with a 480x60 header, a press at (100, 40) is consumed, while a press
				// at (100, 80) goes to the list.
				if (touchDownX <= headerWidth && touchDownY <= headerHeight) {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				float x = ev.getX();
				float y = ev.getY();
				float offsetX = Math.abs(x - touchDownX);
				float offsetY = Math.abs(y - touchDownY);
				// A release is a header click only if it lands in the box and the finger moved no
				// more than the header's width and height; a press at (100, 40) released at (300,
				// 50) moved 200 by 10 and still clicks a 480x60 header.
				if (x <= headerWidth && y <= headerHeight 
						&& offsetX <= headerWidth && offsetY <= headerHeight) {
					if (headerView != null) {
						onHeaderClicked();
					}
					return true;
				}
				break;
			}
		}
		// Moves, releases outside the box, and all touches while the header is hidden go to the
		// list's own handling.
		return super.onTouchEvent(ev);
	}

	/**
	 * 重写的setAdapter
	 */
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// The cast throws ClassCastException for an adapter that does not implement
		// ExpandableGroupAdapter, after the superclass has already taken the adapter.
		this.groupAdapter = (ExpandableGroupAdapter) adapter;
	}

	/**
	 * 滚动监听
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		long exPos = getExpandableListPosition(firstVisibleItem);
		updateHeader(ExpandableListView.getPackedPositionGroup(exPos),
				ExpandableListView.getPackedPositionChild(exPos));
	}

	public void setOnHeaderGroupClickListener(OnHeaderGroupClickListener headerClickListener) {
		this.headerClickListener = headerClickListener;
	}
	
	/**
	 * 设置固定头部
	 * @param view
	 */
	public void setSuspendHeaderView(View view) {
		// Nothing is redrawn here; the header gets its content on the next scroll, layout or
		// updateHeader call.
		headerView = view;
	}
	
	/**
	 * adapter的外部接口
	 *
	 */
	public static interface ExpandableGroupAdapter {
		public static final int STATE_COLLAPSED = 0;
		public static final int STATE_EXPANDED = 1;
		public static final int STATE_PARTIAL = 2;
		
		/**
		 * 获取组高度
		 * @param groupPos 组的位置
		 * @param alpha
		 */
		public abstract int getGroupHeight(int groupPos, int alpha);
		/**
		 * 绘制header
		 * @param header
		 * @param groupPosition
		 * @param childPosition
		 * @param alpha
		 */
		public abstract void drawHeader(View header, int groupPosition, int childPosition, int alpha);
		/**
		 * 获取组对应的状态
		 * @param groupPosition
		 * @return the state of the requested group - one of STATE_COLLAPSED,
		 *         STATE_EXPANDED or STATE_PARTIAL
		 */
		public abstract int getGroupState(int groupPosition);
		/**
		 * 设置组的状态
		 * @param groupPosition
		 * @param state
		 */
		public abstract void setGroupState(int groupPosition, int state);
	}
	
	
	
	/**
	 * 用于计算位置
	 *
	 */
	public interface HeaderPositionProvider {
		public static final int LEVEL_LOW = 1;
		public static final int LEVEL_MID = 2;
		public static final int LEVEL_HIGH = 3;
		
		public abstract int computePosition(int groupPosition, int mode);
	}
	
	/**
	 * 头部可见性监听器
	 *
	 */
	public static interface HeaderVisibilityListener {
		public abstract void onHeaderVisibilityChanged(View header, int groupPosition, boolean visible);
	}
	
	/**
	 * 组点击监听器
	 *
	 */
	public interface OnHeaderGroupClickListener {
		/**
		 * Receives the group at the top of the list when the header is tapped; this class always
		 * passes an id of 0.
		 */
		void onGroupClick(ExpandableListView parent, View view, int group, long id);
	}
}
