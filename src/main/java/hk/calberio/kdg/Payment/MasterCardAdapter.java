/*
 * Lists one card type's saved cards, labelling each with a shared card name and its last four
 * digits. An optional shared fee can be shown, and the selected card gets a check mark. The
 * setters only store values, which rows pick up the next time getView runs.
 */
package hk.calberio.kdg.Payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONObject;

public class MasterCardAdapter extends hk.beldelix.widget.BaseAdapter {
    private boolean showFee;
    private String cardName;
    private String fee;
    public MasterCardAdapter(Context context){
        super(context);
    }

    public void setShowFee(boolean showFee) {
        this.showFee = showFee;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mode_list, null);
        }
        JSONObject item = dataArray.optJSONObject(position);

        //支付渠道名称
        TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
        TextView rateTv = (TextView) convertView.findViewById(R.id.rate_tv);
        ImageView arrowImg = (ImageView) convertView.findViewById(R.id.arrow_img);
        arrowImg.setVisibility(View.GONE);

        TextView tipTv = (TextView) convertView.findViewById(R.id.tip_tv);
        tipTv.setVisibility(View.GONE);

        // For cardName "Card" and last4 "1234", the label reads Card(1234).
        nameTv.setText(cardName + "(" + item.optString("last4") + ")");
        if (showFee) {
            rateTv.setVisibility(View.VISIBLE);
            // The same fee string appears on every row. For example, fee "5" gives +5 followed by
            // the handling-charge text.
            rateTv.setText("+" + fee + " " + context.getString(R.string.payment_handling_charges));
        }else{
            rateTv.setVisibility(View.GONE);
        }

        //是否选中
        if (item.optInt("isCheck") == 1) {
            convertView.findViewById(R.id.isCheck).setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the mark's space, so rows with and without the mark
            // keep the same layout.
            convertView.findViewById(R.id.isCheck).setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
