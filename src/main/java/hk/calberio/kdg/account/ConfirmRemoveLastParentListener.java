/*
 * Confirm callback for unbinding the signed-in parent from their only linked child, reached from
 * ParentActionClickListener. It shows the loading dialog, records the row's userid as the parent
 * to delete, sends the unbinding request for that parent and the child id from the activity's
 * intent, and closes the bottom sheet.
 */
package hk.calberio.kdg.account;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.UserSession;

class ConfirmRemoveLastParentListener implements MsgDialog.ConfirmCallback {
    final ParentActionClickListener actionListener;

    ConfirmRemoveLastParentListener(ParentActionClickListener outer) {
        actionListener = outer;
    }

    @Override
    public void onClick() {
        actionListener.clickListener.holder.activity.showLoadingDialog(BaseActivity.DIALOG_LOADING_FINISH);
        // setDelParentId must run first: the request reads the id back through getDelParentId, and
        // onTaskResult compares it with the login id to pick its follow-up.
        actionListener.clickListener.holder.activity.setDelParentId(actionListener.clickListener.item.optString("userid"));
        // A missing userid extra yields "0".
        String childId = "" + actionListener.clickListener.holder.activity.getIntent().getIntExtra("userid",0);

        UserSession.getInstance(actionListener.clickListener.holder.context).executeTask(UserSession.buildUnbindingParams(actionListener.clickListener.holder.activity.getDelParentId(),childId),actionListener.clickListener.holder.activity);
        actionListener.dialog.dismiss();

    }
}
