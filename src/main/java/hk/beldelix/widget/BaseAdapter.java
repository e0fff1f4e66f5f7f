package hk.beldelix.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * List adapter over a JSONArray. The array is kept under the names the subclasses read it by
 * (data, dataArray, items, dataList, listData); every setter stores it under all of them and
 * refreshes the list.
 */
public abstract class BaseAdapter extends android.widget.BaseAdapter {
    protected Context context;
    protected JSONArray data;
    protected JSONArray dataArray;
    protected JSONArray items;
    protected JSONArray dataList;
    protected JSONArray listData;
    /** Told of a row's click first; a true interceptClick keeps the adapter's own action from running. */
    protected ItemClickListener itemListener, clickListener;

    public interface ItemClickListener {
        void onItemClick(int position, int type);

        boolean interceptClick(int position, int type);
    }

    public BaseAdapter(Context context) {
        this.context = context;
    }

    public void setData(JSONArray data) {
        this.data = this.dataArray = this.items = this.dataList = this.listData = data;
        notifyDataSetChanged();
    }

    public void updateData(JSONArray data) {
        setData(data);
    }

    public void setItems(JSONArray data) {
        setData(data);
    }

    public void setDataList(JSONArray data) {
        setData(data);
    }

    public void setDataArray(JSONArray data) {
        setData(data);
    }

    /**
     * The array in use: the one last set, or the one a subclass assigned to one of the fields itself.
     */
    public JSONArray getData() {
        return data != null ? data : dataArray != null ? dataArray : items != null ? items : dataList != null ? dataList : listData;
    }

    public JSONArray getDataList() {
        return getData();
    }

    @Override
    public int getCount() {
        JSONArray array = getData();
        return array == null ? 0 : array.length();
    }

    @Override
    public Object getItem(int position) {
        JSONArray array = getData();
        return array == null ? null : array.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Subclasses make the rows; the base gives back the recycled view, or an empty one.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : new View(context);
    }
}
