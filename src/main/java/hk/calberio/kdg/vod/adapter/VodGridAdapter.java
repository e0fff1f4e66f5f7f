/*
 * Fills a grid from the inherited JSON items array, binding each position's object to a
 * VodGridCell through bindGrid.
 */
package hk.calberio.kdg.vod.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import hk.calberio.kdg.vod.weight.VodGridCell;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONObject;

public class VodGridAdapter extends BaseAdapter {

    public VodGridAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new VodGridCell(context,0).getItemView();
        }
        // The cell is recovered from the view's tag and rebound on every call, so recycled views
        // always show the current item.
        VodGridCell header = (VodGridCell) convertView.getTag();
        JSONObject object = items.optJSONObject(position);
        header.bindGrid(object);
        return convertView;
    }
}
