/*
 * Fills one list row per entry of the inherited items array using the community activity/class
 * layout. Each row shows the entry's title, area, age range, time, a price tag, a kind tag, an
 * optional daily-class tag and a rounded thumbnail. Entries whose "type" is 1 are priced from
 * "specific_moyen" and tagged as activities. Every other type is priced from "amount" and tagged
 * as classes. Tapping a row opens ActivityClassDetailActivity with the entry's id, its JSON and
 * its type.
 */
package hk.calberio.kdg.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.beldelix.widget.BaseAdapter;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONObject;

public class ActivityClassListAdapter extends BaseAdapter {

	public ActivityClassListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a missing view is inflated, so a recycled row still holds the previous entry's
		// texts and visibilities until the code below overwrites them.
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.item_community_activity_list, null);
		}

		final JSONObject item = items.optJSONObject(position);
		// A position with no JSON object skips all binding, so a recycled view keeps whatever it
		// showed before.
		if(item != null) {
			((TextView) convertView.findViewById(R.id.tv_title)).setText(item.optString("title"));
			((TextView) convertView.findViewById(R.id.tv_location_text)).setText(item.optString("area"));
			((TextView) convertView.findViewById(R.id.tv_age_range)).setText(item.optString("age_range"));
			((TextView) convertView.findViewById(R.id.tv_time_text)).setText(item.optString("time_horizon"));
			// set location visibility
			if( !TextUtils.isEmpty(item.optString("area"))  ){
				convertView.findViewById(R.id.location_icon).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.tv_location_text).setVisibility(View.VISIBLE);
			}else{
				// An empty or missing area hides both the icon and its text, so a blank location
				// leaves no gap or orphan icon; the branch above restores both when the next entry
				// has an area.
				convertView.findViewById(R.id.location_icon).setVisibility(View.GONE);
				convertView.findViewById(R.id.tv_location_text).setVisibility(View.GONE);
			}
			// set info
			if( item.optInt("type") == 1 ) {// activity
				String specificMoyen = item.optString("specific_moyen");
				// A JSON null comes back from optString as the text "null"; mapping it to empty
				// makes the row show the free label. For example, specific_moyen null gives the
				// free label, and "80" gives "HK$80".
				if (specificMoyen.equals("null")) specificMoyen = "";
				((TextView) convertView.findViewById(R.id.tv_tag_money)).setText(TextUtils.isEmpty(specificMoyen) ? context.getString(R.string.eshop_free):"HK$"+specificMoyen);
				((TextView) convertView.findViewById(R.id.tv_tag_class1)).setText("活動");
			}else{ // class
				// For classes, isfree equal to 1 shows the amount text without a prefix. Any other
				// value, including a missing one (optInt gives 0), prefixes it, so amount "150"
				// gives "HK$150".
				if( item.optInt("isfree") == 1 ){
					((TextView) convertView.findViewById(R.id.tv_tag_money)).setText(item.optString("amount"));
				}else {
					((TextView) convertView.findViewById(R.id.tv_tag_money)).setText("HK$"+item.optString("amount"));
				}
				((TextView) convertView.findViewById(R.id.tv_tag_class1)).setText("課程");
			}

			// The second tag is shown only when the entry has a "dailyclass" object, and then it
			// holds that object's name; otherwise it is hidden so a recycled row does not keep an
			// old tag.
			if (item.optJSONObject("dailyclass") == null) {
				convertView.findViewById(R.id.tv_tag_class2)
						.setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.tv_tag_class2).setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.tv_tag_class2))
						.setText(item.optJSONObject("dailyclass").optString("name"));
			}

			// load image
			ImageView img = (ImageView) convertView.findViewById(R.id.image_thumbnail);
			// The corner radius is 5 dp converted to pixels for the current screen density; the
			// drawable argument is the placeholder image.
			ImageLoaderHelper.displayRoundedCorner(item.optString("img_url"), img,
					DensityUtils.dipToPx(context, 5.0f), R.drawable.bg_article_null);
		}
		// The listener is set again on every bind, so a recycled row opens the entry now at this
		// position rather than the one it was first inflated for.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = ActivityClassDetailActivity.createIntent(context, item.optString("id"), item, item.optInt("type"));
				context.startActivity(intent);

			}
		});
		return convertView;
	}

}
