/*
 * Fills one article row from a JSON object: title, rounded thumbnail, tag line, divider and
 * comment badge, and opens the article detail screen on tap. bindArticle does all the work; for a
 * null article it returns early and leaves whatever the view showed before.
 */
package hk.calberio.kdg.community.growth.weight;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.prirario.widget.ViewHolder;

public class ArticleCardAdapter extends ViewHolder {
    public ArticleCardAdapter(Context context, int layout) {
        super(context, layout == 0 ? R.layout.listcell_growth_home_article : layout);
    }

    public void bindArticle(final JSONObject article) {
        if (article == null) {
            return;
        }
        ((TextView) itemView.findViewById(R.id.tv_article_title)).setText(article.optString("title"));
        ImageView thumbnail = itemView.findViewById(R.id.image_thumbnail);
        // The cast requires the thumbnail's layout params to be RelativeLayout params; all four
        // margins are reset to 10dp on every bind.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
        params.bottomMargin = DensityUtils.dp2px(context, 10);
        params.leftMargin = DensityUtils.dp2px(context, 10);
        params.topMargin = DensityUtils.dp2px(context, 10);
        params.rightMargin = DensityUtils.dp2px(context, 10);
        thumbnail.setLayoutParams(params);
        ImageLoaderHelper.displayRoundedCorner(article.optString("thumbnail"), thumbnail,
                DensityUtils.dp2px(context, 5), R.drawable.bg_article_null);
        TextView tagsTv = itemView.findViewById(R.id.tags_tv);
        String labels = "";
        JSONArray labsArray = article.optJSONArray("tagsList");
        if (labsArray != null) {
            // Each tag adds "#name" followed by two spaces, so tags named A and B give "#A  #B  ";
            // a missing tagsList leaves the line empty.
            for (int i = 0; i < labsArray.length(); i++) {
                labels += "#" + labsArray.optJSONObject(i).optString("name") + "  ";
            }
        }
        tagsTv.setText(labels);
        itemView.findViewById(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab key is set on the app class before the detail screen starts with the
                // article object and its id.
                CalberioApp.defaultTabKey = "growth_path_detail";
                context.startActivity(DailyArticleDetailActivity.createIntent(
                        context, article, article.optString("id")));
            }
        });

        // A true "line" flag hides the divider; a missing flag reads as false and shows it.
        if (article.optBoolean("line")) {
            itemView.findViewById(R.id.bottom_divider).setVisibility(View.GONE);
        } else {
            itemView.findViewById(R.id.bottom_divider).setVisibility(View.VISIBLE);
        }
        ImageView commentImg = itemView.findViewById(R.id.comment_img);
        ImageView commentFire = itemView.findViewById(R.id.comment_fire);
        // Type 1 shows the comment icon and type 2 the fire icon; any other value, including a
        // missing key read as 0, hides both.
        switch (article.optInt("commentIconType")) {
            case 1:
                commentImg.setVisibility(View.VISIBLE);
                commentFire.setVisibility(View.GONE);
                break;
            case 2:
                commentImg.setVisibility(View.GONE);
                commentFire.setVisibility(View.VISIBLE);
                break;
            default:
                commentImg.setVisibility(View.GONE);
                commentFire.setVisibility(View.GONE);
                break;
        }
    }

}
