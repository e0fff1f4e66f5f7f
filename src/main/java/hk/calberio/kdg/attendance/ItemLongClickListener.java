/*
 * Handles a long press on a student cell by sending status "11" for that student on every tab
 * except position 1, and asks for confirmation first when the current result is 43 or 53. Unlike a
 * tap, it sets no loading flag before sending.
 */
package hk.calberio.kdg.attendance;

import android.view.View;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;

import org.json.JSONObject;

class ItemLongClickListener implements View.OnLongClickListener {

    final AttendanceGridAdapter.AttendanceCellHolder holder;
    final JSONObject item;

    ItemLongClickListener(AttendanceGridAdapter.AttendanceCellHolder holder, JSONObject item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true while locked consumes the long press, so no further click handling
        // follows it.
        if (holder.adapter.activity.isEditLocked())
            return true;
        String status;
        System.out.println("====onLongClick");
        this.holder.selectedItem = this.item;
        // Only position 1 is handled differently; every other position, listed or not, sends "11".
        switch (this.holder.adapter.activity.tabBar.getCurrentPosition()) {
            case 0:
            case 2:
            case 3:
            case 4:
            default:
                status = "11";
                break;
            // Returning false leaves the long press unconsumed, so on tab 1 the view's normal
            // click handling can still run.
            case 1:
                return false;
        }
        String result = this.holder.selectedItem.optString("result");
        if (result.equalsIgnoreCase("43") || result.equalsIgnoreCase("53")) {
            CustomerMsgDialog dialog = new CustomerMsgDialog(this.holder.adapter.activity, null, this.holder.adapter.activity.getString(R.string.confirm), this.holder.adapter.activity.getString(R.string.cancel), this.holder.adapter.activity.getString(R.string.atte_change_status));
            dialog.setCancelListener(new ItemLongClickConfirmListener(this, status));
            dialog.showCentered();
        } else {
            AttendanceGridAdapter.sendResultFrom(this.holder, status);
        }
        // Returning true marks the long press as consumed, so the tap listener does not also fire.
        return true;
    }
}
