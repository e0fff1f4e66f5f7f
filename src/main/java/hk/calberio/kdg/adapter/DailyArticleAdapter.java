/*
 * Builds every daily-article row from a recycled DailyArticleCell, whatever CellViewType the item
 * carries. Each bind passes the shared articleState, whose position setHighlightIndex sets, and
 * loadMoreEnabled, which decides whether the cell shows the author. Row clicks go through
 * openDetail, which reports to clickListener and opens the article page unless the listener
 * intercepts. Clicks on the more button only reach clickListener.
 */
package hk.calberio.kdg.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import hk.calberio.kdg.R;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.widget.daily.DailyArticleCell;
import hk.calberio.kdg.widget.daily.DailyTopicGalleryCell;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONObject;

/**
 * Lists daily articles. The type constants are read from CELL_VIEW_TYPE_KEY, but every row is
 * built as a TYPE_ARTICLE row.
 */
public class DailyArticleAdapter extends BaseAdapter {
    public static final String CELL_VIEW_TYPE_KEY = "CellViewType";
    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_SECTION = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_QUOTE = 4;
    public static final int TYPE_LINK = 6;
    public static final int TYPE_POLL = 7;
    public static final int TYPE_AD = 8;

    public static final String ITEMS_KEY = "items";
    private DailyTopicGalleryCell.TopicGalleryData listener;

    public boolean loadMoreEnabled = false;

    private DailyArticleCell.PositionHolder articleState = new DailyArticleCell.PositionHolder();

    public DailyArticleAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public int getViewTypeCount() {
        // The largest id is TYPE_AD (8), so 9 types cover ids 0 to 8, keeping each id below the
        // count as ListView requires.
        return TYPE_AD + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null || items.length() <= 0) {
            return TYPE_ARTICLE;
        }
        JSONObject obj = items.optJSONObject(position);
        if (obj == null) {
            return TYPE_ARTICLE;
        }
        // A stored value is returned as it is, and a missing key gives TYPE_ARTICLE.
        if (obj.has(CELL_VIEW_TYPE_KEY)) {
            return obj.optInt(CELL_VIEW_TYPE_KEY);
        }
        return TYPE_ARTICLE;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_ARTICLE:
            default:
                // Reusing convertView works because every type is built from the same article
                // cell. Listeners are set again on each bind, so they capture the current
                // position.
                if (convertView == null) {
                    convertView = new DailyArticleCell(context, 0).getItemView();
                }
                DailyArticleCell holder = (DailyArticleCell) convertView.getTag();
                // This flag decides whether the cell shows the author. It is applied on every
                // bind, so a change reaches rows as they are rebound.
                holder.setShowAuthor(loadMoreEnabled);
                holder.bindArticle(items, position, articleState);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDetail(position, items.optJSONObject(position));
                    }
                });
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
        }

        return convertView;
    }

    /**
     * Only updates the shared holder, and no refresh is requested here, so rows pick up the new
     * position when they are next bound.
     */
    public void setHighlightIndex(int position) {
        articleState.position = position;
    }

    public void setItemClickListener(DailyTopicGalleryCell.TopicGalleryData data) {
        listener = data;
    }

    public void setLoadMoreEnabled(boolean enable) {
        loadMoreEnabled = enable;
    }

    /**
     * Reports the tap with state 0, then asks interceptClick. A true answer stops here; otherwise
     * the article page opens with the item and its id. Without a listener, the page opens
     * directly.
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
