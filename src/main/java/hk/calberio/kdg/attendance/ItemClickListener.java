/*
 * Handles a tap on a student cell. Unless the sheet is edit-locked, it marks the student as
 * loading, makes it the holder's selectedItem and sends the status that matches the current tab.
 * Students whose result is 43 or 53 get a confirmation dialog first, and the status is then sent
 * from ItemClickConfirmListener.
 */
package hk.calberio.kdg.attendance;

import android.view.View;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;

import org.json.JSONException;
import org.json.JSONObject;

class ItemClickListener implements View.OnClickListener {
    final AttendanceGridAdapter.AttendanceCellHolder holder;
    final JSONObject item;

    ItemClickListener(AttendanceGridAdapter.AttendanceCellHolder holder, JSONObject item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (holder.adapter.activity.isEditLocked())
            return;
        String status;
        try {
            // Setting isLoading and refreshing the adapter makes bind show the progress view on
            // this cell before the status is sent.
            this.item.put("isLoading", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.holder.adapter.activity.studentAdapter.notifyDataSetChanged();
        this.holder.selectedItem = this.item;
        // Tabs 2, 3 and 4 send "12", "13" and "14", and any other position, including 0 and 1,
        // sends "11". For example, a tap while tab 3 is selected sends "13", which bind then
        // labels with tabNames[3].
        switch (this.holder.adapter.activity.tabBar.getCurrentPosition()) {
            case 2:
                status = "12";
                break;
            case 3:
                status = "13";
                break;
            case 4:
                status = "14";
                break;
            default:
                status = "11";
        }
        String result = this.holder.selectedItem.optString("result");
        // result is the student's stored code before the change, so only records already at 43 or
        // 53 are stopped. This method returns before sending, so status is handed to the dialog
        // listener.
        if (result.equalsIgnoreCase("43") || result.equalsIgnoreCase("53")) {
            CustomerMsgDialog dialog = new CustomerMsgDialog(this.holder.adapter.activity, null, this.holder.adapter.activity.getString(R.string.confirm), this.holder.adapter.activity.getString(R.string.cancel), this.holder.adapter.activity.getString(R.string.atte_change_status));
            dialog.setCancelListener(new ItemClickConfirmListener(this, status));
            dialog.showCentered();
            return;
        }
        AttendanceGridAdapter.sendResultFrom(this.holder, status);
    }
}
