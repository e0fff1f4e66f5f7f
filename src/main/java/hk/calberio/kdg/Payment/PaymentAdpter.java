/*
 * Binds the inherited data list to PaymentListCell rows. Each bind applies this adapter's mode (1
 * unless the second constructor gives another) and its single action listener.
 */
package hk.calberio.kdg.Payment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import hk.calberio.kdg.widget.PaymentListCell;
import hk.beldelix.widget.BaseAdapter;

public class PaymentAdpter extends BaseAdapter {

    /**
     * Passed to every cell in getView. It defaults to 1 when the one-argument constructor is used.
     */
    private int mode = 1;

    private PaymentListCell.OnCellActionListener listener;

    public PaymentAdpter(Context context){
        super(context);
    }

    public PaymentAdpter(Context context,int mode){
        super(context);
        this.mode=mode;
    }

    public void setListener(PaymentListCell.OnCellActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentListCell cell;
        if(convertView==null){
            // The cell puts itself in the view's tag, and later reuse reads the cell
            // back from there.
            View view=new PaymentListCell(context, 0).getItemView();
            cell=(PaymentListCell)view.getTag();
            convertView=view;
        }else{
            cell=(PaymentListCell)convertView.getTag();
        }
        // Mode and listener are set on every bind, so a recycled cell always carries this
        // adapter's settings.
        cell.setMode(mode);
        cell.bind(data,position);
        cell.setClickListener(listener);
        return convertView;
    }
}
