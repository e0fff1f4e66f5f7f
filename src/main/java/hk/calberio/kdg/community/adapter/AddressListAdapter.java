/*
 * Shows a list of areas. Each row has the area's "name_zh" as a header and a MultiLineGridView of
 * its "sub_area" entries. Every bind gives the grid a new inner adapter over that row's sub-areas,
 * and each sub-area's title is drawn as selected from its "selected" flag. A tap on a sub-area
 * writes that flag into the shared JSON, refreshes the whole list so the highlight is redrawn, and
 * then forwards the tap to the listener given to setOnItemClickListener.
 */
package hk.calberio.kdg.community.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.MultiLineGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListAdapter extends BaseAdapter {

	private Context context;
	private AdapterView.OnItemClickListener onItemClickListener;
	private JSONArray items;

	@Override
	public int getCount() {
		// Before setItems is called, items is null and the list reports no rows, so getView is not
		// reached with a null array.
		return items == null ? 0 : items.length();
	}

	public AddressListAdapter(Context context) {
		this.context = context;
	}
	
	public void setItems(JSONArray items) {
		this.items = items;
		// Refreshing right after the swap makes the list rebuild every visible row from the new
		// array.
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder stored as the view's tag keeps the header and grid lookups, so recycled rows
		// skip findViewById.
		if( convertView == null ) {
			convertView = View.inflate(context, R.layout.item_address_listview, null);
			holder = new ViewHolder();
			holder.grid = (MultiLineGridView)convertView.findViewById(R.id.list_grid);
			holder.headerTitle = (TextView) convertView.findViewById(R.id.item_header_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		final JSONObject item = items.optJSONObject(position);
		holder.headerTitle.setText(item.optString("name_zh"));
		final JSONArray subAreas = item.optJSONArray("sub_area");
		// A transparent selector stops the grid from drawing its own press highlight; the selected
		// look comes only from setSelected on each title.
		holder.grid.setSelector(new ColorDrawable(0));
		// A fresh inner adapter is created on each bind because it captures this row's subAreas. A
		// recycled grid would otherwise keep showing the previous row's sub-areas.
		holder.grid.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return subAreas == null ? 0 : subAreas.length();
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
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.item_address_list_gridview, null);
				}

				JSONObject subItem = subAreas.optJSONObject(position);
				TextView title = (TextView)convertView.findViewById(R.id.item_title);
				title.setText(subItem.optString("name_zh"));
				title.setSelected( subItem.optBoolean("selected") );
				return convertView;
			}
		});
		
		// The tag holds the outer row index. The forwarded callback receives this grid as its
		// parent, so it can read the tag, while its position argument is only the index inside the
		// grid.
		holder.grid.setTag(position);
		holder.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				JSONObject subItem = subAreas.optJSONObject(position);
				try {
					// Only the tapped sub-area is marked and the flags of the others stay as they
					// are, so taps on different sub-areas can leave several marked at once.
					subItem.put("selected", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Refreshing the outer list rebinds every visible row, which builds new grid
				// adapters that read the updated flags.
				notifyDataSetChanged();
				// 回调
				onItemClickListener.onItemClick(parent, view, position, id);
			}
		});
		return convertView;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}
	
	public class ViewHolder {
		TextView headerTitle;
		MultiLineGridView grid;
	}

}
