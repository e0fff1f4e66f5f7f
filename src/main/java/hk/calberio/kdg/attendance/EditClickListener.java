/*
 * Opens the remark screen for one attendance record, passing its id, remark, session number, cause
 * and leave remark, and whether editing is allowed.
 */
package hk.calberio.kdg.attendance;

import android.content.Intent;
import android.view.View;

import hk.calberio.kdg.BlankActivity;

import org.json.JSONObject;

class EditClickListener implements View.OnClickListener {

    final AttendanceGridAdapter.AttendanceCellHolder holder;
    final JSONObject item;

    EditClickListener(AttendanceGridAdapter.AttendanceCellHolder holder, JSONObject item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.holder.adapter.activity, BlankActivity.class);
        intent.putExtra("type", BlankActivity.TYPE_ATTE_REMARK);
        intent.putExtra("atteid", this.item.optString("id"));
        intent.putExtra("remark", this.item.optString("remark"));
        intent.putExtra("session_num", this.item.optString("session_num"));
        // "hasEdit" is the inverse of the activity's edit lock, so a locked sheet passes false.
        intent.putExtra("hasEdit", !holder.adapter.activity.isEditLocked());
        // cause_id is added only when it has text, so the receiving screen sees no extra at all
        // instead of an empty string.
        if(!this.item.optString("cause_id").equalsIgnoreCase(""))
            intent.putExtra("cause_id", item.optString("cause_id"));

        intent.putExtra("leave_remark", this.item.optString("leave_remark"));
        // Request code 10024 sends the result back to the activity's onActivityResult.
        holder.adapter.activity.startActivityForResult(intent, 10024);
    }
}
