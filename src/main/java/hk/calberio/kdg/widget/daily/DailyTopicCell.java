/*
 * Binds one topic object from a JSON array into a fixed topic row: section header, top more label,
 * bottom more button with its borders, thumbnail, title, summary, head image and class tag. The
 * CATE_* keys are checked by presence, while "line" is checked by boolean value. The bottom more
 * button acts only for tag id 3, where it opens the followed-topic list. Each branch sets both the
 * visible and the gone state, so recycled rows do not keep the previous item's layout.
 */
package hk.calberio.kdg.widget.daily;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyTopicListActivity;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class DailyTopicCell extends ViewHolder {

    /**
     * Same item keys as the article cell: the header title, the int tag id, and presence flags for
     * the bottom and top more controls.
     */
    public static final String TITLE_TAG_KEY = "CATE_TITLE_TAG";
    public static final String TITLE_TAG_ID_KEY = "CATE_TITLE_TAG_ID";
    public static final String BOTTOM_DIVIDER_KEY = "CATE_BOTTOM_DIVIDER";
    public static final String TOP_MORE_KEY = "CATE_TOP_MORE";

    /**
     * Empty marker type passed to bindTopic; it carries no data.
     */
    public static class TopicPlaceholder {

    }

    public DailyTopicCell(Context context, int layoutId) {
        super(context, R.layout.listcell_daily_topic);
    }

    /**
     * Returns with the row unchanged when data[position] is missing or not an object.
     */
    public void bindTopic(JSONArray data, int position, TopicPlaceholder holder) {
        final JSONObject item = data.optJSONObject(position);
        if (item == null) {
            return;
        }

        final TextView tv_cate_title = (TextView) itemView.findViewById(R.id.tv_article_cate_title);
        final TextView tv_cate_more = (TextView) itemView.findViewById(R.id.btn_more);
        // The header is a LinearLayout container, and the whole container is hidden for items
        // without a title.
        final View tv_cate = (LinearLayout) itemView.findViewById(R.id.top_layout);
        if (item.has(TITLE_TAG_KEY)) {
            tv_cate_title.setText(item.optString(TITLE_TAG_KEY));
            tv_cate.setVisibility(View.VISIBLE);
        } else {
            tv_cate.setVisibility(View.GONE);
        }

        if (item.has(TOP_MORE_KEY)) {
            tv_cate_more.setVisibility(View.VISIBLE);
        } else {
            tv_cate_more.setVisibility(View.GONE);
        }

        View btn_more_article = itemView.findViewById(R.id.btn_more_article);
        // With the bottom more button shown, the item border gives way to the more border, and
        // without it the reverse, so exactly one of the two borders shows.
        if (item.has(BOTTOM_DIVIDER_KEY)) {
            btn_more_article.setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.bg_view).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.item_bord).setVisibility(View.GONE);
            itemView.findViewById(R.id.more_bord).setVisibility(View.VISIBLE);

            btn_more_article.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only tag id 3 opens a screen: the topic list titled as followed topics, with
                    // "isoneme" true. Other ids ignore the tap.
                    switch (item.optInt(TITLE_TAG_ID_KEY)) {

                        case 3: {
                            String title = context.getString(R.string.community_topic_followed);
                            Intent intent = new Intent(context, DailyTopicListActivity.class);
                            intent.putExtra("title", title);
                            intent.putExtra("isoneme", true);
                            context.startActivity(intent);
                        }
                        break;
                        default:
                            break;
                    }

                }
            });

        } else {
            btn_more_article.setVisibility(View.GONE);
            itemView.findViewById(R.id.bg_view).setVisibility(View.GONE);
            itemView.findViewById(R.id.item_bord).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.more_bord).setVisibility(View.GONE);

        }

        // Replaces the bg_view state set above, so bg_view ends up following only the "line" flag.
        if (item.optBoolean("line")) {
            itemView.findViewById(R.id.bg_view).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.bg_view).setVisibility(View.GONE);
        }

        ImageView image_thumbnail = (ImageView) itemView.findViewById(R.id.image_thumbnail);
        // The thumbnail comes from "imgs" with a 5dp rounded corner and a placeholder, while the
        // head image below comes from "images".
        ImageLoaderHelper.displayRoundedCorner(item.optString("imgs"),
                image_thumbnail, DensityUtils.dp2px(context, 5), R.drawable.bg_article_null);

        ((TextView) itemView.findViewById(R.id.tv_title)).setText(item.optString("title"));
        ((TextView) itemView.findViewById(R.id.tv_content)).setText(item.optString("resume"));

        ImageView image_head = (ImageView) itemView.findViewById(R.id.image_head);
        ImageLoaderHelper.displayDefault(item.optString("images"),
                image_head);

        // A missing "dailyClass" hides the tag. A malformed "color" throws before anything is
        // applied and leaves the old colors. A malformed "font_color" keeps the new background
        // with the old text color, and the catch keeps the bind going.
        JSONObject dailyClass = item.optJSONObject("dailyClass");
        TextView tv_tag_class = (TextView) itemView.findViewById(R.id.tv_tag_class);
        if (dailyClass != null) {
            tv_tag_class.setVisibility(View.VISIBLE);
            tv_tag_class.setText(dailyClass.optString("name"));
            try {
                tv_tag_class.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor(dailyClass.optString("color")), 4));
                tv_tag_class.setTextColor(Color.parseColor(dailyClass.optString("font_color")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tv_tag_class.setVisibility(View.GONE);
        }
    }
}
