/*
 * Fills a list from the inherited JSON items array, binding each position's object to a video-type
 * VideoMessageCell.
 */
package hk.calberio.kdg.vod.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import hk.calberio.kdg.vod.weight.VideoMessageCell;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONObject;

public class VodListAdapter extends BaseAdapter {

    public VodListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new VideoMessageCell(context, VideoMessageCell.TYPE_VIDEO).getItemView();
        }
        // The cell is taken from the view's tag and rebound on every call, whether the view is new
        // or recycled.
        VideoMessageCell header = (VideoMessageCell) convertView.getTag();
        JSONObject object = items.optJSONObject(position);
        header.bind(object);
        return convertView;
    }
}
