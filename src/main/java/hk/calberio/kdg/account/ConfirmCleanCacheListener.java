/*
 * Confirm callback for the clear-cache prompt: it shows the loading dialog, then runs
 * ClearCacheTask on the row's fileUrl, which deletes the file in the background, shows 0M and
 * closes that dialog.
 */
package hk.calberio.kdg.account;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.widget.dialog.MsgDialog;

class ConfirmCleanCacheListener implements MsgDialog.ConfirmCallback {
    final ItemActionClickListener clickListener;

    ConfirmCleanCacheListener(ItemActionClickListener outer) {
        clickListener = outer;
    }

    @Override
    public void onClick() {
        clickListener.holder.activity.showLoadingDialog(BaseActivity.DIALOG_LOADING_FINISH);
        clickListener.holder.activity.new ClearCacheTask(clickListener.item).execute(clickListener.item.optString("fileUrl"));
    }
}
