package com.prirario.widget.swipe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter of swipeable rows: a row is made by generateView, filled by fillValues, and the
 * ZSwipeItem with id getSwipeLayoutResourceId in it is kept so closeAllItems can close it.
 */
public abstract class SwipeAdapter extends BaseAdapter {
    private final Set<ZSwipeItem> items = new HashSet<>();

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract int getItemType(int position);

    public abstract int getItemTypeCount();

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public int getViewTypeCount() {
        return getItemTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView == null ? generateView(position, parent) : convertView;
        View swipe = view.findViewById(getSwipeLayoutResourceId(position));
        if (swipe instanceof ZSwipeItem) {
            ((ZSwipeItem) swipe).close();
            items.add((ZSwipeItem) swipe);
        }
        fillValues(position, view);
        return view;
    }

    public void closeAllItems() {
        for (ZSwipeItem item : items) item.close();
    }
}
