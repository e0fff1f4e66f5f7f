/*
 * Cancel callback for the unbind prompt shown when several children are linked; it only closes the
 * parent-action bottom sheet.
 */
package hk.calberio.kdg.account;

import hk.calberio.kdg.widget.dialog.MsgDialog;

class CancelRemoveParentListener implements MsgDialog.CancelCallback {
    final ParentActionClickListener actionListener;

    CancelRemoveParentListener(ParentActionClickListener outer) {
        actionListener = outer;
    }

    @Override
    public void onClick() {
        actionListener.dialog.dismiss();
    }
}
