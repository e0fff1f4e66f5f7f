/*
 * Shows one day's homework agenda entry: a full-screen homework image with a refresh button, and a
 * 45dp status cell along the bottom that differs for teachers (user type 1) and other users.
 * onCreate builds the views and requests the homework details; onTaskResult binds the response
 * through bindItem, or shows an empty state. The click listeners in this package open a dialog
 * that writes timeSpent and moodId into this fragment and then calls createDiary. The DiaryCreate
 * result marks the item finished, rebinds it, broadcasts the change and closes the activity.
 */
package hk.calberio.kdg.agenda;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.DiaryCellFactory;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.message.NoticeListActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.RoundProgressBar;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * The framework recreates fragments through the no-arg constructor, so a recreated instance has a
 * null date.
 */
@SuppressLint("ValidFragment")
public class AgendaHomeworkFragment extends BaseFragment2 {
	/**
	 * The agenda entry, with the homework under its "item" key. It becomes null when the details
	 * request returns no entry, and every later use checks for that.
	 */
	private JSONObject itemData = new JSONObject();
	ViewGroup itemView;
	ImageView refreshButton;
	String groupsId;
	ImageView imageView;
	String imageUrl;
	String date;
	/**
	 * Sent as homework_time when no time-spent value has been picked in the dialog. The time-spent
	 * listeners replace it with an entry of the time_lengths_ten array.
	 */
	String timeSpent = "0.5";
	String[] timeSpentOptions;
	/**
	 * Written by the mood listeners and passed unchanged to createDiary. It stays null if no mood
	 * was picked.
	 */
	String moodId;

	public AgendaHomeworkFragment(){}
	public AgendaHomeworkFragment(String date){
		this.date = date;
	}

	/**
	 * The loading dialog shown here is removed in onTaskResult when the create request, which has
	 * this fragment as its callback, returns. Event_AgendaMsgRead is posted right away, before
	 * that result arrives. date is the yyyy-MM-dd prefix worked out by the submit listeners, or ""
	 * if that failed.
	 */
	public void createDiary(String timeSpent, String date, JSONObject js, String moodId){
		((BaseActivity) activity).showLoadingDialog(BaseActivity.DIALOG_LOADING);
		HashMap<String, Object> data = new HashMap<>();
		data.put("homework_time", timeSpent);
		data.put("cate_code", "A1");
		data.put("input_role", TaskParams.getInstance(activity).getUserType());
		data.put("content", "");
		data.put("diary_date", date);
		data.put("diary.user.id", TaskParams.getInstance(activity).getUserId());
		data.put("moodid", moodId);
		TaskParams.getInstance(activity).executeTask(TaskParams.buildDiaryCreateParams(data), this);
		EventBus.getDefault().post(new EventMessage(EventType.Event_AgendaMsgRead, js));
	}

	/**
	 * Fills the bottom cell from an agenda entry and returns at once if it has no "item". The cell
	 * is inflated and attached to rootView only on the first call, so later calls after a diary is
	 * created or the main-parent role changes reuse the same views. rootView and refreshButton
	 * must already exist, which onCreate arranges before its first call.
	 */
	public void bindItem(final JSONObject js){
		final JSONObject item = js.optJSONObject("item");
		if(item == null) return;
		if(TaskParams.getInstance(activity).getUserType() == 1){
			// Teacher cell: read progress of the homework notice
			if(itemView == null){
				itemView = (ViewGroup) View.inflate(activity, R.layout.listcell_msg_tea, null);
				// The teacher cell starts hidden; setImageVisible(true) shows it once the details
				// request has returned.
				itemView.setVisibility(View.GONE);
				itemView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
				itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), -DensityUtils.dp2px(activity, 10), itemView.getPaddingBottom());
				// The 45dp height matches the bottom margin given to the image in onCreate, so the
				// cell sits in the strip the image leaves free.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(activity, 45));
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rootView.addView(itemView, layoutParams);
			}
			((ViewGroup)itemView.findViewById(R.id.layout_check)).setVisibility(View.VISIBLE);
			RoundProgressBar progressBar = (RoundProgressBar) itemView.findViewById(R.id.progress_ad);
			TextView check = (TextView) itemView.findViewById(R.id.text_check);
			TextView read = (TextView) itemView.findViewById(R.id.text_count);
			check.setText(activity.getString(R.string.checked));
			read.setText(String.format(activity.getString(R.string.percent_people), item.optInt("read_num"), item.optInt("send_num")));
			progressBar.setCricleColor(DiaryCellFactory.GREY_OVERLAY);
			// For example, 3 read of 8 sent gives 37, drawn in rose because it is under 50. With
			// send_num 0 or missing, the quotient is infinite or NaN. The int cast then gives
			// Integer.MAX_VALUE, or 0 for NaN.
			int percent = (int)( (item.optDouble("read_num") / item.optDouble("send_num")) * 100);
			if(percent < 50){
				progressBar.setCricleProgressColor(DiaryCellFactory.ROSE);
				read.setTextColor(DiaryCellFactory.ROSE);
			}
			else{
				progressBar.setCricleProgressColor(DiaryCellFactory.TEAL_MID);
				read.setTextColor(DiaryCellFactory.TEAL_MID);
			}
			progressBar.setProgress(percent);

			progressBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, NoticeListActivity.class);
					intent.putExtra("dataType", 3);
					intent.putExtra("dataId", item.optInt("id"));
					// A notice_type of 1 means the notice expects replies, so the list screen gets
					// reply_num; otherwise it gets read_num as replyNum.
					intent.putExtra("isReplied", item.optInt("notice_type") == 1);
					intent.putExtra("sendNum", item.optInt("send_num"));
					intent.putExtra("groups_id", item.optInt("group_id"));
					if(item.optInt("notice_type") == 1)
						intent.putExtra("replyNum", item.optInt("reply_num"));
					else
						intent.putExtra("replyNum", item.optInt("read_num"));
					startActivity(intent);
				}
			});

			// The group name is left blank when the item has no "groups" object.
			String groupName = item.optJSONObject("groups") != null ? item.optJSONObject("groups").optString("name_zh") : "";

			TextView timeTextView = (TextView) itemView.findViewById(R.id.text_group_time);
			timeTextView.setPadding(0, 0, 0, DensityUtils.dp2px(activity, 2));
			timeTextView.setText(AndroidUtils.formatTimeAmPm(js.optString("time")));

			TextView groupNameTextView = (TextView) itemView.findViewById(R.id.text_group_name);
			groupNameTextView.setText(getString(R.string.item_title_3) + groupName);
			((ImageView)itemView.findViewById(R.id.image_logo)).setImageResource(R.drawable.function_icon_handbook);
			itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
			((ImageView)itemView.findViewById(R.id.image_logo)).setVisibility(View.VISIBLE);

			// A homework_num of "0" counts as having no count. When a count is shown, both text
			// lines are indented 15dp to clear the counter view.
			if(item.has("homework_num") && !"0".equalsIgnoreCase(item.optString("homework_num"))){
				itemView.findViewById(R.id.view_homework_progress).setVisibility(View.VISIBLE);
				((TextView)itemView.findViewById(R.id.text_num)).setText(item.optString("homework_num"));
				timeTextView.setPadding(DensityUtils.dp2px(activity, 15), 0, 0, 0);
				groupNameTextView.setPadding(DensityUtils.dp2px(activity, 15), 0, 0, DensityUtils.dp2px(activity, 5));
			}
			else{
				itemView.findViewById(R.id.view_homework_progress).setVisibility(View.GONE);
				groupNameTextView.setPadding(0, 0, 0, DensityUtils.dp2px(activity, 5));
			}
		}
		else{
			if(itemView == null){
				itemView = (ViewGroup) View.inflate(activity, R.layout.listcell_msg_stu, null);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(activity, 45));
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rootView.addView(itemView, layoutParams);
			}
			itemView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
			((TextView)itemView.findViewById(R.id.pay_msg_bottom_title)).setVisibility(View.GONE);
			((TextView)itemView.findViewById(R.id.pay_msg_bottom_time)).setVisibility(View.GONE);
			((TextView)itemView.findViewById(R.id.pay_msg_bottom_button)).setVisibility(View.GONE);
			TextView textView = (TextView) itemView.findViewById(R.id.text_only_time);
			textView.setVisibility(View.VISIBLE);
			textView.setText(getString(R.string.homework_progress));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			textView.setPadding(DensityUtils.dp2px(activity, 50), 0, 0, 0);
			TextView status = (TextView) itemView.findViewById(R.id.text_check);
			ImageView statusImg = (ImageView) itemView.findViewById(R.id.image_check);
			itemView.findViewById(R.id.layout_check).setVisibility(View.VISIBLE);
			status.setVisibility(View.GONE);
			statusImg.setVisibility(View.GONE);
			// This searches the whole root, which also contains the cell added above.
			rootView.findViewById(R.id.check_image_arrow).setVisibility(View.GONE);
			ImageView logoImg = (ImageView)itemView.findViewById(R.id.image_logo);
			logoImg.setVisibility(View.VISIBLE);
			logoImg.setImageResource(R.drawable.function_icon_handbook);
			TextView finishText = (TextView) itemView.findViewById(R.id.text_status);
			finishText.setVisibility(View.GONE);
			// Status 1 or 2 shows the "finish" label, whose click opens the homework dialog.
			// Status 3 means a diary exists, and the cell then shows its mood icon and time spent.
			// Any other value shows neither.
			int isFinish = item.optInt("isfinish");
			if(isFinish == 1 || isFinish == 2){
				finishText.setVisibility(View.VISIBLE);
				finishText.setText(getString(R.string.finish));
			}
			else if(isFinish == 3){
				statusImg.setImageResource(R.drawable.icon_list_check);
				statusImg.setVisibility(View.VISIBLE);
			}

			if(item.has("homework_num") && !"0".equalsIgnoreCase(item.optString("homework_num"))){
				itemView.findViewById(R.id.view_homework_progress).setVisibility(View.VISIBLE);
				((TextView)itemView.findViewById(R.id.text_num)).setText(item.optString("homework_num"));
			}

			// A status-3 item without a moodid gets the add-mood icon instead of a mood icon.
			if(isFinish == 3){
				if(item.has("moodid")){
					statusImg.setImageResource(DiaryCellFactory.getMoodIcon(item.optString("moodid")));
				}
				else
					statusImg.setImageResource(R.drawable.add_new_mood);
				rootView.findViewById(R.id.check_image_arrow).setVisibility(View.VISIBLE);
				status.setVisibility(View.VISIBLE);
				status.setTextSize(14);
				status.setTextColor(Color.parseColor("#646464"));
				status.setPadding(0, 0, DensityUtils.dp2px(activity, 5), 0);
				status.setText(String.format(getString(R.string.homework_spend_time), item.optString("time_length")));
			}

			// INVISIBLE keeps the label's space in the layout, but an invisible view receives no
			// taps, so these users cannot open the dialog. The role-change events rebind so that
			// this check runs again.
			if(! TaskParams.getInstance(activity).isMasterStudent() && TaskParams.getInstance(activity).getUserType() == 3){
				finishText.setVisibility(View.INVISIBLE);
			}

			// Both listeners keep the isFinish value read at bind time. After the status changes,
			// bindItem must run again, which the DiaryCreate result does.
			finishText.setOnClickListener(new HomeworkClickListener(this, js, isFinish, item));
			itemView.findViewById(R.id.layout_check).setOnClickListener(new DiaryClickListener(this, js, isFinish, item));
		}

		itemView.findViewById(R.id.layout_top).setVisibility(View.GONE);

		// The refresh button uses the URL kept in the field, so it always loads the most recently
		// bound image.
		imageUrl = item.optString("imgs");
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageLoaderHelper.displayAndPreload(imageUrl, imageView);
			}
		});
		ImageLoaderHelper.displayDefault(imageUrl, imageView);
	}

	/**
	 * The image and refresh button are toggled only once imageView exists. The cell is toggled
	 * separately because it is created later, in bindItem.
	 */
	public void setImageVisible(boolean toShow){
		if(imageView != null){
			refreshButton.setVisibility(toShow ? View.VISIBLE : View.GONE);
			imageView.setVisibility(toShow ? View.VISIBLE : View.GONE);
		}
		if(itemView != null)
			itemView.setVisibility(toShow ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onTaskResult(final ApiTask.TaskType taskType, Object result) {
		// Results that arrive after the fragment is detached are dropped before any view or
		// activity is touched.
		if(activity == null || ! isAdded()) return;
		super.onTaskResult(taskType, result);
		activity.removeDialog(BaseActivity.DIALOG_LOADING);
		if(result instanceof Error){
			showMessage(((Error) result).getMessage());
			return;
		}
		JSONObject js = result instanceof JSONObject ? (JSONObject)result : null;
		switch (taskType){
			// The first element of the response's "list" becomes the entry. An empty list, or a
			// result that is not a JSONObject, leaves js null, and the code below then shows the
			// empty state.
			case TaskType_Homework_Details:
				if(js instanceof JSONObject){
					if(js.has("list") && js.optJSONArray("list").length() > 0)
						js = (JSONObject) js.optJSONArray("list").opt(0);
					else
						js = null;
				}
				itemData = js;

				TextView noContent = (TextView) rootView.findViewById(R.id.text_none);
				ImageView none_image = (ImageView) rootView.findViewById(R.id.image_none);
				if(itemData != null){
					groupsId = itemData.optString("groups_id");
					// groupsId is set before binding. bindItem then runs again on the fresh data,
					// even if onCreate already bound the data passed in the intent.
					bindItem(itemData);
					if(TaskParams.getInstance(activity).getUserType() == 1)
						rootView.findViewById(R.id.layout_content).setVisibility(View.VISIBLE);
					else
						rootView.findViewById(R.id.layout_check).setVisibility(View.VISIBLE);
					noContent.setVisibility(View.GONE);
					none_image.setVisibility(View.GONE);
					if(itemData.has("item")){
						setImageVisible(true);
						imageUrl = itemData.optJSONObject("item").optString("imgs");
						ImageLoaderHelper.displayDefault(imageUrl, imageView);
					}
					else
						setImageVisible(false);
					// Marks the entry read on the server. That response comes back here under a
					// task type this switch does not handle, so it only removes the loading
					// dialog.
					if(itemData != null && itemData.optInt("is_read") != 1)
						TaskParams.getInstance(activity).executeTask(TaskParams.markAgendaReadParams(itemData.optString("id")), this);
				}
				else{
					setImageVisible(false);
					// nextInt(10) gives 0 to 9, and % 11 + 0 leaves that unchanged. Values 6 to 9
					// (four in ten) pick icon_free_01, and the rest pick icon_free_02.
					int r = new Random().nextInt(10) % (12 - 1) + 0;
					noContent.setVisibility(View.VISIBLE);
					none_image.setVisibility(View.VISIBLE);
					if(TaskParams.getInstance(activity).getUserType() == 1){
						noContent.setText(getString(R.string.message_tea_homework));
					}
					else{
						none_image.setImageResource(r > 5 ? R.drawable.icon_free_01 : R.drawable.icon_free_02);
						noContent.setText(getString(R.string.message_stu_homework));
					}
					if(TaskParams.getInstance(activity).getUserType() == 1){
						if(rootView.findViewById(R.id.layout_check) != null)
							rootView.findViewById(R.id.layout_content).setVisibility(View.INVISIBLE);
					}
					else{
						if(rootView.findViewById(R.id.layout_check) != null)
							rootView.findViewById(R.id.layout_check).setVisibility(View.GONE);
					}
				}
				break;
			// Sets isfinish to 3 on the in-memory item, so the rebind shows the diary state and
			// the listeners take the new status. It then tells other screens a diary was added and
			// the agenda changed, and closes the activity.
			case TaskType_DiaryCreate:
				if(itemData != null){
					JSONObject item = itemData.optJSONObject("item");
					if(item != null){
						try {
							item.put("isfinish", 3);
						}catch (JSONException e){
							e.printStackTrace();
						}
						bindItem(itemData);
						EventBus.getDefault().post(new EventMessage(EventType.Event_Add_Diary, result));
						EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Agenda, null));
						activity.finish();
					}
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timeSpentOptions = activity.getResources().getStringArray(R.array.timespent_ten);
		imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(imageUrl != null && imageUrl.length() > 0){
					((BaseActivity)activity).trackEvent("", "", "enter_homework_log", "");
					PhotoViewPopup photoViewPopup = new PhotoViewPopup(activity, 0);
					photoViewPopup.setUrl(imageUrl);
					photoViewPopup.show(imageView);
				}
			}
		});
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.bottomMargin = DensityUtils.dp2px(activity, 45);
		rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_page_homework, null);
		rootView.addView(imageView, layoutParams);

		refreshButton = new ImageView(activity);
		RelativeLayout.LayoutParams iconBackParams = new RelativeLayout.LayoutParams(DensityUtils.dp2px(activity, 35), DensityUtils.dp2px(activity, 35));
		iconBackParams.setMargins(0, DensityUtils.dp2px(activity, 10), DensityUtils.dp2px(activity, 10), 0);
		iconBackParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		iconBackParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		refreshButton.setImageResource(R.drawable.icon_homework_refre);
		rootView.addView(refreshButton, iconBackParams);

		Intent intent = activity.getIntent();
		// Without a "js" extra, only the details request is sent. With one, the passed entry is
		// bound at once while the request runs. Teachers filter the request by its groups_id.
		if(! intent.hasExtra("js"))
			TaskParams.getInstance(activity).executeTask(TaskParams.buildHomeworkDetailsParams(date, null), this);
		else{
			try {
				// If the extra does not parse, itemData stays the initial empty object and
				// groupsId stays null. bindItem then returns early because there is no "item".
				itemData = new JSONObject(intent.getStringExtra("js"));
				groupsId = itemData.optString("groups_id");
			}catch (JSONException e){
				e.printStackTrace();
			}
			if(TaskParams.getInstance(activity).getUserType() == 1)
				TaskParams.getInstance(activity).executeTask(TaskParams.buildHomeworkDetailsParams(date, groupsId), this);
			else
				TaskParams.getInstance(activity).executeTask(TaskParams.buildHomeworkDetailsParams(date, null), this);
			bindItem(itemData);
		}
		// The image and cell stay hidden until the details result calls setImageVisible(true).
		setImageVisible(false);
	}

	@Override
	public void onEventMainThread(EventMessage event) {
		super.onEventMainThread(event);
		// A diary saved elsewhere closes this screen. A change of main-parent role rebinds the
		// entry, because bindItem hides the finish label for user type 3 when that user is not the
		// master student.
		switch ((EventType) event.type){
			case Event_Update_Diary:
			case Event_Add_Diary:
				activity.finish();
				break;
			case Event_BecomeMainParent:
			case Event_LostMainParent:
				if(itemData != null)
					bindItem(itemData);
				break;
		}
	}
}
