/*
 * Edits a user's IM auto-reply settings: the weekdays it applies to, up to three start/end time
 * ranges, and an on/off switch with reply text. onCreate builds the weekday list, wires the views,
 * then requests the stored setting. onTaskResult passes the loaded JSON to applyReplySetting,
 * which marks weekItems, feeds replyAreas to the area adapter and sets the switch and text. The
 * weekday dialog edits a copy and swaps it into weekItems on confirm, while time ranges are edited
 * through the area adapter's rows. saveSetting collects the checked ids and the complete ranges
 * and sends them, and the activity finishes when the save task returns.
 */
package hk.calberio.kdg.tim;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.SwitchButton;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.UserSession;
import hk.welrolor.ApiTask;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.TimeAreaDialog;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageReplytimeActivity extends BaseActivity implements OnClickListener {
	private LinearLayout replyValidLayout;
	private TextView replyValidTv;
	private LinearLayout replyAreaLayout;
	private ListView areaListView;
	private BaseAdapter areaAdapter;
	private JSONArray replyAreas;
	private LinearLayout addAreaLayout;
	private LinearLayout autoReplyLayout;
	private SwitchButton autoReplySwitch;
	private EditText autoReplyEdit;
	private TextView stringCountTv;
	private JSONObject replySetting;
	
	String yearUnit = "";
	String monthUnit = "";
	String dayUnit = "";
	String hourUnit = "";
	String minuteUnit = "";
	String secondUnit = "";
	
	
	/**
	 * Builds weekItems from R.array.weeks. Each entry gets id = index + 1, so the first name gets
	 * id 1 and the seventh gets id 7, and isCheck starts false. These ids are what saveSetting
	 * sends and what applyReplySetting matches against "weeks". The unit strings are only set for
	 * a Chinese locale and otherwise stay empty.
	 */
	private void initWeeks(){
		if (UserSession.isChineseLocale(this)) {
			yearUnit = "年";
			monthUnit = "月";
			dayUnit = "日";
			hourUnit = "時";
		}
		String[] weeks = getResources().getStringArray(R.array.weeks);
		weekItems = new JSONArray();
		for (int i = 0;i < weeks.length;i++) {
			try {
				JSONObject obj = new JSONObject();
				obj.put("name", weeks[i]);
				obj.put("id", i + 1);
				obj.put("isCheck", false);
				weekItems.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}


	/**
	 * The session runs the request with this activity as listener, so the reply arrives in
	 * onTaskResult, which also removes the loading dialog shown here.
	 */
	private void requestSaveSetting(String ids,String hours,int hasAutoReply,String replyContent){
		showLoadingDialog(DIALOG_LOADING);
		HashMap<String, Object> param = UserSession.buildImReplySettingParams(ids,hours,hasAutoReply,replyContent);
		UserSession.getInstance(this).executeTask(param, this);
	}
	
	/**
	 * Fetches the stored setting with an empty argument. The response comes back as
	 * TaskType_IM_Get_User_Reply_Setting and is applied by applyReplySetting.
	 */
	private void loadReplySetting(){
		showLoadingDialog(DIALOG_LOADING);
		HashMap<String, Object> param = UserSession.buildUserReplySettingParams("");
		UserSession.getInstance(this).executeTask(param, this);
	}
	
	private void saveSetting(){
		// Collects the ids of checked weekdays. For example, if the entries with ids 1 and 3 are
		// checked, the string sent is "[1,3]".
		JSONArray array = new JSONArray();
		for (int i = 0;i < weekItems.length();i++) {
			if (weekItems.optJSONObject(i).optBoolean("isCheck")) {
				array.put(weekItems.optJSONObject(i).optInt("id"));
			}
		}
		JSONArray hoursArray = new JSONArray();
		if (replyAreas != null && replyAreas.length() > 0) {
			for (int i =0;i < replyAreas.length();i++) {
				JSONObject obj = replyAreas.optJSONObject(i);
				// Rows added with the add button start as empty objects until a time is picked, so
				// rows missing either end are left out of the request.
				if (TextUtils.isEmpty(obj.optString("startTime")) || TextUtils.isEmpty(obj.optString("endTime"))) {
					continue;
				}
				try {
					JSONObject o = new JSONObject();
					o.put("startTime", obj.optString("startTime"));
					o.put("endTime", obj.optString("endTime"));
					hoursArray.put(o);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The arrays are built before this check, but returning here stops the request whenever
		// the switch is on with empty text.
		if (autoReplySwitch.isChecked() && TextUtils.isEmpty(autoReplyEdit.getText().toString())) {
			showSimpleMessage(getString(R.string.im_auto_reply_content_tips));
			return;
		}
		// 1 turns the auto reply on, 2 turns it off
		requestSaveSetting(array.toString(),hoursArray.toString(),autoReplySwitch.isChecked() ? 1 : 2,autoReplyEdit.getText().toString());
	}
	
	/**
	 * The "weeks" and "hoursJson" values are JSON strings that are parsed again here. A missing
	 * key yields an empty string, which throws. The catch then skips every later step, so the
	 * ranges, switch and text keep their previous state. Matching only sets isCheck to true and
	 * never clears it, so this relies on weekItems starting with everything unchecked.
	 */
	private void applyReplySetting(JSONObject obj){
		replySetting = obj;
		String replyDay = "";
		try {
			JSONArray arr = new JSONArray(obj.optString("weeks"));
			int count = 0;
			for (int i = 0;i < arr.length();i++) {
				for (int j =0;j < weekItems.length();j++) {
					JSONObject o = weekItems.optJSONObject(j);
					if (arr.optInt(i) == o.optInt("id")) {
						count++;
						o.put("isCheck", true);
						replyDay += o.optString("name") + ",";
					}
				}
			}
			// Label rule: empty when no day matched, the every-day string when seven matched, and
			// otherwise the names joined with the trailing comma cut off. For example, "Mon,Wed,"
			// becomes "Mon,Wed".
			if (TextUtils.isEmpty(replyDay)) {
				replyValidTv.setText("");
			} else if (count == 7){
				replyValidTv.setText(R.string.im_every_day);
			}else {
				replyValidTv.setText(replyDay.substring(0,replyDay.length() - 1));
			}
			replyAreas = new JSONArray(obj.optString("hoursJson"));
			areaAdapter.setData(replyAreas);
			// Three or more ranges hide the add button, matching the limit enforced in onClick.
			if (replyAreas.length() > 2) {
				addAreaLayout.setVisibility(View.GONE);
			}else {
				addAreaLayout.setVisibility(View.VISIBLE);
			}
			// 1 means on and any other value means off, mirroring the 1/2 that saveSetting sends.
			if (obj.optInt("hasAutoReply") == 1) {
				autoReplySwitch.setChecked(true);
			} else {
				autoReplySwitch.setChecked(false);
			}
			autoReplyEdit.setText(obj.optString("autoReplyContent"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Shared weekday state read by saveSetting and applyReplySetting. The confirm button of the
	 * weekday dialog replaces this array with a new one.
	 */
	JSONArray weekItems;

	private void showWeekDialog(){
		final Dialog weekDialog = new Dialog(this, R.style.AwardDialog);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_reply_time_week, null);
		view.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.WHITE, 8));

		ListView weekListView = (ListView)view.findViewById(R.id.listview);
		BaseAdapter weekAdapter = new BaseAdapter(this) {
			@Override
			public View getView(int i, View convertView, ViewGroup viewgroup) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_replytime_week, null);
				}
				final JSONObject obj = data.optJSONObject(i);
				((TextView)convertView.findViewById(R.id.name_tv)).setText(obj.optString("name"));
				ImageView checkboxImageView = (ImageView) convertView.findViewById(R.id.checkbox);
				boolean ischeck = obj.optBoolean("isCheck");
				if(ischeck)
					checkboxImageView.setImageResource(R.drawable.icon_verify_checked);
				else
					checkboxImageView.setImageResource(R.drawable.icon_verify_uncheck);
				// Tapping a row flips isCheck on the copy's object, not on weekItems, and redraws
				// the list.
				convertView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							obj.put("isCheck", !obj.optBoolean("isCheck"));
							notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				return convertView;
			}
		};
		weekListView.setAdapter(weekAdapter);
		// Work on a copy so that cancelling the dialog keeps the current selection
		final JSONArray array = new JSONArray();
		for (int i =0;i < weekItems.length();i++) {
			try {
				JSONObject o = weekItems.optJSONObject(i);
				JSONObject obj = new JSONObject();
				obj.put("name", o.optString("name"));
				obj.put("id", o.optInt("id"));
				obj.put("isCheck", o.optBoolean("isCheck") ? true : false);
				array.put(obj);
			} catch (JSONException e) {
				
			}
		}
		weekAdapter.setData(array);
		TextView confirmBtn = (TextView)view.findViewById(R.id.confirm_btn);
		confirmBtn.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#1C84EC"), 50));
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds the label with the same empty / every-day / comma-joined rule as
				// applyReplySetting, then adopts the copy so that saveSetting sees the new
				// selection.
				int count = 0;
				String name = "";
				for (int i =0;i < array.length();i++) {
					if (array.optJSONObject(i).optBoolean("isCheck")) {
						count++;
						name += array.optJSONObject(i).optString("name") + ",";
					}
				}
				if (count == 0) {
					replyValidTv.setText("");
				} else if (count == 7) {
					replyValidTv.setText(R.string.im_every_day);
				} else {
					replyValidTv.setText( name.substring(0,name.length() - 1));
				}
				weekItems = array;
				weekDialog.dismiss();
			}
		});
		TextView cancelBtn = (TextView)view.findViewById(R.id.cancel_btn);
		cancelBtn.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#EDEDED"), 50));
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				weekDialog.dismiss();
			}
		});
		weekDialog.setContentView(view);
		weekDialog.setCanceledOnTouchOutside(true);
		weekDialog.show();
		// Sets the dialog window to 280dp wide and centres it.
		AndroidUtils.setDialogWindowParams(weekDialog, ManageReplytimeActivity.this, DensityUtils.dpToPx(ManageReplytimeActivity.this, 280.0F), Gravity.CENTER);
	}
	
	private void initView(){
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.right_btn).setOnClickListener(this);
		replyValidLayout = (LinearLayout) findViewById(R.id.reply_valid_layout);
		replyValidLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 5));
		replyValidLayout.setOnClickListener(this);
		replyValidTv = (TextView)findViewById(R.id.reply_valid_tv);
		replyAreaLayout = (LinearLayout) findViewById(R.id.reply_area_layout);
		replyAreaLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 5));
		areaListView = (ListView) findViewById(R.id.listView);
		// Area rows are bound to the adapter's data, which is replyAreas once setData has been
		// called in applyReplySetting or in the add handler.
		areaListView.setAdapter(areaAdapter = new BaseAdapter(activityContext) {
			@Override
			public View getView(final int position, View convertView, ViewGroup viewgroup) {
				if (convertView == null) {
					convertView = LayoutInflater.from(ManageReplytimeActivity.this.activityContext).inflate(R.layout.item_reply_date_area, null);
				}
				final JSONObject obj = data.optJSONObject(position);
				((TextView)convertView.findViewById(R.id.item_name_tv)).setText(getString(R.string.im_reply_date_may) + " "+ (position + 1));
				TextView tv = (TextView) convertView.findViewById(R.id.reply_area_tv);
				// A newly added row is an empty object, so it shows blank text until a time is
				// chosen.
				if (obj.has("startTime")) {
					tv.setText(obj.optString("startTime") + " - " + obj.optString("endTime") );
				} else {
					tv.setText("");
				}
				convertView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						// Opens the time picker preset with the row's current times, which are
						// empty strings for a new row. The chosen start and end are written back
						// into that row's object and the list is redrawn.
						TimeAreaDialog dialog = new TimeAreaDialog(ManageReplytimeActivity.this.activityContext);
						dialog.setStartTime(obj.optString("startTime"));
						dialog.setEndTime(obj.optString("endTime"));
						dialog.setListener(new TimeAreaDialog.TimeSelectedListener() {
							
							@Override
							public void onTimeSelected(String startTime, String endTime) {
								
								try {
									obj.put("startTime", startTime);
									obj.put("endTime", endTime);
									notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}
						});
						dialog.show();
						
					}
				});
				// A long press asks for confirmation and then removes the row at the position
				// captured at bind time. The add button reappears once fewer than three rows
				// remain.
				convertView.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View arg0) {
						showMsgDialog(getString(R.string.vod_tips1), new MsgDialog.ConfirmCallback() {
							
							@Override
							public void onClick() {
								data.remove(position);
								if (data.length() < 3) {
									addAreaLayout.setVisibility(View.VISIBLE);
								}
								notifyDataSetChanged();
								
							}
						}, new MsgDialog.CancelCallback() {
							
							@Override
							public void onClick() {
								
								
							}
						});
						return true;
					}
				});
				return convertView;
			}
		});
		addAreaLayout = (LinearLayout) findViewById(R.id.reply_add_area_layout);
		addAreaLayout.setOnClickListener(this);
		stringCountTv = (TextView)findViewById(R.id.string_count_tv);
		autoReplyLayout = (LinearLayout)findViewById(R.id.auto_reply_layout);
		autoReplySwitch = (SwitchButton) findViewById(R.id.switchButton);
		autoReplyEdit = (EditText)findViewById(R.id.auto_edit);
		autoReplyLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 5));
		autoReplyEdit.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#F2F6F7"), 5));
		autoReplyEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// Shows the current text length through the im_chat_count format, e.g. typing 12
				// characters passes "12".
				stringCountTv.setText(getString(R.string.im_chat_count, "" + arg0.length()));
			}
		});
	}
	
	/**
	 * The loading dialog is removed for both task types before the result is inspected. A null
	 * result is ignored and an Error has its message shown. Any other non-JSONObject result leaves
	 * result as null.
	 */
	@Override
	public void onTaskResult(ApiTask.TaskType type, Object res) {
		super.onTaskResult(type, res);
		removeDialog(DIALOG_LOADING);
		if(res == null)
			return;
		if(res instanceof Error)
		{
			showSimpleMessage(((Error)res).getMessage());
			return;
		}
		JSONObject result = null;
		if (res instanceof JSONObject) 
			result = (JSONObject) res;
		
		switch(type)
		{
			case TaskType_IM_Get_User_Reply_Setting:
			{
				applyReplySetting(result);
				break;
			}
			// A successful save closes the screen. Nothing is refreshed locally.
			case TaskType_IM_Save_User_Reply_Setting:
			{
				finish();
				break;
			}
		}		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.back_btn:
				finish();
			break;
			case R.id.right_btn:
				saveSetting();
			break;
			case R.id.reply_valid_layout:
				showWeekDialog();
			break;
			case R.id.reply_add_area_layout:
				// At most three reply time ranges
				if (replyAreas == null) {
					replyAreas = new JSONArray();
				}
				// With three rows already present nothing is added. Adding the third row makes the
				// length 3 and hides the button.
				if (replyAreas.length() > 2) {
					return;
				}
				// Adds an empty placeholder row that saveSetting skips until both times are
				// picked.
				replyAreas.put(new JSONObject());
				if (replyAreas.length() > 2) {
					addAreaLayout.setVisibility(View.GONE);
				}
				areaAdapter.setData(replyAreas);
			break;
		}
		
	}
	
	/**
	 * initWeeks must run before the setting loads, because applyReplySetting and the weekday
	 * dialog iterate weekItems. initView must also precede loadReplySetting so that the views and
	 * areaAdapter exist when the result is applied.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_manage_replytime);
		initWeeks();
		initView();
		loadReplySetting();
	}

}
