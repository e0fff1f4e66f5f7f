/*
 * A horizontally scrolling AdapterView that creates only the children covering its width and
 * recycles the rest. Every touch goes to a GestureDetector: drags change currentScrollX, flings
 * and smoothScrollTo drive a Scroller, and each change requests a layout. onLayout then clamps the
 * scroll to 0..maxScrollX and turns the change since the previous layout into an offset dx. With
 * dx it removes children pushed off screen, fills gaps from the adapter and positions the rest.
 * Taps are hit-tested against the children and reported through the click and selection listeners.
 */
package com.prirario.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<ListAdapter> {
	/**
	 * 当前布局是否改变标记值
	 */
	private boolean dataChanged = false;
	
	/**
	 * 滚动条
	 */
	protected Scroller scroller;
	/**
	 * 手势处理器
	 */
	private GestureDetector gestureDetector;
	/**
	 * item正在点击事件处理器
	 */
	private OnItemClickListener onItemClickListener;
	
	protected ListAdapter adapter;
	
	/**
	 * Adapter index of the next item to append on the right.
	 */
	private int nextIndex = 0;
	/**
	 * Right scroll limit; it stays at Integer.MAX_VALUE until the last item has been laid out
	 * once.
	 */
	private int maxScrollX = Integer.MAX_VALUE;

	/**
	 * 当前左边到X轴的距离
	 */
	protected int currentScrollX;
	
	public boolean scrollEnabled = true;
	



	/**
	 * Scroll value at the last layout; its difference from currentScrollX is how far the children
	 * move.
	 */
	protected int previousScrollX;
	/**
	 * 滚动最左边item位置的索引
	 */
	private int firstIndex = -1;
	
	/**
	 * Left x of the first child. firstIndex is the adapter index just before that child, so the
	 * first child's position is firstIndex + 1.
	 */
	private int leftEdge = 0;

	private int lastScrollDelta=0;

	private boolean scrollRunning = false;

	/**
	 * Views removed on either side are queued here and handed to the adapter as convertView. poll
	 * yields null when the queue is empty, so the adapter must then create a view.
	 */
	private Queue<View> recycledViews = new LinkedList<View>();
	private AdapterView.OnItemSelectedListener onItemSelectedListener;
	
	private OnItemScrollListener scrollListener;

	public interface OnItemScrollListener{
		public void onScrollFinished();
		public void onScrollStarted();
	}
	
	
	/**
	 * 添加view到方法
	 * @param child	view实例
	 * @param viewPos 如果是-1，加入到最后，否则加入到index上
	 */
	private void addAndMeasureView(View child,int viewPos){
		
		// Whatever the params, the child is measured at most as wide as the list and exactly as
		// tall.
		LayoutParams params = child.getLayoutParams();
		if (params==null) {
			params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		}
		this.addViewInLayout(child, viewPos, params, true);
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getWidth(),MeasureSpec.AT_MOST );
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(getHeight(),MeasureSpec.EXACTLY );
		child.measure(widthMeasureSpec, heightMeasureSpec);
	}
	private void fillLeft(int leftEdges,int dx){
		
		// Prepends earlier items while a gap would show left of the first child after the shift,
		// moving leftEdge back by each new width. Example: first child at 0, dx 120 and items 100
		// wide. After one insert, -100 + 120 = 20 is still positive, so a second is added, and at
		// -200 + 120 the loop stops.
		while (leftEdges+dx>0 && firstIndex >=0 ) {
			View child = this.adapter.getView(firstIndex, recycledViews.poll(), this);
			
			this.addAndMeasureView(child, 0);
			
			leftEdges -= child.getMeasuredWidth();
			firstIndex--;
			leftEdge-=child.getMeasuredWidth();
		}
	}
	/**
	 * 填满
	 * @param rightEdges
	 * @param dx
	 */
	private void fillRight(int rightEdges,int dx){
		
		
		// Appends items while the right edge, after the shift, is still inside the width.
		while (rightEdges+dx<getWidth() && this.nextIndex <this.adapter.getCount() ) {
			View child = this.adapter.getView(nextIndex, recycledViews.poll(), this);
			this.addAndMeasureView(child, -1);
			rightEdges+=child.getMeasuredWidth();
			
			if (this.nextIndex ==this.adapter.getCount() -1) {
				// Once the last item is appended, its right edge fixes the scroll limit, and the
				// value kept is previousScrollX + right edge - width. Example: previousScrollX 0,
				// edge 1500 and width 1080 give 420. Content narrower than the view clamps to 0.
				this.maxScrollX =this.scroller.getCurrX() + rightEdges -this.getWidth();
				
				//本处修改，头部压缩问题，不准确
				this.maxScrollX = this.previousScrollX + rightEdges - this.getWidth();
			}
			if (this.maxScrollX <0) {
				this.maxScrollX = 0;
			}
			this.nextIndex++;
		}
		
	}
	/**
	 * 填满的view
	 */
	private void fillViews(int dx) {
		// The right side is filled first, from the last child's right edge; with no children both
		// edges start at 0.
		int edge = 0;
		View child = getChildAt(getChildCount()-1);
		
		if (child != null) {
			edge = child.getRight();
		}
		this.fillRight(edge, dx);
		// Re-read after fillRight, which may have just added the first child.
		child = this.getChildAt(0);
		
		if (child != null) {
			edge = child.getLeft();
		}
		this.fillLeft(edge, dx);
		
	}


	/**
	 * Resets all scroll and index state and replaces the Scroller and GestureDetector; it is
	 * synchronized like the other methods that touch the scroll fields.
	 */
	private synchronized void initialize(){
		this.firstIndex = -1;
		this.nextIndex = 0;
		this.leftEdge = 0;
		this.previousScrollX = 0;
		this.currentScrollX = 0;
		this.maxScrollX = Integer.MAX_VALUE;
		
		this.scroller = new Scroller(this.getContext());
		this.gestureDetector = new GestureDetector(this.getContext(), this.gestureListener);
	}
	
	protected boolean handleDown(MotionEvent e) {
		// Touching down stops any fling or smooth scroll in progress.
		this.scroller.forceFinished(true);
		return true;
	}
	
	protected boolean handleFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
		synchronized (this) {
			// Velocity is negated because a leftward swipe has negative velocity but increases the
			// scroll value; the fling is bounded to 0..maxScrollX.
			this.scroller.fling(this.currentScrollX, 0, (int)-velocityX, 0, 0, this.maxScrollX, 0, 0);
			this.scrollRunning = true;
		}
		// The layout pass reads the Scroller, so requesting a layout starts the animation.
		this.requestLayout();//触发重绘制和布局
		
		return true;
	}
	/**
	 * 布局각 childView 
	 * @param dx
	 */
	private void layoutChildren(int dx){
		if (this.getChildCount()>0) {
			// Shifting leftEdge once and placing children back to back keeps them contiguous.
			// Example: leftEdge -40, dx -30 and widths 100 and 120 place children at -70..30 and
			// 30..150.
			this.leftEdge +=dx;
			int left = this.leftEdge;
			for (int i = 0; i < this.getChildCount(); i++) {
				View child = this.getChildAt(i);
				int right = left + child.getMeasuredWidth();
				child.layout(left, 0, right, child.getMeasuredHeight());
				left = right;
			}
		}
	}
	/**
	 * Remove child while(scrolling) 
	 * @param dx
	 */
	private void removeOffscreenViews(int dx) {
		View child = this.getChildAt(0);
		// A child whose right edge would be at or left of 0 after the shift is dropped. leftEdge
		// moves past it and firstIndex advances, so the first remaining child keeps its index.
		while (child != null && child.getRight() +dx <=0) {
			leftEdge +=child.getMeasuredWidth();
			this.recycledViews.offer(child);
			this.removeViewInLayout(child);
			this.firstIndex ++;
			child = this.getChildAt(0);
		}
		child = this.getChildAt(this.getChildCount()-1);
		
		// A child whose left edge would be at or past the width is dropped, and nextIndex steps
		// back so the item is fetched again when scrolled into view.
		while (child != null && child.getLeft() + dx >= this.getWidth()) {
			this.recycledViews.offer(child);
			this.removeViewInLayout(child);
			this.nextIndex--;
			child = this.getChildAt(this.getChildCount()-1);
		}
	}
	
	
	private synchronized void reset(){
		
		this.initialize();
		this.removeAllViewsInLayout();
		this.requestLayout();
	}
	
	/**
	 * 事件传输
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event goes to the gesture detector and none reaches the children directly, so taps
		// are resolved by hit-testing in onSingleTapConfirmed.
		boolean handled = this.gestureDetector.onTouchEvent(ev);
		return handled;
	}
	
	public View getViewForIndex(int rank){
		// Converts an adapter position to a child index; example: firstIndex 4 and rank 7 give
		// child 2. getChildAt returns null when that item is not on screen.
		int misalignment = this.firstIndex + 1;
		misalignment = rank - misalignment;
		
		return this.getChildAt(misalignment);
	}
	
	private  GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return HorizontalListView.this.handleDown(e);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return HorizontalListView.this.handleFling(e1,e2,velocityX,velocityY);
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			synchronized (HorizontalListView.this) {
				// distanceX is positive for a leftward drag, which scrolls toward later items;
				// clamping happens in onLayout.
				HorizontalListView.this.currentScrollX +=(int)distanceX;
			}
			HorizontalListView.this.requestLayout();
			//通知父容器不要拦截点击事件
			ViewParent parent = HorizontalListView.this.getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
			return true;
		}


		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Rect viewRect = new Rect();
			for (int i = 0; i < HorizontalListView.this.getChildCount(); i++) {
				View child =  HorizontalListView.this.getChildAt(i);
				int left = child.getLeft();
				int right = child.getRight();
				int top = child.getTop();
				int bottom = child.getBottom();
				viewRect.set(left, top, right, bottom);
				// Child bounds are in this view's coordinates, like the event's x and y, and the
				// reported position is firstIndex + 1 + i.
				if (viewRect.contains((int)e.getX(), (int)e.getY())) {
					
					//调用监听事件
					if (HorizontalListView.this.onItemClickListener !=null) {
						HorizontalListView.this.onItemClickListener.onItemClick(HorizontalListView.this, child, HorizontalListView.this.firstIndex + 1 + i, HorizontalListView.this.adapter.getItemId(HorizontalListView.this.firstIndex + 1 + i));
					}
					//调用选择监听事件
					if (HorizontalListView.this.onItemSelectedListener !=null) {
						HorizontalListView.this.onItemSelectedListener.onItemSelected(HorizontalListView.this, child, HorizontalListView.this.firstIndex + 1 + i, HorizontalListView.this.adapter.getItemId(HorizontalListView.this.firstIndex + 1 + i));
					}
					break;
				}
			}
			
			return true;
		}
	};


	/**
	 * 构造器
	 */
	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize();
	}
	
	/**
	 * OnLayout
	 */
	@Override
	protected synchronized void onLayout(boolean changed, int l, int t, int r,
			int b) {
		super.onLayout(changed, l, t, r, b);
		if (this.adapter == null) {
			return;
		}
		
		if (this.dataChanged == true) {
			// On a data change everything is rebuilt from the adapter, but the old scroll value is
			// restored. Because previousScrollX is now 0, the whole offset is applied as dx and
			// the list keeps its place.
			int oldCurrentX = this.previousScrollX;
			this.initialize();
			this.removeAllViewsInLayout();
			this.currentScrollX = oldCurrentX;
			this.dataChanged = false;
		}
		// While a fling or smooth scroll runs, the Scroller supplies the scroll value.
		if (this.scroller.computeScrollOffset()) {
			int scrollx = this.scroller.getCurrX();
			this.currentScrollX = scrollx;
		}
		
		// Reaching either bound clamps the value and stops the Scroller.
		if (this.currentScrollX <=0) {
			this.currentScrollX = 0;
			this.scroller.forceFinished(true);
		}
		
		if (this.currentScrollX >=this.maxScrollX) {
			this.currentScrollX =this.maxScrollX;
			this.scroller.forceFinished(true);
		}
		
		// A positive dx moves children right. Example: previousScrollX 100 and currentScrollX 130
		// give dx -30, shifting everything 30 px left.
		int dx = this.previousScrollX - this.currentScrollX;
		
		// Removal comes before filling so the recycled views can be reused in the same pass.
		this.removeOffscreenViews(dx);
		
		this.fillViews(dx);
		
		// place the views 
		this.layoutChildren(dx);
		
		this.previousScrollX = this.currentScrollX;
		// While the Scroller is unfinished, a new layout request is posted, giving one step per
		// frame. When a run started by a fling or smoothScrollTo finishes, the scroll listener is
		// told once.
		if (this.scroller.isFinished() ==false) {
			this.post(new Runnable() {
				
				@Override
				public void run() {
					HorizontalListView.this.requestLayout();
				}
			});
		}else if (this.scrollRunning) {
			this.scrollRunning = false;
			if (scrollListener!=null) {
				scrollListener.onScrollFinished();
			}
		}
	}
	/**
	 * 设置滚动条
	 */
	public synchronized   void smoothScrollTo(int x){
		// Animates from the current scroll value to x over 300 ms; x is clamped to 0..maxScrollX
		// during layout.
		this.scroller.startScroll(this.currentScrollX, 0, x - this.currentScrollX, 0, 300);
		
		lastScrollDelta = x - this.currentScrollX;
		this.scrollRunning = true;
		if (scrollListener!=null) {
			scrollListener.onScrollStarted();
		}
		
		this.requestLayout();
		
	}
	
	
	//item点击事件
	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}
	
	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.onItemSelectedListener = listener;		
	}

	public void setOnItemScroll(OnItemScrollListener listener){
		this.scrollListener = listener;
	}
	@Override
	public ListAdapter getAdapter() {
		return this.adapter;
	}
	@Override
	public View getSelectedView() {
		return null;
	}
	 
	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter's observer is removed so it no longer triggers layouts here.
		if (this.adapter !=null) {
			this.adapter.unregisterDataSetObserver(this.dataObserver);
		}
		this.adapter = adapter;
		this.adapter.registerDataSetObserver(this.dataObserver);
		this.reset();
	}
	
	@Override
	public void setSelection(int position) {
	}
	/**
	 * 数据观察者
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {
		
		@Override
		public void onChanged() {
			synchronized (HorizontalListView.this) {
				// Only flags the change; onLayout rebuilds the children while keeping the scroll
				// offset.
				HorizontalListView.this.dataChanged = true;
			}
			HorizontalListView.this.invalidate();
			HorizontalListView.this.requestLayout();
		}
		@Override
		public void onInvalidated() {
			// Invalidation clears all children and returns the scroll to the start.
			HorizontalListView.this.reset();
			HorizontalListView.this.invalidate();
			HorizontalListView.this.requestLayout();
			
		}
		
	};
}
