/*
 * Runs when the user accepts the reset-main-parent prompt built in ParentRoleClickListener, which
 * registers it through setCancelListener. It shows the loading dialog and sends a master-parent
 * reset request for the row's userid and the viewed child; onTaskResult leaves that dialog up and
 * calls refreshItems.
 */
package hk.calberio.kdg.account;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.welrolor.UserSession;

class ConfirmResetMasterListener implements CustomerMsgDialog.CancelListener {
    final ParentRoleClickListener roleListener;
    final String childId;

    ConfirmResetMasterListener(ParentRoleClickListener outer, String childId) {
        roleListener = outer;
        this.childId = childId;
    }

    @Override
    public void onClick() {
        roleListener.clickListener.holder.activity.showLoadingDialog(BaseActivity.DIALOG_LOADING);

        String parentUserId = roleListener.clickListener.item.optString("userid");


        UserSession.getInstance(roleListener.clickListener.holder.context).executeTask(UserSession.buildMasterParentResetParams(parentUserId, childId), roleListener.clickListener.holder.activity);
    }
}
