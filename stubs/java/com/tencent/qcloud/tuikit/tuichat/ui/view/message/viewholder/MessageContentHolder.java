// Stand-in for TUIKit's TUIChat (cannot be had here): row of a custom message; the subclass names its layout
// and fills it.
package com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;

public abstract class MessageContentHolder extends RecyclerView.ViewHolder {

    public MessageContentHolder(View itemView) {
        super(itemView);
    }

    public abstract int getVariableLayout();

    public abstract void layoutVariableViews(TUIMessageBean msg, int position);

    /** Inflates the variable layout into the row (a ViewGroup) once, then binds msg. */
    public void layoutViews(TUIMessageBean msg, int position) {
        ViewGroup row = (ViewGroup) itemView;
        if (row.getChildCount() == 0) {
            LayoutInflater.from(row.getContext()).inflate(getVariableLayout(), row, true);
        }
        layoutVariableViews(msg, position);
    }
}
