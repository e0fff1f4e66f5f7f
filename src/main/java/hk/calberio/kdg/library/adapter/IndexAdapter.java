/*
 * Feeds a list of index rows whose layout comes from each JSON object's CellViewType. Recommend
 * and rank rows use LibHorBookCell, description rows use LibDescCell and notice rows use
 * LibNoticeCell. getView asks getItemViewType for the type and creates the matching cell only when
 * no recycled view is given. It then reads the cell back from the view's tag and binds the row
 * object to it. The listener set through setOnItemClickListener is handed to the book cells on
 * every bind.
 */
package hk.calberio.kdg.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import hk.calberio.kdg.library.widget.LibDescCell;
import hk.calberio.kdg.library.widget.LibHorBookCell;
import hk.calberio.kdg.library.widget.LibNoticeCell;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONObject;

public class IndexAdapter extends BaseAdapter {

    /**
     * Key read from each row object to choose its type; its values are meant to match the TYPE_
     * constants.
     */
    public static final String CELL_VIEW_TYPE = "CellViewType";

    public static final String ITEMS_TITLE_KEY = "items_title";
    public static final String ITEMS_KEY = "items";

    public static final int TYPE_RECOMMEND = 0;
    public static final int TYPE_RANK = 1;
    public static final int TYPE_NOTICE = 2;
    public static final int TYPE_DESC = 3;

    public IndexAdapter(Context context){
        super(context);
    }

    public interface OnItemClickListener{
        /**
         * 位置点击事件
         * @param position
         */
        void onItemClick(int position);
    }

    /**
     * Stays null until setOnItemClickListener is called, and is passed on to the cells as is.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    @Override
    public int getViewTypeCount(){
        // Matches the four TYPE_ constants 0 to 3. The list then keeps recycled views apart by
        // type, so the tag casts in getView get the cell class they expect.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list, a non-object entry or a missing CellViewType fall back to TYPE_RECOMMEND.
        if(data != null && data.length() > 0){
            JSONObject object = data.optJSONObject(position);
            if(object == null){
                return TYPE_RECOMMEND;
            }
            if(object.has(CELL_VIEW_TYPE)){
                // The stored integer is returned as is; for example, CellViewType 2 makes the row
                // a notice cell.
                return object.optInt(CELL_VIEW_TYPE);
            }else{
                return TYPE_RECOMMEND;
            }
        }else{
            return TYPE_RECOMMEND;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);
        // TYPE_RECOMMEND and TYPE_RANK use the same LibHorBookCell and differ only in the position
        // passed, 0 or 1. A recycled view must carry its cell as the tag.
        if(type == TYPE_RECOMMEND){//横排cell
            if(view == null){
                LibHorBookCell cell = new LibHorBookCell(context,0);
                view = cell.getItemView();
            }
            LibHorBookCell cell = (LibHorBookCell)view.getTag();
            cell.bindData(data.optJSONObject(position));
            cell.setPosition(0);
            cell.setListener(listener);
        }
        if(type == TYPE_RANK){
            if(view == null){
                LibHorBookCell cell = new LibHorBookCell(context,0);
                view = cell.getItemView();
            }
            LibHorBookCell cell = (LibHorBookCell)view.getTag();
            cell.bindData(data.optJSONObject(position));
            cell.setPosition(1);
            cell.setListener(listener);
        }
        if(type == TYPE_DESC){//简介
            if(view == null){
                LibDescCell descCell = new LibDescCell(context,0);
                view = descCell.getItemView();
            }
            LibDescCell descCell = (LibDescCell) view.getTag();
            descCell.bindData(data.optJSONObject(position));
        }
        // TYPE_NOTICE is drawn by LibNoticeCell through bindNotice. It and TYPE_DESC get no
        // click listener.
        if(type == TYPE_NOTICE){
            if(view == null){
               LibNoticeCell noticeCell = new LibNoticeCell(context,0);
               view = noticeCell.getItemView();
            }
            LibNoticeCell noticeCell = (LibNoticeCell) view.getTag();
            noticeCell.bindNotice(data.optJSONObject(position));
        }
        // A type outside 0 to 3 matches no branch, so the given convertView, possibly null, is
        // returned without binding.
        return view;
    }
}
