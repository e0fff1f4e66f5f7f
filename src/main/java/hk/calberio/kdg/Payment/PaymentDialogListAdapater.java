/*
 * Fills payment item rows with a name and an amount column from a JSONArray of objects, and caches
 * a ViewHolder in each row's tag. For user type 1 the amount column shows the amount only in
 * approval mode and otherwise shows student_num. Other user types always see the amount. Items
 * with approval_status 4 are struck through, drawn in pink and show the eman_tv view, and
 * ruleStatus 1 replaces the amount text with a deadline message.
 */
package hk.calberio.kdg.Payment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentDialogListAdapater extends BaseAdapter {
    /**
     * Stays null after the one-argument constructor until setData is called, and getCount then
     * reports 0 rows.
     */
    private JSONArray listData;
    private Context listContext;
    /**
     * Only read for user type 1, where it switches the amount column between amount and student
     * count.
     */
    private boolean approvalMode;//批核功能
    public PaymentDialogListAdapater(Context context, JSONArray data){
        super(context);
        this.listContext = context;
        this.listData = data;
    }
    @Override
    public void setData(JSONArray data){
        this.listData = data;
        this.notifyDataSetChanged();
    }

    public PaymentDialogListAdapater(Context context) {
        super(context);
        this.listContext = context;
    }
    public void setApprovalMode(boolean approvalMode) {
        this.approvalMode = approvalMode;
    }
    @Override
    public int getCount() {
        return listData == null ? 0 :listData.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The holder is created once per inflated row and read back from the tag when Android
        // recycles the row.
        if(convertView == null) {
            convertView = View.inflate(listContext, R.layout.list_payname_item,null);
            holder = new ViewHolder();
            holder.nameText = (TextView)convertView.findViewById(R.id.activity_name);
            holder.moneyText = (TextView)convertView.findViewById(R.id.activity_money);
            holder.emanText = (TextView)convertView.findViewById(R.id.eman_tv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        JSONObject object = listData.optJSONObject(position);
        if(TaskParams.getInstance(listContext).getUserType() == 1){
            if (approvalMode) {
                // approval_status 4 gets strike-through, pink text and the eman_tv view. Every
                // other status resets all three, because a recycled row may still carry the style
                // of a status-4 item.
                if (object.optInt("approval_status") == 4) {
                    holder.moneyText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //加横线
                    holder.nameText.setTextColor(Color.parseColor("#e3639a"));
                    holder.moneyText.setTextColor(Color.parseColor("#e3639a"));
                    holder.moneyText.setText("$" + object.optString("amount"));
                    holder.emanText.setVisibility(View.VISIBLE);
                } else {
                    // setFlags replaces the paint flags outright, so this clears the
                    // strike-through and keeps only anti-aliasing.
                    holder.moneyText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //去掉横线,抗锯齿
                    holder.nameText.setTextColor(Color.parseColor("#5B7896"));
                    holder.moneyText.setTextColor(Color.parseColor("#5B7896"));
                    holder.moneyText.setText("$" + object.optString("amount"));
                    holder.emanText.setVisibility(View.GONE);
                }
            } else {
                // Outside approval mode the money column shows the student count from
                // "student_num" with no "$" prefix.
                holder.emanText.setVisibility(View.GONE);
                holder.moneyText.setText(object.optString("student_num"));
            }

        }else{
            // Non-teacher users always get the approval styling, whatever approvalMode is set to.
            if(object.optInt("approval_status") == 4) {
                holder.moneyText.getPaint().setFlags(Paint. STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //加横线
                holder.nameText.setTextColor(Color.parseColor("#e3639a"));
                holder.moneyText.setTextColor(Color.parseColor("#e3639a"));
                holder.moneyText.setText("$"+object.optString("amount"));
                holder.emanText.setVisibility(View.VISIBLE);
            }else{
                holder.moneyText.getPaint().setFlags(Paint. ANTI_ALIAS_FLAG); //去掉横线,抗锯齿
                holder.nameText.setTextColor(Color.parseColor("#5B7896"));
                holder.moneyText.setTextColor(Color.parseColor("#5B7896"));
                holder.moneyText.setText("$"+object.optString("amount"));
                holder.emanText.setVisibility(View.GONE);
            }
        }

        // Quantities above 1 are appended after an "X". Example: name "Book" with num 3 shows
        // "BookX3". A num of 1, or a missing num read as 0, shows the plain name.
        if(object.optInt("num")>1)
            holder.nameText.setText(object.optString("name")+"X"+object.optString("num"));
        else
            holder.nameText.setText(object.optString("name"));

        // Runs last, so for ruleStatus 1 the deadline text built from "ruleTime" overwrites any
        // amount or count set above. The colors and strike-through chosen earlier still apply.
        if(object.optInt("ruleStatus")==1){
            holder.moneyText.setText(String.format(context.getString(R.string.eshop_deadline_less), object.optString("ruleTime")));
        }
        return convertView;
    }

    /**
     * Row views looked up once at inflate time and reused on each bind.
     */
    static class ViewHolder{
        TextView nameText;
        TextView moneyText;
        TextView emanText;
    }
}
