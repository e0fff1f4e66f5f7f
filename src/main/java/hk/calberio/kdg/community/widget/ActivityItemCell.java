/*
 * Binds one JSON object from an array into a list row for an activity or course: an optional
 * section header, thumbnail, title, area, time, age range, price tag and category tag. Extra keys
 * on the object control the row's decorations: CATE_TITLE_TAG shows the header, CATE_TOP_MORE
 * shows the top more button, and CATE_BOTTOM_DIVIDER shows a bottom more button that opens
 * ActivityListActivity. Callers pick the listing with setType. The click listener reads that type
 * only when the button is pressed, so the listing follows the type at click time. Visibilities are
 * set both ways on each bind, so a reused row does not keep an earlier item's layout.
 */
package hk.calberio.kdg.community.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyAuthorDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * Works through ViewHolder's itemView and context, which bind uses to look up views, load string
 * resources and start activities.
 */
public class ActivityItemCell extends ViewHolder {

    /**
     * bind checks TITLE_TAG_KEY and BOTTOM_DIVIDER_KEY with has(), so any value under those keys
     * turns the feature on, even false or an empty string. TOP_MORE_KEY is read as a boolean
     * instead.
     */
    public static final String TITLE_TAG_KEY = "CATE_TITLE_TAG";
    public static final String TITLE_TAG_ID_KEY = "CATE_TITLE_TAG_ID";
    public static final String BOTTOM_DIVIDER_KEY = "CATE_BOTTOM_DIVIDER";
    public static final String TOP_MORE_KEY = "CATE_TOP_MORE";
    public static final String AREA_CODE_KEY = "areaCode";
    /**
     * Picks the listing that the bottom more button opens. It is 0 until setType is called, and a
     * type with no matching branch makes the click do nothing.
     */
    private int type;


    public ActivityItemCell(Context context, int layoutResID) {
        // A layoutResID of 0 selects the default activity row layout.
        super(context, layoutResID == 0 ? R.layout.listcell_activity_item : layoutResID);
    }


    public void setType(int type) {
        this.type = type;
    }

    /**
     * A missing or non-object entry at position returns early, so the row keeps whatever an
     * earlier bind put in it.
     */
    public void bind(JSONArray array, int position) {
        final JSONObject object = array.optJSONObject(position);
        if (object == null) {
            return;
        }

        TextView tv_activity_header_title=(TextView) itemView.findViewById(R.id.tv_activity_header_title);
        final LinearLayout topLayout=(LinearLayout) itemView.findViewById(R.id.top_layout);
        if (object.has(TITLE_TAG_KEY)) {
            tv_activity_header_title.setText(object.optString(TITLE_TAG_KEY));
            tv_activity_header_title.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
        }else {
            tv_activity_header_title.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        }

        // optBoolean yields false when the key is absent, so the top more button hides by default.
        if (object.optBoolean(TOP_MORE_KEY)){
            itemView.findViewById(R.id.btn_more).setVisibility(View.VISIBLE);
        }else{
            itemView.findViewById(R.id.btn_more).setVisibility(View.GONE);
        }


        // bg_view is hidden first and may be shown again by the divider block or by the "line"
        // key. The "line" check must stay after the divider block, because that block's else
        // branch hides bg_view again.
        itemView.findViewById(R.id.bg_view).setVisibility(View.GONE);
        View moreButton =itemView.findViewById(R.id.btn_more_article);
        if (object.has(BOTTOM_DIVIDER_KEY)) {
            moreButton.setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.bg_view).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.more_bord).setVisibility(View.VISIBLE);
            // A new listener is set on each bind that has a divider, capturing this bind's object,
            // so a click uses the current item's listTitle, areaCode, topicId, sponsorId or
            // coupon_id.
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ifs are independent, but they compare against distinct values, so at
                    // most one listing starts per click. Types 20 and 30 take their title from
                    // DailyAuthorDetailActivity.authorName rather than from the item.
                    if (ActivityItemCell.this.type == 20){
                        Intent intent = ActivityListActivity.newIntent(context, DailyAuthorDetailActivity.authorName, ActivityListActivity.CateType.UserActivity);
                        context.startActivity(intent);
                    }
                    if (ActivityItemCell.this.type == 30) {
                        Intent intent = ActivityListActivity.newIntent(context, DailyAuthorDetailActivity.authorName, ActivityListActivity.CateType.UserCurriculum);
                        context.startActivity(intent);
                    }
                    if (ActivityItemCell.this.type == 3) {
                        // Type 3 passes the item's areaCode and its own numeric "type" field on to
                        // the listing.
                        Intent intent = ActivityListActivity.newIntentWithType(context, object.optString("listTitle"), ActivityListActivity.CateType.ActivityCurriculum, object.optString("areaCode"), object.optInt("type"));
                        context.startActivity(intent);
                    }
                    if (ActivityItemCell.this.type == 5){
                        Intent intent = ActivityListActivity.newIntentWithArea(context, object.optString("listTitle"), ActivityListActivity.CateType.ActivityCurriculum,"");
                        context.startActivity(intent);
                    }
                    if (ActivityItemCell.this.type == 16){
                        Intent intent = ActivityListActivity.newIntent(context,object.optString("listTitle"), ActivityListActivity.CateType.FAVORITE_NEW_ACTIVITY);
                        context.startActivity(intent);
                    }
                    if (ActivityItemCell.this.type == 17){
                        Intent intent = ActivityListActivity.newIntent(context,object.optString("listTitle"), ActivityListActivity.CateType.FAVORITE_NEW_CLASS);
                        context.startActivity(intent);
                    }
                    if (ActivityItemCell.this.type == 18){
                        Intent intent = ActivityListActivity.newIntent(context,  object.optString("listTitle"),ActivityListActivity.CateType.UserCurriculum);
                        context.startActivity(intent);
                    }
                    if (ActivityItemCell.this.type == 19){
                        Intent intent = ActivityListActivity.newIntent(context,object.optString("listTitle"), ActivityListActivity.CateType.UserArticle);
                        context.startActivity(intent);
                    }
                    if (ActivityItemCell.this.type == 7) {
                        Intent intent = ActivityListActivity.newIntentWithTopic(context, object.optString("listTitle"), ActivityListActivity.CateType.Topic_Activity, object.optString("topicId"));
                        context.startActivity(intent);
                    }
                    if (ActivityItemCell.this.type == 6) {
                        Intent intent = ActivityListActivity.newIntentWithTopic(context, object.optString("listTitle"), ActivityListActivity.CateType.Topic_Curriculum, object.optString("topicId"));
                        context.startActivity(intent);
                    }
                    if (ActivityItemCell.this.type == 21){
                        Intent intent = ActivityListActivity.newIntent(context, object.optString("listTitle"),ActivityListActivity.CateType.UserActivity);
                        context.startActivity(intent);
                    }
                    if (ActivityItemCell.this.type == 22) {
                        // Type 22 takes its title from a string resource and passes the item's
                        // sponsorId to the sponsor class listing.
                        Intent intent =ActivityListActivity.newIntentWithSponsorClass(context, context.getString(R.string.community_class_recommend), ActivityListActivity.CateType.SponsorClassRecommned, object.optString("sponsorId"),"");
                        context.startActivity(intent);
                    }
                    if (ActivityItemCell.this.type == 23) {
                        Intent intent =ActivityListActivity.newIntent(context, context.getResources().getString(R.string.community_related_activity), ActivityListActivity.CateType.CouponActivity);
                        // The coupon id is added as an extra on top of what newIntent builds.
                        intent.putExtra("coupon_id", object.optString("coupon_id"));
                        context.startActivity(intent);
                    }
                }
            });
        }else {
            moreButton.setVisibility(View.GONE);
            itemView.findViewById(R.id.bg_view).setVisibility(View.GONE);
            itemView.findViewById(R.id.more_bord).setVisibility(View.GONE);
        }

        // Any value under "line" shows bg_view, even when there is no bottom divider.
        if(object.has("line")){
            itemView.findViewById(R.id.bg_view).setVisibility(View.VISIBLE);
        }

        ImageView imageView = (ImageView) itemView.findViewById(R.id.image_thumbnail);
        ImageLoaderHelper.displayRoundedCorner(object.optString("img_url"), imageView, DensityUtils.dpToPx(context, 5.0F), R.drawable.bg_article_null);
        ((TextView) itemView.findViewById(R.id.tv_title)).setText(object.optString("title"));
        ((TextView) itemView.findViewById(R.id.tv_location_text)).setText(object.optString("area"));
        ((TextView) itemView.findViewById(R.id.tv_time_text)).setText(object.optString("time_horizon"));
        ((TextView) itemView.findViewById(R.id.tv_age_range)).setText(object.optString("age_range"));
        // optString returns "" for an absent key, so the location icon and its text hide together
        // when area is missing or empty.
        if (TextUtils.isEmpty(object.optString("area"))) {
            itemView.findViewById(R.id.location_icon).setVisibility(View.GONE);
            itemView.findViewById(R.id.tv_location_text).setVisibility(View.GONE);
        } else {
            itemView.findViewById(R.id.location_icon).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.tv_location_text).setVisibility(View.VISIBLE);
        }
        // Items with type 1 are priced from specific_moyen; every other type, including a missing
        // one (0), takes the course branch.
        if (object.optInt("type")==1){
            ((TextView) itemView.findViewById(R.id.tv_tag_class1)).setText("活動");
                String amount = object.optString("specific_moyen");
                // The literal text "null" counts as no amount. For example, "120" shows HK$120,
                // while "null" or "" shows the free string.
                if (amount.equals("null")) amount = "";
                ((TextView) itemView.findViewById(R.id.tv_tag_money)).setText(TextUtils.isEmpty(amount) ? context.getString(R.string.eshop_free) : ("HK$" + amount));
        }else{
            ((TextView) itemView.findViewById(R.id.tv_tag_class1)).setText("課程");
            // Courses with isfree 1 show amount as it stands, without the HK$ prefix. Otherwise,
            // for example, amount "350" shows HK$350.
            if (object.optInt("isfree") == 1) {
                ((TextView) itemView.findViewById(R.id.tv_tag_money)).setText(object.optString("amount"));
            }else {
                ((TextView) itemView.findViewById(R.id.tv_tag_money)).setText("HK$"+object.optString("amount"));
            }

        }

        // The second tag appears only when dailyclass is a JSON object, and it shows that object's
        // name.
        if (object.optJSONObject("dailyclass") == null){
            ((TextView) itemView.findViewById(R.id.tv_tag_class2)).setVisibility(View.GONE);
        }else{
            ((TextView) itemView.findViewById(R.id.tv_tag_class2)).setVisibility(View.VISIBLE);
            ((TextView) itemView.findViewById(R.id.tv_tag_class2)).setText(object.optJSONObject("dailyclass").optString("name"));
        }


    }

}
