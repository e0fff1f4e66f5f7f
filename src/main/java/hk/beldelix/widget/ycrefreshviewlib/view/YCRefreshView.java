/*
 * Stacks a SwipeRefreshLayout holding the RecyclerView, and a centred ProgressBar above it, inside
 * one FrameLayout. The pull gesture stays off until setRefreshListener enables it. Both adapter
 * setters pass the adapter to watch, whose observer clears the refresh indicator on data changes
 * and hides the progress once there are rows. setRefreshing(false) hides the progress as well.
 */
package hk.beldelix.widget.ycrefreshviewlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A RecyclerView inside a pull-to-refresh layout. setAdapterWithProgress shows a progress spinner
 * until the adapter first gets rows or the refresh ends; a change of the adapter's data ends the refresh.
 */
public class YCRefreshView extends FrameLayout {
    private final SwipeRefreshLayout refreshLayout;
    private final RecyclerView recyclerView;
    private final ProgressBar progressView;

    public YCRefreshView(Context context) {
        this(context, null);
    }

    public YCRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshLayout = new SwipeRefreshLayout(context);
        // Off so the list can't be pulled to refresh before setRefreshListener supplies a listener
        // to answer it.
        refreshLayout.setEnabled(false);
        recyclerView = new RecyclerView(context);
        refreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressView = new ProgressBar(context);
        progressView.setVisibility(GONE);
        // Added after the refresh layout, so it is drawn on top of the list.
        addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        recyclerView.setLayoutManager(manager);
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        progressView.setVisibility(GONE);
        recyclerView.setAdapter(adapter);
        watch(adapter);
    }

    public void setAdapterWithProgress(final RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
        // getItemCount counts every row the adapter reports. With RecyclerArrayAdapter, a single
        // header already makes it 1, so no spinner is shown.
        progressView.setVisibility(adapter.getItemCount() == 0 ? VISIBLE : GONE);
        watch(adapter);
    }

    /** As the library does: when the adapter's data change, the refresh ends (and the progress goes once there are rows). */
    private void watch(final RecyclerView.Adapter<?> adapter) {
        // Each call adds one more observer to the given adapter; none is removed here.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshLayout.setRefreshing(false);
                // The progress stays while getItemCount is still 0.
                if (adapter.getItemCount() > 0) progressView.setVisibility(GONE);
            }

            // Inserts and removals also count as a change. Range-changed and moved events are not
            // handled here, so they leave the refresh running.
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }
        });
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
        // Ending the refresh by hand also removes the first-load spinner, even when the adapter is
        // still empty.
        if (!refreshing) progressView.setVisibility(GONE);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        recyclerView.addItemDecoration(decoration);
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }
}
