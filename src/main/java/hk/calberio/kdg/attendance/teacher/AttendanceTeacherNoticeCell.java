/*
 * Binds one teacher attendance-reminder list cell from a JSON object. It shows the content text
 * from the nested "item" object and the teacher label joined to a relative time. Its detail button
 * opens the teacher attendance screen, passing the entry's "link".
 */
package hk.calberio.kdg.attendance.teacher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.attendance.AttendanceTeacherActivity;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONObject;

/**
 * 老师上课考勤提醒item
 */
public class AttendanceTeacherNoticeCell extends ViewHolder {

    public AttendanceTeacherNoticeCell(Context ctx, int layoutID) {
        // A layout id of 0 selects the default cell layout; any other id is used as given.
        super(ctx, layoutID == 0 ? R.layout.listcell_atte_teacher : layoutID);
    }

    public void bind(JSONObject data) {
        itemView.findViewById(R.id.content_layout)
                .setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 8));
        TextView contentTv = (TextView) itemView.findViewById(R.id.content_tv);
        TextView descTv = (TextView) itemView.findViewById(R.id.desc_tv);
        TextView detailTv = (TextView) itemView.findViewById(R.id.detail_tv);
        detailTv.setBackground(
                ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#1C84EC"), 50));
        detailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AttendanceTeacherActivity.class);
                // The link is read when the button is tapped, from the data captured by this bind
                // call.
                intent.putExtra("link", data.optString("link"));
                context.startActivity(intent);
            }
        });

        // The content text lives in a nested "item" object, while time and link sit on the outer
        // object.
        JSONObject itemJS = data.optJSONObject("item");
        contentTv.setText(itemJS.optString("content"));
        // Example: with "time" formatted to a relative string such as "5 minutes ago", the line
        // becomes the teacher label, " . ", then that string.
        String desc = context.getString(R.string.atte_tea) + " . " + MiscUtils.formatRelativeTimestamp(context, data.optString("time"));
        descTv.setText(desc);
    }
}
