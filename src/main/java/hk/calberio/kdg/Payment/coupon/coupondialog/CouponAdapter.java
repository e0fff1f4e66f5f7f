/*
 * Supplies coupon list rows, each drawn by a CouponCell that is reused through the row view's tag.
 * On every call the adapter copies its selectable flag, mode and action listener onto the cell,
 * then has it bind the row at that position.
 */
package hk.calberio.kdg.Payment.coupon.coupondialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import hk.beldelix.widget.BaseAdapter;

public class CouponAdapter extends BaseAdapter {
    private boolean selectable;
    private int mode;
    private CouponCell.CouponActionListener listener;

    public CouponAdapter(Context context) {
        super(context);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(CouponCell.CouponActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            CouponCell cell = new CouponCell(this.context, 0);
            convertView = cell.getItemView();
        }

        // The cell must be stored as the view's tag, because the cast fails for any other tag.
        CouponCell cell = (CouponCell)convertView.getTag();
        // Mode and selectable are set before bind because bind reads both fields while it builds
        // the row.
        cell.setMode(mode);
        cell.setSelectable(selectable);
        cell.bind(data, position);
        cell.setListener(listener);

        return convertView;
    }
}
