/*
 * Click handler for the bottom sheet shown when a parent taps their own row while viewing a child;
 * ParentItemClickListener sets it on every child view of the sheet, and it acts on the tapped
 * view's id. Cancel closes the sheet; delete opens a confirm prompt whose confirm listener unbinds
 * this user from the child.
 */
package hk.calberio.kdg.account;

import android.view.View;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.CustomBottomDialog;
import hk.welrolor.UserSession;

class ParentActionClickListener implements View.OnClickListener {
    final CustomBottomDialog dialog;
    final ParentItemClickListener clickListener;

    ParentActionClickListener(ParentItemClickListener outer, CustomBottomDialog dialog) {
        clickListener = outer;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                dialog.dismiss();
                break;

            case R.id.btn_del:
                // More than one child in the session gets the standard prompt; with one child the
                // prompt is a literal string, but both confirm listeners send the same request.
                if (UserSession.getInstance(clickListener.holder.activity).getInfo().optJSONArray("students").length() > 1) {
                    clickListener.holder.activity.showMsgDialog(clickListener.holder.activity.getString(R.string.account_set_del_parent), new ConfirmRemoveParentListener(this), new CancelRemoveParentListener(this));
                } else {
                    clickListener.holder.activity.showMsgDialog("您當前只關聯了一個子女賬戶，如解除關聯，您需要重新綁定。確定要與改子女解除關聯嗎？", new ConfirmRemoveLastParentListener(this), new CancelRemoveLastParentListener(this));
                }
                break;
            default:
                break;
        }
    }
}
