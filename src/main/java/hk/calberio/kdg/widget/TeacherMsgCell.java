/*
 * Fills a teacher-side agenda list cell from a message JSON object: after the parent binds the
 * common parts, it reads data_type from the message and fields from its nested item, then switches
 * many child views on and off. Homework of data type 3 without an imgs key gets a pink camera row.
 * Every other message gets a read or reply progress ring, a status label chosen per data type, and
 * click handlers that open notice screens or mark the message read. Before either notice screen
 * opens, the message is stored as extra info on the TaskParams instance.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.R;
import hk.calberio.kdg.agenda.AgendaFragment;
import hk.calberio.kdg.config.DiaryCellFactory;
import hk.calberio.kdg.message.NoticeDetailActivity;
import hk.calberio.kdg.message.NoticeListActivity;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.RoundProgressBar;

import com.prirario.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherMsgCell extends MessageCell {

    public TeacherMsgCell(Context context, Fragment parentFrag, Fragment host, int layoutRes, ViewPager viewPager) {
        super(context, parentFrag, host, layoutRes, viewPager);

        addContentView(R.layout.listcell_msg_tea);
    }

    /**
     * Only msg and its nested item drive this method; extra, position, can_read and only are just
     * passed on to the parent's bindData.
     */
    @Override
    public void bindData(final JSONObject msg, JSONObject extra, int position, boolean
            can_read, boolean only) {
        // The homework branch below tints the cell pink; a reused cell starts without it.
        cellView.setBackground(null);
        super.bindData(msg, extra, position, can_read, only);

        JSONObject item;
        // A missing item becomes an empty object, so every optInt and optString below falls back
        // to 0 or an empty string instead of failing on null.
        if (msg.optJSONObject("item") == null) {
            item = new JSONObject();
        } else {
            item = msg.optJSONObject("item");
        }
        final JSONObject item0 = item;

        TextView group_time=(TextView) itemView.findViewById(R.id.text_group_time);
        final View layout_bottom = itemView.findViewById(R.id.layout_bottom);
        final View view_homeWork=itemView.findViewById(R.id.view_homeWork);
        final View layout_left=itemView.findViewById(R.id.layout_left);

        final int dataType = msg.optInt("data_type");
        final String groupsId;

        // The id comes from the message's top-level groups_id, but only when item carries a groups
        // key; otherwise an empty string reaches openCamera.
        if (item.has("groups")) {
            groupsId = msg.optString("groups_id");
        } else {
            groupsId = "";
        }

        final View btn_camera = itemView.findViewById(R.id.btn_camera);
        final ViewGroup layout_check=(ViewGroup) itemView.findViewById(R.id.layout_check);
        final TextView text_status = (TextView) itemView.findViewById(R.id.text_status);
        // Status views start hidden on every bind and are re-shown only by the branches that need
        // them, so nothing from a previous message lingers.
        text_status.setVisibility(View.GONE);

        final View view_msg_finish = itemView.findViewById(R.id.view_msg_finish);
        view_msg_finish.setVisibility(View.GONE);


        final ImageView image_check = (ImageView) itemView.findViewById(R.id.image_check);
        image_check.setVisibility(View.GONE);

        // Homework (data type 3) with no imgs key is shown as not submitted: a camera button, the
        // no_add text in place of a time, and a pink cell with a white bottom bar. Homework with
        // imgs, and all other types, take the else branch.
        if (!item0.has("imgs") && dataType == 3) {
            // 作業
            layout_left.setVisibility(View.VISIBLE);
            btn_camera.setVisibility(View.VISIBLE);
            layout_check.setVisibility(View.GONE);
            view_homeWork.setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
            cellView.setBackgroundColor(DiaryCellFactory.PALE_PINK);
            layout_bottom.setBackgroundColor(Color.WHITE);
            group_time.setVisibility(View.VISIBLE);
            group_time.setText(context.getString(R.string.no_add));
            btn_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("===<> " + hostFragment);
                    System.out.println("===<classId> " + groupsId);
                    ((AgendaFragment)hostFragment).openCamera(groupsId);
                }
            });

        } else {
            btn_camera.setVisibility(View.GONE);

            itemView.findViewById(R.id.image_arrow).setVisibility(View.VISIBLE);
            // Data type 4 shows neither the check layout nor the arrow; other types show the check
            // layout and hide the left column, which type 2 turns back on just below.
            if (dataType==4)
            {
                layout_check.setVisibility(View.GONE);
                itemView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
            }
            else
            {

                layout_check.setVisibility(View.VISIBLE);
                layout_left.setVisibility(View.GONE);
            }

            if (dataType==2)
                layout_left.setVisibility(View.VISIBLE);
            final RoundProgressBar progress_ad = (RoundProgressBar) itemView.findViewById(R.id
                    .progress_ad);
            final TextView text_check = (TextView) itemView.findViewById(R.id.text_check);
            final TextView text_count = (TextView) itemView.findViewById(R.id.text_count);
            final ImageView top_type_img = (ImageView) itemView.findViewById(R.id.top_type_img);
            top_type_img.setVisibility(View.GONE);

            // Homework that already has imgs shows a titled group name built from the groups
            // object's name_en, plus the message time in am/pm form.
            if (dataType == 3) {
                TextView group_name = (TextView) itemView.findViewById(R.id.text_group_name);
                final String name_en;
                if (item.optJSONObject("groups") != null) {
                    name_en = item.optJSONObject("groups").optString("name_en");
                } else {
                    name_en = "";
                }
                layout_left.setVisibility(View.VISIBLE);
                group_name.setText(context.getString(R.string.item_title_3)+name_en);
                group_name.setVisibility(View.VISIBLE);
                group_time.setText(AndroidUtils.formatTimeAmPm(msg.optString("time")));
                group_time.setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.image_logo).setVisibility(View.VISIBLE);
            }

            final boolean isReplied;
            final int sendNum = item.optInt("send_num");
            int checkedNum;
            // A notice with notice_type 1 counts replies, and other messages count reads; the icon
            // shows completion only when the count equals send_num, e.g. 20 of 20 replies gives
            // the replied icon, 19 of 20 the unreplied one.
            if (dataType == 1 && item.optInt("notice_type") == 1) {
                checkedNum = item.optInt("reply_num");
                isReplied = true;
                text_check.setText(context.getString(R.string.replied));
                if (checkedNum == sendNum) {
                    top_type_img.setImageResource(R.drawable.icon_agenda_cell_reply);//reply
                } else {
                    top_type_img.setImageResource(R.drawable.icon_agenda_cell_unreply); //not reply
                }
            } else {
                isReplied = false;
                checkedNum = item.optInt("read_num");
                if (dataType == 3)
                {


                    text_check.setText(context.getString(R.string.checked));


                }
                else
                {
                    text_check.setText(context.getString(R.string.checked));
                }
                if (checkedNum == sendNum) {
                    top_type_img.setImageResource(R.drawable.icon_agenda_cell_check);

                } else {
                    top_type_img.setImageResource(R.drawable.icon_agenda_cell_uncheck);

                }
            }
            // Tapping the ring opens the notice list with its counts; replyNum carries reply_num
            // or read_num to match isReplied, and groups_id is read from item's group_id as an
            // int, unlike the groupsId string used for the camera.
            progress_ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, NoticeListActivity.class);
                    intent.putExtra("dataType",dataType);
                    intent.putExtra("dataId",item.optInt("id"));
                    intent.putExtra("isReplied",isReplied);
                    intent.putExtra("sendNum",item.optInt("send_num"));
                    intent.putExtra("groups_id",(item.optInt("group_id")));
                    if (isReplied) {
                        intent.putExtra("replyNum", (item.optInt("reply_num")));
                    } else {
                        intent.putExtra("replyNum", (item.optInt("read_num")));
                    }
                    TaskParams.getInstance(context).setExtraInfo(msg);
                    context.startActivity(intent);
                }
            });

            // percent_people receives the two counts as checked and sent, e.g. 7 and 20.
            text_count.setText(String.format(context.getString(R.string.percent_people),
            checkedNum, sendNum));

            progress_ad.setCricleColor(DiaryCellFactory.GREY_OVERLAY);
            final TextView draft = (TextView) itemView.findViewById(R.id.view_draft);
            draft.setVisibility(View.GONE);
            // The float cast keeps a partial count from truncating to 0: 7 of 20 gives 35 and a
            // rose ring, and 10 of 20 gives 50 and teal. With send_num 0, the division yields NaN
            // when nothing is checked, which casts to 0, or Infinity otherwise, which casts to
            // Integer.MAX_VALUE.
            int process = (int) ((float) checkedNum / sendNum * 100);
            if (process < 50) {
                progress_ad.setCricleProgressColor(DiaryCellFactory.ROSE);
                text_count.setTextColor(DiaryCellFactory.ROSE);
            } else {
                progress_ad.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
                text_count.setTextColor(DiaryCellFactory.TEAL_MID);
            }
            progress_ad.setProgress(process);

            final JSONObject sendUser = item.optJSONObject("send_user");
            // The check layout is hidden here and re-shown only by the switch cases below that
            // want it.
            layout_check.setVisibility(View.GONE);

            // This sets the default status before the per-type switch: a read type 2 gets the
            // checked stamp, a read type 5 the check mark, and anything else the accept label.
            if (dataType == 2 && msg.optInt("is_read") == 1) {
                view_msg_finish.setBackgroundResource(R.drawable.status_check_stamp);
                view_msg_finish.setVisibility(View.VISIBLE);
            } else if (dataType == 5 && msg.optInt("is_read") == 1) {
                image_check.setImageResource(R.drawable.status_check);
                image_check.setVisibility(View.VISIBLE);

            } else {
                text_status.setVisibility(View.VISIBLE);
                text_status.setText(context.getString(R.string.accept));
            }

            // The arrow is hidden and the school link cleared first, so data types with no case
            // below, such as 4 or 6, keep these defaults.
            itemView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
            final TextView schollLink = (TextView) itemView.findViewById(R.id.text_link_school);
            schollLink.setText("");
            switch (dataType) {
                case 1: // notice
                    text_status.setVisibility(View.GONE);
                    layout_check.setVisibility(View.GONE);
                    image_check.setVisibility(View.GONE);
                    itemView.findViewById(R.id.image_arrow).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.layout_left).setVisibility(View.VISIBLE);
                    // is_relation is compared as a string, so it matches both a numeric 1 and the
                    // text "1".
                    if (item.optString("is_relation").equalsIgnoreCase("1")) {
                        schollLink.setText(context.getString(R.string.link_school));
                    }
                    item.optJSONObject("user");


                    // When item's sender is not 1, the label follows student_status. For a reply
                    // notice, 2, 3 or 4 shows the replied stamp and anything else the no-reply
                    // label. For other notices, 0 shows the no-read label and any other value the
                    // check mark.
                    if (item.optInt("sender") != 1) {
                        if (item.optInt("notice_type") == 1) {
                            String replied = context.getString(R.string.agenda_cell_no_reply);
                            if (item.optInt("student_status") == 2 || item.optInt("student_status") == 3 || item.optInt("student_status") == 4) {
                                text_status.setVisibility(View.GONE);
                                view_msg_finish.setBackgroundResource(R.drawable.status_reply_stamp);

                                view_msg_finish.setVisibility(View.VISIBLE);

                            } else {

                                text_status.setText(replied);
                                text_status.setVisibility(View.VISIBLE);
                            }

                        } else {
                            String read = context.getString(R.string.agenda_cell_no_read);
                            if (item.optInt("student_status") == 0) {
                                text_status.setText(read);
                                text_status.setVisibility(View.VISIBLE);
                            } else {
                                text_status.setVisibility(View.GONE);
                                image_check.setImageResource(R.drawable.status_check);
                                image_check.setVisibility(View.VISIBLE);
                            }
                        }

                        // INVISIBLE rather than GONE hides the label while keeping its space in
                        // the layout.
                        if (item.optInt("disable_reply") == 1 && item.optInt("notice_type") == 1) {
                            text_status.setVisibility(View.INVISIBLE);
                        }

                        layout_check.setVisibility(View.GONE);
                        itemView.findViewById(R.id.image_arrow).setVisibility(View.GONE);

                    } else {
                        itemView.findViewById(R.id.image_arrow).setVisibility(View.VISIBLE);
                        layout_check.setVisibility(View.VISIBLE);

                    }
                    // A status of "0" marks a draft and comes last, so it overrides the arrow,
                    // check layout, school link and status label set above.
                    if (item.optString("status").equalsIgnoreCase("0")) {
                        draft.setText(context.getString(R.string.draft));
                        draft.setVisibility(View.VISIBLE);
                        itemView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
                        layout_check.setVisibility(View.GONE);
                        schollLink.setText("");
                        text_status.setVisibility(View.GONE);
                    }
                    break;
                // Only homework that has imgs reaches this case, since homework without them took
                // the camera branch.
                case 3://作業
                    text_status.setVisibility(View.GONE);
                    layout_check.setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.image_arrow).setVisibility(View.VISIBLE);
                    break;
                case 9:
                    text_status.setVisibility(View.GONE);
                    break;
                case 2:
                case 5:
                    if (item.optString("is_relation").equalsIgnoreCase("1")) {
                        schollLink.setText(context.getString(R.string.link_school));
                    }
                    // With is_read 2, an important item keeps the accept label for the user to
                    // tap, while any other item hides it and passes msg to markAsRead during
                    // binding.
                    if (msg.optInt("is_read") == 2) {
                        if (item.optInt("important") == 1) {

                            text_status.setVisibility(View.VISIBLE);
                            text_status.setText(context.getString(R.string.accept));

                        } else {

                            text_status.setVisibility(View.GONE);
                            markAsRead(msg);

                        }
                    } else {
                        if (dataType == 5) {
                            view_msg_finish.setVisibility(View.VISIBLE);
                        }
                    }
                    // When send_user's id equals the current user id, compared as strings, the
                    // message is the user's own: the status and stamp are hidden, and the check
                    // layout and arrow are shown.
                    if (sendUser != null) {
                        if (sendUser.optString("id").equalsIgnoreCase("" + TaskParams
                                .getInstance(context).getUserId())) {
                            text_status.setVisibility(View.GONE);
                            view_msg_finish.setVisibility(View.GONE);
                            layout_check.setVisibility(View.VISIBLE);
                            itemView.findViewById(R.id.image_arrow).setVisibility(View.VISIBLE);
                        }
                    }
                    if (dataType == 5) {
                        layout_left.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
        // The label's handler covers types 1, 2, 5 and 6 and ignores taps for any other type.
        text_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("===c   " + msg.toString());
                switch (dataType) {
                    // Notices open the detail screen with no intent extras; the message is set on
                    // TaskParams just before.
                    case 1: // notice
                        TaskParams.getInstance(context).setExtraInfo(msg);
                        Intent intent = new Intent(context, NoticeDetailActivity.class);
                        context.startActivity(intent);
                        break;
                    case 2:
                    case 5:
                        // Sends the mark-read request for the message id with no callback, then
                        // updates the cell at once without waiting: is_read becomes 1 on item, not
                        // on msg, the stamp shows, the label hides and Event_AgendaMsgRead is
                        // posted with msg.
                        TaskParams.getInstance(context).executeTask(TaskParams
                                .markAgendaReadParams(msg.optString("id")), null);
                        try {
                            item.put("is_read", 1);
                            view_msg_finish.setBackgroundResource(R.drawable.status_check_stamp);
                            view_msg_finish.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        text_status.setVisibility(View.GONE);
                        EventBus.getDefault().post(new EventMessage(EventType
                                .Event_AgendaMsgRead, msg));
                        break;
                    case 6:
                        // This sends the same request as types 2 and 5, but sets item's confirm to
                        // 3 and shows the check mark instead of the stamp.
                        TaskParams.getInstance(context).executeTask(TaskParams
                                .markAgendaReadParams(msg.optString("id")), null);
                        try {
                            item.put("confirm", 3);
                            image_check.setImageResource(R.drawable.status_check);
                            image_check.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        text_status.setVisibility(View.GONE);
                        EventBus.getDefault().post(new EventMessage(EventType
                                .Event_AgendaMsgRead, msg));
                        break;
                }
            }
        });
    }



}
