/*
 * Renders a mixed feed in which each dataArray entry chooses its cell type through "CellViewType",
 * defaulting to the merchant list. getView builds a new cell widget on every call, reads the cell
 * object back from the view's tag, and binds the entry's "items" array. Article rows instead bind
 * the whole array with their position. Article taps go through openItem, which notifies
 * itemListener and lets it stop DailyArticleDetailActivity from opening. The goods row's more
 * button opens GoodsListActivity in e-shop mode.
 */
package hk.calberio.kdg.eshop.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.merchants.GoodsListActivity;
import hk.calberio.kdg.community.widget.CommunityGridCell;
import hk.calberio.kdg.community.widget.CommunityHorizonCell;
import hk.calberio.kdg.community.widget.GoodsGridWidget;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.eshop.widget.EShopGoodsGridCell;
import hk.calberio.kdg.eshop.widget.EShopMerchantsHorizonCell;
import hk.calberio.kdg.widget.daily.DailyArticleCell;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class EShopIndexAdapter extends BaseAdapter {
    public static final String ITEMS_KEY = "items";
    public static final String CELL_VIEW_TYPE_KEY = "CellViewType";
    /**
     * These codes are read from each entry's CellViewType. The grid and banner-list codes share
     * EShopGoodsGridCell and differ only in the mode passed to bindGoods.
     */
    public static final int VIEW_TYPE_LIST = 0;
    public static final int VIEW_TYPE_GRID = 1;
    public static final int VIEW_TYPE_BANNER_LIST = 2;
    public static final int VIEW_TYPE_ACTIVITY = 3;
    public static final int VIEW_TYPE_COMMUNITY_LIST = 4;
    public static final int VIEW_TYPE_GOODS = 5;
    public static final int VIEW_TYPE_ARTICLE = 6;

    public EShopIndexAdapter(Context context) {
        super(context);
    }

    @Override
    public int getViewTypeCount() {
        return 8;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A missing or non-numeric CellViewType falls back to VIEW_TYPE_LIST. Any code outside 0
        // to 6 matches no branch, so convertView is returned exactly as it was passed in.
        int itemViewType = dataArray.optJSONObject(position).optInt(CELL_VIEW_TYPE_KEY, VIEW_TYPE_LIST);

        if (itemViewType == VIEW_TYPE_LIST) {
            // The passed convertView is replaced with a freshly built cell, and the cell object is
            // then read back from that view's tag.
            EShopMerchantsHorizonCell cell = new EShopMerchantsHorizonCell(context, 0);
            convertView = cell.getItemView();
            EShopMerchantsHorizonCell merchantsCell = (EShopMerchantsHorizonCell) convertView.getTag();
            JSONObject data = dataArray.optJSONObject(position);
            // When the entry is not a JSONObject, null is passed as the items.
            merchantsCell.bindMerchants(data != null ? data.optJSONArray(ITEMS_KEY) : null);
        }


        if (itemViewType == VIEW_TYPE_GRID) {
            EShopGoodsGridCell cell = new EShopGoodsGridCell(context, 0);
            convertView = cell.getItemView();
            EShopGoodsGridCell cellHolder = (EShopGoodsGridCell) convertView.getTag();
            JSONObject data = dataArray.optJSONObject(position);
            cellHolder.bindGoods(data != null ? data.optJSONArray(ITEMS_KEY) : null, VIEW_TYPE_GRID);
        }

        if (itemViewType == VIEW_TYPE_BANNER_LIST) {
            EShopGoodsGridCell cell = new EShopGoodsGridCell(context, 0);
            convertView = cell.getItemView();
            EShopGoodsGridCell cellHolder = (EShopGoodsGridCell) convertView.getTag();
            JSONObject data = dataArray.optJSONObject(position);
            cellHolder.bindGoods(data != null ? data.optJSONArray(ITEMS_KEY) : null, VIEW_TYPE_BANNER_LIST);

        }

        if (itemViewType == VIEW_TYPE_ARTICLE) {
            DailyArticleCell cell = new DailyArticleCell(context, 0);
            convertView = cell.getItemView();
            DailyArticleCell cellHolder = (DailyArticleCell) convertView.getTag();

            // The binder receives the whole array and this position rather than just the entry,
            // plus a new PositionHolder for each call.
            cellHolder.bindArticle(dataArray, position, new DailyArticleCell.PositionHolder());
            View dividerView = convertView.findViewById(R.id.top_more_divider);
            // The divider is shown for any entry that has the CATE_TITLE_TAG key, whatever its
            // value.
            dividerView.setVisibility(dataArray.optJSONObject(position).has("CATE_TITLE_TAG") ?
                    View.VISIBLE : View.GONE);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openItem(position, dataArray.optJSONObject(position));
                }
            });

            // "More" taps reach the same onItemClick used for row clicks, with (labelId,
            // pageCount) as arguments instead of (position, 0).
            cellHolder.setMoreListener(new DailyArticleCell.OnMoreClickListener() {
                @Override
                public void onMoreClick(int labelId, int pageCount) {
                    if (itemListener != null) {
                        itemListener.onItemClick(labelId, pageCount);
                    }
                }
            });

        }

        if (itemViewType == VIEW_TYPE_ACTIVITY) {
            // The activity row overrides the cell's title and more-button text, hides bg_view, and
            // switches the cell into its e-shop type before binding.
            CommunityGridCell cell = new CommunityGridCell(context, 0);
            convertView = cell.getItemView();
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(context.getString(R.string.community_related_activity));
            ((TextView) convertView.findViewById(R.id.btn_more)).setText(context.getResources().getString(R.string.community_more_ZH));
            convertView.findViewById(R.id.bg_view).setVisibility(View.GONE);

            CommunityGridCell cellHolder = (CommunityGridCell) convertView.getTag();
            cellHolder.setType(CommunityGridCell.TYPE_ESHOP);

            JSONObject data = dataArray.optJSONObject(position);
            cellHolder.bindItems(data != null ? data.optJSONArray(ITEMS_KEY) : null);
        }

        if (itemViewType == VIEW_TYPE_COMMUNITY_LIST) {
            CommunityHorizonCell cell = new CommunityHorizonCell(context, 0);
            convertView = cell.getItemView();
            CommunityHorizonCell cellHolder = (CommunityHorizonCell) convertView.getTag();
            // Unlike the other branches, this one does not check the entry for null before reading
            // its items.
            JSONArray items = dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY);
            cellHolder.bindGallery(items, CommunityHorizonCell.TYPE_RELATED_COURSE);
        }

        if (itemViewType == VIEW_TYPE_GOODS) {
            GoodsGridWidget cell = new GoodsGridWidget(context, 0);
            convertView = cell.getItemView();
            GoodsGridWidget gridCell = (GoodsGridWidget) convertView.getTag();
            TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            // The goods title is drawn in a dark colour at 20dp before its text is set.
            tvTitle.setTextColor(Color.parseColor("#282828"));
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            JSONObject data = dataArray.optJSONObject(position);
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(R.string.community_related_goods);
            convertView.findViewById(R.id.btn_more).setVisibility(View.VISIBLE);
            // The more button opens the goods list with the same title and isEShop set to true.
            convertView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, GoodsListActivity.class);
                    intent.putExtra("title", context.getString(R.string.community_related_goods));
                    intent.putExtra("isEShop", true);
                    context.startActivity(intent);
                }
            });
            gridCell.bindTopicGoods(data.optJSONArray(ITEMS_KEY));
            // bottom_more is hidden, so the top more button is the only way into the full list.
            convertView.findViewById(R.id.bottom_more).setVisibility(View.GONE);
        }

        return convertView;
    }

    private void openItem(int position, JSONObject data) {
        // the listener may handle the click itself
        if (itemListener != null) {
            // onItemClick is always called first with (position, 0). interceptClick then decides
            // whether the detail screen is skipped. With no listener set, the detail screen always
            // opens.
            itemListener.onItemClick(position, 0);
            if (itemListener.interceptClick(position, 0)) {
                return;
            }
        }

        // The detail intent carries the whole entry and its "id" read as a string.
        final Intent intent = DailyArticleDetailActivity.createIntent(context,
                data, data.optString("id"));

        context.startActivity(intent);
    }

    @Override
    public int getCount() {
        // A null dataArray counts as an empty list.
        return dataArray == null ? 0 : dataArray.length();
    }
}
