/*
 * Binds a JSON array of shipping-address objects to list rows and inflates a new row for every
 * position. The name and address lines hide when empty, and the default label and tag strip show
 * only when their flags equal 1. Unless hideCheck is set, each row shows a check mark driven by an
 * "ischeck" flag written into the data itself, so the array holds the selection. The edit link
 * casts the context to Activity to start the edit screen for a result.
 */
package hk.calberio.kdg.eshop.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.eshop.ShipAddAddressActivity;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipAddressListAdapter extends BaseAdapter
{
	/**
	 * Defaults to false, so rows show check marks and take taps for selection until
	 * setHideCheck(true) is called.
	 */
	private boolean hideCheck = false;
	public ShipAddressListAdapter(Context A_Context)
	{
		super(A_Context);
	}

	@Override
	public JSONArray getData()
	{
		// Returns the same array that row taps change, so callers can read the "ischeck" flags
		// from it to find the chosen address.
		return data;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {
		// Each call inflates a new view and ignores the recycled one, so visibility set in an
		// earlier binding never carries over; this is why the default label only ever needs
		// hiding.
		view = LayoutInflater.from(context).inflate(R.layout.item_ship_address_list, null);
		ImageView check_img = (ImageView)view.findViewById(R.id.check_img);
		TextView name_text = (TextView)view.findViewById(R.id.name_text);
		TextView isdefalut_text = (TextView)view.findViewById(R.id.isdefalut_text);
		TextView email_text = (TextView)view.findViewById(R.id.email_text);
		TextView address_text = (TextView)view.findViewById(R.id.address_text);
		TextView phone_text = (TextView)view.findViewById(R.id.phone_text);
		TextView edit_text = (TextView)view.findViewById(R.id.edit_text);
		LinearLayout mp_tag_layout = (LinearLayout) view.findViewById(R.id.mp_tag_layout);
		// Each element must be a JSON object, because item is used below with no null check.
		final JSONObject item=data.optJSONObject(position);
		
		if (TextUtils.isEmpty(item.optString("user_name"))){
			name_text.setVisibility(View.GONE);
		}else{
			name_text.setVisibility(View.VISIBLE);
			name_text.setText(item.optString("user_name"));			
		}
		email_text.setText(item.optString("email"));

		if (TextUtils.isEmpty(item.optString("address"))){
			address_text.setVisibility(View.GONE);
		}else{
			address_text.setVisibility(View.VISIBLE);
			address_text.setText(item.optString("address"));
		}
		phone_text.setText(item.optString("phone"));
		if (item.optInt("is_default") != 1){
			isdefalut_text.setVisibility(View.GONE);
		}

		if (item.optInt("is_mingpao_email") != 1){
			mp_tag_layout.setVisibility(View.GONE);
		}else {
			mp_tag_layout.setVisibility(View.VISIBLE);
		}
		if (hideCheck){
			check_img.setVisibility(View.GONE);
		}else{
			check_img.setVisibility(View.VISIBLE);
			if(data.optJSONObject(position).optBoolean("ischeck"))
				check_img.setImageResource(R.drawable.form_check_on_blue);
			else
				check_img.setImageResource(R.drawable.form_check_off);

			// single selection: clear all flags, then mark the tapped row
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the row that is already checked does nothing, so a selection can
					// move but never be cleared.
					if(!data.optJSONObject(position).optBoolean("ischeck"))
					{
						for(int i=0;i<data.length();i++)
						{
							try {
								data.optJSONObject(i).put("ischeck", false);

								// For example, tapping row 2 of four clears the flag on rows 0 to
								// 3 and sets it on row 2 when the loop reaches it, which leaves
								// exactly one row checked.
								if(position==i)
									data.optJSONObject(position).put("ischeck", true);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						// Redraws the rows so that each check image matches the new flags.
						notifyDataSetChanged();
					}
				}

			});
		}

		edit_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context,
						ShipAddAddressActivity.class);
				// The edit screen receives the row's full JSON as a string, and request code 101
				// marks this return in the Activity's onActivityResult.
				intent.putExtra("type", ShipAddAddressActivity.TYPE_EDIT);
				intent.putExtra("data",
						 item.toString());
				((Activity) context).startActivityForResult(intent,
						101);
			}
		});
		
		// The last row hides its divider; with three addresses, only position 2 does.
		if (position == data.length() - 1) {
			view.findViewById(R.id.line).setVisibility(View.GONE);
		}
		return view;
	}

	public void  setHideCheck(boolean hideCheck)
	{
		// Takes effect only in later getView calls, so set it before rows render or refresh the
		// list afterwards.
		this.hideCheck = hideCheck;
	}
}
