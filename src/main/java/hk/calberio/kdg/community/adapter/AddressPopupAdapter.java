/*
 * Backs a single-choice popup list. Each row shows an entry's "name", and its title is drawn as
 * selected from the entry's "selected" flag. Tapping a title clears the flag on every entry, sets
 * it on the tapped one, refreshes the list and then reports the position to the optional
 * OnPopupItemClickListener.
 */
package hk.calberio.kdg.community.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.calberio.kdg.R;

import org.json.JSONArray;
import org.json.JSONException;

public class AddressPopupAdapter extends BaseAdapter {

	private Context context;
	private OnPopupItemClickListener onItemClickListener;
	private JSONArray items;


	public AddressPopupAdapter(Context context) {
		this.context = context;
	}

	public void setItems(JSONArray items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnPopupItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public int getCount() {
		// With no items set yet, the list has no rows, so getView only runs after setItems has
		// supplied an array.
		return items == null ? 0 : items.length();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_address_popup_list, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.item_title);
		title.setText(items.optJSONObject(position).optString("name"));
		title.setSelected(items.optJSONObject(position).optBoolean("selected"));
		// The listener goes on the title rather than the whole row. The final position lets the
		// closure report the index that was bound in this call.
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing every entry before marking one leaves exactly one flagged. For example,
				// tapping row 2 after row 0 leaves only row 2 selected.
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
				// The data is updated and the redraw is requested before the listener runs, so the
				// callback already sees the new selection in the JSON.
				notifyDataSetChanged();
				if(onItemClickListener != null){
					onItemClickListener.onItemClick(position);
				}
			}
		});
		return convertView;
	}

	public interface OnPopupItemClickListener{
		void onItemClick(int position);
	}

}
