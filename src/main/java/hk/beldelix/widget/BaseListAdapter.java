package hk.beldelix.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter whose subclasses give only the count and the views; items are looked up by position.
 * Used as it is, it is an empty list.
 */
public class BaseListAdapter extends android.widget.BaseAdapter {

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
