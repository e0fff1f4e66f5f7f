/*
 * Cancel callback for the clear-cache prompt; its empty onClick leaves the cache file and the row
 * untouched.
 */
package hk.calberio.kdg.account;

import hk.calberio.kdg.widget.dialog.MsgDialog;

class CancelCleanCacheListener implements MsgDialog.CancelCallback {
    final ItemActionClickListener clickListener;

    CancelCleanCacheListener(ItemActionClickListener outer) {
        clickListener = outer;
    }

    @Override
    public void onClick() {

    }
}
