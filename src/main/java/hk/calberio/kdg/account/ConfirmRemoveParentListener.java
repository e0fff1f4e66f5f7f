/*
 * Confirm callback for unbinding from a child when the session lists more than one; its steps
 * match ConfirmRemoveLastParentListener. It shows the loading dialog, stores the row's userid for
 * onTaskResult, sends the unbinding request for that parent and the intent's child id, then closes
 * the bottom sheet.
 */
package hk.calberio.kdg.account;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.UserSession;

class ConfirmRemoveParentListener implements MsgDialog.ConfirmCallback {
    final ParentActionClickListener actionListener;

    ConfirmRemoveParentListener(ParentActionClickListener outer) {
        actionListener = outer;
    }

    @Override
    public void onClick() {
        actionListener.clickListener.holder.activity.showLoadingDialog(BaseActivity.DIALOG_LOADING_FINISH);
        actionListener.clickListener.holder.activity.setDelParentId(actionListener.clickListener.item.optString("userid"));
        // A missing userid extra yields "0".
        String childId = "" + actionListener.clickListener.holder.activity.getIntent().getIntExtra("userid",0);

        UserSession.getInstance(actionListener.clickListener.holder.context).executeTask(UserSession.buildUnbindingParams(actionListener.clickListener.holder.activity.getDelParentId(),childId),actionListener.clickListener.holder.activity);
        actionListener.dialog.dismiss();

    }
}
