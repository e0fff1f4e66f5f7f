/*
 * Dialog callback that holds the status chosen by ItemClickListener and sends it for that
 * listener's holder when the confirmation dialog calls it.
 */
package hk.calberio.kdg.attendance;

import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;

class ItemClickConfirmListener implements CustomerMsgDialog.CancelListener {
    final ItemClickListener listener;
    final String status;

    ItemClickConfirmListener(ItemClickListener clickListener, String status) {
        this.listener = clickListener;
        this.status = status;
    }

    @Override
    public void onClick() {
        AttendanceGridAdapter.sendResultFrom(this.listener.holder, this.status);
    }
}
