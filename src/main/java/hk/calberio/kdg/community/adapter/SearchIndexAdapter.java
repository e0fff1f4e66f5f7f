/*
 * Renders a mixed search-results list from a JSON array. Each row object names its own cell
 * through an integer under "CellViewType". getItemViewType reads that number, and getView switches
 * on it to build or reuse an article, goods, topic, merchant, activity or bottom-logo cell; rows
 * with no object or no type become blank views. Taps open detail screens built from the row's
 * JSON, while "more" buttons switch tabs on the hosting CommunitySearchActivity, so the adapter's
 * context must be that activity. Merchant follow taps go out through OnIdSelectedListener, and
 * article "more" taps through the inherited itemListener.
 */
package hk.calberio.kdg.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.CommunitySearchActivity;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.community.widget.ActivityItemCell;
import hk.calberio.kdg.community.widget.GoodsCategoryItem;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.daily.DailyTopicDetailActivity;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.widget.daily.DailyArticleCell;
import hk.calberio.kdg.widget.daily.DailyAuthorCell;
import hk.calberio.kdg.widget.daily.DailyTopicCell;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONObject;

public class SearchIndexAdapter extends BaseAdapter {

	/**
	 * Receives the "id" string of the row whose follow control was tapped; only merchant cells
	 * report through it.
	 */
	public interface OnIdSelectedListener {
		void onIdSelected(String id);
	}

	/**
	 * Stays null until setListener is called, and follow taps are dropped while it is null.
	 */
	private OnIdSelectedListener listener;

	public static final String KEY_ITEMS = "items";
	public static final String KEY_ITEMS_TITLE = "items_title";
	/**
	 * Row key whose integer value picks one of the TYPE_ constants below.
	 */
	public static final String KEY_CELL_VIEW_TYPE = "CellViewType";

	/**
	 * These numbers are read straight from row JSON, so they must match what the data sends; type
	 * 6 uses the same cell as type 5 and differs only in the type handed to the cell and the tab
	 * its more button opens.
	 */
	public static final int TYPE_EMPTY = 0;
	public static final int TYPE_ARTICLE = 1;
	public static final int TYPE_GOODS = 2;
	public static final int TYPE_TOPIC = 3;
	public static final int TYPE_MERCHANT = 4;
	public static final int TYPE_ACTIVITY = 5;
	public static final int TYPE_ACTIVITY_ALT = 6;
	public static final int TYPE_BOTTOM_LOGO = 7;

	public SearchIndexAdapter(Context context) {
		super(context);
	}

	public void setListener(OnIdSelectedListener listener) { this.listener = listener; }

	@Override
	public int getCount() {
		return data == null ? 0 : data.length();
	}

	@Override
	public int getViewTypeCount() {
		// Android requires every value returned by getItemViewType to be below this count.
		return 9;
	}

	@Override
	public int getItemViewType(int position) {
		// An empty or absent array, a non-object entry, or an object without the key all fall back
		// to TYPE_EMPTY; a key whose value cannot be read as a number gives 0 through optInt,
		// which is also TYPE_EMPTY.
		if (data == null || data.length() <= 0) {
			return TYPE_EMPTY;
		}

		JSONObject jsonObject = data.optJSONObject(position);
		if (jsonObject == null) {
			return TYPE_EMPTY;
		}

		if (jsonObject.has(KEY_CELL_VIEW_TYPE)) {
			return jsonObject.optInt(KEY_CELL_VIEW_TYPE);
		}

		return TYPE_EMPTY;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// ListView only passes back a convertView created for the same view type, so each case can
		// cast the recycled view's tag to the cell class it created there.
		int viewType = getItemViewType(position);
		data.optJSONObject(position);
		switch (viewType) {
			case TYPE_EMPTY: {
				// A fresh empty View is made on every call, so blank rows never reuse the recycled
				// view.
				convertView = new View(context);
				break;
			}
			case TYPE_ARTICLE: {

				if (convertView == null) {
					convertView = new DailyArticleCell(context, 0).getItemView();
				}
				// The cell object is kept as the item view's tag, and binding it again refreshes a
				// recycled row with this position's data.
				DailyArticleCell articleCell = (DailyArticleCell) convertView.getTag();
				articleCell.bindArticle(data, position, new DailyArticleCell.PositionHolder());
				// Listeners are set again on every bind because a recycled view still holds the
				// previous row's handler; the captured position makes the tap read the current
				// row.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = DailyArticleDetailActivity.createIntent(context, data.optJSONObject(position), data.optJSONObject(position).optString("id"));
						context.startActivity(i);
					}
				});
				// Forwards the cell's position and more-count to the inherited itemListener, and
				// does nothing when none is set.
				articleCell.setMoreListener(new DailyArticleCell.OnMoreClickListener() {
					@Override
					public void onMoreClick(int currentPosition, int moreCount) {
						if (itemListener != null) {
							itemListener.onItemClick(currentPosition, moreCount);
						}
					}
				});
				// The first row hides its top divider but keeps its space, since INVISIBLE, unlike
				// GONE, still takes part in layout.
				convertView.findViewById(R.id.top_divider).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
				break;
			}
			case TYPE_GOODS: {
				if (convertView == null) {
					convertView = new GoodsCategoryItem(context, 0).getItemView();
				}
				GoodsCategoryItem goodsCategoryItem = (GoodsCategoryItem) convertView.getTag();
				goodsCategoryItem.bindItem(data, position);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The price is read from the row's "prices" key and sent under the extra
						// name "price".
						Intent i = new Intent(context, EShopGoodsDetailActivity.class);
						i.putExtra("id", data.optJSONObject(position).optString("id"));
						i.putExtra("name", data.optJSONObject(position).optString("name"));
						i.putExtra("price", data.optJSONObject(position).optString("prices"));
						context.startActivity(i);
					}
				});
				// Jumps to tab 2 of the hosting search screen; a context that is not a
				// CommunitySearchActivity makes this cast throw ClassCastException.
				convertView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((CommunitySearchActivity) context).selectTab(2);
					}
				});
				break;
			}

			case TYPE_TOPIC: {
				if (convertView == null) {
					convertView = new DailyTopicCell(context, 0).getItemView();
				}
				DailyTopicCell dailyTopicCell = (DailyTopicCell) convertView.getTag();
				dailyTopicCell.bindTopic(data, position, new DailyTopicCell.TopicPlaceholder());
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The topic screen receives the whole row serialized as a JSON string, not
						// as a JSONObject.
						context.startActivity(DailyTopicDetailActivity.createIntent(context, data.optJSONObject(position).toString()));
					}
				});

				convertView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((CommunitySearchActivity) context).selectTab(5);
					}
				});
				break;
			}
			case TYPE_MERCHANT: {
				if (convertView == null) {
					convertView = new DailyAuthorCell(context, 0).getItemView();
				}

				DailyAuthorCell authorCell = (DailyAuthorCell) convertView.getTag();
				authorCell.bindAuthor(data, position, new DailyAuthorCell.AuthorPlaceholder());

				// pos comes from the cell, so the id looked up belongs to the row the cell reports
				// rather than the captured position.
				authorCell.setFollowListener(new DailyAuthorCell.OnFollowClickListener() {
					@Override
					public void onFollowClick(int pos, View followView) {
						if (listener != null) {
							listener.onIdSelected(data.optJSONObject(pos).optString("id"));
						}
					}
				});
				final JSONObject merchantJson = data.optJSONObject(position);
				TextView topTitle = (TextView) convertView.findViewById(R.id.tv_top_title);
				// Rows carrying CATE_TITLE_TAG show it as a heading above the merchant; other rows
				// hide it explicitly, or a recycled view would keep an earlier row's heading.
				if (merchantJson.has("CATE_TITLE_TAG")) {
					topTitle.setVisibility(View.VISIBLE);
					topTitle.setText(merchantJson.optString("CATE_TITLE_TAG"));
				} else {
					topTitle.setVisibility(View.GONE);
				}
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (merchantJson == null) return;
						Intent intent = new Intent(context, CommunityMerchantsActivity.class);
						intent.putExtra("name", merchantJson.optString("name"));
						intent.putExtra("id", merchantJson.optString("id"));
						context.startActivity(intent);
					}
				});
				convertView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((CommunitySearchActivity) context).selectTab(6);
					}
				});
				break;
			}
			case TYPE_ACTIVITY:
			case TYPE_ACTIVITY_ALT:
				// Both activity types share one layout; setType hands the row's own type number to
				// the cell so it can tell them apart.
				if (convertView == null) {
					convertView = new ActivityItemCell(context, R.layout.listcell_activity_item).getItemView();
				}
				ActivityItemCell activityItemCell = (ActivityItemCell) convertView.getTag();
				activityItemCell.setType(viewType);
				activityItemCell.bind(data, position);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = ActivityClassDetailActivity.createIntent(context, data.optJSONObject(position).optString("id"), data.optJSONObject(position), data.optJSONObject(position).optInt("type"));
						context.startActivity(i);
					}
				});
				convertView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Type 5 opens tab 3, and type 6 opens tab 4.
						if (viewType == TYPE_ACTIVITY) {
							((CommunitySearchActivity) context).selectTab(3);
						} else {
							((CommunitySearchActivity) context).selectTab(4);
						}
					}
				});
				break;
			case TYPE_BOTTOM_LOGO: {
				if (convertView == null) {
					// Inflated without a parent, so layout parameters on the root of the layout
					// file are not applied.
					convertView = LayoutInflater.from(context).inflate(R.layout.layout_community_bottom_logo, null);
				}
				convertView.setBackgroundColor(Color.parseColor("#ECEDEC"));
				ImageView logoView = (ImageView) convertView.findViewById(R.id.logo_img);
				// The Chinese logo is used for a Chinese locale, and the English one for every
				// other locale.
				if (UserSession.isChineseLocale(context)) {
					logoView.setImageResource(R.drawable.icon_bottom_logo);
				} else {
					logoView.setImageResource(R.drawable.icon_bottom_logo_en);
				}
				break;
			}
			// Any other type number returns the convertView passed in, unchanged.
			default:
				break;
		}
		return convertView;
	}
}
