/*
 * Renders a mixed list of community sections from a JSON array, one row per object, with the row
 * layout chosen by the object's integer CellViewType. getItemViewType maps each position to a
 * type. getView switches on that type to one of several cell classes, reads the cell instance back
 * from the row view's tag, binds the object's items to it, and wires click handlers that open list
 * or detail screens. Several types share a cell class and differ only in gallery kind, intent
 * extras or which parts are hidden. The data array and context are inherited from the base
 * adapter.
 */
package hk.calberio.kdg.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.community.merchants.GoodsListActivity;
import hk.calberio.kdg.community.widget.ActivityItemCell;
import hk.calberio.kdg.community.widget.CommunityHorizonCell;
import hk.calberio.kdg.community.widget.CommunityGoodsGrid;
import hk.calberio.kdg.community.widget.GoodsGridWidget;
import hk.calberio.kdg.community.widget.MerchantGalleryCell;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.widget.daily.DailyArticleCell;
import hk.beldelix.widget.BaseAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityServiceAdapter extends BaseAdapter {

    /**
     * Key of the integer in each item that selects its row layout; an item without it gets
     * VIEW_TYPE_0.
     */
    public static final String CELL_VIEW_TYPE_KEY = "CellViewType";

    public static final String ITEMS_KEY = "items";
    public static final String ITEMS_TITLE_KEY = "items_title";
    public static final String AREA_CODE_KEY = "areaCode";
    public static final String CHANNEL_ID_KEY = "channelId";

    /**
     * Only 0 to 21 are usable types, because getViewTypeCount reports 22 and the list view needs
     * every type below that count; 7 and 19 have no case in getView and fall to the default
     * branch.
     */
    public static final int VIEW_TYPE_1 = 1;
    public static final int VIEW_TYPE_2 = 2;
    public static final int VIEW_TYPE_3 = 3;
    public static final int VIEW_TYPE_4 = 4;
    public static final int VIEW_TYPE_5 = 5;
    public static final int VIEW_TYPE_6 = 6;
    public static final int VIEW_TYPE_7 = 7;
    public static final int VIEW_TYPE_8 = 8;
    public static final int VIEW_TYPE_9 = 9;
    public static final int VIEW_TYPE_10 = 10;
    public static final int VIEW_TYPE_11 = 11;
    public static final int VIEW_TYPE_12 = 12;
    public static final int VIEW_TYPE_13 = 13;
    public static final int VIEW_TYPE_14 = 14;
    public static final int VIEW_TYPE_15 = 15;
    public static final int VIEW_TYPE_16 = 16;
    public static final int VIEW_TYPE_17 = 17;
    public static final int VIEW_TYPE_18 = 18;
    public static final int VIEW_TYPE_19 = 19;
    public static final int VIEW_TYPE_20 = 20;
    public static final int VIEW_TYPE_21 = 21;

    /**
     * Blank row, used when an item is missing or carries no type.
     */
    public static final int VIEW_TYPE_0 = 0;

    /**
     * Receives more-button clicks from article rows (type 12); while null, such clicks are
     * dropped.
     */
    private DailyArticleCell.OnMoreClickListener moreListener;

    public CommunityServiceAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.length();
    }

    @Override
    public int getViewTypeCount() {
        // Must stay one above the largest CellViewType value so that recycled views are kept apart
        // per type.
        return 22;
    }

    // The cell type is read from each item's "CellViewType" field; missing items fall back to an empty cell.
    @Override
    public int getItemViewType(int position) {
        if (data != null && data.length() > 0) {
            JSONObject jobj = data.optJSONObject(position);
            // optJSONObject gives null for a position out of range or an entry that is not an
            // object, and such entries render as blank rows.
            if (jobj == null) return VIEW_TYPE_0;
            else {
                // For example {"CellViewType":12} gives 12, and an object without the key gives 0.
                return jobj.has(CELL_VIEW_TYPE_KEY) ? jobj.optInt(CELL_VIEW_TYPE_KEY) : VIEW_TYPE_0;
            }
        } else {
            return VIEW_TYPE_0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any non-zero type was read from jobj, so jobj is non-null in every case below except 0
        // and default. The list view only hands back a convertView built for this same type, so
        // the getTag casts match.
        final int viewType = getItemViewType(position);
        View convert = convertView;
        JSONObject jobj = data.optJSONObject(position);


        switch (viewType) {
            case VIEW_TYPE_0:
            {
                // Blank rows ignore convertView and always allocate a fresh empty view.
                convert = new View(context);
                break;
            }
            case VIEW_TYPE_1:
            case VIEW_TYPE_4:
            case VIEW_TYPE_13:
            case VIEW_TYPE_14: {
                // A cell is built only when nothing is recycled; the cast below requires the
                // view's tag to be that cell instance.
                if (convertView == null) {
                    convert = new CommunityHorizonCell(context, 0).getItemView();
                }
                final CommunityHorizonCell holder = (CommunityHorizonCell) convert.getTag();

                // Binding runs on every call, recycled or not, so nothing from the previously
                // shown item survives.
                holder.setCategoryId(jobj.optString(AREA_CODE_KEY));
                // Gallery type per view type: 1 gives class recommend (6), 4 gives 1, 13 gives 2, and 14 gives 3.
                int galleryType;
                if (viewType == VIEW_TYPE_1) galleryType = CommunityHorizonCell.TYPE_CLASS_RECOMMEND;
                else if (viewType == VIEW_TYPE_4) galleryType = CommunityHorizonCell.TYPE_ACTIVITY_RECOMMEND;
                else if (viewType == VIEW_TYPE_13) galleryType = CommunityHorizonCell.TYPE_HOT_ACTIVITY;
                else galleryType = CommunityHorizonCell.TYPE_HOT_CLASS;

                holder.bindGallery(jobj.optJSONArray(ITEMS_KEY), galleryType);

                break;
            }

            case VIEW_TYPE_2:
            case VIEW_TYPE_9:
            case VIEW_TYPE_20:
            case VIEW_TYPE_15: {
                if (convertView == null) {
                    convert = new GoodsGridWidget(context, 0).getItemView();
                }

                final GoodsGridWidget holder = (GoodsGridWidget) convert.getTag();

                ((TextView) convert.findViewById(R.id.tv_title)).setText(jobj.optString(ITEMS_TITLE_KEY));
                // The listener is replaced on each bind so it captures this row's jobj and
                // viewType, not those of the row the view was recycled from.
                convert.findViewById(R.id.bottom_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, GoodsListActivity.class);
                        intent.putExtra("title", jobj.optString(ITEMS_TITLE_KEY));
                        int type = viewType;
                        // Type 15 opens the list sorted new, type 2 marks it as recommended, and 9
                        // and 20 sort hot; only 20 also passes the item's channel_id, under the
                        // extra key cancel_id.
                        if (type == VIEW_TYPE_15) {
                            intent.putExtra("sort", "new");
                        } else {
                            if (type == VIEW_TYPE_2) {
                                intent.putExtra("isRecommend", true);
                            } else {
                                intent.putExtra("sort", "hot");
                                if (viewType == VIEW_TYPE_20) {
                                    String id = jobj.optString("channel_id");
                                    intent.putExtra("cancel_id", id);
                                }
                            }
                        }
                        context.startActivity(intent);
                    }
                });

                holder.bindTopicGoods(jobj.optJSONArray(ITEMS_KEY));
                // These views stay hidden without being reset, because a type-15 view is only ever
                // recycled into another type-15 row.
                if (viewType == VIEW_TYPE_15) {
                    convert.findViewById(R.id.bottom_more).setVisibility(View.GONE);
                    convert.findViewById(R.id.bg_view).setVisibility(View.GONE);
                    convert.findViewById(R.id.divider).setVisibility(View.GONE);
                }
                break;
            }
            case VIEW_TYPE_3:
            case VIEW_TYPE_5:
            case VIEW_TYPE_11:
            case VIEW_TYPE_16:
            case VIEW_TYPE_17:
            case VIEW_TYPE_18:
            case VIEW_TYPE_21: {
                if (convertView == null) {
                    convert = new ActivityItemCell(context, R.layout.listcell_activity_item).getItemView();
                }

                final ActivityItemCell holder = (ActivityItemCell) convert.getTag();
                holder.setType(viewType);
                // The cell receives the whole array and the position rather than the single
                // object.
                holder.bind(data, position);
                convert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is looked up again at click time through the captured position,
                        // and its id, whole object and type are passed on.
                        Intent intent = ActivityClassDetailActivity.createIntent(context, data.optJSONObject(position).optString("id"), data.optJSONObject(position), data.optJSONObject(position).optInt("type"));
                        context.startActivity(intent);
                    }
                });

                break;
            }
            case VIEW_TYPE_6:
            case VIEW_TYPE_10: {
                if (convertView == null) {
                    convert = new MerchantGalleryCell(context, 0).getItemView();
                }

                final MerchantGalleryCell holder = (MerchantGalleryCell) convert.getTag();
                final String title = jobj.optString(ITEMS_TITLE_KEY);
                ((TextView) convert.findViewById(R.id.tv_title)).setText(title);
                // Type 6 titles the merchant list with a fixed string resource, while type 10
                // reuses the section's own title.
                final String listTitle = viewType == VIEW_TYPE_6 ? context.getString(R.string.eshop_merchant_list) : title;

                convert.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = ActivityListActivity.newIntent(context, listTitle, ActivityListActivity.CateType.Merchants);
                        context.startActivity(intent);
                    }
                });
                holder.bindMerchants(jobj.optJSONArray(ITEMS_KEY));

                break;
            }
            case VIEW_TYPE_8: {
                // This row takes nothing from its JSON item; it shows four fixed entries whose
                // titles and icons pair by index: popular with hot, new with new, shop with store,
                // and type with classify.
                ArrayList<String> titles = new ArrayList<String>();
                ArrayList<Integer> images = new ArrayList<Integer>();
                titles.add(context.getString(R.string.plaza_item_popular));
                titles.add(context.getString(R.string.plaza_item_new));
                titles.add(context.getString(R.string.plaza_item_shop));
                titles.add(context.getString(R.string.plaza_item_type));
                images.add(R.drawable.icon_goods_hot);
                images.add(R.drawable.icon_goods_new);
                images.add(R.drawable.icon_goods_store);
                images.add(R.drawable.icon_goods_classify);
                if (convertView == null) {
                    convert = new CommunityGoodsGrid(context, 0).getItemView();
                }
                CommunityGoodsGrid goodsGrid = (CommunityGoodsGrid) convert.getTag();
                goodsGrid.bindGoods(titles, images);
                break;
            }
            case VIEW_TYPE_12: {
                if (convertView == null) {
                    convert = new DailyArticleCell(context, 0).getItemView();
                }

                final DailyArticleCell holder = (DailyArticleCell) convert.getTag();
                // A new PositionHolder is passed on every bind.
                holder.bindArticle(data, position, new DailyArticleCell.PositionHolder());


                convert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(DailyArticleDetailActivity.createIntent(context, data.optJSONObject(position), data.optJSONObject(position).optString("id")));
                    }
                });

                // moreListener is read at click time, so a listener set after binding is still
                // used.
                holder.setMoreListener(new DailyArticleCell.OnMoreClickListener() {
                    @Override
                    public void onMoreClick(int id, int position) {
                        if (moreListener != null) {
                            moreListener.onMoreClick(id, position);
                        }
                    }
                });

                // The first row hides its top divider but keeps its space, because INVISIBLE is
                // used rather than GONE.
                convert.findViewById(R.id.top_divider).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                break;
            }
            default:
                // Types 7, 19 and any other value land here; a recycled view is returned unchanged
                // and nothing is bound to it.
                if (convert == null) {
                    convert = new View(context);
                }
                break;
        }

        return convert;
    }

}
