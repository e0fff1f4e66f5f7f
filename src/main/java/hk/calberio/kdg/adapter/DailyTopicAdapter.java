/*
 * Shows two kinds of rows from the inherited data array, chosen per item by its "CellViewType"
 * value. Topic rows first report taps to the inherited clickListener and then open
 * DailyTopicDetailActivity with the item serialized as a JSON string. Gallery rows bind the item's
 * "items" array with a shared TopicGalleryData.
 */
package hk.calberio.kdg.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import hk.calberio.kdg.daily.DailyTopicDetailActivity;
import hk.calberio.kdg.widget.daily.DailyTopicCell;
import hk.calberio.kdg.widget.daily.DailyTopicGalleryCell;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyTopicAdapter extends BaseAdapter {
    /**
     * Items carry 0 for a topic row or 1 for a gallery row under this key; items without it are
     * topic rows.
     */
    public static final String KEY_CELL_VIEW_TYPE = "CellViewType";
    public static final String KEY_ITEMS = "items";
    public static final int VIEW_TYPE_TOPIC = 0;
    public static final int VIEW_TYPE_GRID = 1;
    public DailyTopicAdapter(Context context) {
        super(context);
    }

    /**
     * Created on the first gallery bind if no caller has set one; later binds use whichever
     * instance is current.
     */
    private DailyTopicGalleryCell.TopicGalleryData gridListener;
    /**
     * Nothing happens when the position holds no object; otherwise the whole item is passed as its
     * toString() JSON text.
     */
    private void openTopicDetail(int i) {
        JSONObject item = data.optJSONObject(i);
        if (item == null) {
            return;
        }
        context.startActivity(DailyTopicDetailActivity.createIntent(context, item.toString()));
    }

    @Override
    public int getItemViewType(int position) {
        int type = VIEW_TYPE_TOPIC;
        if (data != null && data.length() > 0) {
            JSONObject item = data.optJSONObject(position);
            if (item == null) {
                return VIEW_TYPE_TOPIC;
            }
            if (item.has(KEY_CELL_VIEW_TYPE)) {
                return item.optInt(KEY_CELL_VIEW_TYPE);
            }
        }
        return type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_TOPIC) {
            convertView = new DailyTopicCell(context, 0).getItemView();
            DailyTopicCell viewCache = (DailyTopicCell) convertView.getTag();
            viewCache.bindTopic(data, position, new DailyTopicCell.TopicPlaceholder());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The listener hears about every tap first. Opening the detail screen is
                        // skipped only when interceptClick returns true.
                        clickListener.onItemClick(position, VIEW_TYPE_TOPIC);
                        if (clickListener.interceptClick(position, VIEW_TYPE_TOPIC)) {
                            return;
                        }
                    }
                    openTopicDetail(position);
                }
            });
        }else if (viewType == VIEW_TYPE_GRID) {
            convertView = new DailyTopicGalleryCell(context, 0).getItemView();
            DailyTopicGalleryCell viewCache = (DailyTopicGalleryCell) convertView.getTag();
            JSONArray items = null;
            JSONObject item = data.optJSONObject(position);
            if (item != null) {
                // items stays null when the position holds no object or the object has no "items"
                // array.
                items = item.optJSONArray(KEY_ITEMS);
            }
            if (gridListener == null) {
                gridListener = new DailyTopicGalleryCell.TopicGalleryData();
            }
            viewCache.bindGallery(items, position, gridListener);
        }
        return convertView;
    }

    public void setGridListener(DailyTopicGalleryCell.TopicGalleryData gridListener) {
        this.gridListener = gridListener;
    }
}
