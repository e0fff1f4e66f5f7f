/*
 * Shows the activity's filtered student array as a grid in which each list row holds up to
 * activity.defaultView attendance cells, so row p covers array indices p*defaultView through
 * p*defaultView+defaultView-1. getView reuses or inflates a row, hides every cell, then binds one
 * cell for each student present through the row's AttendanceCellHolder. bind fills in the name,
 * class, photo, check-in time and flags, styles the cell from its numeric "result" code, and
 * attaches the tap, long-press, edit and header listeners. Those listeners report back through
 * sendResultFrom, which passes the chosen status for the holder's selectedItem to
 * activity.saveBatch.
 */
package hk.calberio.kdg.attendance;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.DiaryCellFactory;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.prirario.widget.ViewHolder;

class AttendanceGridAdapter extends BaseListAdapter {

    final AttendanceActivity activity;

    AttendanceGridAdapter(AttendanceActivity activity) {
        this.activity = activity;
    }

    /**
     * Row count is the ceiling of students divided by cells per row. For example, 10 students with
     * defaultView 4 give 10/4 = 2, plus 1 for the remainder of 2, so 3 rows. A null list gives 0
     * rows, and defaultView must be positive for the division to work.
     */
    public int getCount() {
        if(activity.filteredStudents == null) return 0;
        return activity.filteredStudents.length()/activity.defaultView + (activity.filteredStudents.length()%activity.defaultView>0?1:0);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            final AttendanceCellHolder holder = new AttendanceCellHolder(activity, R.layout.listcell_attend_tea);
            view = holder.getItemView();
        }
        // Every cell is hidden first because a recycled row may still show students from its
        // previous position. bind makes visible only the cells it fills, so the trailing cells of
        // a short last row stay INVISIBLE and still keep their space in the layout.
        LinearLayout container = (LinearLayout) view.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); ++i) {
            container.getChildAt(i).setVisibility(View.INVISIBLE);
        }

        for(int i = 0; i<activity.defaultView; i++){
            // optJSONObject returns null past the end of the array, and that is how the last row
            // stops early: with 10 students at 4 per row, row 2 asks for indices 8 to 11, and only
            // 8 and 9 get bound.
            JSONObject item = activity.filteredStudents.optJSONObject(position * activity.defaultView + i);
            if(item != null){
                // The holder is read from the row's tag for both new and recycled rows, so one
                // holder serves every cell in the row.
                AttendanceCellHolder holder = (AttendanceCellHolder) view.getTag();
                holder.bind(position * activity.defaultView + i, i, item);
            }
        }
        return view;
    }

    /**
     * Gives the package-level listener classes a way to reach the holder's private sendResult.
     */
    static void sendResultFrom(AttendanceCellHolder holder, String status) {
        holder.sendResult(status);
    }

    /**
     * Wraps one row view. Its selectedItem is shared by every cell in that row and points at
     * whichever student a listener last acted on.
     */
    class AttendanceCellHolder extends ViewHolder {
        // Outer adapter, reached from the cell listener classes.
        final AttendanceGridAdapter adapter = AttendanceGridAdapter.this;
        /**
         * Set by the tap and long-press listeners just before sendResult, which reads its "id", so
         * it must be non-null by then.
         */
        protected JSONObject selectedItem;

        public AttendanceCellHolder(Context context, int layoutId) {
            super(context, layoutId);
        }

        /**
         * applyStatusText runs first and sets the label, icon and colours. The result colour it
         * sets is then overwritten by colors[3], so the status text takes its final colour from
         * the theme colours, while the time text and clock keep the mood colours.
         */
        private void applyStatusStyle(View child, TextView result, TextView tv_time, ImageView iv_clock, int ds) {
            applyStatusText(ds, result, tv_time, iv_clock);
            // Detailed status codes share the background colours of their base status.
            switch (ds) {
                case 22:
                case 32:
                    ds = 12;
                    break;
                case 33:
                case 43:
                case 53:
                    ds = 13;
                    break;
                case 34:
                    ds = 14;
                    break;
            }
            // Only the first four theme colours are used: three build the cell background and the
            // fourth colours the status text. For example, 53 was mapped to 13 above, so a 53 cell
            // differs from a plain 13 cell only in its label.
            int[] colors = DiaryCellFactory.getThemeColors(ds);
            child.setBackground(ShapeDrawables.createButtonDrawable(activity, colors[0], colors[1], colors[2]));
            result.setTextColor(colors[3]);
        }

        /**
         * The time colour and clock icon are reset before the switch so that a recycled cell never
         * keeps the previous student's styling. Codes outside the listed cases, such as 0 from a
         * missing "result", set no status text.
         */
        private void applyStatusText(int ds, TextView result, TextView tv_time, ImageView iv_clock) {
            tv_time.setTextColor(Color.parseColor("#999999"));
            iv_clock.setImageResource(R.drawable.icon_clock_n);
            switch (ds) {
                // The 13 family is labelled with tabNames[3] and adds a suffix for the detailed
                // code: 33 appends the exempt string, 43 the personal string and 53 the sick
                // string.
                case 13:
                case 33:
                case 43:
                case 53:
                    result.setText(activity.tabNames[3]);
                    if (ds == 13) {
                        result.setText(activity.tabNames[3]);
                    }
                    if (ds == 33) {
                        result.setText(result.getText().toString() + activity.getString(R.string.atte_exempt));
                    }
                    if (ds == 43) {
                        result.setText(result.getText().toString() + activity.getString(R.string.atte_personal));
                    }
                    if (ds == 53) {
                        result.setText(result.getText().toString() + activity.getString(R.string.atte_sick));
                    }
                    result.setTextColor(DiaryCellFactory.MOOD_COLORS[2]);
                    tv_time.setTextColor(DiaryCellFactory.MOOD_COLORS[2]);
                    iv_clock.setImageResource(DiaryCellFactory.CLOCK_ICONS[2]);
                    break;
                // 14 and 34 are labelled with tabNames[4], and 34 appends the exempt suffix.
                case 34:
                case 14:
                    result.setText(activity.tabNames[4]);
                    if (ds == 34) {
                        result.setText(result.getText().toString() + activity.getString(R.string.atte_exempt));
                    }
                    result.setTextColor(DiaryCellFactory.MOOD_COLORS[3]);
                    tv_time.setTextColor(DiaryCellFactory.MOOD_COLORS[3]);
                    iv_clock.setImageResource(DiaryCellFactory.CLOCK_ICONS[3]);
                    break;
                // The 12 family is labelled with tabNames[2]; 22 appends the skipped suffix and 32
                // the exempt suffix.
                case 12:
                case 22:
                case 32:
                    result.setText(activity.tabNames[2]);
                    if (ds == 22) {
                        result.setText(result.getText().toString() + activity.getString(R.string.atte_skipped));
                    }
                    if (ds == 32) {
                        result.setText(result.getText().toString() + activity.getString(R.string.atte_exempt));
                    }
                    result.setTextColor(DiaryCellFactory.MOOD_COLORS[1]);
                    tv_time.setTextColor(DiaryCellFactory.MOOD_COLORS[1]);
                    iv_clock.setImageResource(DiaryCellFactory.CLOCK_ICONS[1]);
                    break;
                // 11 takes tabNames[1] and colour index 0. The mood and clock indices step from 0
                // for 11 up to 3 for the 14 family.
                case 11:
                    result.setText(activity.tabNames[1]);
                    result.setTextColor(DiaryCellFactory.MOOD_COLORS[0]);
                    tv_time.setTextColor(DiaryCellFactory.MOOD_COLORS[0]);
                    iv_clock.setImageResource(DiaryCellFactory.CLOCK_ICONS[0]);
            }
        }

        /**
         * Sends a one-element batch. The {"id", "result"} object goes into the map twice, on its
         * own under "item" and inside the array under "array", and saveBatch receives both. status
         * is one of "11" to "14", as chosen by the listeners.
         */
        private void sendResult(String status) {
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", selectedItem.optString("id"));
                obj.put("result", status);
            } catch(Exception e) {
                e.printStackTrace();
            }
            array.put(obj);
            HashMap<String, Object> map = new HashMap<>();
            map.put("item", obj);
            map.put("array", array);
            activity.saveBatch(map);
        }

        /**
         * i is the cell slot within the row and picks which child view to fill.
         */
        public void bind(int index, int i,
                         final JSONObject item) {
            ViewGroup container = (ViewGroup) itemView;
            // Child i of the row container is the cell for slot i, so the row layout must hold at
            // least defaultView children.
            View child = container.getChildAt(i);
            child.setVisibility(View.VISIBLE);

            ImageView imageView = (ImageView) child.findViewById(R.id.imageView);
            ImageLoaderHelper.displayByType(item.optString("head_img"), imageView, 3);

            ImageView iv_clock = (ImageView) child.findViewById(R.id.icon_time);
            TextView tv_time = (TextView) child.findViewById(R.id.text_time);
            TextView class_text = (TextView) child.findViewById(R.id.text_class);
            class_text.setText(item.optString("classno"));
            TextView stu_name = (TextView) child.findViewById(R.id.text_stu_name);
            stu_name.setText(item.optString("name"));
            TextView result = (TextView) child.findViewById(R.id.text_status);
            // optInt returns 0 when "result" is missing or not numeric, and 0 matches no status
            // case.
            int ds = item.optInt("result");


            applyStatusStyle(child, result, tv_time, iv_clock, ds);

            // The remark marker shows when either "remark" or "session_num" has text. optString
            // returns "" for missing keys, so a student with neither stays unmarked.
            if (item.optString("remark").equalsIgnoreCase("") && item.optString("session_num").equalsIgnoreCase(""))
                child.findViewById(R.id.view_point_remark).setVisibility(View.INVISIBLE);
            else child.findViewById(R.id.view_point_remark).setVisibility(View.VISIBLE);

            // When there is no check-in time, the time text and clock are set to GONE rather than
            // just hidden, so they take up no space.
            if (!TextUtils.isEmpty(item.optString("checkin_time"))) {
                tv_time.setText(item.optString("checkin_time"));
                tv_time.setVisibility(View.VISIBLE);
                iv_clock.setVisibility(View.VISIBLE);
            } else {
                tv_time.setVisibility(View.GONE);
                iv_clock.setVisibility(View.GONE);
            }

            // The check-in marker shows only when "checkin" is exactly 1.
            boolean showCheckin = item.optInt("checkin") == 1;
            child.findViewById(R.id.view_checkin).setVisibility(showCheckin ? View.VISIBLE : View.GONE);

            View btn_header = child.findViewById(R.id.btn_header);
            // Listeners are created again on each bind so they capture the student now in this
            // cell, not the one a recycled view held before.
            btn_header.setOnClickListener(new HeaderClickListener(this, item));

            View progress_view = child.findViewById(R.id.progress_view);
            // ItemClickListener sets "isLoading" before sending a status. A missing flag reads as
            // false and hides the progress view.
            progress_view.setVisibility(item.optBoolean("isLoading") ? View.VISIBLE : View.INVISIBLE);

            child.setFocusable(true);
            child.setClickable(true);
            child.setLongClickable(true);
            View view_edit = child.findViewById(R.id.view_edit);
            view_edit.setOnClickListener(new EditClickListener(this, item));
            child.setOnClickListener(new ItemClickListener(this, item));
            child.setOnLongClickListener(new ItemLongClickListener(this, item));
        }
    }
}
