/*
 * Binds each JSON object in the inherited dataArray to a class row showing the title, an
 * activity-status pill, the cover, the comment count and, when a nested "lesson" object exists,
 * the teacher, lesson line and lesson status. The mode set through setMode decides which detail
 * screen a tap opens. Both routes store the tapped item in the static LessonStore.lessonData
 * before starting the activity. If setMode is never called, mode stays 0, which is MODE_CLASS.
 */
package hk.belvaria.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.belvaria.BelvaRiaClassDetailActivity;
import hk.calberio.kdg.belvaria.BelvaRiaCollectDetailActivity;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONObject;

public class ClassListAdapter extends BaseAdapter {

    /**
     * Holds MODE_CLASS or MODE_COLLECT. Any other value makes row taps do nothing, because onClick
     * matches only those two.
     */
    private int mode;

    public static final int MODE_CLASS = 0;//我的课堂
    public static final int MODE_COLLECT =1;//我的收藏

    public ClassListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // A recycled row keeps whatever the previous item set on it. That is why the default and
        // else branches below explicitly clear text and backgrounds.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_belvaria_class, null);
        }
        // The item is used below without a null check, so the entry at this position must be a
        // JSON object.
        JSONObject item = dataArray.optJSONObject(position);

        View contentLayout = view.findViewById(R.id.content_layout);
        contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 8));

        TextView titleTv = view.findViewById(R.id.title_tv);
        LinearLayout statusLayout = view.findViewById(R.id.status_layout);
        TextView statusTv = view.findViewById(R.id.status_tv);
        View statusView = view.findViewById(R.id.status_view);
        TextView teacherNameTv = view.findViewById(R.id.teacher_name_tv);
        TextView lessonDateTv = view.findViewById(R.id.lesson_date_tv);
        ImageView coverImg = view.findViewById(R.id.cover_img);
        TextView commentNumTv = view.findViewById(R.id.comment_num_tv);
        TextView lessonStatusTv = view.findViewById(R.id.lesson_status_tv);
        View lessonStatusView = view.findViewById(R.id.lesson_stauts_view);

        titleTv.setText(item.optString("name"));
        statusLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FAFAFA"), 20));
        // optInt gives 0 when "activityStatus" is missing. Only 1, 2 and 3 are matched; any other
        // value clears the status text and dot.
        int activityStatus = item.optInt("activityStatus");


        switch (activityStatus) {
            case 1:
                statusTv.setText(R.string.ds_started);
                statusView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#7EB900"), 5));
                break;
            case 2:
                statusTv.setText(R.string.ds_unstart);
                statusView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#EDEDED"), 5));
                break;
            case 3:
                statusTv.setText(R.string.ds_ended);
                statusView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#EDEDED"), 5));
                break;
            default:
                statusTv.setText("");
                statusView.setBackground(null);
                break;
        }

        ImageLoaderHelper.displayRoundedCorner(item.optString("coverImg"), coverImg, DensityUtils.dpToPx(context, 5.0F), R.drawable.bg_article_null);
        // optString turns a numeric count into its text form and yields an empty string when the
        // key is missing.
        commentNumTv.setText(item.optString("commentNum"));

        // "lesson" may be absent. In that case the teacher name, date line and lesson status are
        // cleared for this row.
        JSONObject lessonJson = item.optJSONObject("lesson");
        if (lessonJson != null) {
            teacherNameTv.setText(lessonJson.optString("userName"));
            // Joins the lesson name and start time with a colon. For example, "Unit 3" and "09:00"
            // give "Unit 3:09:00". Missing keys leave a lone ":".
            lessonDateTv.setText(lessonJson.optString("lessonName") + ":" + lessonJson.optString("startTime"));
            int lessonStatus = lessonJson.optInt("lessonStatus");
            // A lessonStatus other than 1, 2 or 3 changes none of the lesson status views. They
            // keep what this recycled row showed before.
            switch (lessonStatus) {
                case 1:
                    lessonStatusTv.setText(R.string.ds_class_ing);
                    lessonStatusTv.setTextColor(Color.parseColor("#00B3F5"));
                    lessonStatusView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#00B3F5"), 8));
                    break;
                case 2:
                    lessonStatusTv.setText(R.string.ds_class_wait);
                    lessonStatusTv.setTextColor(Color.parseColor("#F38E26"));
                    lessonStatusView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F38E26"), 8));
                    break;
                // Unlike cases 1 and 2, where text and dot share one colour, case 3 pairs gray
                // text with a lighter dot.
                case 3:
                    lessonStatusTv.setText(R.string.ds_class_end);
                    lessonStatusTv.setTextColor(Color.parseColor("#646464"));
                    lessonStatusView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#EDEDED"), 8));
                    break;
            }
        } else {
            teacherNameTv.setText("");
            lessonDateTv.setText("");
            lessonStatusTv.setText("");
            lessonStatusView.setBackground(null);
        }


        // A new listener is attached on every bind. It captures this position's item, so a
        // recycled row opens the item it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == MODE_CLASS){
                    Intent intent = new Intent(context, BelvaRiaClassDetailActivity.class);
                    // The intent carries no extras, so the tapped item reaches the detail screen
                    // only through the static LessonStore.lessonData. That field keeps the last
                    // tapped item until the next tap overwrites it.
                    LessonStore.lessonData = item;
                    context.startActivity(intent);
                }
                if (mode == MODE_COLLECT){
                    LessonStore.lessonData = item;
                    Intent intent = new Intent(context, BelvaRiaCollectDetailActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        return view;
    }

    /**
     * Nothing is rebound here. The click handler reads mode when a tap happens, so a new mode
     * applies to the next tap even on rows already on screen.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
