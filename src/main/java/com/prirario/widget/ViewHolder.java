package com.prirario.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

/**
 * The holder stores itself as the view's tag so it can be read back from a recycled view. This
 * replaces any earlier tag, so ViewFinder cannot share the view.
 */
public class ViewHolder {
    public Context context;
    protected View itemView;

    public ViewHolder(Context context, int resource) {
        this.context = context;
        itemView = View.inflate(context, resource, null);
        itemView.setTag(this);
    }

    public ViewHolder(Context context, View view) {
        this.context = context;
        itemView = view;
        itemView.setTag(this);
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * The child with the id, found once and then kept in a SparseArray in the view's tag (only
     * when the tag is free, so it does not replace a holder stored there).
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        Object tag = view.getTag();
        if (tag == null) {
            tag = new SparseArray<View>();
            view.setTag(tag);
        }
        if (!(tag instanceof SparseArray)) return (T) view.findViewById(id);
        SparseArray<View> views = (SparseArray<View>) tag;
        View child = views.get(id);
        if (child == null) {
            child = view.findViewById(id);
            views.put(id, child);
        }
        return (T) child;
    }
}
