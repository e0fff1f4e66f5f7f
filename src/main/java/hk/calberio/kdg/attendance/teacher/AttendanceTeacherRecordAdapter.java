/*
 * Renders a teacher's attendance records, one row per duty group, and nests a list of per-period
 * attendance entries inside each row. Each row shows an optional section title, the duty name and
 * a duty-type badge, and builds a fresh inner adapter over that row's "attes" array. Inner entries
 * map a result code to a status label and colours, show check-in and check-out times, and show the
 * excuse, doubt and remark areas from boolean flags. An entry with no cause yet opens an
 * AttendanceCauseDialog, and a successful submission is passed on through OnSuccessListener.
 */
package hk.calberio.kdg.attendance.teacher;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能描述：老师考勤记录Adapter
 */
public class AttendanceTeacherRecordAdapter extends BaseAdapter {

    /**
     * A row shows a section title whenever it carries this key; whether the key is present decides
     * visibility, not its value.
     */
    public static final String ITEMS_TITLE_KEY = "items_title";

    private OnSuccessListener listener;

    public AttendanceTeacherRecordAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = View.inflate(context, R.layout.item_att_teacher_record, null);
        }

        // Rows are JSON objects taken from the inherited items array by position.
        JSONObject info = items.optJSONObject(position);
        TextView titleTv =  (TextView) v.findViewById(R.id.title_tv);
        TextView nameTv =  (TextView) v.findViewById(R.id.name_tv);
        TextView typeTv =  (TextView) v.findViewById(R.id.type_tv);

        if (info.has(ITEMS_TITLE_KEY)) {
            titleTv.setVisibility(View.VISIBLE);
        } else {
            titleTv.setVisibility(View.GONE);
        }
        titleTv.setText(info.optString(ITEMS_TITLE_KEY));
        nameTv.setText(info.optString("name"));
        // Type 2 is labelled special duty. Any other type becomes personal duty when "single" is 1
        // and group duty otherwise, including when "single" is missing.
        if (info.optInt("type") == 2) {
            typeTv.setText(R.string.atte_special_duties);
        } else {
            if (info.optInt("single") == 1) {
                typeTv.setText(R.string.atte_personal_duties);
            } else {
                typeTv.setText(R.string.atte_group_duties);
            }
        }
        v.findViewById(R.id.content_layout)
                .setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 8));
        v.findViewById(R.id.top_layout)
                .setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#EAF3FE"), 4));
        typeTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#D6E8FC"), 20));
        // A new inner adapter is created on every getView call, so the nested list always reflects
        // the current row's "attes", and a missing array shows no entries.
        JSONArray attes = info.optJSONArray("attes");
        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(new android.widget.BaseAdapter(){
            @Override
            public int getCount() {
                return attes == null ? 0 : attes.length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View v, ViewGroup parent) {
                if (v == null) {
                    v = LayoutInflater.from(context).inflate(R.layout.item_atte_tea_detail, null);
                }

                JSONObject attendance = attes.optJSONObject(position);

                TextView nameTv = (TextView) v.findViewById(R.id.name_tv);
                TextView inTimeTv = (TextView) v.findViewById(R.id.in_time_tv);
                TextView outTimeTv = (TextView) v.findViewById(R.id.out_time_tv);
                TextView statusTv = (TextView) v.findViewById(R.id.status_tv);
                TextView excuseTv = (TextView) v.findViewById(R.id.excuse_tv);
                TextView doubtTv = (TextView) v.findViewById(R.id.doubt_tv);
                LinearLayout remarkLayout = (LinearLayout) v.findViewById(R.id.remark_layout);
                remarkLayout.setBackground(
                        ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F5F7F8"), 4));
                TextView causeTv = (TextView) v.findViewById(R.id.cause_tv);
                TextView remarkTv = (TextView) v.findViewById(R.id.remark_tv);
                ImageView editImg = (ImageView) v.findViewById(R.id.edit_img);

                nameTv.setText(attendance.optString("periodName"));
                // Both time colours are reset to dark first, because recycled views may still
                // carry the pink or grey set for an earlier entry.
                inTimeTv.setTextColor(Color.parseColor("#282828"));
                outTimeTv.setTextColor(Color.parseColor("#282828"));
                // The cause label stays empty except for absence, late, early and late-plus-early;
                // it later becomes the dialog's title suffix.
                String cause = "";
                // Example: result 15 sets the late-and-early status, turns both times pink and
                // picks the late-and-early cause label, while an unknown code such as 3 shows " -
                // - - " in dark text.
                switch (attendance.optInt("result")) {
                    case 1: //absence
                        statusTv.setText(R.string.atte_status_absence);
                        statusTv.setTextColor(Color.parseColor("#B55DCE"));
                        cause = context.getString(R.string.atte_cause_absence);
                        break;

                    case 2: //on leave
                        statusTv.setText(R.string.atte_status_onleave);
                        statusTv.setTextColor(Color.parseColor("#B55DCE"));
                        break;

                    case 10: // holiday
                        statusTv.setText(R.string.atte_holiday);
                        statusTv.setTextColor(Color.parseColor("#B55DCE"));
                        break;

                    case 11: //on campus
                        statusTv.setText(R.string.atte_status_school);
                        statusTv.setTextColor(Color.parseColor("#7EB900"));
                        break;

                    case 12: //out campus
                        statusTv.setText(R.string.atte_status_goout);
                        statusTv.setTextColor(Color.parseColor("#7EB900"));
                        break;

                    case 13: //late
                        statusTv.setText(R.string.atte_status_late);
                        statusTv.setTextColor(Color.parseColor("#F36292"));
                        inTimeTv.setTextColor(Color.parseColor("#F36292"));
                        cause = context.getString(R.string.atte_cause_late);
                        break;

                    case 14: //early
                        statusTv.setText(R.string.atte_status_early);
                        statusTv.setTextColor(Color.parseColor("#F36292"));
                        outTimeTv.setTextColor(Color.parseColor("#F36292"));
                        cause = context.getString(R.string.atte_cause_early);
                        break;

                    case 15: //late + early
                        statusTv.setText(R.string.atte_status_late_early);
                        statusTv.setTextColor(Color.parseColor("#F36292"));
                        inTimeTv.setTextColor(Color.parseColor("#F36292"));
                        outTimeTv.setTextColor(Color.parseColor("#F36292"));
                        cause = context.getString(R.string.atte_cause_late_early);
                        break;

                    default:
                        statusTv.setText(" - - - ");
                        statusTv.setTextColor(Color.parseColor("#282828"));
                        break;
                }

                // A missing time replaces any status colour with a grey placeholder, so a late
                // entry without a check-in time shows grey rather than pink.
                if (TextUtils.isEmpty(attendance.optString("checkinTime"))) {
                    inTimeTv.setText(" - - - ");
                    inTimeTv.setTextColor(Color.parseColor("#D6D6D6"));
                } else {
                    inTimeTv.setText(attendance.optString("checkinTime"));
                }
                if (TextUtils.isEmpty(attendance.optString("checkoutTime"))) {
                    outTimeTv.setText(" - - - ");
                    outTimeTv.setTextColor(Color.parseColor("#D6D6D6"));
                } else {
                    outTimeTv.setText(attendance.optString("checkoutTime"));
                }

                if (attendance.optBoolean("excuse")) {
                    excuseTv.setVisibility(View.VISIBLE);
                } else {
                    excuseTv.setVisibility(View.GONE);
                }
                if (attendance.optBoolean("doubt")) {
                    doubtTv.setVisibility(View.VISIBLE);
                } else {
                    doubtTv.setVisibility(View.GONE);
                }
                // The remark area is shown only when "apply" is true, so the cause dialog can be
                // reached only from such entries.
                if (attendance.optBoolean("apply")) {
                    remarkLayout.setVisibility(View.VISIBLE);
                } else {
                    remarkLayout.setVisibility(View.GONE);
                }
                causeTv.setText(attendance.optString("cause"));
                remarkTv.setText(attendance.optString("remark"));

                // Copied into a final variable so the click listener below can capture it.
                String finalCause = cause;
                // With no cause recorded, the area shows the edit icon and a hint, and tapping it
                // opens the cause dialog for this entry with the result's cause label.
                if (TextUtils.isEmpty(attendance.optString("cause"))) {
                    editImg.setVisibility(View.VISIBLE);
                    causeTv.setVisibility(View.GONE);
                    remarkTv.setText(R.string.atte_tips1);
                    remarkLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AttendanceCauseDialog dialog = new AttendanceCauseDialog(context, attendance, finalCause);
                            dialog.setSuccessListener(new AttendanceCauseDialog.CauseSubmitListener() {
                                @Override
                                public void onSuccess() {
                                    // The adapter-level listener is read when the submission
                                    // succeeds, so a listener set after binding still receives the
                                    // callback.
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                }
                            });
                            dialog.show();
                        }
                    });
                } else {
                    editImg.setVisibility(View.GONE);
                    causeTv.setVisibility(View.VISIBLE);
                    // The click listener is cleared because a recycled view may still hold one
                    // from an entry that had no cause.
                    remarkLayout.setOnClickListener(null);
                }
                return v;
            }
        });

        return v;
    }

    public void setListener(OnSuccessListener listener) {
        this.listener = listener;
    }

    public interface OnSuccessListener {
        void onSuccess();
    }

}
