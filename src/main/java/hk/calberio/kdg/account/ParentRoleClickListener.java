/*
 * Click handler for the bottom sheet a main parent sees on another parent's row; parentId is that
 * row's userid. On each tap it reads the child id from the activity intent, then cancels, asks to
 * remove the parent, or asks to set or reset main-parent status. The two role prompts register
 * their confirm step through setCancelListener and close the sheet at once, so the sheet is gone
 * before the user answers.
 */
package hk.calberio.kdg.account;

import android.view.View;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.CustomBottomDialog;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;

class ParentRoleClickListener implements View.OnClickListener {
    final CustomBottomDialog bottomDialog;
    final ParentItemClickListener clickListener;
    final String parentId;

    ParentRoleClickListener(ParentItemClickListener outer, CustomBottomDialog bottomDialog, String parentId) {
        clickListener = outer;
        this.bottomDialog = bottomDialog;
        this.parentId = parentId;
    }

    @Override
    public void onClick(View v) {
        // A missing userid extra gives "0".
        final String childId = "" + clickListener.holder.activity.getIntent().getIntExtra("userid", 0);
        switch (v.getId()) {
            case R.id.btn_cancel:
                bottomDialog.dismiss();
                break;

            // Removal goes through ConfirmRemoveParentDialogListener, which closes this sheet
            // after sending the request.
            case R.id.btn_del: {
                clickListener.holder.activity.showMsgDialog(clickListener.holder.activity.getString(R.string.account_set_del_parent), new ConfirmRemoveParentDialogListener(this, childId), new CancelRemoveParentDialogListener(this));
                break;
            }
            case R.id.btn_reset_master: {
                CustomerMsgDialog msgDialog = new CustomerMsgDialog(clickListener.holder.context,
                        null,
                        clickListener.holder.activity.getString(R.string.confirm),
                        clickListener.holder.activity.getString(R.string.cancel),
                        clickListener.holder.activity.getString(R.string.account_set_nomal_parent_tip)
                );


                // ConfirmResetMasterListener sends the reset for this row's userid and the child.
                msgDialog.setCancelListener(new ConfirmResetMasterListener(this, childId));
                msgDialog.show();

                bottomDialog.dismiss();

                break;
            }
            case R.id.btn_set_master: {
                CustomerMsgDialog tipsDialog = new CustomerMsgDialog(clickListener.holder.context,
                        null,
                        clickListener.holder.activity.getString(R.string.confirm),
                        clickListener.holder.activity.getString(R.string.cancel),
                        clickListener.holder.activity.getString(R.string.account_set_main_parent_tip)
                );
                tipsDialog.setCancelListener(new ConfirmSetMasterListener(this, childId));
                tipsDialog.show();

                bottomDialog.dismiss();

                break;
            }
            default:
                break;

        }
    }
}
