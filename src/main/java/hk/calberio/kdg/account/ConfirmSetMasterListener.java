/*
 * Runs when the user accepts the set-main-parent prompt, registered through setCancelListener in
 * ParentRoleClickListener. It shows the loading dialog and sends a request making parentId main
 * parent of childId; onTaskResult then clears the activity's main-parent flag and rebuilds the
 * rows.
 */
package hk.calberio.kdg.account;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.welrolor.UserSession;

class ConfirmSetMasterListener implements CustomerMsgDialog.CancelListener {
    final ParentRoleClickListener roleListener;
    final String childId;

    ConfirmSetMasterListener(ParentRoleClickListener outer, String childId) {
        roleListener = outer;
        this.childId = childId;
    }

    @Override
    public void onClick() {
        roleListener.clickListener.holder.activity.showLoadingDialog(BaseActivity.DIALOG_LOADING);

        UserSession.getInstance(roleListener.clickListener.holder.context).executeTask(UserSession.buildUserMasterParentSetParams(roleListener.parentId, childId), roleListener.clickListener.holder.activity);
    }
}
