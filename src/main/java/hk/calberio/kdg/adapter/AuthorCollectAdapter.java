/*
 * Turns an item array into author-collection cards, each row either a daily-article card or an
 * activity card chosen by the CellViewType value stored on the item. getView builds a fresh cell
 * on every call and restyles it with a larger dark title, a more label and a 0.5dp divider before
 * binding the item. Tapping an article card goes through openDetail, which tells clickListener
 * first and may be stopped by it. Tapping an activity card opens the activity detail page, and all
 * article cards share one PositionHolder.
 */
package hk.calberio.kdg.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.widget.ActivityItemCell;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.widget.daily.DailyArticleCell;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONObject;

public class AuthorCollectAdapter extends BaseAdapter {

    /**
     * Items without this key, or with an unknown value, are drawn as daily cards.
     */
    public static final String CELL_VIEW_TYPE_KEY = "CellViewType";
    public static final int TYPE_DAILY_CARD = 10;
    public static final int TYPE_ACTIVITY_CARD = 20;
    public static final int TYPE_ACTIVITY_CARD_ALT = 30;

    public static final String ITEMS_KEY = "items";

    /**
     * Passed to every article bind, so all article cards read the same shared state.
     */
    private DailyArticleCell.PositionHolder articleState = new DailyArticleCell.PositionHolder();

    public AuthorCollectAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null || items.length() <= 0) {
            return TYPE_DAILY_CARD;
        }
        JSONObject obj = items.optJSONObject(position);
        if (obj == null) {
            return TYPE_DAILY_CARD;
        }
        if (obj.has(CELL_VIEW_TYPE_KEY)) {
            return obj.optInt(CELL_VIEW_TYPE_KEY);
        }
        return TYPE_DAILY_CARD;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is not reused: each call inflates a new cell, so nothing from a previous row
        // carries over.
        int viewType = getItemViewType(position);
        switch (viewType) {
            default:
            case TYPE_DAILY_CARD:
                convertView = new DailyArticleCell(context, 0).getItemView();
                ((TextView) convertView.findViewById(R.id.tv_article_cate_title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                ((TextView) convertView.findViewById(R.id.tv_article_cate_title)).setTextColor(Color.parseColor("#282828"));
                ((TextView) convertView.findViewById(R.id.tv_article_cate_title)).setBackgroundResource(R.drawable.daily_click_bg);
                ((TextView) convertView.findViewById(R.id.tv_more)).setBackgroundResource(R.drawable.daily_click_bg);
                ((TextView) convertView.findViewById(R.id.tv_more)).setText("更多");
                // -1 is MATCH_PARENT, giving a full-width divider 0.5dp tall.
                convertView.findViewById(R.id.bottom_more_divider).setLayoutParams(new LinearLayout.LayoutParams(-1, DensityUtils.dp2px(context, 0.5F)));
                DailyArticleCell holder = (DailyArticleCell) convertView.getTag();
                holder.bindArticle(items, position, articleState);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is read again from items at this row's position when the click
                        // happens.
                        openDetail(position, items.optJSONObject(position));
                    }
                });
                // A more-button click is forwarded to clickListener with the state the cell
                // reports.
                holder.setMoreListener(new DailyArticleCell.OnMoreClickListener() {
                    @Override
                    public void onMoreClick(int position, int state) {
                        if (clickListener != null) {
                            clickListener.onItemClick(position, state);
                        }
                    }
                });
                // The first row hides its top divider, so the list does not begin with a line.
                convertView.findViewById(R.id.top_divider).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                break;
            // Both activity types share one cell, and setType passes the actual type on so the
            // cell can tell them apart.
            case TYPE_ACTIVITY_CARD_ALT:
            case TYPE_ACTIVITY_CARD:
                convertView = new ActivityItemCell(context, 0).getItemView();
                ((TextView) convertView.findViewById(R.id.tv_activity_header_title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                ((TextView) convertView.findViewById(R.id.tv_activity_header_title)).setTextColor(Color.parseColor("#282828"));
                ((TextView) convertView.findViewById(R.id.btn_more_article)).setText("更多");
                convertView.findViewById(R.id.bg_view).setBackgroundColor(Color.parseColor("#e5e5e5"));
                convertView.findViewById(R.id.bg_view).setLayoutParams(new LinearLayout.LayoutParams(-1, DensityUtils.dp2px(context, 0.5F)));
                ActivityItemCell act = (ActivityItemCell) convertView.getTag();
                act.setType(viewType);
                act.bind(items, position);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The detail page gets the item's id, the whole object and the item's own
                        // type field, all read at click time.
                        Intent intent = ActivityClassDetailActivity.createIntent(context, items.optJSONObject(position).optString("id")
                                , items.optJSONObject(position), items.optJSONObject(position).optInt("type"));
                        context.startActivity(intent);
                    }
                });
        }

        // A type other than 10, 20 or 30 is drawn as a daily card.
        return convertView;
    }

    /**
     * onItemClick is reported with state 0 before interceptClick is asked, and only a true answer
     * keeps the detail page closed. With no listener, the page opens straight away.
     */
    private void openDetail(int position, JSONObject obj) {
        // The listener may consume the click before the detail page is opened
        if (clickListener != null) {
            clickListener.onItemClick(position, 0);
            if (clickListener.interceptClick(position, 0)) {
                return;
            }
        }
        Intent intent = DailyArticleDetailActivity.createIntent(context, obj, obj.optString("id"));
        context.startActivity(intent);
    }
}
