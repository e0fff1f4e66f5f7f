/*
 * Binds one author object from a JSON array into a fixed author row, covering avatar, name,
 * identity line, follower count, a summary of content counts, follow styling, and the header and
 * divider flags. The bottom, top-more and "line" flags here are read with optBoolean, so the item
 * must hold true (or the string "true"), not merely the key. The follow button carries the
 * author's "id" in its tag and forwards taps to the listener set through setFollowListener.
 */
package hk.calberio.kdg.widget.daily;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyAuthorCell extends ViewHolder {

    /**
     * Item keys. BOTTOM_DIVIDER_KEY, TOP_MORE_KEY and "line" are read as booleans, while
     * TITLE_TAG_KEY and SMALL_TITLE_KEY count by presence.
     */
    public static final String BOTTOM_DIVIDER_KEY = "CATE_BOTTOM_DIVIDER";

    public static final String TITLE_TAG_KEY = "CATE_TITLE_TAG";

    public static final String SMALL_TITLE_KEY = "CATE_SMALL_TITLE";

    public static final String TOP_MORE_KEY = "CATE_TOP_MORE";

    private OnFollowClickListener followListener;

    /**
     * Empty marker type passed to bindAuthor; it carries no data.
     */
    public static class AuthorPlaceholder {

    }

    public DailyAuthorCell(Context context, int layoutId) {
        super(context, R.layout.listcell_daily_author);
    }

    /**
     * Returns with the row unchanged when data[position] is missing or not an object. position is
     * final so the follow listener reports the row index it was bound with.
     */
    public void bindAuthor(JSONArray data, final int position, AuthorPlaceholder holder) {
        final JSONObject item = data.optJSONObject(position);
        if (item == null) {
            return;
        }

        ImageView image_head = (ImageView) itemView.findViewById(R.id.image_head);
        ImageLoaderHelper.displayByType(item.optString("head_img"),
                image_head, 2);

        ((TextView) itemView.findViewById(R.id.tv_user_name)).setText(item.optString("name"));
        ((TextView) itemView.findViewById(R.id.tv_content)).setText(item.optString("identity"));

        TextView authority = (TextView) itemView.findViewById(R.id.follow_tv);
        // follower_count is turned into a string for the format argument; a missing count shows as
        // 0.
        authority.setText(context.getString(R.string.community_follow_num, item.optInt("follower_count") + ""));

        // Each content type the author has rights for (flag equal to 1) adds its count, its label
        // and four spaces. With article_count 12 and goods_count 3 and both flags on, the text is
        // "12", the articles label and spaces, then "3", the goods label and spaces. The text is
        // empty when no flag is 1.
        String content = "";
        if (item.optInt("has_authority_article") == 1) {
            content += item.optInt("article_count") + context.getString(R.string.author_articles) + "    ";

        }
        if (item.optInt("has_authority_eshop") == 1) {
            content += item.optInt("goods_count") + context.getString(R.string.author_goods) + "    ";
        }
        if (item.optInt("has_authority_activity") == 1) {
            content += item.optInt("activity_count") + context.getString(R.string.author_activity) + "    ";
        }
        if (item.optInt("has_authority_curriculum") == 1) {
            content += item.optInt("curriculum_count") + context.getString(R.string.author_courses) + "    ";
        }

        ((TextView) itemView.findViewById(R.id.tv_follow)).setText(content);

        final View btn_follow = itemView.findViewById(R.id.icon_add);
        ImageView icon_add = (ImageView) itemView.findViewById(R.id.icon_add);

        // "followed" is compared with "1" ignoring case; any other or missing value gets the
        // not-followed styling.
        if (item.optString("followed").equalsIgnoreCase("1")) {
            ((TextView) itemView.findViewById(R.id.follow_tv)).setTextColor(Color.parseColor("#9EC84D"));
            btn_follow.setBackgroundResource(R.drawable.bg_round_green);
            icon_add.setImageResource(R.drawable.icon_white_check);
        } else {
            ((TextView) itemView.findViewById(R.id.follow_tv)).setTextColor(Color.parseColor("#3C7ADB"));
            btn_follow.setBackgroundResource(R.drawable.bg_round_blue);
            icon_add.setImageResource(R.drawable.icon_white_add);
        }

        if (item.optBoolean(BOTTOM_DIVIDER_KEY)) {
            itemView.findViewById(R.id.tv_more).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.tv_more).setVisibility(View.GONE);
        }

        if (item.optBoolean(TOP_MORE_KEY)) {
            itemView.findViewById(R.id.btn_more).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.btn_more).setVisibility(View.GONE);
        }

        if (item.optBoolean("line")) {
            itemView.findViewById(R.id.bottom_more_divider).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.bottom_more_divider).setVisibility(View.GONE);
        }

        TextView tv_top_title = (TextView) itemView.findViewById(R.id.tv_top_title);
        View divider_top_line = itemView.findViewById(R.id.divider_top_line);

        // The title's text, its 16dp size and its color are set only when SMALL_TITLE_KEY is also
        // present; otherwise the view is shown with the text it already holds.
        if (item.has(TITLE_TAG_KEY)) {

            if (item.has(SMALL_TITLE_KEY)) {
                tv_top_title.setText(item.optString(TITLE_TAG_KEY));
                tv_top_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                tv_top_title.setTextColor(Color.parseColor("#646464"));
            }

            tv_top_title.setVisibility(View.VISIBLE);
            divider_top_line.setVisibility(View.VISIBLE);

        } else {
            tv_top_title.setVisibility(View.GONE);
            divider_top_line.setVisibility(View.GONE);

        }

        // The author id travels in the view tag, so the listener can read it from the view it
        // receives.
        btn_follow.setTag(item.optString("id"));
        btn_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (followListener != null) {
                    followListener.onFollowClick(position, v);

                }
            }
        });

    }

    /**
     * position is the row index at bind time; view is the tapped follow button, with the author id
     * in its tag.
     */
    public interface OnFollowClickListener {
        void onFollowClick(int position, View view);
    }

    public void setFollowListener(OnFollowClickListener listener) {
        this.followListener = listener;
    }

}
