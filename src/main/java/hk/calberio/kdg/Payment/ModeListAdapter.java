/*
 * Builds the rows of the payment-method picker, choosing each row's layout, icon, label and check
 * mark or arrow from the item's numeric code. Code 1 uses a larger layout with a recommended
 * label, tip and arrow, and code 2 shows a card icon with tip and arrow. The other listed codes
 * show an icon and a check mark driven by isCheck. A shared showRate flag adds each item's own
 * rate as a handling charge, and a code 1 item whose cardlist is not empty is replaced by a
 * placeholder view.
 */
package hk.calberio.kdg.Payment;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONObject;

public class ModeListAdapter extends hk.beldelix.widget.BaseAdapter {
    private boolean showRate;
    public ModeListAdapter(Context context){
        super(context);
    }

    public void setShowRate(boolean showRate) {
        this.showRate = showRate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call instead of reusing convertView, because rows of
        // different codes need different layouts.
        if (dataArray.optJSONObject(position).optInt("code") == 1) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mode_list_big, null);
        }else{
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mode_list, null);
        }
        JSONObject item = dataArray.optJSONObject(position);

        //支付渠道名称
        TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
        TextView rateTv = (TextView) convertView.findViewById(R.id.rate_tv);
        ImageView iconImg = (ImageView) convertView.findViewById(R.id.card_img);
        TextView tipTv = (TextView) convertView.findViewById(R.id.tip_tv);
        ImageView arrowImg = (ImageView) convertView.findViewById(R.id.arrow_img);
        ImageView checkImg = (ImageView) convertView.findViewById(R.id.isCheck);
        nameTv.setText(item.optString("name"));
        // The color is set on every row before the switch, and only code 11 changes it.
        nameTv.setTextColor(Color.parseColor("#282828"));
        arrowImg.setVisibility(View.GONE);
        tipTv.setVisibility(View.GONE);
        // Codes not listed below keep the layout's own icon and check-mark state. For them, only
        // the name, color, hidden arrow and hidden tip set above apply.
        switch (item.optInt("code")) {
            case 1:
                // The recommended text goes before the name in a Chinese locale and after it
                // otherwise.
                if (UserSession.isChineseLocale(context)) {
                    nameTv.setText(context.getString(R.string.recommended) + item.optString("name"));
                }else{
                    nameTv.setText(item.optString("name") + context.getString(R.string.recommended));
                }
                tipTv.setVisibility(View.VISIBLE);
                tipTv.setText(context.getString(R.string.payment_methods_master_tips));
                iconImg.setImageResource(R.drawable.mc_list_logo);
                checkImg.setVisibility(View.GONE);
                arrowImg.setVisibility(View.VISIBLE);
                break;
            case 2:
                iconImg.setImageResource(R.drawable.payicon_card);
                // The tip is made visible without setting its text, so it shows whatever text the
                // layout holds.
                tipTv.setVisibility(View.VISIBLE);

                checkImg.setVisibility(View.GONE);
                arrowImg.setVisibility(View.VISIBLE);
                break;
            case 3:
                arrowImg.setVisibility(View.GONE);
                iconImg.setImageResource(R.drawable.payicon_gfb);
                // This case and the ones after it keep the arrow hidden and show the check mark
                // only for isCheck 1. INVISIBLE keeps the mark's space on unchecked rows.
                if (item.optInt("isCheck") == 1) {
                    checkImg.setVisibility(View.VISIBLE);
                }else{
                    checkImg.setVisibility(View.INVISIBLE);
                }
                break;
            case 4:
                arrowImg.setVisibility(View.GONE);
                iconImg.setImageResource(R.drawable.payicon_we);
                if (item.optInt("isCheck") == 1) {
                    checkImg.setVisibility(View.VISIBLE);
                }else{
                    checkImg.setVisibility(View.INVISIBLE);
                }
                break;
            case 7:
                arrowImg.setVisibility(View.GONE);
                iconImg.setImageResource(R.drawable.payicon_fps);
                if (item.optInt("isCheck") == 1) {
                    checkImg.setVisibility(View.VISIBLE);
                }else{
                    checkImg.setVisibility(View.INVISIBLE);
                }
                break;
            case 8:
                arrowImg.setVisibility(View.GONE);
                iconImg.setImageResource(R.drawable.payicon_tng);
                if (item.optInt("isCheck") == 1) {
                    checkImg.setVisibility(View.VISIBLE);
                }else{
                    checkImg.setVisibility(View.INVISIBLE);
                }
                break;
            case 11:
                arrowImg.setVisibility(View.GONE);
                iconImg.setImageResource(R.drawable.payicon_payme);
                nameTv.setTextColor(Color.RED);
                if (item.optInt("isCheck") == 1) {
                    checkImg.setVisibility(View.VISIBLE);
                }else{
                    checkImg.setVisibility(View.INVISIBLE);
                }
                break;
            case 12:
                arrowImg.setVisibility(View.GONE);
                iconImg.setImageResource(R.drawable.payicon_fps);
                if (item.optInt("isCheck") == 1) {
                    checkImg.setVisibility(View.VISIBLE);
                }else{
                    checkImg.setVisibility(View.INVISIBLE);
                }
                break;
            case 13:
                arrowImg.setVisibility(View.GONE);
                iconImg.setImageResource(R.drawable.payicon_fps);
                if (item.optInt("isCheck") == 1) {
                    checkImg.setVisibility(View.VISIBLE);
                }else{
                    checkImg.setVisibility(View.INVISIBLE);
                }
                break;
        }

        //是否显示费率
        if (showRate) {
            rateTv.setVisibility(View.VISIBLE);
            // The rate comes from each item, so it can differ per row. For example, rate "2%"
            // gives +2% followed by the handling-charge text.
            rateTv.setText("+" + item.optString("rate") + " " + context.getString(R.string.payment_handling_charges));
        }else{
            rateTv.setVisibility(View.GONE);
        }
        // For a code 1 item with at least one saved card, everything built above is discarded and
        // the placeholder layout is returned. For example, a cardlist of two cards replaces the
        // row, while an empty cardlist keeps the full row.
        if (item.optInt("code") == 1 && item.optJSONArray("cardlist").length() > 0) {
            return LayoutInflater.from(context).inflate(R.layout.layout_zhanwei_null, null);
        }
        return convertView;
    }
}
