/*
 * Fills in the status area of a message list cell from a JSON record, choosing badges, stamps and
 * counters by the record's data_type and the current user's type from TaskParams. The constructor
 * adds the listcell_msg_stu content layout to the base MessageCell, and bindData finds its views
 * by id. bindData first hides and resets each status view, then a switch on data_type turns on the
 * views for that kind of record. Last, it attaches click handlers to the check area and the status
 * text. The handlers modify the same data and item JSON objects in place, send requests through
 * TaskParams and post an agenda-read event on the default EventBus.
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

import com.prirario.TimeUtils;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.R;
import hk.calberio.kdg.agenda.AgendaFragment2;
import hk.calberio.kdg.config.DiaryCellFactory;
import hk.calberio.kdg.diary.DiaryDetailActivity;
import hk.calberio.kdg.message.NoticeDetailActivity;
import hk.calberio.kdg.message.NoticeListActivity;
import hk.calberio.kdg.widget.dialog.AwardDialog;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.RoundProgressBar;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentMessageCell extends MessageCell{

	/**
	 * Passes everything to MessageCell, then adds the content layout; bindData relies on the ids
	 * it contains, such as layout_check, text_status and view_msg_finish.
	 */
	public StudentMessageCell(final Context context, final Fragment parentFragment, final Fragment fragment, int layoutRes, ViewPager viewPager) {
		super(context, parentFragment, fragment, layoutRes, viewPager);

		addContentView(R.layout.listcell_msg_stu);
	}

    @Override
    public void bindData(final JSONObject data, JSONObject showData, final int position, boolean showTime, boolean showTimeLine){
        // The base binding runs before any of the per-type status logic below.
        super.bindData(data, showData, position, showTime, showTimeLine);

		// A missing "item" becomes an empty object, so every optX call below returns its default
		// (0 or "") and needs no null check; with no item, student_status reads as 0.
		JSONObject _item = data.optJSONObject("item") == null ? new JSONObject() : data.optJSONObject("item");
		// 1:公告, 2:通告, 3:功課, 5:IM 用戶間訊息, 6:普通公告
		final int dataType = data.optInt("data_type");
		final String createDate = _item.optString("create_time");
		// A final alias of the same object, so the anonymous listeners can capture it and write
		// fields into it.
		final JSONObject item = _item;
		// The views from here to the switch are reset, so no stamp, text or listener from an
		// earlier bind on this itemView survives.
		View leftLayout = itemView.findViewById(R.id.layout_left);
		ViewGroup checkLayout = (ViewGroup)itemView.findViewById(R.id.layout_check);
		checkLayout.setVisibility(View.VISIBLE);
		checkLayout.setOnClickListener(null);
		View imCheckLayout = itemView.findViewById(R.id.layout_im_check);
		imCheckLayout.setVisibility(View.GONE);
		final ImageView checkImage = (ImageView)itemView.findViewById(R.id.image_check);
		checkImage.setVisibility(View.GONE);
		final TextView checkText = (TextView)itemView.findViewById(R.id.text_check);
		checkText.setVisibility(View.GONE);
		// Case 3 changes this text's padding, size and color, so all three are restored before
		// each bind.
		checkText.setPadding(0, 0, 0, 0);
		checkText.setTextColor(Color.parseColor("#ef6a9a"));
		checkText.setTextSize(10);
		final TextView statusText = (TextView)itemView.findViewById(R.id.text_status);
		statusText.setVisibility(View.GONE);
		final View finishStamp = itemView.findViewById(R.id.view_msg_finish);
		finishStamp.setVisibility(View.GONE);
		finishStamp.clearAnimation();
		View arrow = checkLayout.findViewById(R.id.check_image_arrow);
		arrow.setVisibility(View.GONE);
		// A data_type not listed here, such as 4, leaves every status view hidden, but the
		// listeners below are still attached.
		switch(dataType){
		case 1:
			// User type 3 with notice_type 1: student_status 2, 3 or 4 shows the reply stamp, 0 or
			// 1 shows the no-reply text, and any other value shows nothing.
			if (TaskParams.getInstance(context).getUserType() == 3) {
				if (_item.optInt("notice_type") == 1) {
					if (_item.optInt("student_status") == 2
							|| _item.optInt("student_status") == 3 || _item.optInt("student_status") == 4) {
						statusText.setVisibility(View.GONE);
						finishStamp.setBackgroundResource(R.drawable.status_reply_stamp);
						finishStamp.setVisibility(View.VISIBLE);
					}
					else {
						if (_item.optInt("student_status") == 1) {
							statusText.setText(context.getString(R.string.agenda_cell_no_reply));
							statusText.setVisibility(View.VISIBLE);
						}
						else if (_item.optInt("student_status") == 0) {
							statusText.setText(context.getString(R.string.agenda_cell_no_reply));
							statusText.setVisibility(View.VISIBLE);

						}
					}
				}
				else if (_item.optInt("notice_type") == 2) {
					if (_item.optInt("student_status") == 0) {
						statusText.setText(context.getString(R.string.agenda_cell_no_read));
						statusText.setVisibility(View.VISIBLE);

					}
					else if (_item.optInt("student_status") == 1){
						statusText.setVisibility(View.GONE);
						checkImage.setImageResource(R.drawable.status_check);
						checkImage.setVisibility(View.VISIBLE);

					}
				}
				// These checks run after the status was chosen, so they override it; INVISIBLE
				// hides the text but keeps its space, and they apply only to notice_type 1.
				if (!TaskParams.getInstance(context).isMasterStudent() && _item.optInt("notice_type") == 1) {
					statusText.setVisibility(View.INVISIBLE);
				}
				if (_item.optInt("disable_reply") == 1 && _item.optInt("notice_type") == 1) {
					statusText.setVisibility(View.INVISIBLE);
				}
			}
			else if (TaskParams.getInstance(context).getUserType() == 2) {
				if (_item.optInt("notice_type") == 1) {
					if (_item.optInt("allow_reply") == 1 && _item.optInt("has_charge") != 1) {
						if (_item.optInt("student_status") == 2
								|| _item.optInt("student_status") == 3 || _item.optInt("student_status") == 4) {
							statusText.setVisibility(View.GONE);
							finishStamp.setBackgroundResource(R.drawable.status_reply_stamp);
							finishStamp.setVisibility(View.VISIBLE);
						}
						else {
							if (_item.optInt("student_status") == 1) {
								statusText.setText(context.getString(R.string.agenda_cell_no_reply));
								statusText.setVisibility(View.VISIBLE);


							}
							else if (_item.optInt("student_status") == 0) {
								statusText.setText(context.getString(R.string.agenda_cell_no_reply));
								statusText.setVisibility(View.VISIBLE);


							}
						}
						if (_item.optInt("disable_reply") == 1) {
							statusText.setVisibility(View.INVISIBLE);
						}
					}
					else {
						if(data.optInt("is_read") == 1){
							checkLayout.setVisibility(View.VISIBLE);
							statusText.setVisibility(View.GONE);
							checkImage.setImageResource(R.drawable.status_check);
							checkImage.setVisibility(View.VISIBLE);

						}
						else{
							statusText.setText(context.getString(R.string.agenda_cell_no_read));
							statusText.setVisibility(View.VISIBLE);


						}
						// This check runs after the read check, so it wins: for example, is_read 0
						// with student_status 3 first sets the no-read text, then hides it and
						// shows the stamp.
						if (_item.optInt("student_status") == 2
								|| _item.optInt("student_status") == 3 || _item.optInt("student_status") == 4) {
							statusText.setVisibility(View.GONE);
							finishStamp.setBackgroundResource(R.drawable.status_reply_stamp);
							finishStamp.setVisibility(View.VISIBLE);
						}
					}
				}
				else if (_item.optInt("notice_type") == 2) {
					if(data.optInt("is_read") == 1){
						checkLayout.setVisibility(View.VISIBLE);
						statusText.setVisibility(View.GONE);
						checkImage.setImageResource(R.drawable.status_check);
						checkImage.setVisibility(View.VISIBLE);
					}
					else{
						statusText.setText(context.getString(R.string.agenda_cell_no_read));
						statusText.setVisibility(View.VISIBLE);


					}
				}
			}
			break;
		// Types 2 and 5 share this path: a read record gets the check stamp; an unread important
		// one shows the accept text, handled by the status listener below; any other unread one is
		// marked read through markAsRead while binding.
		case 5:
		case 2:
			final JSONObject userItem =  _item.optJSONObject("send_user");
			checkLayout.setVisibility(View.GONE);
			if(data.optInt("is_read") == 1){
				finishStamp.setBackgroundResource(R.drawable.status_check_stamp);
				finishStamp.setVisibility(View.VISIBLE);
			}else{ //負責生成已讀标簽
				if (_item.optInt("important") == 1) {
					statusText.setVisibility(View.VISIBLE);
					statusText.setText(context.getString(R.string.accept));
				}
				else {
					markAsRead(data);
				}
			}
			// Only for a type 2 record whose sender id matches the current student or user id
			// (compared as strings, ignoring case): the read-progress ring replaces the stamp and
			// text.
			if (userItem != null && dataType == 2 && userItem.optString("id").equalsIgnoreCase(TaskParams.getInstance(context).getStudentOrUserId() + "")) {
				imCheckLayout.setVisibility(View.VISIBLE);
				checkLayout.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.GONE);
				finishStamp.setVisibility(View.GONE);
				final RoundProgressBar progressBar = (RoundProgressBar)itemView.findViewById(R.id.progress_ad);
				TextView imCheckText = (TextView)itemView.findViewById(R.id.imtext_check);
				final TextView countText = (TextView)itemView.findViewById(R.id.text_count);
				int sendNum = _item.optInt("send_num");
				int replyNum = _item.optInt("reply_num");
				final boolean isReplied;
				int num = 0;
				if (dataType == 1 && _item.optInt("notice_type") == 1) {
					num = _item.optInt("reply_num");
					checkText.setText(context.getString(R.string.replied));
					isReplied = true;
				}
				else{
					num = _item.optInt("read_num");
					if(dataType == 3){
						checkText.setText(context.getString(R.string.checked));
					}else{
						checkText.setText(context.getString(R.string.checked));
					}
					isReplied = false;
				}
				// For example, read_num 3 and send_num 12 format the count text with 3 and 12.
				countText.setText(String.format(context.getString(R.string.percent_people),num, sendNum));
				imCheckText.setText(context.getString(R.string.checked));
				progressBar.setCricleColor(DiaryCellFactory.GREY_OVERLAY);
				// Float division, scaled and truncated: 3/12 gives 25, which is below 50 and so
				// uses ROSE; 6/12 gives 50 and uses TEAL_MID. A send_num of 0 gives NaN, which
				// becomes 0, when num is also 0, and Integer.MAX_VALUE when num is above 0.
				int value = (int)((float)num/(float)sendNum * 100);
				if (value < 50) {
					progressBar.setCricleProgressColor(DiaryCellFactory.ROSE);
					countText.setTextColor(DiaryCellFactory.ROSE);
				}
				else {
					progressBar.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
					countText.setTextColor(DiaryCellFactory.TEAL_MID);

				}
				progressBar.setProgress(value);
				// Tapping the ring opens NoticeListActivity with the record's ids and counts;
				// replyNum carries read_num whenever isReplied is false.
				progressBar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, NoticeListActivity.class);
						intent.putExtra("dataType", dataType);
						intent.putExtra("dataId", _item.optInt("id"));
						intent.putExtra("isReplied", isReplied);
						intent.putExtra("sendNum", _item.optInt("send_num"));
						intent.putExtra("groups_id", _item.optInt("group_id"));
						if(isReplied){
							intent.putExtra("replyNum", _item.optInt("reply_num"));
						}else{
							intent.putExtra("replyNum", _item.optInt("read_num"));
						}
						context.startActivity(intent);
					}
				});
			}
			final ImageView logoImage = (ImageView)leftLayout.findViewById(R.id.image_logo);
			// isFromAgenda comes from the base cell; in that mode a type 2 record shows the logo
			// and clears the title.
			if (isFromAgenda && dataType == 2) {
				logoImage.setVisibility(View.VISIBLE);
				TextView name = (TextView)itemView.findViewById(R.id.text_title);
				name.setText("");
			}
			break;
		// Homework records show the formatted group time from the outer "time". isfinish 1 or 2
		// shows the finish text, which opens the dialog below when tapped. 3 shows the check
		// image, and any other value shows no status.
		case 3:
			checkImage.setVisibility(View.GONE);
			checkText.setTextColor(Color.parseColor("#646464"));
			int isFinish = _item.optInt("isfinish");
			leftLayout.setVisibility(View.VISIBLE);
			TextView groupTimeText = (TextView)itemView.findViewById(R.id.text_group_time);
			groupTimeText.setText(TimeUtils.formatTime(data.optString("time")));
			groupTimeText.setVisibility(View.VISIBLE);
			leftLayout.setVisibility(View.VISIBLE);
			switch (isFinish) {
				case 1:
				case 2:
					statusText.setText(context.getString(R.string.finish));
					statusText.setVisibility(View.VISIBLE);
					break;
				case 3:
					checkLayout.setVisibility(View.VISIBLE);
					checkImage.setImageResource(R.drawable.status_check);
					checkImage.setVisibility(View.VISIBLE);
					statusText.setVisibility(View.GONE);
					//展示完成時間
					if(_item.has("time_length")){
						checkText.setVisibility(View.VISIBLE);
						checkText.setText(String.format(context.getString(R.string.homework_spend_time), _item.optString("time_length")));
						checkText.setTextSize(14);
						checkText.setTextColor(Color.parseColor("#646464"));
						// The right padding of 5dp is converted to pixels, leaving a gap before
						// the arrow.
						checkText.setPadding(0, 0, DensityUtils.dipToPx(context, 5.0F), 0);
						arrow.setVisibility(View.VISIBLE);
						//展示心情
						if (_item.has("moodid")) {
							checkImage.setImageResource(DiaryCellFactory.getMoodIcon(_item.optString("moodid")));
						}
						else {
							checkImage.setImageResource(R.drawable.add_new_mood);
						}
					}
					break;
			}
			// A non-master user of type 3 gets an invisible status text, and an invisible view
			// takes no taps, so the homework dialog cannot be opened from it.
			if (!TaskParams.getInstance(context).isMasterStudent() && TaskParams.getInstance(context).getUserType() == 3) {
				statusText.setVisibility(View.INVISIBLE);
			}
			break;
		case 6: {
			leftLayout.setVisibility(View.VISIBLE);
			// An is_read value of 2 marks a type 6 record that still needs the student's
			// confirmation; any other value shows it as already confirmed.
			if (data.optInt("is_read") == 2) {
				//公告需要学生确认已阅读的
				checkImage.setVisibility(View.GONE);
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(context.getString(R.string.accept));
				statusText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							item.put("confirm", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						checkImage.setImageResource(R.drawable.status_check);
						checkImage.setVisibility(View.VISIBLE);
						statusText.setVisibility(View.GONE);
						TaskParams.getInstance(context).executeTask(TaskParams.buildDiaryConfirmParams(item.optString("id")), null);
					}
				});

			}
			else {
				checkImage.setImageResource(R.drawable.status_check);
				checkImage.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.GONE);
			}
			imCheckLayout.setVisibility(View.GONE);
			break;
		}
		}

		// A tap on the check area acts only on a finished homework record (isfinish 3), opening
		// the diary detail by diary_id; for every other case it does nothing.
		checkLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (dataType == 3 && _item.optInt("isfinish") == 3) {
					Intent intent = new Intent(context, DiaryDetailActivity.class);
					intent.putExtra("id", _item.optString("diary_id"));
					context.startActivity(intent);
				}
			}
		});
		
		statusText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("===c   " +data.toString());
				// Type 1 passes the whole record through TaskParams.setExtraInfo rather than
				// intent extras.
				switch (dataType) {
				case 1:
					TaskParams.getInstance(context).setExtraInfo(data);
					Intent intent = new Intent(context, NoticeDetailActivity.class);
					context.startActivity(intent);
					break;
				case 2:
				case 5:
				case 6:{
					// The request has a null callback and the local state changes at once, so the
					// cell shows the record as read whether or not the request succeeds.
					TaskParams.getInstance(context).executeTask(TaskParams.markAgendaReadParams(data.optString("id")), null);
					try {
						// Types 2 and 5 set data.is_read to 1, so a later bind of the same object
						// shows the check stamp; type 6 sets item.confirm to 3.
						switch (dataType) {
						case 5:
						case 2:
							data.put("is_read", 1);
							finishStamp.setBackgroundResource(R.drawable.status_check_stamp);
							finishStamp.setVisibility(View.VISIBLE);
							break;
						case 6:
							item.put("confirm", 3);
							checkImage.setImageResource(R.drawable.status_check);
							checkImage.setVisibility(View.VISIBLE);
							break;
						}

					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					statusText.setVisibility(View.GONE);
					// The event carries the updated data object, so subscribers receive the same
					// JSON this cell changed.
					EventBus.getDefault().post(new EventMessage(EventType.Event_AgendaMsgRead, data));
					if(data.optInt("data_type") == 2){
						int userType = TaskParams.getInstance(context).getUserType();
					}
					break;
				}
				case 3:
					// homeworkTime is reset to "0.5" on each opening; the slider then replaces it
					// with time_lengths_ten[value], so the index must stay inside that array.
					homeworkTime = "0.5";
					final String[] timeLengths = context.getResources().getStringArray(R.array.time_lengths_ten);
					AwardDialog dialog = new AwardDialog(context, R.layout.dialog_homework, data);
					dialog.setTimeSpentTypeListener(new TimeSpentTypeView.OnTimeSpentTypeChangeListener() {

						@Override
						public void onValueChanged(int value) {
							homeworkTime = timeLengths[value];
						}
					});
					dialog.setChoiceListener(new AwardDialog.OnChoiceListener() {

						@Override
						public void onClick(String value) {
							// adate is the first 10 characters of create_time; a shorter or empty
							// value throws, the exception is swallowed and adate stays empty.
							String adate = "";
							try {
								adate = createDate.substring(0,10);
							}
							catch (Exception e) {
							
							}
							((AgendaFragment2) parentFragment).submitDiary(homeworkTime, adate, dialog.getMoodId());

							// After submitting, only data_type 2 or 6 changes local state; for a
							// homework record (type 3) neither branch runs, so it only hides the
							// status text and posts the event.
							try {
								if(data.optInt("data_type") == 2){
									item.put("is_read", 1);
									data.put("is_read", 1);
									finishStamp.setBackgroundResource(R.drawable.status_check_stamp);
									finishStamp.setVisibility(View.VISIBLE);
								}else if(data.optInt("data_type") == 6){
									item.put("confirm", 3);
									checkImage.setImageResource(R.drawable.status_check);
									checkImage.setVisibility(View.VISIBLE);
								}

							}
							catch (JSONException e) {
								e.printStackTrace();
							}

							statusText.setVisibility(View.GONE);
							EventBus.getDefault().post(new EventMessage(EventType.Event_AgendaMsgRead, data));
						}
					});
					dialog.showCentered();
					break;
				}
			}
		});
	}
}
