/*
 * Binds one calendar entry JSON object into a card whose look depends on a mode constant. List and
 * date modes colour the time area by the entry's progress, while manage mode shows the repeat kind
 * instead. Shared steps then fill the reminder badge, title, subject, online or face-to-face tag,
 * stopped tag, and either the host marker or the host avatars. They also attach click listeners
 * that all open CalendarDetailActivity through openDetail. setMode and setEdgePadding must be
 * called before bindData, since bindData reads both.
 */
package hk.calberio.kdg.calendar.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.CalendarDetailActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class CalendarItemCell extends ViewHolder {

    /**
     * Values 1 to 3 are matched by bindData's switch. Any other value skips the mode-specific
     * styling and runs only the shared steps after it.
     */
    public static final int MODE_LIST = 0x00000001;
    public static final int MODE_MANAGE = 0x00000002;
    public static final int MODE_DATE = 0x00000003;

    /**
     * 内边距
     */
    private boolean edgePadding;
    /**
     * These are 16dp and 8dp in pixels; they are initialised after the ViewHolder constructor, so
     * context must already be set.
     */
    private int largePadding = DensityUtils.dpToPx(context, 16.0F);
    private int smallPadding = DensityUtils.dpToPx(context, 8.0F);

    /**
     * 列表模式，管理模式
     */
    private int mode = MODE_LIST;

    public CalendarItemCell(Context context, int id) {
        super(context, id != 0 ? id : R.layout.listcell_calendar_item);
    }

    public void bindData(JSONArray data, int position) {
        // optInt gives 0 for an absent key, so a missing progress is styled as upcoming and a
        // missing status shows the stopped tag.
        JSONObject item = data.optJSONObject(position);

        LinearLayout contentLayout = itemView.findViewById(R.id.content_layout);
        View line = itemView.findViewById(R.id.line);
        LinearLayout statusLayout = itemView.findViewById(R.id.status_layout);
        TextView statusTv = itemView.findViewById(R.id.status_tv);
        TextView startDateTv = itemView.findViewById(R.id.start_date_tv);
        TextView endDateTv = itemView.findViewById(R.id.end_date_tv);
        TextView centerDateTv = itemView.findViewById(R.id.center_date_tv);

        switch (mode) {
            case MODE_LIST:
                // Edge padding applies only in list mode. With three entries, index 0 gets 16dp on
                // all sides. Index 1 gets 16dp left, right and bottom with no top. Index 2 gets
                // 16dp left and right with no top or bottom.
                if (edgePadding) {
                    if (position == 0) {
                        contentLayout.setPadding(largePadding, largePadding, largePadding, largePadding);
                        // A lone entry is both first and last, so it keeps the 16dp top but loses
                        // the bottom gap.
                        if (data.length() == 1) {
                            contentLayout.setPadding(largePadding, largePadding, largePadding, 0);
                        }
                    } else if (position == data.length() - 1) {
                        contentLayout.setPadding(largePadding, 0, largePadding, 0);
                    } else {
                        contentLayout.setPadding(largePadding, 0, largePadding, largePadding);
                    }
                }

                int progress = item.optInt("progress");
                // Progress values -1, 0, 1 and 2 each set the status box background, the label and
                // the time colours, with -1 hiding the label. Any other value only hides the label
                // and turns the times grey, leaving the status box background untouched.
                switch (progress) {
                    case -1:
                        statusLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#08000000"), 4));
                        statusTv.setVisibility(View.GONE);
                        statusTv.setTextColor(Color.parseColor("#646464"));
                        statusTv.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#D9D9D9"), ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.TOP_ALL)));
                        startDateTv.setTextColor(Color.parseColor("#646464"));
                        endDateTv.setTextColor(Color.parseColor("#646464"));
                        centerDateTv.setTextColor(Color.parseColor("#646464"));
                        break;
                    case 0:
                        statusLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FFECF6"), 4));
                        statusTv.setVisibility(View.VISIBLE);
                        statusTv.setText(R.string.calendar_upcoming);
                        statusTv.setTextColor(Color.WHITE);
                        statusTv.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#F36292"), ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.TOP_ALL)));
                        startDateTv.setTextColor(Color.parseColor("#F36292"));
                        endDateTv.setTextColor(Color.parseColor("#F36292"));
                        centerDateTv.setTextColor(Color.parseColor("#F36292"));
                        break;
                    case 1:
                        statusLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#EBF5FF"), 4));
                        statusTv.setVisibility(View.VISIBLE);
                        statusTv.setText(R.string.calendar_in_progress);
                        statusTv.setTextColor(Color.WHITE);
                        statusTv.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#1C84EC"), ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.TOP_ALL)));
                        startDateTv.setTextColor(Color.parseColor("#1C84EC"));
                        endDateTv.setTextColor(Color.parseColor("#1C84EC"));
                        centerDateTv.setTextColor(Color.parseColor("#1C84EC"));
                        break;
                    case 2:
                        statusLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#08000000"), 4));
                        statusTv.setVisibility(View.VISIBLE);
                        statusTv.setText(R.string.calendar_ended);
                        statusTv.setTextColor(Color.parseColor("#848484"));
                        statusTv.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#D8D8D8"), ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.TOP_ALL)));
                        startDateTv.setTextColor(Color.parseColor("#CFCFCF"));
                        endDateTv.setTextColor(Color.parseColor("#CFCFCF"));
                        centerDateTv.setTextColor(Color.parseColor("#CFCFCF"));
                        break;
                    default:
                        statusTv.setVisibility(View.GONE);
                        startDateTv.setTextColor(Color.parseColor("#646464"));
                        endDateTv.setTextColor(Color.parseColor("#646464"));
                        centerDateTv.setTextColor(Color.parseColor("#646464"));
                        break;
                }

                // For all-day entries, centerDateTv grows to 12dp to hold the all-day text.
                // Otherwise it shrinks to 5dp for the small "▼" glyph between the start and end
                // times.
                int isAllDay = item.optInt("allDay");
                if (isAllDay == 1) {
                    startDateTv.setVisibility(View.GONE);
                    endDateTv.setVisibility(View.GONE);

                    centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    centerDateTv.setText(R.string.calendar_all_day);
                } else {
                    startDateTv.setVisibility(View.VISIBLE);
                    endDateTv.setVisibility(View.VISIBLE);

                    centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5);
                    startDateTv.setText(item.optString("startTime"));
                    endDateTv.setText(item.optString("endTime"));
                    centerDateTv.setText("▼");
                }

                break;
            case MODE_DATE:
                // Uses the same progress styling as list mode, but date mode applies no edge
                // padding.
                int progress1 = item.optInt("progress");
                switch (progress1) {
                    case -1:
                        statusLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#08000000"), 4));
                        statusTv.setVisibility(View.GONE);
                        statusTv.setTextColor(Color.parseColor("#646464"));
                        statusTv.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#D9D9D9"), ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.TOP_ALL)));
                        startDateTv.setTextColor(Color.parseColor("#646464"));
                        endDateTv.setTextColor(Color.parseColor("#646464"));
                        centerDateTv.setTextColor(Color.parseColor("#646464"));
                        break;
                    case 0:
                        statusLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FFECF6"), 4));
                        statusTv.setVisibility(View.VISIBLE);
                        statusTv.setText(R.string.calendar_upcoming);
                        statusTv.setTextColor(Color.WHITE);
                        statusTv.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#F36292"), ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.TOP_ALL)));
                        startDateTv.setTextColor(Color.parseColor("#F36292"));
                        endDateTv.setTextColor(Color.parseColor("#F36292"));
                        centerDateTv.setTextColor(Color.parseColor("#F36292"));
                        break;
                    case 1:
                        statusLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#EBF5FF"), 4));
                        statusTv.setVisibility(View.VISIBLE);
                        statusTv.setText(R.string.calendar_in_progress);
                        statusTv.setTextColor(Color.WHITE);
                        statusTv.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#1C84EC"), ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.TOP_ALL)));
                        startDateTv.setTextColor(Color.parseColor("#1C84EC"));
                        endDateTv.setTextColor(Color.parseColor("#1C84EC"));
                        centerDateTv.setTextColor(Color.parseColor("#1C84EC"));
                        break;
                    case 2:
                        statusLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#08000000"), 4));
                        statusTv.setVisibility(View.VISIBLE);
                        statusTv.setText(R.string.calendar_ended);
                        statusTv.setTextColor(Color.parseColor("#848484"));
                        statusTv.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#D8D8D8"), ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.TOP_ALL)));
                        startDateTv.setTextColor(Color.parseColor("#CFCFCF"));
                        endDateTv.setTextColor(Color.parseColor("#CFCFCF"));
                        centerDateTv.setTextColor(Color.parseColor("#CFCFCF"));
                        break;
                    default:
                        statusTv.setVisibility(View.GONE);
                        startDateTv.setTextColor(Color.parseColor("#646464"));
                        endDateTv.setTextColor(Color.parseColor("#646464"));
                        centerDateTv.setTextColor(Color.parseColor("#646464"));
                        break;
                }

                // This overrides whatever the progress switch did with the label: it is always
                // shown and holds the entry's date. Here progress only drives colours and
                // backgrounds, even for -1, which hid the label above.
                statusTv.setVisibility(View.VISIBLE);
                statusTv.setText(item.optString("date"));

                int isAllDay1 = item.optInt("allDay");
                if (isAllDay1 == 1) {
                    startDateTv.setVisibility(View.GONE);
                    endDateTv.setVisibility(View.GONE);

                    centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    centerDateTv.setText(R.string.calendar_all_day);
                } else {
                    startDateTv.setVisibility(View.VISIBLE);
                    endDateTv.setVisibility(View.VISIBLE);

                    centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5);
                    startDateTv.setText(item.optString("startTime"));
                    endDateTv.setText(item.optString("endTime"));
                    centerDateTv.setText("▼");
                }
                break;
            case MODE_MANAGE:
                //内边距
                contentLayout.setPadding(largePadding, smallPadding, largePadding, smallPadding);
                // Manage mode always shows the divider. The padding just set, 16dp on the sides
                // and 8dp top and bottom, ignores edgePadding.
                line.setVisibility(View.VISIBLE);

                // In this mode, colours are a fixed grey and the label holds the date; repeatType
                // then decides what the time area shows.
                int repeatType = item.optInt("repeatType");
                statusLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#08000000"), 4));
                statusTv.setTextColor(Color.WHITE);
                statusTv.setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#9CA9B2"), ShapeDrawables.buildCornerRadii(context, 4, ShapeDrawables.CornerStyle.TOP_ALL)));
                centerDateTv.setTextColor(Color.parseColor("#646464"));
                startDateTv.setTextColor(Color.parseColor("#646464"));
                endDateTv.setTextColor(Color.parseColor("#646464"));
                statusTv.setText(item.optString("date"));
                // Type 1 shows the dated label with start and end times, or the all-day text.
                // Types 2 and 3 hide the label and times and show the multi-day or repeating
                // string. Any other value changes no visibility or text of these views here.
                switch (repeatType) {
                    case 1:
                        statusTv.setVisibility(View.VISIBLE);

                        int isAllDay2 = item.optInt("allDay");
                        if (isAllDay2 == 1) {
                            startDateTv.setVisibility(View.GONE);
                            endDateTv.setVisibility(View.GONE);
                            centerDateTv.setText(R.string.calendar_all_day);
                            centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        } else {
                            startDateTv.setVisibility(View.VISIBLE);
                            endDateTv.setVisibility(View.VISIBLE);
                            centerDateTv.setText("▼");
                            startDateTv.setText(item.optString("startTime"));
                            endDateTv.setText(item.optString("endTime"));
                            centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5);
                        }
                        break;
                    case 2:
                        statusTv.setVisibility(View.GONE);
                        startDateTv.setVisibility(View.GONE);
                        endDateTv.setVisibility(View.GONE);
                        centerDateTv.setText(R.string.calendar_multi_day);
                        centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        break;
                    case 3:
                        statusTv.setVisibility(View.GONE);
                        startDateTv.setVisibility(View.GONE);
                        endDateTv.setVisibility(View.GONE);
                        centerDateTv.setText(R.string.calendar_repeating);
                        centerDateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        break;
                }
                break;
        }

        TextView messageNumTv = itemView.findViewById(R.id.message_num_tv);
        messageNumTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F36292"), 16));
        // The reminder badge appears only in list and date modes, and only for a count above 0.
        // Its text comes from optString, so it shows the value as it is written in the JSON.
        if (mode == MODE_LIST || mode == MODE_DATE) {
            if (item.optInt("messageRemindNum") > 0) {
                messageNumTv.setVisibility(View.VISIBLE);
                messageNumTv.setText(item.optString("messageRemindNum"));
            } else {
                messageNumTv.setVisibility(View.GONE);
            }
        } else {
            messageNumTv.setVisibility(View.GONE);
        }

        TextView titleTv = itemView.findViewById(R.id.title_tv);
        titleTv.setText(item.optString("title"));

        TextView typeTv = itemView.findViewById(R.id.type_tv);
        TextView subjectTv = itemView.findViewById(R.id.subject_tv);
        TextView stopTv = itemView.findViewById(R.id.stop_tv);
        subjectTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#E5E9EE"), 50));
        subjectTv.setText(item.optString("subjectName"));

        // online == 1 gives the orange online-class tag. Any other value, including a missing one,
        // gives the green face-to-face tag.
        int online = item.optInt("online");
        if (online == 1) {
            typeTv.setText(R.string.calendar_online_class);
            typeTv.setTextColor(Color.parseColor("#FF7F28"));
            typeTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#FFF2EA"), 50));
        } else {
            typeTv.setText(R.string.calendar_face);
            typeTv.setTextColor(Color.parseColor("#7EB900"));
            typeTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#F5FCE8"), 50));
        }

        int status = item.optInt("status");
        // Status 1 hides the stopped tag; every other value shows it on a grey pill.
        if (status == 1) {
            stopTv.setVisibility(View.GONE);
        } else {
            stopTv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#CCCCCC"), 50));
            stopTv.setVisibility(View.VISIBLE);
        }

        TextView selectUserTv = itemView.findViewById(R.id.select_user_tv);
        selectUserTv.setText(item.optString("selectObjectDes"));

        //主持人
        TextView hostTv = itemView.findViewById(R.id.host_tv);
        //主持人权限
        ImageView hostIconImg = itemView.findViewById(R.id.host_icon_img);
        //班主任头像
        RelativeLayout teacherHeadLayout = itemView.findViewById(R.id.teacher_head_layout);
        //班主任名称
        TextView teacherNameTv = itemView.findViewById(R.id.teacher_name_tv);

        // optBoolean is false when host is absent. A host sees the host label, the icon and the
        // selected-object description. Others see the host users' avatars instead, with the
        // description hidden.
        boolean isHost = item.optBoolean("host");
        if (isHost) {
            hostTv.setVisibility(View.VISIBLE);
            hostIconImg.setVisibility(View.VISIBLE);
            teacherHeadLayout.setVisibility(View.GONE);
            teacherNameTv.setVisibility(View.GONE);
            selectUserTv.setVisibility(View.VISIBLE);
        } else {
            hostTv.setVisibility(View.GONE);
            hostIconImg.setVisibility(View.GONE);
            selectUserTv.setVisibility(View.GONE);

            JSONArray hostUserList = item.optJSONArray("hostUserList");
            if (hostUserList != null && hostUserList.length() > 0) {
                // Avatars are cleared before refilling, so rebinding does not pile up images.
                teacherHeadLayout.removeAllViews();
                teacherHeadLayout.setVisibility(View.VISIBLE);
                // With one host, the name is shown beside a single avatar; with several hosts,
                // only the overlapping avatars appear.
                if (hostUserList.length() == 1) {
                    teacherNameTv.setVisibility(View.VISIBLE);
                    teacherNameTv.setText(hostUserList.optJSONObject(0).optString("name"));

                    teacherHeadLayout.addView(createHeadIcon(hostUserList.optJSONObject(0), 0));
                } else {
                    teacherNameTv.setVisibility(View.GONE);

                    // Avatars are added from last to first, so index 0 is the last child and draws
                    // on top at the left edge.
                    for (int i = hostUserList.length() - 1; i >= 0; i--) {
                        teacherHeadLayout.addView(createHeadIcon(hostUserList.optJSONObject(i), i));
                    }
                }
            } else {
                teacherHeadLayout.setVisibility(View.GONE);
                teacherNameTv.setVisibility(View.GONE);
            }
        }

        // The listeners are replaced on every bind and capture this bind's item.
        itemView.setOnClickListener(v -> {
            onCardClick(item, messageNumTv, v);
        });
        itemView.findViewById(R.id.item1_layout).setOnClickListener(v -> {
            onItem1Click(item, v);
        });
        itemView.findViewById(R.id.item2_layout).setOnClickListener(v -> {
            onItem2Click(item, v);
        });
    }

    /**
     * Hides the badge on screen only. The JSON count is not changed, so a later bind shows the
     * badge again if the count is still above 0.
     */
    private void onCardClick(JSONObject data, TextView messageLayout, View view) {
        openDetail(data);
        messageLayout.setVisibility(View.GONE);
    }

    /**
     * Both inner areas open the same detail screen as the card itself.
     */
    private void onItem1Click(JSONObject data, View view) {
        openDetail(data);
    }

    private void onItem2Click(JSONObject data, View view) {
        openDetail(data);
    }

    /**
     * Each avatar is 24dp square with a left margin of position × 20dp, so neighbours overlap by
     * 4dp. For example, positions 0, 1 and 2 start at 0, 20 and 40dp.
     */
    public ImageView createHeadIcon(JSONObject data, int position) {
        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 24.0F), DensityUtils.dpToPx(context, 24.0F));
        ivLp.leftMargin = position * DensityUtils.dpToPx(context, 20.0F);
        imageView.setLayoutParams(ivLp);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoaderHelper.displayByType(data.optString("headImg"), imageView, 3);
        return imageView;
    }

    /**
     * Read only by the list-mode branch of bindData, so it has an effect only when set before
     * binding.
     */
    public void setEdgePadding(boolean edgePadding) {
        this.edgePadding = edgePadding;
    }

    /**
     * Takes one of the MODE_ constants. bindData reads it while binding, and openDetail reads it
     * at click time, so a later change also changes the isManage flag that is sent.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sends the entry's id and date strings plus whether this holder is in manage mode, and starts
     * the detail screen from the holder's context.
     */
    public void openDetail(JSONObject data) {
        Intent intent = new Intent(context, CalendarDetailActivity.class);
        intent.putExtra("id", data.optString("id"));
        intent.putExtra("date", data.optString("date"));
        intent.putExtra("isManage", mode == MODE_MANAGE);
        context.startActivity(intent);
    }

}
