/*
 * Shows a JSONArray of objects as a single-choice list, drawing each entry's name and marking
 * those whose selected flag is true. A tap rewrites the selected flags in the array itself,
 * redraws the list and then tells OnItemSelectedListener which position was chosen.
 */
package hk.calberio.kdg.vod.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONException;

public class VodSingleAdapter extends BaseAdapter {
    private Context context;
    private JSONArray items;
    private OnItemSelectedListener listener;
    public interface OnItemSelectedListener{
        void onItemSelected(int position);
    }

    public VodSingleAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the backing array and redraws; a null array gives an empty list through getCount.
     */
    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items==null?0:items.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_vod_popup_list, null);
        }
        TextView itemTitle = convertView.findViewById(R.id.item_title);
        itemTitle.setText(items.optJSONObject(position).optString("name"));
        // optBoolean returns false when the flag is absent, so entries without it get the
        // unselected style.
        if(items.optJSONObject(position).optBoolean("selected")){
            itemTitle.setTextColor(Color.parseColor("#00b3f5"));
            itemTitle.setBackground(ShapeDrawables.createStrokedDrawable(context, 5, Color.parseColor("#00FFFFFF"), Color.parseColor("#00b3f5"), 2));
        }else{
            itemTitle.setTextColor(Color.parseColor("#282828"));
            itemTitle.setBackground(ShapeDrawables.createStrokedDrawable(context, 5, Color.parseColor("#00FFFFFF"), Color.parseColor("#55a0b1c1"), 2));
        }
        itemTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every flag is cleared before the tapped one is set, so after a tap only that
                // entry is selected. The flags are written into the objects held by items, so the
                // caller's array sees the change.
                for (int i = 0; i < items.length(); i++) {
                    try {
                        items.optJSONObject(i).put("selected", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    items.optJSONObject(position).put("selected", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The list is redrawn before the listener runs, so the listener can read the
                // updated flags.
                notifyDataSetChanged();
                if(listener != null){
                    listener.onItemSelected(position);
                }
            }
        });
        return convertView;
    }
}
