/*
 * Opens the profile of the student whose cell header was tapped, passing the whole student record
 * as JSON text together with its "userid" and a fixed 0.
 */
package hk.calberio.kdg.attendance;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

class HeaderClickListener implements View.OnClickListener {
    final AttendanceGridAdapter.AttendanceCellHolder holder;
    final JSONObject item;

    HeaderClickListener(AttendanceGridAdapter.AttendanceCellHolder holder, JSONObject item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        Intent intent = StudentProfileActivity.createIntent(this.holder.adapter.activity, this.item.toString(), this.item.optString("userid"), 0);
        this.holder.adapter.activity.startActivity(intent);
    }
}
