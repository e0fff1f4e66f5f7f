/*
 * Turns a JSON array of cells into list rows for a growth detail screen, picking one of three cell
 * layouts from each cell's stored view type. getItemViewType reads the CellViewType value, and
 * getView uses it to build or reuse a row: types 1 to 5 show one article card, 6 and 7 a titled
 * card strip, and 8 a goods strip. Rows of types 6 to 8 read an items array and a set of tag ids
 * from the same cell, and show a more link that opens the full list with those ids. The array and
 * context come from the inherited BaseAdapter state.
 */
package hk.calberio.kdg.community.growth;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.community.growth.weight.ActivityClassCardAdapter;
import hk.calberio.kdg.community.growth.weight.ArticleCardAdapter;
import hk.calberio.kdg.community.growth.weight.GrowthGoodsCell;
import hk.calberio.kdg.community.merchants.GoodsListActivity;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrowthDetailAdapter extends BaseAdapter {

    /**
     * View type values stored under CELL_VIEW_TYPE_KEY in each cell; 1 to 5 share the article
     * card, 6 and 7 differ only in the list category their more link opens, and 8 is the goods
     * strip.
     */
    public static final int VIEW_TYPE_1 = 1;
    public static final int VIEW_TYPE_2 = 2;
    public static final int VIEW_TYPE_3 = 3;
    public static final int VIEW_TYPE_4 = 4;
    public static final int VIEW_TYPE_5 = 5;
    public static final int VIEW_TYPE_6 = 6;
    public static final int VIEW_TYPE_7 = 7;
    public static final int VIEW_TYPE_8 = 8;
    public static final String CELL_VIEW_TYPE_KEY = "CellViewType";
    public static final String ITEMS_KEY = "items";
    public static final String CATE_TITLE_TAG_KEY = "CATE_TITLE_TAG";

    public GrowthDetailAdapter(Context context) {
        super(context);
    }

    /**
     * ListView expects every view type to lie between 0 and count-1, so 9 covers the values 1 to 8
     * used here plus 0.
     */
    @Override
    public int getViewTypeCount() {
        return 9;
    }

    @Override
    public int getItemViewType(int position) {
        // With no data, no object at the position or no CellViewType key, the row falls back to
        // type 1; a stored value is returned as is, so it must lie within 0 to 8.
        if (dataArray != null && dataArray.length() > 0) {
            JSONObject jsonObject = dataArray.optJSONObject(position);
            if (jsonObject == null) {
                return 1;
            }

            if (jsonObject.has(CELL_VIEW_TYPE_KEY)) {
                return  jsonObject.optInt(CELL_VIEW_TYPE_KEY);
            }
        }

        return 1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        if (
                viewType == VIEW_TYPE_1 ||
                        viewType == VIEW_TYPE_2 ||
                        viewType == VIEW_TYPE_3 ||
                        viewType == VIEW_TYPE_4 ||
                        viewType == VIEW_TYPE_5) {
            // ListView only passes back a convertView of the same view type, so a recycled row
            // already carries the matching card; a new card is built only when none is given.
            if (convertView == null) {
                convertView = new ArticleCardAdapter(context, 0).getItemView();
            }
            // The card's root view holds its own holder as its tag, so this cast recovers the
            // object that owns the child views.
            ArticleCardAdapter holder = (ArticleCardAdapter)convertView.getTag();
            holder.bindArticle(dataArray.optJSONObject(position));
        }

        if (viewType == VIEW_TYPE_6) {
            if (convertView == null) {
                convertView = new ActivityClassCardAdapter(context, 0).getItemView();
            }

            ActivityClassCardAdapter holder = (ActivityClassCardAdapter)convertView.getTag();
            holder.setTitle(dataArray.optJSONObject(position).optString(CATE_TITLE_TAG_KEY));
            holder.bindCards(dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY));

            TextView more_tv = convertView.findViewById(R.id.more_tv);
            // The more link appears from 8 items up: an items array of 8 shows it, one of 7 hides
            // it.
            if (dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY).length() >= 8) {
                more_tv.setVisibility(View.VISIBLE);
            } else {
                more_tv.setVisibility(View.GONE);
            }
            // The listener is set again on every bind because a recycled row would otherwise still
            // open the list of the cell it showed before; it looks up the cell by position when
            // clicked.
            more_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the activity list with the cell's title and tag ids; the only
                    // differences from the type 7 call are Growth_Activity and the final "4".
                    Intent intent = ActivityListActivity.newIntentWithTags(
                            context,
                            dataArray.optJSONObject(position).optString(CATE_TITLE_TAG_KEY),
                            ActivityListActivity.CateType.Growth_Activity,
                            dataArray.optJSONObject(position).optString("tagClassGroupId"),
                            dataArray.optJSONObject(position).optString("tagClassId"),
                            dataArray.optJSONObject(position).optString("levelId"),
                            dataArray.optJSONObject(position).optString("tagDirectoryId"),
                            "4");
                    context.startActivity(intent);
                }
            });
        }

        if (viewType == VIEW_TYPE_7) {
            if (convertView == null) {
                convertView = new ActivityClassCardAdapter(context, 0).getItemView();
            }

            ActivityClassCardAdapter holder = (ActivityClassCardAdapter)convertView.getTag();
            holder.setTitle(dataArray.optJSONObject(position).optString(CATE_TITLE_TAG_KEY));
            holder.bindCards(dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY));

            TextView more_tv = convertView.findViewById(R.id.more_tv);
            if (dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY).length() >= 8) {
                more_tv.setVisibility(View.VISIBLE);
            } else {
                more_tv.setVisibility(View.GONE);
            }
            more_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same call as for type 6 but with Growth_Class and "5".
                    Intent intent = ActivityListActivity.newIntentWithTags(
                            context,
                            dataArray.optJSONObject(position).optString(CATE_TITLE_TAG_KEY),
                            ActivityListActivity.CateType.Growth_Class,
                            dataArray.optJSONObject(position).optString("tagClassGroupId"),
                            dataArray.optJSONObject(position).optString("tagClassId"),
                            dataArray.optJSONObject(position).optString("levelId"),
                            dataArray.optJSONObject(position).optString("tagDirectoryId"),
                            "5");
                    context.startActivity(intent);
                }
            });
        }

        if (viewType == VIEW_TYPE_8) {
            if (convertView == null) {
                convertView = new GrowthGoodsCell(context, 0).getItemView();
            }

            // Goods rows bind only the items array; unlike types 6 and 7 they set no title on the
            // card.
            GrowthGoodsCell holder = (GrowthGoodsCell)convertView.getTag();
            holder.bindGoods(dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY));
            TextView more_tv = convertView.findViewById(R.id.more_tv);
            if (dataArray.optJSONObject(position).optJSONArray(ITEMS_KEY).length() >= 8) {
                more_tv.setVisibility(View.VISIBLE);
            } else {
                more_tv.setVisibility(View.GONE);
            }
            more_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The goods list takes its inputs as plain extras: isGrowth set to true, the
                    // cell's title, and the same four tag ids the other strips pass.
                    Intent intent = new Intent(context, GoodsListActivity.class);
                    intent.putExtra("isGrowth", true);
                    intent.putExtra("title", dataArray.optJSONObject(position).optString(CATE_TITLE_TAG_KEY));
                    intent.putExtra("tagClassGroupId", dataArray.optJSONObject(position).optString("tagClassGroupId"));
                    intent.putExtra("tagClassId", dataArray.optJSONObject(position).optString("tagClassId"));
                    intent.putExtra("levelId", dataArray.optJSONObject(position).optString("levelId"));
                    intent.putExtra("tagDirectoryId", dataArray.optJSONObject(position).optString("tagDirectoryId"));
                    context.startActivity(intent);
                }
            });
        }

        return convertView;
    }



}
