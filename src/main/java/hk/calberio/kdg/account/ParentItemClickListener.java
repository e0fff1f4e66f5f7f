/*
 * Handles taps on parent rows bound in AccountItemHolder.bindItem, and acts only on the screen
 * opened for a child (isCheckChild). The add-parent row opens pairing. Other rows open a bottom
 * sheet: the user's own row gets ParentActionClickListener with the master buttons hidden, while a
 * main parent tapping another parent gets ParentRoleClickListener with a set or reset button
 * chosen by that parent's ismaster. A parent who is not main gets nothing when tapping another
 * parent.
 */
package hk.calberio.kdg.account;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.CustomBottomDialog;
import hk.welrolor.UserSession;

import org.json.JSONObject;

class ParentItemClickListener implements View.OnClickListener {
    final MyAccountActivity.AccountItemHolder holder;
    final JSONObject item;

    ParentItemClickListener(MyAccountActivity.AccountItemHolder outer, JSONObject item) {
        holder = outer;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        Intent intent = holder.activity.getIntent();

        if (intent.getBooleanExtra("isCheckChild", false)) {

            // Rows without userid or id are the add-parent row built in addParentItems.
            if (!item.has("userid") && !item.has("id")) {
                Intent pairParentIntent = new Intent(holder.activity, BlankActivity.class);
                pairParentIntent.putExtra("type", BlankActivity.TYPE_PAIR_PARENT);
                holder.activity.startActivity(pairParentIntent);
                return;
            }

            // A new sheet is inflated on each tap, so button visibility starts from the layout's
            // defaults.
            LinearLayout llBottomDialog = (LinearLayout) View.inflate(holder.context, R.layout.layout_pair_account, null);

            final CustomBottomDialog bottomDialog = new CustomBottomDialog(holder.context, llBottomDialog);


            if (item.optString("userid").equalsIgnoreCase(UserSession.getInstance(holder.context).getStudentOrUserId())) {
                llBottomDialog.findViewById(R.id.btn_set_master).setVisibility(View.GONE);
                llBottomDialog.findViewById(R.id.btn_reset_master).setVisibility(View.GONE);
                // Every direct child of the sheet shares one listener, which decides by view id.
                for (int i = 0; i < llBottomDialog.getChildCount(); i++) {
                    llBottomDialog.getChildAt(i).setOnClickListener(new ParentActionClickListener(this, bottomDialog));
                }
                bottomDialog.show();
            } else {

                String parentUserId = item.optString("userid");
                if (holder.activity.isMainParent() && !UserSession.getInstance(holder.context).getStudentOrUserId().equalsIgnoreCase(parentUserId)) {
                    // A master shows reset and anyone else shows set; never both.
                    if (item.optString("ismaster").equalsIgnoreCase("1")) {
                        llBottomDialog.findViewById(R.id.btn_set_master).setVisibility(View.GONE);
                        llBottomDialog.findViewById(R.id.btn_reset_master).setVisibility(View.VISIBLE);
                    } else {
                        llBottomDialog.findViewById(R.id.btn_set_master).setVisibility(View.VISIBLE);
                        llBottomDialog.findViewById(R.id.btn_reset_master).setVisibility(View.GONE);
                    }
                    for (int i = 0; i < llBottomDialog.getChildCount(); i++) {
                        llBottomDialog.getChildAt(i).setOnClickListener(new ParentRoleClickListener(this, bottomDialog, parentUserId));
                    }
                    bottomDialog.show();
                }
            }
        }
    }
}
