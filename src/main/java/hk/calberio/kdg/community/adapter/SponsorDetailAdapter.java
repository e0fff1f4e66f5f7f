/*
 * Renders a sponsor's detail page from a JSON array of rows, each naming its layout through
 * "CellViewType". Header and article rows use the article cell. Other rows draw a
 * recommended-activity grid, a single activity, a goods grid or a merchant strip from the row's
 * "items", "total_num" and "id". Article taps go through openArticle, which lets the inherited
 * itemListener see, and optionally swallow, the tap before the detail screen opens. Article and
 * activity opens are logged with trackEvent under the sponsorId from setSponsorId, so the context
 * must be a BaseActivity.
 */
package hk.calberio.kdg.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.community.merchants.GoodsListActivity;
import hk.calberio.kdg.community.widget.ActivityItemCell;
import hk.calberio.kdg.community.widget.CommunityGridCell;
import hk.calberio.kdg.community.widget.GoodsGridWidget;
import hk.calberio.kdg.community.widget.SponsorDetailItem;
import hk.calberio.kdg.widget.daily.DailyArticleCell;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SponsorDetailAdapter extends BaseAdapter {

	public static final String KEY_ITEMS = "items";
	public static final String KEY_TOTAL_NUM = "total_num";
	public static final String KEY_ITEMS_TITLE = "items_title";
	public static final String KEY_CELL_VIEW_TYPE = "CellViewType";
	public static final String KEY_ID = "id";
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_ARTICLE = 1;
	public static final int TYPE_RECOMMEND = 2;
	public static final int TYPE_TOPIC = 3;
	public static final int TYPE_MERCHANT = 4;
	public static final int TYPE_ACTIVITY = 5;

	/**
	 * Sent with every tracked event; it stays null until setSponsorId is called, and trackEvent
	 * then receives null.
	 */
	private String sponsorId;

	public SponsorDetailAdapter(final Context context) {
		super(context);
	}

	public void setSponsorId(String sponsorId) {
		this.sponsorId = sponsorId;
	}

	/**
	 * onItemClick is called for every tap first, and only then does interceptClick decide whether
	 * navigation continues; with no itemListener set, the article opens straight away.
	 */
	private void openArticle(int position, JSONObject jsonObject) {
		if (itemListener != null) {
			itemListener.onItemClick(position, 0);
			// the listener may consume the click and stop the article from opening
			if (itemListener.interceptClick(position, 0)) {
				return;
			}
		}

		// The tracking call casts the context to BaseActivity and records the article id against
		// the sponsor before the screen starts.
		Intent article = DailyArticleDetailActivity.createIntent(context, jsonObject, jsonObject.optString("id"));
		((BaseActivity)context).trackEvent(CalberioApp.defaultTabKey, sponsorId, "sponsor_content_view_id", jsonObject.optString("id"));
		context.startActivity(article);
	}

	@Override
	public int getViewTypeCount() {
		// Covers type numbers 0 to 5.
		return 6;
	}

	@Override
	public int getItemViewType(int position) {
		// Missing data, non-object entries and rows without the key all become TYPE_HEADER, which
		// getView draws as an article cell.
		if (data == null || data.length() <= 0) {
			return TYPE_HEADER;
		}
		JSONObject jsonObject = data.optJSONObject(position);
		if (jsonObject == null) {
			return TYPE_HEADER;
		}
		if (jsonObject.has(KEY_CELL_VIEW_TYPE)) {
			return jsonObject.optInt(KEY_CELL_VIEW_TYPE);
		}
		return TYPE_HEADER;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		int viewType = getItemViewType(position);
		// These are separate if blocks, not else-if. Only one can match because viewType holds one
		// value, and a number outside 0 to 5 matches none, so convertView is returned as passed.
		if (viewType == TYPE_HEADER || viewType == TYPE_ARTICLE) {
			if (convertView == null) {
				convertView = new DailyArticleCell(context, 0).getItemView();
			}

			DailyArticleCell articleCell = (DailyArticleCell) convertView.getTag();
			articleCell.bindArticle(data, position, new DailyArticleCell.PositionHolder());
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SponsorDetailAdapter.this.openArticle(position, data.optJSONObject(position));
				}
			});
			articleCell.setMoreListener(new DailyArticleCell.OnMoreClickListener() {
				@Override
				public void onMoreClick(int currentPosition, int moreCount) {
					if (itemListener != null) {
						itemListener.onItemClick(currentPosition, moreCount);
					}
				}
			});
			// The first row hides its divider but keeps its space.
			convertView.findViewById(R.id.top_divider).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
		}

		if (viewType == TYPE_RECOMMEND) {
			if (convertView == null) {
				convertView = new CommunityGridCell(context, 0).getItemView();
			}
			TextView titleView = (TextView) convertView.findViewById(R.id.tv_title);
			// Title and more-button texts are set on every bind because the grid cell may be a
			// recycled one.
			titleView.setText(context.getString(R.string.community_activity_recommend));
			TextView moreView = (TextView) convertView.findViewById(R.id.btn_more);
			moreView.setText(context.getResources().getString(R.string.community_recommend_more));
			CommunityGridCell cell = (CommunityGridCell) convertView.getTag();
			cell.setType(CommunityGridCell.TYPE_SPONSOR_ACTIVITY);
			JSONObject jsonObject = data.optJSONObject(position);
			// The grid receives the row's "id" as its sponsor id, and total_num as its more
			// threshold; optInt makes the threshold 0 when total_num is absent.
			cell.setSponsorId(jsonObject.optString(KEY_ID));
			JSONArray array = jsonObject.optJSONArray(KEY_ITEMS);
			cell.setMoreThreshold(jsonObject.optInt(KEY_TOTAL_NUM));
			cell.bindItems(array);
		}

		if (viewType == TYPE_ACTIVITY) {
			if (convertView == null) {
				convertView = new ActivityItemCell(context, R.layout.listcell_activity_item).getItemView();
			}
			ActivityItemCell activityItemCell = (ActivityItemCell) convertView.getTag();
			activityItemCell.setType(22);
			activityItemCell.bind(data, position);
			// The tap is tracked with the row's id before the detail activity starts.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((BaseActivity)context).trackEvent(CalberioApp.defaultTabKey, sponsorId, "sponsor_content_view_id", data.optJSONObject(position).optString("id"));
					Intent i = ActivityClassDetailActivity.createIntent(context, data.optJSONObject(position).optString("id"), data.optJSONObject(position), data.optJSONObject(position).optInt("type"));
					context.startActivity(i);
				}
			});
		}

		if (viewType == TYPE_TOPIC) {
			if (convertView == null) {
				convertView = new GoodsGridWidget(context, 0).getItemView();
			}
			GoodsGridWidget widget = (GoodsGridWidget) convertView.getTag();
			TextView titleView = (TextView) convertView.findViewById(R.id.tv_title);
			// Title colour and a 20dip size are applied on each bind.
			titleView.setTextColor(Color.parseColor("#282828"));
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			final JSONObject object = data.optJSONObject(position);

			// Looks up the same tv_title view as titleView above and gives it the row's section
			// title.
			TextView themeTitle = (TextView)convertView.findViewById(R.id.tv_title);
			themeTitle.setText(object.optString("items_title"));

			// The bottom link opens the full goods list in sponsor mode, passing the row's "id" as
			// sponsor_id and its items_title as the title.
			convertView.findViewById(R.id.bottom_more).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, GoodsListActivity.class);
					intent.putExtra("isSponsor", true);
					intent.putExtra("sponsor_id", object.optString("id"));
					intent.putExtra("title", object.optString("items_title"));
					context.startActivity(intent);
				}
			});
			// The limit comes from total_num and is 0 when that key is absent.
			widget.setDisplayLimit(object.optInt(KEY_TOTAL_NUM));
			widget.bindTopicGoods(object.optJSONArray(KEY_ITEMS));
		} else if (viewType == TYPE_MERCHANT) {
			if (convertView == null) {
				convertView = new SponsorDetailItem(context, 0).getItemView();
			}
			SponsorDetailItem widget = (SponsorDetailItem) convertView.getTag();

			final JSONObject object = data.optJSONObject(position);

			TextView themeTitle = (TextView)convertView.findViewById(R.id.tv_title);
			themeTitle.setText(object.optString("items_title"));

			// The more button is relabelled as an all-merchants link on each bind.
			TextView allMerchantView = (TextView) convertView.findViewById(R.id.btn_more);
			allMerchantView.setText(context.getString(R.string.community_merchant_all));
			convertView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the activity list in SponsorMerchant mode for the row's id, with an
					// empty string as the last argument.
					Intent intent = ActivityListActivity.newIntentWithSponsorClass(context, context.getResources().getString(R.string.community_merchant), ActivityListActivity.CateType.SponsorMerchant, object.optString("id"), "");
					context.startActivity(intent);
				}
			});
			// Merchants are bound with both the row's items array and its id.
			widget.bindSponsors(object.optJSONArray(KEY_ITEMS), object.optString(KEY_ID));
		}
		return convertView;
	}
}
