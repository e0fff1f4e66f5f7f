package com.prirario.widget;

import android.content.Context;
import android.view.View;

/**
 * The holder stores itself as the view's tag so it can be read back from a recycled view. This
 * replaces any earlier tag, so ViewFinder cannot share the view.
 */
public class ViewHolder {
    protected Context context;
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
}
