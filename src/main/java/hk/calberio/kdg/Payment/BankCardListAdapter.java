/*
 * Drives a list of saved bank cards where each row can carry a header tip, the card's last four
 * digits, a bottom tip and an add-card entry, all in one item layout whose parts are shown or
 * hidden by position. setData moves the adapter out of its initial blank state, so that an empty
 * list then shows the add-card prompt. Tapping a card opens the unbind screen and tapping the add
 * entry opens the add screen. Both are started for a result on the hosting Activity, which the
 * context must be.
 */
package hk.calberio.kdg.Payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankCardListAdapter extends BaseAdapter{
    /**
     * True until setData is first called. Before data arrives, the single placeholder row shows
     * nothing; once an empty list is loaded, it shows the tips and the add entry.
     */
    private boolean showEmptyTip = true;
    /**
     * Callers set this to force the header tip off. getView checks it last, so it overrides the
     * position rule.
     */
    public boolean showHeadTip = true;

    public BankCardListAdapter(Context context) {
        super(context);
    }

    @Override
    public void setData(JSONArray array){
        showEmptyTip = false;
        super.setData(array);
    }

    @Override
    public int getCount() {
        // An empty or absent array still yields one row, which getView uses for the blank or
        // add-card placeholder.
        return dataArray == null || dataArray.length() == 0 ? 1 : dataArray.length();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_card_list, null);
        }
        TextView headTipsTv = (TextView) convertView.findViewById(R.id.head_tips_tv);
        TextView bottomTipTv = (TextView) convertView.findViewById(R.id.bottom_tip_tv);
        RelativeLayout cardAddLayout = (RelativeLayout) convertView.findViewById(R.id.card_add_layout);
        RelativeLayout cardDetailLayout = (RelativeLayout) convertView.findViewById(R.id.card_detail_layout);
        TextView cardNumberTv = (TextView) convertView.findViewById(R.id.card_number_tv);
        TextView defaultTv = (TextView) convertView.findViewById(R.id.default_tv);
        TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
        // The name field stays invisible on every row of this list.
        nameTv.setVisibility(View.INVISIBLE);
        if (dataArray == null || dataArray.length() == 0) {
            if (showEmptyTip) {
                cardDetailLayout.setVisibility(View.GONE);
                headTipsTv.setVisibility(View.GONE);
                bottomTipTv.setVisibility(View.GONE);
                cardAddLayout.setVisibility(View.GONE);
            }else{
                cardDetailLayout.setVisibility(View.GONE);
                headTipsTv.setVisibility(View.VISIBLE);
                bottomTipTv.setVisibility(View.VISIBLE);
                cardAddLayout.setVisibility(View.VISIBLE);
            }
        }else{
            cardDetailLayout.setVisibility(View.VISIBLE);
            if (position == 0) {
                headTipsTv.setVisibility(View.VISIBLE);
            }else{
                headTipsTv.setVisibility(View.GONE);
            }
            if (position == getCount() - 1) {
                bottomTipTv.setVisibility(View.VISIBLE);
                // The add entry shows only under the last card and only while fewer than three
                // cards exist. For example, two cards put it on row 1, while three cards hide it
                // on every row.
                if (getCount() < 3) {
                    cardAddLayout.setVisibility(View.VISIBLE);
                }else{
                    cardAddLayout.setVisibility(View.GONE);
                }
            }else{
                bottomTipTv.setVisibility(View.GONE);
                cardAddLayout.setVisibility(View.GONE);
            }
            defaultTv.setVisibility(View.INVISIBLE);
            cardNumberTv.setText(dataArray.optJSONObject(position).optString("last4"));
        }
        // Listeners are set again on every call because rows are recycled and each one must
        // capture its own position.
        cardDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //解绑银行卡
                Intent intent;
                intent = new Intent(context, BankCardRelieveActivity.class);
                // The extras carry the tapped card's last4, cardid, isdefault and brand. Request
                // code 1001 returns to the hosting Activity's onActivityResult.
                intent.putExtra("cardNum", dataArray.optJSONObject(position).optString("last4"));
                intent.putExtra("cardid", dataArray.optJSONObject(position).optString("cardid"));
                intent.putExtra("isdefault", dataArray.optJSONObject(position).optInt("isdefault"));
                intent.putExtra("brand", dataArray.optJSONObject(position).optString("brand"));
                ((Activity)context).startActivityForResult(intent, 1001);
            }
        });

        cardAddLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, BankCardAddActivity.class);
                intent.putExtra("pageType", BankCardAddActivity.PAGE_TYPE_BIND);
                ((Activity)context).startActivityForResult(intent, BankCardActivity.REQUEST_CODE_ADD_CARD);
            }
        });
        // Runs after the position rules so it can hide the header tip again. The tip stays only
        // for user type 1 or for users whose has_coupon is 1.
        JSONObject user = UserSession.getInstance(context).getInfo().optJSONObject("user");
        if(UserSession.getInstance(context).getUserType() != 1 && user.optInt("has_coupon") != 1){
            headTipsTv.setVisibility(View.GONE);
        }
        if(!showHeadTip){
            headTipsTv.setVisibility(View.GONE);
        }
        return convertView;
    }
}
