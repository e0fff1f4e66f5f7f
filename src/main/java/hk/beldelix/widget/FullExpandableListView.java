/*
 * Wraps a ReadmoreExpandableListView inside a RefreshLayout and a FrameLayout, with an optional
 * empty-state view and top bar. Touch and scroll listeners turn list movement into integer codes
 * for a single ListStateListener. setOnListener also wires pull-to-refresh, load-more and data
 * callbacks; these update state and then call that listener. resetState returns to STATE_NORMAL
 * and stops both indicators.
 */
package hk.beldelix.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class FullExpandableListView extends FrameLayout
{
	/**
	 * Kept so onDataLoaded can attach it again after hideNoneView marks it dirty.
	 */
	private BaseExpandableListAdapter adapter;

	public final static int STATE_NORMAL = 100;
	public final static int STATE_REFRESHING = 101;
	public final static int STATE_LOADING_MORE = 102;

	public final static int SCROLL_AT_TOP = 0;
	public final static int SCROLL_NOT_TOP = 1;

	/**
	 * Set by hideNoneView and cleared once the next onDataLoaded has reattached the adapter.
	 */
	private boolean adapterDirty;
	private Context context;
	private int state = STATE_NORMAL;
	public ReadmoreExpandableListView listView;
	private RefreshLayout refreshLayout;
	private View noneView;
	private View topBar;
	private ListStateListener listener;
	/**
	 * Holds the last top/not-top code reported, so each transition is reported once. It starts at
	 * the top, so an untouched list reports nothing.
	 */
	private int scrollPosition = SCROLL_AT_TOP;
	/**
	 * The Y of the previous down or move event in pixels; each move is measured from it.
	 */
	private int touchY;

	public FullExpandableListView(Context context)
	{
		super(context);

		initView(context);
	}

	public FullExpandableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initView(context);
	}

	public ListView getPrototype(){return listView;}

	private void initView(Context context)
	{
		this.context = context;

		refreshLayout = new RefreshLayout(this.context);
		addView(refreshLayout);

		listView = new ReadmoreExpandableListView(this.context);
		listView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch(motionEvent.getAction())
				{
				case MotionEvent.ACTION_MOVE:
					// Fires only for a downward move of more than 7dp, as converted by
					// DensityUtils.dpToPx, since the previous event. Upward moves give a negative
					// delta and never fire.
					if(listener != null && (int)motionEvent.getY() - touchY > DensityUtils.dpToPx(context,7f))
					{
						listener.onStateChanged(EVENT_TOUCH_MOVE);
					}

					touchY = (int)motionEvent.getY();
					break;

				case MotionEvent.ACTION_DOWN:
					touchY = (int)motionEvent.getY();
				}
				// Runs the list's own touch handling and returns its result as this listener's
				// verdict.
				return listView.onTouchEvent(motionEvent);
			}});
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
			{
				// Passes each scroll on to the list's own onScroll, since this listener takes the
				// list's scroll-listener slot.
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if(view == null)
				{
					return;
				}

				if(listener != null)
				{
					// Every scroll-state change is reported first, before the top and not-top
					// checks.
					listener.onStateChanged(EVENT_SCROLL_STATE_CHANGED);
				}

				if(view instanceof ReadmoreExpandableListView)
				{
					((ReadmoreExpandableListView)view).onScrollStateChanged(view, scrollState);
				}

				// Back at the top after having left it
				if(view.getFirstVisiblePosition() == 0 &&
						view.getChildAt(0) != null &&
						view.getChildAt(0).getTop() > -DensityUtils.dpToPx(context,2f) &&
						scrollPosition != SCROLL_AT_TOP)
				{
					if(listener != null && scrollPosition != SCROLL_AT_TOP)
					{
						listener.onStateChanged(SCROLL_AT_TOP);
					}

					scrollPosition = SCROLL_AT_TOP;
					// Returning here skips the not-top and idle reports for this change.
					return;
				}

				if(listener != null && scrollPosition != SCROLL_NOT_TOP)
				{
					listener.onStateChanged(SCROLL_NOT_TOP);
				}

				// The idle code is reported each time scrolling stops away from the top.
				if(scrollState == SCROLL_STATE_IDLE && listener != null)
				{
					listener.onStateChanged(EVENT_IDLE);
				}

				scrollPosition = SCROLL_NOT_TOP;
			}});
		refreshLayout.addView(listView);
	}

	public int getCurrentState()
	{
		return state;
	}

	public ReadmoreExpandableListView getListView()
	{
		return listView;
	}

	public void addHeaderView(View view)
	{
		listView.addHeaderView(view);
	}

	public void resetState()
	{
		state = STATE_NORMAL;
		refreshLayout.setRefreshing(false);
		listView.finishLoading();
	}

	public void hideNoneView()
	{
		// Marks the adapter to be attached again on the next onDataLoaded.
		adapterDirty = true;

		if(noneView != null)
		{
			noneView.setVisibility(View.GONE);
		}
	}

	public void removeHeaderView(View view)
	{
		listView.removeHeaderView(view);
	}

	public void setFinishLayout(View view)
	{
		listView.setFinishLayout(view);
	}

	public void setNoneView(View view)
	{
		noneView = view;
		noneView.setVisibility(View.GONE);

		// Index 0 places the empty view beneath the refresh layout in drawing order.
		addView(noneView, 0, new LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT));
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l){}

	public void setOnListener(ListStateListener listener)
	{
		this.listener = listener;

		// Each data callback refers to the field noneView at run time, so a none view set later is
		// still shown or hidden.
		listView.setOnDataListener(new ReadmoreExpandableListView.DataListener()
		{
			@Override
			public void onDataEmpty()
			{
				if(noneView != null)
				{
					noneView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onDataLoaded()
			{
				if(noneView != null)
				{
					noneView.setVisibility(View.GONE);
				}

				if(adapterDirty)
				{
					listView.setAdapter(adapter);
					adapterDirty = false;
				}

				// Posting delivers STATE_NORMAL after the current message finishes. new Handler()
				// binds to the calling thread's looper.
				new Handler().post(new Runnable()
				{
					@Override
					public void run()
					{
						// The field is read when the runnable runs, so a listener replaced in
						// between gets the report.
						if(FullExpandableListView.this.listener != null)
							FullExpandableListView.this.listener.onStateChanged(STATE_NORMAL);
					}
				});
			}});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				Log.v("Calberio", "full_onRefresh");
				// state is set before the callback, so the listener sees STATE_REFRESHING through
				// getCurrentState.
				state = STATE_REFRESHING;

				FullExpandableListView.this.listener.onRefresh();
			}
		});
		listView.setOnRemoreListener(new ReadmoreExpandableListView.RemoreListener()
		{
			@Override
			public void onLoadMore()
			{
				Log.v("Calberio", "full_onRemore");
				state = STATE_LOADING_MORE;
				FullExpandableListView.this.listener.onLoadMore();
			}
		});
	}

	public void setReadmoreResource(int layout)
	{
		listView.setReadmoreResource(layout);
	}

	public void setReadmoreText(String readmoreText)
	{
		listView.setReadmoreText(readmoreText);
	}

	public void setRemoreable(boolean remoreable)
	{
		listView.setRemoreable(remoreable);
	}

	/**
	 * The same view is ignored. Otherwise the old bar is removed and the new one added last,
	 * drawing above the list and the empty view.
	 */
	public void setTopBar(View view)
	{
		if(topBar == view)
			return;

		if(topBar != null)
		{
			removeView(topBar);
		}

		addView(view);
		topBar = view;
	}

	/**
	 * resetState clears any load-more first. SwipeRefreshLayout.setRefreshing(true) only shows the
	 * spinner, 24dp down, and does not call onRefresh, so the caller must start the load.
	 */
	public void startRefreshing()
	{
		resetState();
		state = STATE_REFRESHING;
		refreshLayout.setProgressViewOffset(false, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
		refreshLayout.setRefreshing(true);
	}

	public void setAdapter(BaseExpandableListAdapter adapter)
	{
		// The adapter is stored as well as set, so onDataLoaded can attach it again.
		this.adapter = adapter;
		listView.setAdapter(adapter);
	}

	/**
	 * These codes go to onStateChanged through the same int parameter as the STATE_ and SCROLL_
	 * values.
	 */
	public static final int EVENT_IDLE = 100;
	public static final int EVENT_FLING = 3;
	public static final int EVENT_TOUCH_MOVE = 4;
	public static final int EVENT_SCROLL_STATE_CHANGED = 5;
	public static final int EVENT_RESERVED = 6;

	public interface ListStateListener
	{
		public void onRefresh();

		public void onLoadMore();

		public void onStateChanged(int state);

		public void onItemClick(AdapterView<?> prentView, View view, int position, long itemId);
	}

}
