/*
 * Cancel callback for the prompt to remove another parent; it closes the bottom sheet owned by its
 * ParentRoleClickListener and sends no request.
 */
package hk.calberio.kdg.account;

import hk.calberio.kdg.widget.dialog.MsgDialog;

class CancelRemoveParentDialogListener implements MsgDialog.CancelCallback {
    final ParentRoleClickListener roleListener;

    CancelRemoveParentDialogListener(ParentRoleClickListener outer) {
        roleListener = outer;
    }

    @Override
    public void onClick() {
        roleListener.bottomDialog.dismiss();
    }
}
