/*
 * Fills one list cell from a coupon-group entry in a JSONArray. The cell is a bordered card with
 * the group name, a nested list of the group's coupons, and either the fixed card image (when
 * isBind is true) or the group's merchant image with rounded corners. Each bindView call creates a
 * fresh CouponAdapter in mode 0 for that group's coupon_list.
 */
package hk.calberio.kdg.Payment.coupon;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.StaticListView;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.Payment.coupon.coupondialog.CouponAdapter;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentCouponGroupAdapter2 extends ViewHolder {

    // viewType is accepted but not used; the layout is always the coupon group cell
    public PaymentCouponGroupAdapter2(Context context, int viewType) {
        super(context, R.layout.listcell_coupon_group);
    }

    /**
     * An out-of-range position or a non-object entry returns before any view is touched, so the
     * cell keeps whatever it showed before.
     */
    public void bindView(JSONArray array, int position) {
        JSONObject jsonObject = array.optJSONObject(position);
        if (jsonObject == null) return;

        LinearLayout content_layout = itemView.findViewById(R.id.content_layout);
        content_layout.setBackground(ShapeDrawables.createStrokedDrawable(context, 5, Color.WHITE,
                Color.parseColor("#E5E5E5"), 1));

        ImageView merchant_img = itemView.findViewById(R.id.merchant_img);
        ImageView master_img = itemView.findViewById(R.id.master_img);
        TextView merchant_name = itemView.findViewById(R.id.merchant_name);

        merchant_name.setText(jsonObject.optString("name"));

        boolean isBind = jsonObject.optBoolean("isBind");
        // Exactly one of the two images is visible after binding, so a reused cell switches
        // cleanly between bound-card groups and merchant groups.
        if (isBind) {
            master_img.setVisibility(View.VISIBLE);
            merchant_img.setVisibility(View.GONE);
        } else {
            master_img.setVisibility(View.GONE);
            merchant_img.setVisibility(View.VISIBLE);

            ImageLoaderHelper.displayRoundedCorner(jsonObject.optString("image"), merchant_img, DensityUtils.dip2px(context, 10), R.drawable.bg_default_rounds);
        }

        StaticListView coupon_list = itemView.findViewById(R.id.coupon_list);
        // sub_array is null when the group has no coupon_list, and that null is passed straight to
        // setData.
        final JSONArray sub_array = jsonObject.optJSONArray("coupon_list");
        CouponAdapter couponAdapter = new CouponAdapter(context);
        couponAdapter.setMode(0);
        coupon_list.setAdapter(couponAdapter);

        couponAdapter.setData(sub_array);
    }
}
