/*
 * Shows a list of filter groups as a header over a grid of selectable items; each group is a JSON
 * object with a type, a name and an items array, and each item's selected flag is stored in its
 * own object. A grid click updates those flags in place, may switch the adapter-wide multiSelect
 * mode, then refreshes the whole list and notifies the registered listener. multiSelect decides
 * which groups appear. When it is off, every group except goodsclass is shown; when it is on, only
 * character and goodsclass groups are shown, and the rest become empty views.
 */
package hk.calberio.kdg.community.adapter;

import android.content.Context;
import android.graphics.Color;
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

public class InterestSelectAdapter extends BaseAdapter {
	private Context context;
	private JSONArray data;
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * Set true only by selecting the first item of a character group and false by any other
	 * character click; getView reads it for every row.
	 */
	private boolean multiSelect = false;

	public InterestSelectAdapter(JSONArray data, Context context) {
		super();
		this.data = data;
		this.context = context;
	}

	/**
	 * Leaves data null, so the list stays empty until setData is called.
	 */
	public InterestSelectAdapter(Context context) {
		this.context = context;
	}

	public JSONArray getData() {
		return data;
	}

	public void setData(JSONArray data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}


	@Override
	public int getCount() {
		return data == null ? 0 : data.length();
	}

	@Override
	public Object getItem(int position) {
		// Rows are addressed by position only; item objects are reached through getData.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * This must be set before any grid item is clicked, because both click handlers call it
	 * directly.
	 */
	public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each refresh rebuilds every row and its nested grid
		// adapter, which is how a multiSelect change takes effect.
		View convert = null;

		// Each entry of data is expected to be an object, because jobj is used below without a
		// check.
		final JSONObject jobj = data.optJSONObject(position);

		if (multiSelect) {
			if (jobj.optString("type").equals("character") || jobj.optString("type").equals("goodsclass")) {
				convert = View.inflate(context, R.layout.item_select_listview, null);
				final TextView title = (TextView) convert.findViewById(R.id.item_header_title);
				final MultiLineGridView listGrid = (MultiLineGridView) convert.findViewById(R.id.list_grid);

				title.setText(jobj.optString("name"));
				final JSONArray items = jobj.optJSONArray("items");

				listGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
				// Each grid cell reads its selected flag from the shared item objects, so a
				// refresh shows the latest selection.
				listGrid.setAdapter(new BaseAdapter() {

					@Override
					public Object getItem(int positionGrid) {
						return null;
					}

					@Override
					public long getItemId(int positionGrid) {
						return 0;
					}

					@Override
					public int getCount() {
						return items == null ? 0 : items.length();
					}

					@Override
					public View getView(int positionGrid, View convertView, ViewGroup parent) {
						if (convertView == null) {
							convertView = View.inflate(context, R.layout.item_address_list_gridview, null);
						}
						final JSONObject jobj = items.optJSONObject(positionGrid);
						final TextView gridText = (TextView) convertView.findViewById(R.id.item_title);
						gridText.setText(jobj.optString("name"));
						gridText.setSelected(jobj.optBoolean("selected"));
						return convertView;
					}

				});
				// The tag records which group row owns this grid.
				listGrid.setTag(position);

				listGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int positionGrid, long id) {

						JSONObject grid = items.optJSONObject(positionGrid);

						try {

							// price_type and character groups are single choice: the clicked item
							// flips and every other item is cleared. For example, [A on, B off]
							// with a click on B gives [A off, B on], and a second click on B
							// leaves both off.
							if (jobj.optString("type").equals("price_type")) {
								for (int i=0; i<items.length(); i++){
									if (i == positionGrid) {
										items.optJSONObject(i).put("selected", !grid.optBoolean("selected"));
									}else {
										items.optJSONObject(i).put("selected", false);
									}
								}
							}else if (jobj.optString("type").equals("character")) {
								for (int i=0; i<items.length(); i++){
									if (i == positionGrid) {
										items.optJSONObject(i).put("selected", !grid.optBoolean("selected"));
									}else {
										items.optJSONObject(i).put("selected", false);
									}
								}

								// In a character group, clicking item 0 while it is off selects it
								// and turns multiSelect on; clicking it again, or clicking any
								// other item, turns it off.
								if (positionGrid == 0 && items.optJSONObject(positionGrid).optBoolean("selected")){
									multiSelect = true;
								}else {
									multiSelect = false;
								}
							}else {
								// Other group types toggle each item on its own, without touching
								// the rest.
								grid.put("selected", !grid.optBoolean("selected"));
							}

						}catch (JSONException e) {
							e.printStackTrace();
						}
						// The flags are updated and a refresh is requested before the listener
						// sees the click.
						notifyDataSetChanged();
						itemClickListener.onItemClick(parent, view, positionGrid, id);

					}
				});

			}else {
				// In multiSelect mode, groups other than character and goodsclass become empty
				// rows.
				convert = new View(context);
			}

		}else {
			// Outside multiSelect mode only goodsclass groups are hidden.
			if (jobj.optString("type").equals("goodsclass")) {
				convert = new View(context);
			}else {
				convert = View.inflate(context, R.layout.item_select_listview, null);
				final TextView title = (TextView) convert.findViewById(R.id.item_header_title);
				final MultiLineGridView listGrid = (MultiLineGridView) convert.findViewById(R.id.list_grid);
				
				title.setText(jobj.optString("name"));
				final JSONArray items = jobj.optJSONArray("items");

				listGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
				listGrid.setAdapter(new BaseAdapter() {
					
					@Override
					public Object getItem(int positionGrid) {
						return null;
					}
					
					@Override
					public long getItemId(int positionGrid) {
						return 0;
					}
					
					@Override
					public int getCount() {
						return items == null ? 0 : items.length();
					}
					
					@Override
					public View getView(int positionGrid, View convertView, ViewGroup parent) {
						if (convertView == null) {
							convertView = View.inflate(context, R.layout.item_address_list_gridview, null);
						}
						final JSONObject jobj = items.optJSONObject(positionGrid);
						final TextView gridText = (TextView) convertView.findViewById(R.id.item_title);
						gridText.setText(jobj.optString("name"));
						gridText.setSelected(jobj.optBoolean("selected"));
						return convertView;
					}
					
				});
				listGrid.setTag(position);

				listGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int positionGrid, long id) {

						JSONObject grid = items.optJSONObject(positionGrid);

						try {

							// The same selection rules apply here as in the multiSelect branch.
							if (jobj.optString("type").equals("price_type")) {
								for (int i=0; i<items.length(); i++){
									if (i == positionGrid) {
										items.optJSONObject(i).put("selected", !grid.optBoolean("selected"));
									}else {
										items.optJSONObject(i).put("selected", false);
									}
								}
							}else if (jobj.optString("type").equals("character")) {
								for (int i=0; i<items.length(); i++){
									if (i == positionGrid) {
										items.optJSONObject(i).put("selected", !grid.optBoolean("selected"));
									}else {
										items.optJSONObject(i).put("selected", false);
									}
								}

								if (positionGrid == 0 && items.optJSONObject(positionGrid).optBoolean("selected")){
									multiSelect = true;
								}else {
									multiSelect = false;
								}
							}else {
								grid.put("selected", !grid.optBoolean("selected"));
							}

						}catch (JSONException e) {
							e.printStackTrace();
						}
						notifyDataSetChanged();
						itemClickListener.onItemClick(parent, view, positionGrid, id);

					}
				});
			}
		}

		return convert;
	}
}
