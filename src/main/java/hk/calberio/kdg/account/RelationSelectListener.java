/*
 * Handles the relation list dialog opened from ItemActionClickListener: the chosen index becomes a
 * relation code stored on the activity, and a parent-student request sets that relation for the
 * signed-in user. The TaskType_UserParentStudentSet result then writes the relation name into the
 * rows.
 */
package hk.calberio.kdg.account;

import android.content.DialogInterface;

import hk.calberio.kdg.BaseActivity;
import hk.welrolor.UserSession;

import org.json.JSONObject;

class RelationSelectListener implements DialogInterface.OnClickListener {
    final ItemActionClickListener clickListener;

    RelationSelectListener(ItemActionClickListener outer) {
        clickListener = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickListener.holder.activity.showLoadingDialog(BaseActivity.DIALOG_LOADING);
        // The index-to-code map must match the order of R.array.relationTypes: 0→1, 1→2, 2→5, 3→6,
        // 4→7, 5→8, 6→3, 7→4; any other index keeps the previous code but still sends the request.
        switch (which) {
            case 0:
                clickListener.holder.activity.setRelationType(1);
                break;
            case 1:
                clickListener.holder.activity.setRelationType(2);
                break;
            case 2:
                clickListener.holder.activity.setRelationType(5);
                break;
            case 3:
                clickListener.holder.activity.setRelationType(6);
                break;
            case 4:
                clickListener.holder.activity.setRelationType(7);
                break;
            case 5:
                clickListener.holder.activity.setRelationType(8);
                break;

            case 6:
                clickListener.holder.activity.setRelationType(3);
                break;

            case 7:
                clickListener.holder.activity.setRelationType(4);
                break;

            default:
                break;

        }
        JSONObject userInfo = UserSession.getInstance(clickListener.holder.context).getInfo();
        // The related user is the signed-in user's id from session info; onTaskResult uses it to
        // find the row to update.
        clickListener.holder.activity.setRelatedUserId(userInfo.optJSONObject("user").optString("id"));
        String studentId = "" + UserSession.getInstance(clickListener.holder.context).getUserId();
        UserSession.getInstance(clickListener.holder.context).executeTask(UserSession.parentStudentSetParams(studentId, clickListener.holder.activity.getRelatedUserId(), clickListener.holder.activity.getRelationType()), clickListener.holder.activity);
    }
}
