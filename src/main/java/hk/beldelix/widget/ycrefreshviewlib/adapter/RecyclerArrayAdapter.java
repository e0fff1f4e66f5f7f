/*
 * Keeps the rows in one flat order: headers first, then the items, then at most one footer. Every
 * position lookup subtracts headers.size() to reach an item index. Headers and the footer get
 * negative view types, which onCreateViewHolder and onBindViewHolder decode again. Item rows get
 * getViewType's value and are built by the subclass's OnCreateViewHolder. The footer's look
 * follows footerState, which setMore, addAll, clear and stopMore change. The loading flag keeps
 * one load request open at a time. Each change calls notifyDataSetChanged, which is what
 * YCRefreshView's observer listens for.
 */
package hk.beldelix.widget.ycrefreshviewlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import hk.beldelix.widget.ycrefreshviewlib.holder.BaseViewHolder;

/**
 * RecyclerView adapter over a list of items, with header views and a footer that loads more.
 * After setMore, once there are items, the footer shows the "more" view and asks the listener for
 * the next page each time it comes into view; addAll with no items, or stopMore, turns it into the
 * "no more" view.
 */
public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Called while the "more" footer is being bound. Until addAll, clear or stopMore resets
     * loading, no further call comes.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Receives the item's index in the item list, not the adapter position, so headers are not
     * counted.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** Shown with the "no more" footer; onClick when that footer is tapped. */
    public interface OnEmptyViewListener {
        void onShow();

        void onClick();
    }

    /** A header row above the items. */
    public interface ViewHolderCallback {
        View onCreateView(ViewGroup parent);

        void onBindView(View headerView);
    }

    /**
     * Header i gets view type TYPE_HEADER - i; for example the third header (i = 2) gets -1002,
     * and TYPE_HEADER - viewType turns that back into 2. getViewType must therefore return values
     * above -1000 and other than -2 and -3, or item rows would be taken for headers or footers.
     */
    private static final int TYPE_HEADER = -1000;
    private static final int TYPE_MORE = -2;
    private static final int TYPE_NO_MORE = -3;
    /**
     * footerState starts at STATE_NONE, which shows no footer. It changes only when setMore or
     * stopMore is called, or when addAll or clear runs after a load listener was set.
     */
    private static final int STATE_NONE = 0, STATE_MORE = 1, STATE_NO_MORE = 2;

    private final Context context;
    private final List<T> objects = new ArrayList<>();
    private final List<ViewHolderCallback> headers = new ArrayList<>();
    private int moreLayout, noMoreLayout;
    private View noMoreView;
    private OnLoadMoreListener loadMoreListener;
    private OnEmptyViewListener noMoreListener;
    private OnItemClickListener itemClickListener;
    private int footerState = STATE_NONE;
    /**
     * True from the moment onLoadMore is called until the next addAll, clear or stopMore. It keeps
     * repeated binds of the footer from asking for the same page twice.
     */
    private boolean loading;

    public RecyclerArrayAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    public int getViewType(int position) {
        return 0;
    }

    /**
     * The footer appears only once there are items and layoutRes is non-zero; see hasFooter.
     */
    public void setMore(int layoutRes, OnLoadMoreListener listener) {
        moreLayout = layoutRes;
        loadMoreListener = listener;
        footerState = STATE_MORE;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the list; the new footer shows at the next notify.
     */
    public void setNoMore(int layoutRes, OnEmptyViewListener listener) {
        noMoreLayout = layoutRes;
        noMoreListener = listener;
    }

    public void setNoMore(View view, OnEmptyViewListener listener) {
        noMoreView = view;
        noMoreListener = listener;
    }

    /**
     * No further pages: the footer shows the "no more" view (or nothing if none was set).
     */
    public void stopMore() {
        loading = false;
        footerState = STATE_NO_MORE;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Headers are numbered in the order they were added, and that number is both their position
     * and their view-type offset.
     */
    public void addHeader(ViewHolderCallback header) {
        headers.add(header);
        notifyDataSetChanged();
    }

    public void removeAllHeaders() {
        headers.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends a page; an empty page means there is no more to load.
     */
    public void addAll(Collection<? extends T> items) {
        loading = false;
        // A null or empty page turns the footer to "no more" only when setMore gave a listener;
        // without one, footerState is left as it was.
        if (items == null || items.isEmpty()) {
            if (loadMoreListener != null) footerState = STATE_NO_MORE;
        } else {
            objects.addAll(items);
            if (loadMoreListener != null) footerState = STATE_MORE;
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the first equal item (by equals). The list is refreshed even when no item matched.
     */
    public void remove(T item) {
        objects.remove(item);
        notifyDataSetChanged();
    }

    public void clear() {
        objects.clear();
        loading = false;
        // Goes back to STATE_MORE so paging can restart, but hasFooter hides the "more" footer
        // until the first page is added.
        if (loadMoreListener != null) footerState = STATE_MORE;
        notifyDataSetChanged();
    }

    /**
     * Returns a copy, so changes to it don't reach the adapter.
     */
    public List<T> getAllData() {
        return new ArrayList<>(objects);
    }

    public T getItem(int position) {
        return objects.get(position);
    }

    public int getPosition(T item) {
        return objects.indexOf(item);
    }

    public int getCount() {
        return objects.size();
    }

    /**
     * For example, STATE_MORE with moreLayout set but no items gives false, so an empty list shows
     * no loading footer. STATE_NO_MORE needs either a layout or a view set by setNoMore.
     */
    private boolean hasFooter() {
        return footerState == STATE_MORE && moreLayout != 0 && !objects.isEmpty()
                || footerState == STATE_NO_MORE && (noMoreLayout != 0 || noMoreView != null);
    }

    @Override
    public int getItemCount() {
        return headers.size() + objects.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) return TYPE_HEADER - position;
        // Only reached when hasFooter made the count one larger, so this last position is the
        // footer.
        if (position >= headers.size() + objects.size()) return footerState == STATE_MORE ? TYPE_MORE : TYPE_NO_MORE;
        return getViewType(position - headers.size());
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType <= TYPE_HEADER) {
            return new BaseViewHolder<Object>(headers.get(TYPE_HEADER - viewType).onCreateView(parent));
        }
        if (viewType == TYPE_MORE) {
            return new BaseViewHolder<Object>(LayoutInflater.from(parent.getContext()).inflate(moreLayout, parent, false));
        }
        if (viewType == TYPE_NO_MORE) {
            // A view given to setNoMore is reused. It is first taken out of any former parent,
            // because a view can have only one parent.
            View view = noMoreView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(noMoreLayout, parent, false);
            } else if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return new BaseViewHolder<Object>(view);
        }
        // Any other type is an item type from getViewType, built by the subclass.
        return OnCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type <= TYPE_HEADER) {
            headers.get(TYPE_HEADER - type).onBindView(holder.itemView);
        } else if (type == TYPE_MORE) {
            // Binding the "more" footer is what asks for the next page, so the request fires when
            // the footer is scrolled into view.
            if (!loading && loadMoreListener != null) {
                loading = true;
                loadMoreListener.onLoadMore();
            }
        } else if (type == TYPE_NO_MORE) {
            if (noMoreListener != null) {
                // onShow runs on every bind of this footer, not only the first.
                noMoreListener.onShow();
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noMoreListener.onClick();
                    }
                });
            }
        } else {
            // The index is fixed at bind time. Every data change rebinds all rows through
            // notifyDataSetChanged, so it stays current.
            final int index = position - headers.size();
            holder.setData(objects.get(index));
            if (itemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(index);
                    }
                });
            }
        }
    }
}
