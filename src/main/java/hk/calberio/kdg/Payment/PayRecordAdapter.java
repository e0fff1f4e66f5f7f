/*
 * Builds the rows of a list of pay records. Each row is a PayRecordCell, and the adapter holds the
 * cell's click and express-status listeners, which the owner sets.
 */
package hk.calberio.kdg.Payment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import hk.calberio.kdg.widget.PayRecordCell;
import hk.beldelix.widget.BaseAdapter;

public class PayRecordAdapter extends BaseAdapter {
    private PayRecordCell.RecordClickListener recordClickListener;
    private PayRecordCell.ExpressStatusListener expressStatusListener;
    public PayRecordAdapter(Context context) {
        super(context);
    }

    public void setExpressStatusListener(PayRecordCell.ExpressStatusListener listener){
        expressStatusListener = listener;
    }

    public void setRecordClickListener(PayRecordCell.RecordClickListener listener){
        recordClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row comes from a PayRecordCell whose item view carries the cell as its tag, which
        // the cast below relies on.
        if (convertView == null) {
            convertView = new PayRecordCell(context, 0).getItemView();
        }
        PayRecordCell s = (PayRecordCell) convertView.getTag();
        s.bindData(data, position);
        // Listeners are set again on every bind because a recycled view may come from any row.
        // Listeners set after rows exist reach them on their next bind, and an unset listener is
        // passed on as null.
        s.setRecordClickListener(recordClickListener);
        s.setExpressStatusListener(expressStatusListener);
        return convertView;
    }
}
