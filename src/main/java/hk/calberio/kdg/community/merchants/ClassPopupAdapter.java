/*
 * Adapter over a JSONArray of objects with name and selected fields, working as a single-choice
 * list whose choice can also be cleared. Tapping a row's title changes the selected flags inside
 * the array itself, informs the optional SelectionListener, and redraws. setItems swaps in a new
 * array and redraws.
 */
package hk.calberio.kdg.community.merchants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.calberio.kdg.R;

import org.json.JSONArray;
import org.json.JSONException;

public class ClassPopupAdapter extends BaseAdapter {

    private Context context;
    private JSONArray items;

    /**
     * Receives the tapped position and whether that row is now selected; the flag is false when
     * the tap cleared it.
     */
    public interface SelectionListener {
        void onItemSelected(int position, boolean isSelect);

    }



    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    private ClassPopupAdapter.SelectionListener selectionListener;


    public ClassPopupAdapter(Context context) {
        this.context = context;
    }

    public void setItems(JSONArray items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array shows an empty list.
        return items == null ? 0 : items.length();
    }

    @Override
    public Object getItem(int position) {
        // Rows are read straight from items by position, so getItem and getItemId carry no data.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_address_popup_list, null);

        TextView tvName = (TextView) convertView.findViewById(R.id.item_title);
        tvName.setText(items.optJSONObject(position).optString("name"));
        // The selected flag drives the TextView's selected drawable state.
        tvName.setSelected(items.optJSONObject(position).optBoolean("selected"));
        // The listener is set again on every bind, so a recycled row captures its current
        // position.
        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a selected row only clears it. Tapping another row clears every row and
                // then marks this one, so at most one row stays selected. Example: row 0 is
                // selected and row 2 is tapped; row 0 becomes false, row 2 becomes true, and the
                // listener gets (2, true).
                if (items.optJSONObject(position).optBoolean("selected")) {
                    try {
                        items.optJSONObject(position).put("selected", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (selectionListener!=null)  selectionListener.onItemSelected(position, false);

                } else {
                    for (int i=0; i<items.length(); i++) {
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
                    if (selectionListener!=null)  selectionListener.onItemSelected(position, true);

                }
                notifyDataSetChanged();

            }
        });
        return convertView;
    }

}
