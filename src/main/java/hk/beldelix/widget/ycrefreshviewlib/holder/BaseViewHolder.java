package hk.beldelix.widget.ycrefreshviewlib.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder of a RecyclerArrayAdapter: inflates its layout and is bound with setData.
 */
public class BaseViewHolder<M> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public BaseViewHolder(ViewGroup parent, int layoutRes) {
        super(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
    }

    /**
     * Shows the item in the row; the base does nothing.
     */
    public void setData(M data) {
    }

    protected Context getContext() {
        return itemView.getContext();
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V getView(int id) {
        return (V) itemView.findViewById(id);
    }

    protected <V extends View> V $(int id) {
        return getView(id);
    }

    protected <V extends View> V findViewById(int id) {
        return getView(id);
    }
}
