/*
 * Drives a mixed community feed. Each entry of the inherited items array chooses a cell kind
 * through its "CellViewType" value, and getView builds or reuses the matching widget and binds
 * that entry's nested array or fields to it. Unknown, missing or unsupported kinds fall back to an
 * article cell. Article rows open DailyArticleDetailActivity unless the inherited itemListener
 * intercepts the click, and the banner's bottom button opens GoodsListActivity. Two state objects
 * live as long as the adapter and are handed to every article binding and every category binding.
 */
package hk.calberio.kdg.community.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.merchants.GoodsListActivity;
import hk.calberio.kdg.community.widget.AuthorGalleryWidget;
import hk.calberio.kdg.community.widget.CommunityGridCell;
import hk.calberio.kdg.community.widget.CommunityHorizonCell;
import hk.calberio.kdg.community.widget.GoodsGridWidget;
import hk.calberio.kdg.community.widget.GrowthListCell;
import hk.calberio.kdg.community.widget.IndexMenuCell;
import hk.calberio.kdg.community.widget.SponsorCell;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.widget.daily.DailyArticleCell;
import hk.calberio.kdg.widget.daily.DailyTopicGalleryCell;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityAdapter extends BaseAdapter {

    /**
     * This key names the nested array that every cell kind except article and bottom logo binds;
     * some branches spell it out as "items" directly.
     */
    public static final String KEY_ITEMS = "items";

    /**
     * This is the integer in each entry that getItemViewType reads to choose the row kind.
     */
    public static final String KEY_CELL_VIEW_TYPE = "CellViewType"; //cell类型
    public static final String KEY_ITEMS_TITLE = "items_title";  //标题
    public static final String KEY_AREA_CODE = "areaCode";       //地區代號

    /**
     * The kind ids run from 0 to 11. Ids 1 and 5 have no cell of their own and are treated as
     * TYPE_ARTICLE.
     */
    public static final int TYPE_ARTICLE = 0;

    public static final int TYPE_AUTHOR = 2;     //社區新人
    public static final int TYPE_ACTIVITY = 3;   //活動

    public static final int TYPE_CATEGORY = 4;   //　分類

    public static final int TYPE_RESERVED_5 = 5;

    public static final int TYPE_BANNER = 6;

    public static final int TYPE_CLASS = 7;      //課程

    public static final int TYPE_BOTTOM_LOGO = 8;
    public static final int TYPE_MERCHANT = 9;
    public static final int TYPE_GRID = 10;
    public static final int TYPE_LIST = 11;
    /**
     * A single instance each is passed to every article row and every category row binding, so all
     * rows of that kind share it.
     */
    private DailyArticleCell.PositionHolder articleViewState = new DailyArticleCell.PositionHolder();
    private DailyTopicGalleryCell.TopicGalleryData recommendState = new DailyTopicGalleryCell.TopicGalleryData();

    public CommunityAdapter(Context context) {
        super(context);
    }

    /**
     * The listener is notified first and is then asked interceptClick with the same (position, 0).
     * The detail screen opens only if there is no listener or it answers false.
     */
    private void openDetail(int position, JSONObject item) {
        if (itemListener != null) {
            itemListener.onItemClick(position, 0);
            if (itemListener.interceptClick(position, 0)) return;
        }
        Intent intent = DailyArticleDetailActivity.createIntent(context, item, item.optString("id"));
        context.startActivity(intent);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public int getViewTypeCount() {
        // A count of 12 covers every id from 0 to 11 that getItemViewType can return. The list
        // keeps a separate recycle pool per kind, so a convertView passed in was built for the
        // same kind.
        return 12;
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null && items.length() > 0) {
            JSONObject item = items.optJSONObject(position);
            if (item == null) return TYPE_ARTICLE;
            else {
                if (!item.has(KEY_CELL_VIEW_TYPE)) return TYPE_ARTICLE;
                int type = item.optInt(KEY_CELL_VIEW_TYPE);
                // Worked example: a value of 7 gives TYPE_CLASS; 1, 5, 12 or -1 give TYPE_ARTICLE.
                // A present but non-numeric value reads as 0 through optInt, which is also an
                // article.
                if (type < TYPE_ARTICLE || type > TYPE_LIST || type == 1 || type == TYPE_RESERVED_5) return TYPE_ARTICLE;
                return type;
            }
        }

        return TYPE_ARTICLE;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every value getItemViewType can return has exactly one branch below, and each branch
        // builds its widget only when convertView is null, then rebinds it.
        int itemType = getItemViewType(position);

        if (itemType == TYPE_ARTICLE) {
            if (convertView == null) {
                DailyArticleCell articleCell = new DailyArticleCell(context, 0);
                convertView = articleCell.getItemView();
            }
            // The cell's item view carries the cell itself as its tag, so new and recycled views
            // both reach their binder this way.
            DailyArticleCell holder = (DailyArticleCell) convertView.getTag();
            holder.bindArticle(items, position, articleViewState);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    openDetail(position, items.optJSONObject(position));
                }
            });
            // The "more" action forwards (group, pos) to itemListener when one is set and opens no
            // screen itself.
            holder.setMoreListener(new DailyArticleCell.OnMoreClickListener() {
                @Override
                public void onMoreClick(int group, int pos) {
                    if (itemListener != null) itemListener.onItemClick(group, pos);

                }
            });
            // INVISIBLE hides the first row's divider while keeping its space, so row heights stay
            // the same.
            convertView.findViewById(R.id.top_divider).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        }

        if (itemType == TYPE_AUTHOR) {
            // 我們新人
            if (convertView == null) {
                convertView = new AuthorGalleryWidget(context, 0).getItemView();
            }
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(context.getResources().getString(R.string.community_new_author));
            AuthorGalleryWidget holder = (AuthorGalleryWidget) convertView.getTag();
            JSONObject object = items.optJSONObject(position);
            // A missing entry passes null to the binder instead of failing here.
            holder.bindAuthors(object != null ? object.optJSONArray("items") : null, position);
        }

        if (itemType == TYPE_ACTIVITY) {
            // 新活動
            if (convertView == null) {
                convertView = new CommunityGridCell(context, 0).getItemView();
            }
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(context.getString(R.string.community_activity_new));
            ((TextView) convertView.findViewById(R.id.btn_more)).setText(context.getResources().getString(R.string.community_recommend_more));
            convertView.findViewById(R.id.bg_view).setVisibility(View.GONE);
            CommunityGridCell holder = (CommunityGridCell) convertView.getTag();
            // The cell type and the area code are applied on every bind. When the entry is
            // missing, the recycled cell keeps its previous area code and is given a null array.
            holder.setType(CommunityGridCell.TYPE_NEW_ACTIVITY);
            JSONArray items_items = null;
            JSONObject object = items.optJSONObject(position);
            if (object != null) {
                items_items = object.optJSONArray(KEY_ITEMS);
                holder.setCategoryId(object.optString(KEY_AREA_CODE));
            }
            holder.bindItems(items_items);
        }

        if (itemType == TYPE_CATEGORY) {
            // 推薦分類
            if (convertView == null) {
                DailyTopicGalleryCell galleryWidget = new DailyTopicGalleryCell(context, 0);
                convertView = galleryWidget.getItemView();
            }
            DailyTopicGalleryCell holder = (DailyTopicGalleryCell) convertView.getTag();
            JSONObject object = items.optJSONObject(position);
            holder.bindGallery(object != null ? object.optJSONArray(KEY_ITEMS) : null, position, recommendState);
        }

        if (itemType == TYPE_BOTTOM_LOGO) {
            if (convertView == null) {
                // The logo is chosen by locale only when the view is inflated. Nothing from the
                // entry is bound, so recycled logo rows keep their image.
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_community_bottom_logo, null);
                ImageView logoImg = (ImageView) convertView.findViewById(R.id.logo_img);
                if (UserSession.isChineseLocale(context)) {
                    logoImg.setImageResource(R.drawable.icon_bottom_logo);
                } else {
                    logoImg.setImageResource(R.drawable.icon_bottom_logo_en);
                }
            }
        }

        if (itemType == TYPE_BANNER) {
            if (convertView == null) {
                convertView = new GoodsGridWidget(context, 0).getItemView();
            }

            GoodsGridWidget holder = (GoodsGridWidget) convertView.getTag();

            TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            // The title color and size are applied on every bind, overriding the values the goods
            // grid widget's layout sets.
            tvTitle.setTextColor(Color.parseColor("#282828"));
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

            final JSONObject object = items.optJSONObject(position);

            ((TextView) convertView.findViewById(R.id.tv_title)).setText(object.optString(KEY_ITEMS_TITLE));

            // The listener is set again on each bind, so the opened list gets the current entry's
            // title together with isRecommend true.
            convertView.findViewById(R.id.bottom_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, GoodsListActivity.class);
                    intent.putExtra("title", object.optString(KEY_ITEMS_TITLE));
                    intent.putExtra("isRecommend", true);
                    context.startActivity(intent);
                }
            });

            holder.bindTopicGoods(object.optJSONArray(KEY_ITEMS));
        }

        if (itemType == TYPE_CLASS) {
            if (convertView == null) {
                convertView = new CommunityHorizonCell(context, 0).getItemView();
            }

            final JSONObject object = items.optJSONObject(position);
            CommunityHorizonCell holder = (CommunityHorizonCell) convertView.getTag();
            // The area code and the fixed TYPE_NEW_COURSE are set together with the entry's items
            // on each bind.
            holder.setCategoryId(object.optString(KEY_AREA_CODE));
            holder.bindGallery(object.optJSONArray(KEY_ITEMS), CommunityHorizonCell.TYPE_NEW_COURSE);
        }

        if (itemType == TYPE_MERCHANT) {// SponsorCell
            if (convertView == null) {
                convertView = new SponsorCell(context, 0).getItemView();
            }

            SponsorCell holder = (SponsorCell) convertView.getTag();
            holder.bindSponsors(items.optJSONObject(position).optJSONArray(KEY_ITEMS));
        }
        if (itemType == TYPE_GRID) {
            if (convertView == null) {
                convertView = new GrowthListCell(context, 0).getItemView();
            }

            GrowthListCell holder = (GrowthListCell) convertView.getTag();
            // The growth cell receives both the whole entry and its "items" array.
            holder.bindGrowthItems(items.optJSONObject(position), items.optJSONObject(position).optJSONArray("items"));
        }
        if (itemType == TYPE_LIST) {
            if (convertView == null) {
                convertView = new IndexMenuCell(context, 0).getItemView();
            }

            IndexMenuCell holder = (IndexMenuCell) convertView.getTag();
            holder.bindIndexMenu(items.optJSONObject(position).optJSONArray("items"));
        }
        // For every kind, the same view that was created or recycled above is returned after
        // binding.
        return convertView;
    }

}
