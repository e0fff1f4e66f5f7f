/*
 * Feeds a list view from a JSON array of items, choosing one of five cell layouts for each row
 * from the item's CellViewType field. getItemViewType reads that field, and getView branches on
 * the result, reusing a recycled view when the list passes one in. Rows of types 0 and 4 are bound
 * on every call. Rows of types 1 to 3 are bound when their view is created, and afterwards only
 * while the matching rebind flag set by markAllForRebind is still up.
 */
package hk.calberio.kdg.vod.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import hk.calberio.kdg.vod.weight.HotSectionCell;
import hk.calberio.kdg.vod.weight.MessageCommCell;
import hk.calberio.kdg.vod.weight.VideoMessageCell;
import hk.calberio.kdg.vod.weight.VodCommHorCell;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodContentAdapter extends BaseAdapter {
    /**
     * Key read from each item object to pick its cell type; items without it fall back to
     * VIEW_TYPE_LIST.
     */
    public static final String CELL_VIEW_TYPE_KEY = "CellViewType";
    public static final String ITEMS_TITLE_KEY = "items_title";
    public static final String ITEMS_KEY = "items";

    /**
     * Values must stay within 0 to getViewTypeCount() minus 1, since the list view uses them to
     * index its pools of recycled views.
     */
    public final static int VIEW_TYPE_LIST = 0;
    public final static int VIEW_TYPE_GROUP_ITEM = 1;
    public final static int VIEW_TYPE_THREE = 2;
    public final static int VIEW_TYPE_FOUR = 3;
    public final static int VIEW_TYPE_FIVE = 4;

    // Cells of types 1, 2 and 3 are only rebound once after markAllForRebind()
    public boolean rebindType1;
    public boolean rebindType2;
    public boolean rebindType3;

    public VodContentAdapter(Context context) {
        super(context);
    }

    @Override
    public int getViewTypeCount() {
        // One pool for each of the five VIEW_TYPE constants.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty array makes every position report VIEW_TYPE_LIST; for example
        // {"CellViewType":3} gives VIEW_TYPE_FOUR, while {"title":"x"} or a non-object entry gives
        // VIEW_TYPE_LIST.
        JSONArray items = this.items;
        if (items != null && items.length() > 0) {
            JSONObject object = this.items.optJSONObject(position);
            if (object == null) return VIEW_TYPE_LIST;
            if (object.has(CELL_VIEW_TYPE_KEY)) {
                return object.optInt(CELL_VIEW_TYPE_KEY);
            }
        }
        return VIEW_TYPE_LIST;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every branch relies on getItemView returning a view whose tag is the cell itself, which
        // is how a recycled convertView yields its cell again.
        int type = getItemViewType(position);
        JSONObject object = items.optJSONObject(position);
        // Types 0 and 4 build the same cell class and differ only in the value given to
        // setCateType (0 or 1); both rebind on every call.
        if (type == VIEW_TYPE_LIST) {
            if (convertView == null) {
                convertView = new VideoMessageCell(context, VideoMessageCell.TYPE_VIDEO).getItemView();
            }
            VideoMessageCell header = (VideoMessageCell) convertView.getTag();
            header.setCateType(0);
            header.bind(object);
        }
        if (type == VIEW_TYPE_FIVE) {
            if (convertView == null) {
                convertView = new VideoMessageCell(context, VideoMessageCell.TYPE_VIDEO).getItemView();
            }
            VideoMessageCell header = (VideoMessageCell) convertView.getTag();
            header.setCateType(1);
            header.bind(object);
        }
        // A new view is bound at once; a recycled one is bound only while rebindType1 is set, and
        // clearing it here limits that to a single view.
        if (type == VIEW_TYPE_GROUP_ITEM) {
            if (convertView == null) {
                convertView = new HotSectionCell(context,0).getItemView();
                HotSectionCell cell = (HotSectionCell) convertView.getTag();
                cell.bindHot(object);
            } else {
                if (rebindType1) {
                    rebindType1 = false;
                    HotSectionCell cell = (HotSectionCell) convertView.getTag();
                    cell.bindHot(object);
                }
            }
        }
        // Same pattern as the group-item branch, guarded by rebindType2.
        if (type == VIEW_TYPE_THREE) {
            if (convertView == null) {
                convertView = new MessageCommCell(context,0).getItemView();
                MessageCommCell cell = (MessageCommCell) convertView.getTag();
                cell.bindSection(object);
            } else {
                if (rebindType2) {
                    rebindType2 = false;
                    MessageCommCell cell = (MessageCommCell) convertView.getTag();
                    cell.bindSection(object);
                }
            }
        }
        // Same pattern again, guarded by rebindType3.
        if (type == VIEW_TYPE_FOUR) {
            if (convertView == null) {
                convertView = new VodCommHorCell(context,0).getItemView();
                VodCommHorCell cell = (VodCommHorCell) convertView.getTag();
                cell.bindSection(object);
            } else {
                if (rebindType3) {
                    rebindType3 = false;
                    VodCommHorCell cell = (VodCommHorCell) convertView.getTag();
                    cell.bindSection(object);
                }
            }
        }
        return convertView;
    }

    /**
     * Arms one rebind for each of types 1 to 3, so the next recycled view of each type reaching
     * getView is bound to its current item.
     */
    public void markAllForRebind() {
        rebindType1 = true;
        rebindType3 = true;
        rebindType2 = true;
    }
}
