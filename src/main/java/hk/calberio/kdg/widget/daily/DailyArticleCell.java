/*
 * Binds one article object, picked by position from a JSON array, into a recycled list row.
 * bindArticle finds each child view by id and sets both the shown and the hidden state in each
 * branch, so a reused row does not keep state from the item it showed before. Flags stored in the
 * item under the CATE_* keys are checked by presence and turn on the section header and the top
 * and bottom "more" controls. The int tag id then picks the screen the bottom control opens.
 * setShowAuthor and setMoreListener take effect on the next bind, and a shared PositionHolder
 * decides which row shows the per-article more button.
 */
package hk.calberio.kdg.widget.daily;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.community.CommunitySearchActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyAuthorDetailActivity;
import hk.calberio.kdg.daily.DailyCateListActivity;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * Daily homepage article list item
 */
public class DailyArticleCell extends ViewHolder {

    /**
     * Receives clicks on the per-article more button; it may stay null, and those clicks are then
     * ignored.
     */
    private OnMoreClickListener moreListener;

    /**
     * When true, bindArticle also shows the author avatar; the author name is filled either way.
     */
    public boolean showAuthor = false;

    /**
     * Item key whose presence shows the section header and whose string value becomes its title.
     */
    public static final String TITLE_TAG_KEY = "CATE_TITLE_TAG";

    /**
     * Item key holding the int tag id that selects what the top and bottom more controls open; a
     * missing key reads as 0, which matches no case.
     */
    public static final String TITLE_TAG_ID_KEY = "CATE_TITLE_TAG_ID";

    /**
     * Item key whose presence shows the bottom more button and its divider.
     */
    public static final String BOTTOM_DIVIDER_KEY = "CATE_BOTTOM_DIVIDER";

    /**
     * Item key whose presence shows the top more button.
     */
    public static final String TOP_MORE_KEY = "CATE_TOP_MORE";

    /**
     * A layoutId of 0 falls back to the default article row layout.
     */
    public DailyArticleCell(Context context, int layoutId) {
        super(context, layoutId == 0 ? R.layout.listcell_daily_index_article : layoutId);
    }

    /**
     * Shows the class tag from the item's "dailyClass" object, or hides it when that object is
     * absent. Color.parseColor throws on a missing or malformed string, and the catch keeps the
     * bind going. Because the background is set first, a bad "color" leaves both colors unchanged,
     * while a bad "font_color" keeps the new background with the old text color.
     */
    private void bindDailyClass(JSONObject item) {
        TextView tv_topic = (TextView) itemView.findViewById(R.id.tv_topic);
        // Hidden first so a recycled row that had a class tag loses it when the new item has none.
        tv_topic.setVisibility(View.GONE);

        if (item.optJSONObject("dailyClass") == null) {
            return;
        }
        tv_topic.setVisibility(View.VISIBLE);
        tv_topic.setText(item.optJSONObject("dailyClass").optString("name"));

        try {
            tv_topic.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor(item.optJSONObject("dailyClass").optString(
                    "color")), 3));
            tv_topic.setTextColor(Color.parseColor(item.optJSONObject("dailyClass").optString("font_color")));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setMoreListener(OnMoreClickListener listener) {
        this.moreListener = listener;
    }

    /**
     * Fills the row for data[position]; it returns without touching any view when that entry is
     * missing or not an object, so the row keeps its previous content. holder is read at the end
     * and must not be null.
     */
    public void bindArticle(JSONArray data, int position, PositionHolder holder) {
        // Final copy of the position, captured by the per-article more click listener.
        final int p = position;
        final JSONObject item = data.optJSONObject(position);
        if (item == null) {
            return;
        }

        ImageView comment_img = (ImageView) itemView.findViewById(R.id.comment_img);
        ImageView comment_fire = (ImageView) itemView.findViewById(R.id.comment_fire);

        // optInt gives 0 for a missing key, so items without "commentIconType" hide both icons; 1
        // shows only the comment icon and 2 only the fire icon.
        switch (item.optInt("commentIconType")) {
            default:

                comment_img.setVisibility(View.GONE);
                comment_fire.setVisibility(View.GONE);
                break;
            case 1:
                comment_img.setVisibility(View.VISIBLE);
                comment_fire.setVisibility(View.GONE);
                break;
            case 2:
                comment_img.setVisibility(View.GONE);
                comment_fire.setVisibility(View.VISIBLE);
                break;
        }

        final TextView tv_cate_title = (TextView) itemView.findViewById(R.id.tv_article_cate_title);
        final RelativeLayout tv_cate = (RelativeLayout) itemView.findViewById(R.id.tv_article_cate);
        if (item.has(TITLE_TAG_KEY)) {
            tv_cate_title.setText(item.optString(TITLE_TAG_KEY));
            tv_cate.setVisibility(View.VISIBLE);
        } else {
            tv_cate.setVisibility(View.GONE);
        }

        View btn_more_recommend = itemView.findViewById(R.id.btn_more_recommend);
        View bottom_more_divider = itemView.findViewById(R.id.bottom_more_divider);
        View btn_more = itemView.findViewById(R.id.btn_more);

        // 上面更多
        if (item.has(TOP_MORE_KEY)) {
            btn_more.setVisibility(View.VISIBLE);
            btn_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only tag id 9 acts. It casts the context, so such a row must be hosted by a
                    // CommunitySearchActivity, and it switches that screen to tab 1.
                    switch (item.optInt(TITLE_TAG_ID_KEY)) {
                        case 9:
                            ((CommunitySearchActivity) DailyArticleCell.this.context).selectTab(1);
                            break;
                        default:
                            break;
                    }

                }
            });

        } else {
            btn_more.setVisibility(View.GONE);
        }

        // 下面更多
        if (item.has(BOTTOM_DIVIDER_KEY)) {

            btn_more_recommend.setVisibility(View.VISIBLE);
            bottom_more_divider.setVisibility(View.VISIBLE);

            TextView tv_more = (TextView) itemView.findViewById(R.id.tv_more);
            // The first time this view is bound, its layout text is saved in the tag. Rows with
            // other tag ids then restore it after an id 4 row has replaced it with the
            // recommend-more string.
            if (tv_more.getTag() == null) {
                tv_more.setTag(tv_more.getText());
            }
            // Id 4 also hides the divider just shown, unless the "line" check further down turns
            // it back on.
            if (item.optInt(TITLE_TAG_ID_KEY) == 4) {
                tv_more.setText(R.string.community_recommend_more);
                bottom_more_divider.setVisibility(View.GONE);
            } else {
                tv_more.setText((CharSequence) tv_more.getTag());
            }

            btn_more_recommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String title = "";
                    Intent intent = null;
                    // Each id maps to one list screen. Ids 1 and 2 open DailyCateListActivity by
                    // interest, and 3 and 4 open the hot and new article lists. Ids 5 and 7 open a
                    // user article list, titled from DailyAuthorDetailActivity.authorName for 5
                    // and from the item's "listTitle" for 7. Id 6 opens favorites, 8 a topic list
                    // by "topicid", 10 and 11 sponsor lists by "sponsorId", and 12 the shop
                    // article list. Any other id, including 9, starts nothing.
                    int id = item.optInt(TITLE_TAG_ID_KEY);

                    if (id == 1) {
                        title = context.getString(R.string.community_gifted_talent);
                        intent = DailyCateListActivity.buildIntentWithType(context, title,
                                DailyCateListActivity.CateType.ArticleInterest, id);
                        context.startActivity(intent);
                    } else if (id == 2) {
                        title = context.getString(R.string.community_potential_interests);
                        intent = DailyCateListActivity.buildIntentWithType(context, title,
                                DailyCateListActivity.CateType.ArticleInterest, id);
                        context.startActivity(intent);
                    } else if (id == 3) {
                        title = context.getString(R.string.community_hot_artcle);
                        intent = ActivityListActivity.newIntent(context, title, ActivityListActivity.CateType.ArticleHot);
                        context.startActivity(intent);
                    } else if (id == 4) {
                        title = context.getString(R.string.community_new_artcle);

                        intent = ActivityListActivity.newIntent(context, title, ActivityListActivity.CateType.ArticleNew);
                        context.startActivity(intent);
                    } else if (id == 5) {
                        title = DailyAuthorDetailActivity.authorName;
                        intent = ActivityListActivity.newIntent(context, title, ActivityListActivity.CateType.UserArticle);
                        context.startActivity(intent);
                    } else if (id == 6) { // 用户收藏的最新文章
                        title = item.optString("listTitle");
                        intent = ActivityListActivity.newIntent(context, title, ActivityListActivity.CateType.FAVORITE_NEW_ARTICLE);
                        context.startActivity(intent);
                    } else if (id == 7) { // 用户的文章列表
                        title = item.optString("listTitle");
                        intent = ActivityListActivity.newIntent(context, title, ActivityListActivity.CateType.UserArticle);
                        context.startActivity(intent);
                    } else if (id == 8) { // 话题
                        intent = DailyCateListActivity.buildIntentWithTopic(context,
                                item.optString("listTitle"), item.optString("topicid"), DailyCateListActivity.CateType.TopicAll);
                        context.startActivity(intent);
                    } else if (id == 9) {

                    } else if (id == 10) {
                        title = context.getString(R.string.community_new_artcle);
                        intent = ActivityListActivity.newIntentWithSponsorClass(context, title, ActivityListActivity.CateType.SponsorArticleNew, item.optString("sponsorId"), "");
                        context.startActivity(intent);
                    } else if (id == 11) {
                        title = context.getString(R.string.community_article_recommend);
                        intent = ActivityListActivity.newIntentWithSponsorClass(context, title, ActivityListActivity.CateType.SponsorArticleRecommend, item.optString("sponsorId"), "");
                        context.startActivity(intent);
                    } else if (id == 12) {
                        title = context.getString(R.string.community_related_article);

                        intent = ActivityListActivity.newIntent(context, title, ActivityListActivity.CateType.EShop_Article);
                        context.startActivity(intent);
                    }

                }
            });

        } else {
            bottom_more_divider.setVisibility(View.GONE);
            btn_more_recommend.setVisibility(View.GONE);
        }

        // Runs after the bottom more block, so "line" can show the divider even when that block
        // hid it. For example, an item with the bottom key, tag id 4 and "line" ends with the
        // divider visible.
        if (item.has("line")) {
            bottom_more_divider.setVisibility(View.VISIBLE);
        }

        ImageView image_thumbnail = (ImageView) itemView.findViewById(R.id.image_thumbnail);

        // optString returns an empty string for a missing key, so items without a thumbnail URL
        // hide the image.
        if (item.optString("thumbnail").equalsIgnoreCase("")) {
            image_thumbnail.setVisibility(View.GONE);
        } else {
            image_thumbnail.setVisibility(View.VISIBLE);
            // Rounded corners use a 5dp radius converted to pixels, with bg_article_null as the
            // placeholder.
            ImageLoaderHelper.displayRoundedCorner(item.optString("thumbnail"), image_thumbnail, DensityUtils.dp2px(context, 5),
                    R.drawable.bg_article_null);
        }
        ((TextView) itemView.findViewById(R.id.tv_article_title)).setText(item.optString("title"));

        ImageView image_head = (ImageView) itemView.findViewById(R.id.image_head);

        // A missing "create_user" clears the name, so a recycled row does not show the previous
        // author.
        JSONObject create_user = item.optJSONObject("create_user");

        if (create_user != null) {
            ((TextView) itemView.findViewById(R.id.tv_user_name)).setText(create_user.optString("name"));

        } else {
            ((TextView) itemView.findViewById(R.id.tv_user_name)).setText("");

        }

        // Only the avatar depends on showAuthor. It is shown when create_user exists and hidden
        // when create_user is absent or showAuthor is false.
        if (this.showAuthor) {
            if (create_user != null) {
                ((TextView) itemView.findViewById(R.id.tv_user_name)).setText(create_user.optString("name"));

                image_head.setVisibility(View.VISIBLE);
                ImageLoaderHelper.displayByType(create_user.optString("head_img"),
                        image_head, 3);
            } else {
                ((TextView) itemView.findViewById(R.id.tv_user_name)).setText("");

                image_head.setVisibility(View.GONE);
            }

        } else {
            image_head.setVisibility(View.GONE);
        }

        bindDailyClass(item);

        // Only the row whose index equals holder.position shows the per-article more button; with
        // the default -1, no row shows it. Clicks report the captured position and the clicked
        // view's id to moreListener.
        if (holder.position == position) {
            itemView.findViewById(R.id.btn_more_article).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.btn_more_article).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moreListener != null) {
                        moreListener.onMoreClick(p, v.getId());
                    }

                }
            });

        } else {
            itemView.findViewById(R.id.btn_more_article).setVisibility(View.GONE);

        }
    }

    /**
     * Has the same effect as writing showAuthor directly and applies from the next bindArticle.
     */
    public void setShowAuthor(boolean flag) {
        this.showAuthor = flag;
    }

    /**
     * Callback for the per-article more button: position is the row index at bind time, and id is
     * the clicked view's id.
     */
    public interface OnMoreClickListener {

        public void onMoreClick(int position, int id);
    }

    /**
     * Shared marker compared against each row's position in bindArticle; -1 means no row is
     * marked.
     */
    public static class PositionHolder {

        public int position = -1;
    }
}
