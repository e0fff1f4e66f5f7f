/*
 * Shows article entries as list cells, each with a title, an optional rounded thumbnail, the
 * author's name and an optional coloured category tag. The shared article cell layout also has a
 * category, a "see more" block, a divider and an avatar, and this adapter always hides them.
 * Tapping a cell opens the article detail screen with the whole JSON object and its id.
 */
package hk.calberio.kdg.vod.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import hk.beldelix.widget.ycrefreshviewlib.holder.BaseViewHolder;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONObject;

public class VodVideoArticleAdapter extends RecyclerArrayAdapter<JSONObject> {
    public VodVideoArticleAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the daily article cell layout; `setData` hides the parts that do not apply here.
        return new ArticleViewHolder(parent, R.layout.listcell_daily_index_article);
    }

    public class ArticleViewHolder extends BaseViewHolder<JSONObject> {
        TextView titleTv;
        ImageView headImg;
        ImageView thumbnailImg;
        TextView userNameTv;
        TextView topicTv;
        RelativeLayout contentLayout;
        RelativeLayout cateLayout;
        LinearLayout moreRecommendLayout;
        View bottomDivider;
        public ArticleViewHolder(ViewGroup viewGroup, int layout) {
            super(viewGroup, layout);
            titleTv = (TextView)getView(R.id.tv_article_title);
            thumbnailImg = (ImageView)getView(R.id.image_thumbnail);
            headImg = (ImageView)getView(R.id.image_head);
            userNameTv = (TextView)getView(R.id.tv_user_name);
            topicTv = (TextView)getView(R.id.tv_topic);
            contentLayout = (RelativeLayout)getView(R.id.content_layout);
            cateLayout = (RelativeLayout)getView(R.id.tv_article_cate);

            moreRecommendLayout = getView(R.id.btn_more_recommend);
            bottomDivider = getView(R.id.bottom_more_divider);

        }

        @Override
        public void setData(final JSONObject data) {
            // item layout
            cateLayout.setVisibility(View.GONE);// 分类
            moreRecommendLayout.setVisibility(View.GONE); // 看更多推介
            bottomDivider.setVisibility(View.GONE);
            titleTv.setText(data.optString("title")); // title
            // `optString` returns an empty string for a missing key, so a missing or empty
            // thumbnail both hide the image.
            if (data.optString("thumbnail").equalsIgnoreCase("")){ // 圖片
                thumbnailImg.setVisibility(View.GONE);
            }else{
                thumbnailImg.setVisibility(View.VISIBLE);
                // Corner radius is 5dp converted to pixels; `bg_article_null` is shown while
                // loading or on failure.
                ImageLoaderHelper.displayRoundedCorner(data.optString("thumbnail"),thumbnailImg, DensityUtils.dp2px(getContext(),5),R.drawable.bg_article_null);
            }
            JSONObject createUser = data.optJSONObject("create_user");

            headImg.setVisibility(View.GONE); // 頭像
            // 用戶
            if (createUser!=null){
                userNameTv.setText(createUser.optString("name"));
            }else{
                userNameTv.setText("");
            }
            // 分类
            topicTv.setVisibility(View.GONE); // 分類
            // The tag is hidden first and shown only when `dailyClass` exists, which resets
            // recycled holders.
            JSONObject dailyClass = data.optJSONObject("dailyClass");
            if (dailyClass!=null){ // 分類
                topicTv.setVisibility(View.VISIBLE); // 分類
                topicTv.setText(dailyClass.optString("name"));
                // `Color.parseColor` throws on a missing or malformed colour string. The catch
                // leaves the tag visible with its name, but the background or text colour may not
                // be applied.
                try {
                    topicTv.setBackground(ShapeDrawables.createRoundedDrawable(getContext(),Color.parseColor(dailyClass.optString("color")),3));
                    topicTv.setTextColor(Color.parseColor(dailyClass.optString("font_color")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // onclick
            contentLayout.setOnClickListener(new View.OnClickListener() { // 詳細
                @Override
                public void onClick(View v) {
                    Context context = getContext();

                    // Passes both the full JSON object and its id to the detail activity's intent
                    // factory.
                    context.startActivity(DailyArticleDetailActivity.createIntent(context, data, data.optString("id")));
                }
            });

        }


    }
}
