package hk.calberio.kdg.attendance;

import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;

class ItemLongClickConfirmListener implements CustomerMsgDialog.CancelListener {
    final ItemLongClickListener listener;
    final String status;

    ItemLongClickConfirmListener(ItemLongClickListener longClickListener, String status) {
        this.listener = longClickListener;
        this.status = status;
    }

    @Override
    public void onClick() {
        AttendanceGridAdapter.sendResultFrom(this.listener.holder, this.status);
    }
}
