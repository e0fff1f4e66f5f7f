/*
 * Binds one goods row from a JSON array, where marker keys on the goods object switch optional
 * parts of the row. These parts are a category header with a title, a round more button, a
 * background strip and a top more button. Only the presence of a marker key matters, not its
 * value. The row then shows the name, an HK$ price and a rounded thumbnail. When a "channel"
 * object is present, it also shows the channel's head image and name.
 */
package hk.calberio.kdg.community.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class GoodsCategoryItem extends ViewHolder {

    /**
     * Keys put into goods objects by whoever builds the array; TITLE_TAG_KEY also carries the
     * header text, while the others are checked only with has.
     */
    public static final String TITLE_TAG_KEY = "CATE_TITLE_TAG";
    public static final String TITLE_TAG_ID_KEY = "CATE_TITLE_TAG_ID";
    public static final String BOTTOM_DIVIDER_KEY = "CATE_BOTTOM_DIVIDER";
    public static final String TOP_MORE_KEY = "CATE_TOP_MORE";

    public GoodsCategoryItem(Context context, int res) {
        super(context, res == 0 ? R.layout.listcell_goods_item : res);
    }

    public void bindItem(final JSONArray goods, final int position) {
        // An out-of-range position or a non-object entry gives null, and the row is then left
        // showing whatever it had before.
        final JSONObject obj = goods.optJSONObject(position);
        if (obj == null) {
            return;
        }
        LinearLayout topLayout = (LinearLayout) itemView.findViewById(R.id.top_layout);
        View topLine = itemView.findViewById(R.id.top_line);
        TextView cateTitle = (TextView) itemView.findViewById(R.id.tv_goods_cate_title);
        View moreRoundBtn = itemView.findViewById(R.id.btn_more_goods);
        View topMoreBtn = itemView.findViewById(R.id.btn_more);

        // Each part is set both visible and gone, because holders are reused and a row must not
        // keep a header from an earlier item.
        if (obj.has(TITLE_TAG_KEY)) {
            cateTitle.setText(obj.optString(TITLE_TAG_KEY));
            topLayout.setVisibility(View.VISIBLE);
            topLine.setVisibility(View.VISIBLE);
        } else {
            topLayout.setVisibility(View.GONE);
            topLine.setVisibility(View.GONE);
        }
        if (obj.has(BOTTOM_DIVIDER_KEY)) {
            moreRoundBtn.setVisibility(View.VISIBLE);
        } else {
            moreRoundBtn.setVisibility(View.GONE);
        }
        // The background strip uses the literal key "line" rather than one of the constants above.
        if (obj.has("line")) {
            itemView.findViewById(R.id.bg_view).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.bg_view).setVisibility(View.GONE);
        }
        if (obj.has(TOP_MORE_KEY)) {
            topMoreBtn.setVisibility(View.VISIBLE);
        } else {
            topMoreBtn.setVisibility(View.GONE);
        }
        TextView name = (TextView) itemView.findViewById(R.id.goods_name_tv);
        TextView price = (TextView) itemView.findViewById(R.id.goods_price_tv);
        ImageView image = (ImageView) itemView.findViewById(R.id.image_thumbnail);
        TextView sponsor = (TextView) itemView.findViewById(R.id.mer_name_tv);
        ImageView iconsImage = (ImageView) itemView.findViewById(R.id.image_mer);

        name.setText(obj.optString("name"));
        // A missing "prices" field gives "HK$" followed by an empty string.
        price.setText("HK$" + obj.optString("prices"));
        // Thumbnail corners are rounded by 5dp, with the banner placeholder passed as the fallback
        // drawable.
        ImageLoaderHelper.displayRoundedCorner(obj.optString("img"), image, DensityUtils.dipToPx(context, 5), R.drawable.bg_banner_null);
        if (obj.optJSONObject("channel") != null) {
            sponsor.setVisibility(View.VISIBLE);
            iconsImage.setVisibility(View.VISIBLE);
            ImageLoaderHelper.displayByType(obj.optJSONObject("channel").optString("head_img"), iconsImage, R.drawable.bg_banner_null);
            sponsor.setText(obj.optJSONObject("channel").optString("name"));
        } else {
            sponsor.setVisibility(View.GONE);
            iconsImage.setVisibility(View.GONE);
        }
    }
}
