/*
 * Cancel callback for the last-child unbind prompt; it closes the owning parent-action bottom
 * sheet and sends no request.
 */
package hk.calberio.kdg.account;

import hk.calberio.kdg.widget.dialog.MsgDialog;

class CancelRemoveLastParentListener implements MsgDialog.CancelCallback {
    final ParentActionClickListener actionListener;

    CancelRemoveLastParentListener(ParentActionClickListener outer) {
        actionListener = outer;
    }

    @Override
    public void onClick() {
        actionListener.dialog.dismiss();
    }
}
