package hk.calberio.kdg.calendar.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class CalendarGroupCell extends ViewHolder {

    private boolean meetingMode;

    int verticalPadding = DensityUtils.dpToPx(context, 16.0F);
    int compactPadding = DensityUtils.dpToPx(context, 12.0F);
    int horizontalPadding = DensityUtils.dpToPx(context, 8.0F);

    public CalendarGroupCell(Context context, int id) {
        // A zero id falls back to the default group layout; any other id is used as the layout
        // resource as given.
        super(context, id != 0 ? id : R.layout.listcell_calendar_group);
    }

    public void bindData(JSONArray data, int position) {
        JSONObject indexObj = data.optJSONObject(position);
        LinearLayout dateLayout = itemView.findViewById(R.id.left_date_layout);
        TextView mTv = itemView.findViewById(R.id.month_tv);
        TextView dTv = itemView.findViewById(R.id.day_tv);
        TextView wTv = itemView.findViewById(R.id.week_tv);

        if (!meetingMode) {
            itemView.setBackgroundColor(Color.parseColor("#F1F5FA"));
            // Only the last group gets bottom padding, so stacked groups don't double the gap
            // between them.
            itemView.setPadding(horizontalPadding, verticalPadding, verticalPadding, 0);
            if (position == data.length() - 1) {
                itemView.setPadding(horizontalPadding, verticalPadding, verticalPadding, verticalPadding);
            }
            dateLayout.setVisibility(View.VISIBLE);

            Calendar c = Calendar.getInstance();
            c.setTime(MiscUtils.parseDate(indexObj.optString("date")));
            String[] weeks = context.getResources().getStringArray(R.array.weeks);
            String[] months = context.getResources().getStringArray(R.array.months);
            if (UserSession.isChineseLocale(context)) {
                // Calendar.MONTH is zero-based, so one is added and the result is zero-padded:
                // March gives MONTH 2 and shows "03月".
                mTv.setText((c.get(Calendar.MONTH) + 1 < 10) ? ("0" + (c.get(Calendar.MONTH) + 1) + "月") : ((c.get(Calendar.MONTH) + 1) + "月"));
            } else {
                // Indexed by the zero-based month, so the months array needs 12 entries in
                // calendar order.
                mTv.setText(months[c.get(Calendar.MONTH)]);
            }
            // This is a plain string comparison, so "today" only shows when the raw "date" has
            // exactly the format MiscUtils.formatDate produces.
            if (MiscUtils.formatDate(new Date()).equals(indexObj.optString("date"))) {
                wTv.setText(R.string.calendar_today);
            } else {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so the weeks array must start with
                // Sunday.
                wTv.setText(weeks[c.get(Calendar.DAY_OF_WEEK) - 1]);
            }
            // Days below 10 are zero-padded: 7 becomes "07".
            dTv.setText((c.get(Calendar.DATE) < 10) ? ("0" + c.get(Calendar.DATE)) : (c.get(Calendar.DATE) + ""));
        } else {
            //会议模式小标题时间内边距
            itemView.setBackgroundColor(Color.parseColor("#EDEDED"));
            itemView.setPadding(compactPadding, compactPadding, compactPadding, 0);
            if (position == data.length() - 1) {
                itemView.setPadding(compactPadding, compactPadding, compactPadding, compactPadding);
            }
            dateLayout.setVisibility(View.GONE);
        }

        itemView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 8));

        LinearLayout listLayout = itemView.findViewById(R.id.list_layout);
        TextView nullTv = itemView.findViewById(R.id.null_tv);
        LinearLayout bottomLayout = itemView.findViewById(R.id.bottom_layout);
        TextView listNumTv = itemView.findViewById(R.id.list_num_tv);
        TextView openOnlineTv = itemView.findViewById(R.id.open_online_tv);

        // The holder is rebound for different groups, so old rows are cleared first or they would
        // pile up.
        listLayout.removeAllViews();
        // In meeting mode each group must carry an "item" object, because its "calendars" array is
        // read without a null check. Otherwise rows come from "list", and a missing or empty array
        // shows the empty-state text.
        JSONArray itemData = meetingMode ? indexObj.optJSONObject("item").optJSONArray("calendars") : indexObj.optJSONArray("list");
        if (itemData != null && itemData.length() > 0) {
            listLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            nullTv.setVisibility(View.GONE);

            for (int i = 0; i < itemData.length(); i++) {
                View view = new CalendarItemCell(context, 0).getItemView();
                CalendarItemCell target = (CalendarItemCell) view.getTag();
                target.setEdgePadding(true);
                target.bindData(itemData, i);
                listLayout.addView(view);
            }
            listNumTv.setText(context.getResources().getQuantityString(R.plurals.calendar_total_count, itemData.length(), itemData.length()));

            boolean open = false;
            JSONObject openInfo = null;
            // Only the first online entry that is upcoming (0) or in progress (1) gets the join
            // button. Later matches are ignored.
            for (int j = 0; j < itemData.length(); j++) {
                JSONObject jsonObject = itemData.optJSONObject(j);
                int online = jsonObject.optInt("online");
                int progress = jsonObject.optInt("progress");
                if (online == 1 && (progress == 0 || progress == 1)) {
                    open = true;
                    openInfo = jsonObject.optJSONObject("meeting");
                    break;
                }
            }
            if (open) {
                openOnlineTv.setVisibility(View.VISIBLE);
                openOnlineTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#1585ED"), 50));
                // openInfo is reassigned in the loop, so the lambda needs this copy, which is
                // never reassigned.
                JSONObject meetingInfo = openInfo;
                openOnlineTv.setOnClickListener(v -> {
                    openMeeting(meetingInfo, v);
                });
            } else {
                openOnlineTv.setVisibility(View.GONE);
            }
        } else {
            listLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            nullTv.setVisibility(View.VISIBLE);
        }
    }

    public void setMeetingMode(boolean meetingMode) {
        this.meetingMode = meetingMode;
    }


    /**
     * A null meetingInfo does nothing. If startActivity throws, for example when no app handles
     * the URI, a toast is shown instead.
     */
    private void openMeeting(JSONObject meetingInfo, View view) {
        if (meetingInfo != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(meetingInfo.optString("meetingUrl")));
                context.startActivity(intent);
            } catch (Exception e) {
                ToastUtils.showToastMessage(context.getString(R.string.url_invalid_address));
                e.printStackTrace();
            }
        }
    }
}
