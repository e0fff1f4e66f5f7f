/*
 * Confirm callback for removing another parent from the child being viewed, used by
 * ParentRoleClickListener. It shows the loading dialog, stores the row's userid as the parent to
 * delete, sends the unbinding request with the childId captured when the menu was tapped, and
 * closes the bottom sheet.
 */
package hk.calberio.kdg.account;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.UserSession;

class ConfirmRemoveParentDialogListener implements MsgDialog.ConfirmCallback {
    final ParentRoleClickListener roleListener;
    final String childId;

    ConfirmRemoveParentDialogListener(ParentRoleClickListener outer, String childId) {
        roleListener = outer;
        this.childId = childId;
    }

    @Override
    public void onClick() {
        roleListener.clickListener.holder.activity.showLoadingDialog(BaseActivity.DIALOG_LOADING_FINISH);
        roleListener.clickListener.holder.activity.setDelParentId(roleListener.clickListener.item.optString("userid"));

        UserSession.getInstance(roleListener.clickListener.holder.context).executeTask(UserSession.buildUnbindingParams(roleListener.clickListener.holder.activity.getDelParentId(), childId), roleListener.clickListener.holder.activity);
        roleListener.bottomDialog.dismiss();

    }
}
