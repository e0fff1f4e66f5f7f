/*
 * Renders one cart group as a card with a merchant header, a group check box, a static list of
 * goods rows and a footer with the checked total, a spending-threshold hint, a coupon entry and a
 * pay button. bindCart reads and mutates the cart JSONObject in place: the check boxes write
 * isCheck into the cart and its goods, then call onCheckChanged so that the owner can recompute
 * and rebind. Removal, update, coupon and pay actions are only reported through
 * ShoppingCartListener, while taps on the merchant open its page directly. An invalid cart shows
 * just a clear-all banner and rows without check boxes.
 */
package hk.calberio.kdg.eshop.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.StaticListView;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.eshop.MerchantIndexActivity;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class ShoppingCartCell extends ViewHolder {
    /**
     * Optional; every callback site checks it for null, so without a listener the check boxes
     * still flip the JSON flags but nothing is reported for removal, update, payment or coupons.
     */
    private ShoppingCartListener listener;

    public ShoppingCartCell(Context context, int layoutId) {
        // A layoutId of 0 selects the default cart layout; any other value is used as a layout
        // resource id.
        super(context, layoutId==0?R.layout.listcell_eshop_shoppingcart:layoutId);
    }

    public void bindCart(final JSONObject cart){
        // isInvalid chooses between the two layouts below; a missing flag reads as false, so the
        // normal layout is shown.
        final boolean invalid = cart.optBoolean("isInvalid");
        if(invalid){
            itemView.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
            itemView.findViewById(R.id.merchant_layout).setVisibility(View.GONE);
            itemView.findViewById(R.id.invalid_layout).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.invalid_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        // Collects the cart_id of every goods item in the invalid group so that a
                        // single callback clears them all; the goods array must be present,
                        // because its length is read without a null check.
                        JSONArray ids = new JSONArray();
                        JSONArray goods = cart.optJSONArray("goods");
                        for(int i=0; i<goods.length(); i++){
                            JSONObject item = goods.optJSONObject(i);
                            ids.put(item.optString("cart_id"));
                        }
                        listener.onRemoveGoods(ids.toString(), context.getString(R.string.eshop_tip22));
                    }
                }
            });
            // tips_layout is hidden here because the threshold logic that would set it runs only
            // for valid carts.
            itemView.findViewById(R.id.tips_layout).setVisibility(View.GONE);
        }else{
            itemView.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.merchant_layout).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.invalid_layout).setVisibility(View.GONE);
            ImageView merchant_img = (ImageView) itemView.findViewById(R.id.merchant_img);
            ImageLoaderHelper.displayRoundedCorner(cart.optString("icon"), merchant_img, DensityUtils.dpToPx(context, 10), R.drawable.bg_default_rounds);
            TextView merchant_name = (TextView) itemView.findViewById(R.id.merchant_name);
            merchant_name.setText(cart.optString("merch_name"));
            merchant_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // goods_b2c 0 means a school merchant, which is opened by merch_code; any
                    // other value opens the community merchant described by the channel object,
                    // which must then be present.
                    if(cart.optInt("goods_b2c") == 0){
                        //school merchant
                        Intent intent = new Intent(context, MerchantIndexActivity.class);
                        intent.putExtra("name", cart.optString("merch_name"));
                        intent.putExtra("merchants_code",cart.optString("merch_code"));
                        context.startActivity(intent);
                    }else{
                        Intent intent = new Intent(context, CommunityMerchantsActivity.class);
                        //community merchant
                        JSONObject community = cart.optJSONObject("channel");
                        intent.putExtra("name", community.optString("name"));
                        intent.putExtra("id",community.optString("id"));
                        context.startActivity(intent);
                    }
                }
            });

            TextView total_price = (TextView) itemView.findViewById(R.id.total_price);
            TextView coupon_tv = (TextView) itemView.findViewById(R.id.coupon_tv);
            LinearLayout tips_layout = (LinearLayout) itemView.findViewById(R.id.tips_layout);
            TextView conform_tv = (TextView) itemView.findViewById(R.id.conform_tv);
            TextView tips_tv = (TextView) itemView.findViewById(R.id.tips_tv);
            ((TextView) itemView.findViewById(R.id.to_add_tv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cart.optInt("goods_b2c") == 0){
                        //school merchant
                        Intent intent = new Intent(context, MerchantIndexActivity.class);
                        intent.putExtra("name", cart.optString("merch_name"));
                        intent.putExtra("merchants_code",cart.optString("merch_code"));
                        context.startActivity(intent);
                    }else{
                        Intent intent = new Intent(context, CommunityMerchantsActivity.class);
                        //community merchant
                        JSONObject community = cart.optJSONObject("channel");
                        intent.putExtra("name", community.optString("name"));
                        intent.putExtra("id",community.optString("id"));
                        context.startActivity(intent);
                    }
                }
            });
            // Sums amount only over goods whose isCheck is true, using MathUtil.add; e.g. checked
            // amounts of 10.5 and 20 with an unchecked 8 give 30.5.
            Double totalPrice = 0.0;
            if(cart.optJSONArray("goods") != null){
                for(int j=0; j<cart.optJSONArray("goods").length(); j++){
                    if(cart.optJSONArray("goods").optJSONObject(j).optBoolean("isCheck")){
                        Double amount = cart.optJSONArray("goods").optJSONObject(j).optDouble("amount");
                        totalPrice = hk.beldelix.MathUtil.add(totalPrice, amount);
                    }
                }
            }

            // The Double is concatenated as it stands, so a whole total shows as HK$30.0, not
            // HK$30.
            total_price.setText("HK$"+totalPrice);

            Double rulePrice = 0.0;
            // The threshold is read from the first goods item only; rulePrice must be non-empty
            // and numeric, because optDouble returns NaN otherwise, and in either failing case
            // both hints stay hidden.
            if(cart.optJSONArray("goods") != null && cart.optJSONArray("goods").length() > 0){
                if(!TextUtils.isEmpty(cart.optJSONArray("goods").optJSONObject(0).optString("rulePrice"))
                        && !Double.isNaN(cart.optJSONArray("goods").optJSONObject(0).optDouble("rulePrice"))){
                    try{
                        rulePrice = cart.optJSONArray("goods").optJSONObject(0).optDouble("rulePrice");
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // When the threshold is met, the conform text shows it, e.g. rulePrice 100
                    // with a total of 120 shows "100.0"; below it, the tips show the shortfall
                    // from MathUtil.subtract, such as 20 for a total of 80.
                    if(totalPrice >= rulePrice){
                        conform_tv.setVisibility(View.VISIBLE);
                        conform_tv.setText(String.format(context.getString(R.string.eshop_conform_less), ""+rulePrice));
                        tips_layout.setVisibility(View.GONE);
                    }else{
                        conform_tv.setVisibility(View.GONE);
                        tips_layout.setVisibility(View.VISIBLE);
                        tips_tv.setText(String.format(context.getString(R.string.eshop_distance_less), ""+ hk.beldelix.MathUtil.subtract(rulePrice, totalPrice)));
                    }
                }else{
                    conform_tv.setVisibility(View.GONE);
                    tips_layout.setVisibility(View.GONE);
                }
            }else{
                conform_tv.setVisibility(View.GONE);
                tips_layout.setVisibility(View.GONE);
            }

            // The coupon entry is visible only when hasCoupon is 1; its listener is attached
            // either way, but a GONE view receives no clicks.
            if(cart.optInt("hasCoupon") == 1){
                coupon_tv.setVisibility(View.VISIBLE);
            }else{
                coupon_tv.setVisibility(View.GONE);
            }
            coupon_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onCouponClick(cart);
                    }
                }
            });

            ((TextView) itemView.findViewById(R.id.pay_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPayClick(cart);
                    }
                }
            });

            TextView goods_b2c = (TextView) itemView.findViewById(R.id.goods_b2c);
            // goods_b2c 0 marks the card as school goods in green, and any other value marks it as
            // community goods in orange, each with an outline in the same colour.
            if(cart.optInt("goods_b2c")==0){
                goods_b2c.setText(R.string.eshop_school_goods);
                goods_b2c.setTextColor(Color.parseColor("#77AE0E"));
                goods_b2c.setBackground(ShapeDrawables.createStrokedDrawable(context, 3, Color.TRANSPARENT, Color.parseColor("#77AE0E"), 1));
            }else{
                goods_b2c.setText(R.string.eshop_community_goods);
                goods_b2c.setTextColor(Color.parseColor("#E99D3D"));
                goods_b2c.setBackground(ShapeDrawables.createStrokedDrawable(context, 3, Color.TRANSPARENT, Color.parseColor("#E99D3D"), 1));
            }
        }

        // Runs for both valid and invalid carts; the group check image reflects the cart's own
        // isCheck flag, not a value computed from its rows.
        ImageView goods_check_img = (ImageView) itemView.findViewById(R.id.check_img);
        if(cart.optBoolean("isCheck")){
            goods_check_img.setImageResource(R.drawable.form_check_on);
        }else{
            goods_check_img.setImageResource(R.drawable.form_check_off);
        }
        // Flips the cart flag and copies the new value into every goods item, so select-all and
        // deselect-all keep every row in step with the group; onCheckChanged then lets the owner
        // refresh totals and rebind.
        goods_check_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    cart.put("isCheck", !cart.optBoolean("isCheck"));
                }catch (JSONException e){
                    e.printStackTrace();
                }

                JSONArray goods = cart.optJSONArray("goods");
                if(goods != null){
                    for(int i=0; i<goods.length(); i++){
                        JSONObject item = goods.optJSONObject(i);
                        try{
                            item.put("isCheck", cart.optBoolean("isCheck"));
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
                if(listener != null){
                    listener.onCheckChanged();
                }
            }
        });

        StaticListView goods_list = (StaticListView) itemView.findViewById(R.id.goods_list);
        final JSONArray goods = cart.optJSONArray("goods");
        // Each getView inflates a new row without reusing the old view, so labels added below
        // never pile up across rebinds.
        goods_list.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return goods==null?0:goods.length();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                View mView = View.inflate(context, R.layout.layout_eshop_cart_goodslist, null);
                LinearLayout item_layout = (LinearLayout) mView.findViewById(R.id.item_layout);
                TextView goods_name_tv = (TextView) mView.findViewById(R.id.goods_name_tv);
                TextView goods_choose_tv = (TextView) mView.findViewById(R.id.goods_choose_tv);
                TextView goods_price_tv = (TextView) mView.findViewById(R.id.goods_price_tv);
                ImageView goods_img = (ImageView) mView.findViewById(R.id.goods_img);
                ImageView goods_check_img = (ImageView) mView.findViewById(R.id.check_img);
                LinearLayout labels_layout = (LinearLayout) mView.findViewById(R.id.labels_layout);

                final JSONObject item = goods.optJSONObject(position);

                // Rows of an invalid cart get no check box, so they cannot be selected
                // individually.
                if(!invalid){
                    goods_check_img.setVisibility(View.VISIBLE);
                    if(item.optBoolean("isCheck")){
                        goods_check_img.setImageResource(R.drawable.form_check_on);
                    }else{
                        goods_check_img.setImageResource(R.drawable.form_check_off);
                    }

                    goods_check_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                item.put("isCheck", !item.optBoolean("isCheck"));
                                //the cart is checked only when all of its goods are checked
                                boolean checked = true;
                                for(int i=0; i<goods.length(); i++){
                                    JSONObject goodsItem = goods.optJSONObject(i);
                                    if(!goodsItem.optBoolean("isCheck")){
                                        checked = false;
                                        break;
                                    }
                                }
                                // Recomputes the group flag from all rows after each toggle; e.g.
                                // unchecking one of three checked rows clears the cart's isCheck,
                                // and checking it again sets the flag back.
                                if(checked){
                                    cart.put("isCheck", true);
                                }else{
                                    cart.put("isCheck", false);
                                }
                                if(listener != null){
                                    listener.onCheckChanged();
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    });
                }else{
                    goods_check_img.setVisibility(View.GONE);
                }

                JSONArray labels = item.optJSONArray("label");
                // Without labels the name may wrap to two lines; with labels it is kept to a
                // single line so the row keeps room for the chips.
                if(labels == null){
                    //no label
                    goods_name_tv.setSingleLine(false);
                    goods_name_tv.setMaxLines(2);
                }else{
                    //has labels
                    goods_name_tv.setSingleLine(true);
                    for(int i=0; i<labels.length(); i++){
                        TextView tv = new TextView(context);
                        tv.setText(labels.optString(i));
                        tv.setTextColor(Color.parseColor("#ff7900"));
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        int ver_padding = DensityUtils.dpToPx(context, 2);
                        int hor_padding = DensityUtils.dpToPx(context, 4);
                        tv.setPadding(hor_padding, ver_padding, hor_padding, ver_padding);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.rightMargin = hor_padding;
                        tv.setLayoutParams(lp);
                        tv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#22ffb74c"), 4));
                        labels_layout.addView(tv);
                    }
                }

                goods_name_tv.setText(item.optString("name"));
                // Joins the spec description and the quantity, e.g. spec_des "Red" and number 2
                // show as Red、數量2.
                goods_choose_tv.setText(item.optString("spec_des")+"、數量"+item.optString("number"));
                goods_price_tv.setText("HK$"+item.optString("amount"));
                ImageLoaderHelper.displayRoundedCorner(item.optString("img"), goods_img, DensityUtils.dpToPx(context, 5), R.drawable.bg_default_rounds5);
                mView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            JSONArray ids = new JSONArray();
                            ids.put(item.optString("cart_id"));
                            // Removing a single row goes through the same callback as clearing an
                            // invalid group, with a different tip. The analytics event that
                            // follows records the whole cart's total_amount, not this row's
                            // amount, and requires the context to be a BaseActivity.
                            listener.onRemoveGoods(ids.toString(), context.getString(R.string.eshop_tip15));
                            Bundle bundle = new Bundle();
                            bundle.putString("currency", "HK");
                            bundle.putDouble("value", cart.optDouble("total_amount"));
                            ((BaseActivity)context).logFirebaseEvent("remove_from_cart",bundle);
                        }
                    }
                });
                mView.findViewById(R.id.update_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            // Passes the goods id, the spec id, the cart id and the current
                            // number; the listener's amount parameter receives that number.
                            listener.onUpdateGoods(item.optString("id"), item.optString("goods_specifications_id"), item.optString("cart_id"), item.optString("number"));
                        }
                    }
                });
                // Only the first row gets the top-rounded white background; the other rows keep
                // the background from their layout.
                if(position == 0){
                    item_layout.setBackgroundResource(R.drawable.bg_top_round_white);
                }
                return mView;
            }
        });
    }

    /**
     * May be set before or after bindCart, because every handler reads the field at click time.
     */
    public void setListener(ShoppingCartListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the screen that owns the cart list; the cell only reports user actions
     * through it and does not itself remove, update or pay for anything.
     */
    public interface ShoppingCartListener {
        //selected status has changed
        void onCheckChanged();

        //goods should update
        void onUpdateGoods(String goodsId, String specsId, String cartId, String amount);

        //to remove goods from the cart
        void onRemoveGoods(String ids, String tip);

        //to pay the cart
        void onPayClick(JSONObject cart);

        //coupon of this cart clicked
        void onCouponClick(JSONObject cart);
    }
}
