/*
 * Shows one admissions sign-in record, loaded by the "id" extra, and lets the user sign that
 * record in. onCreate sends the detail request and onTaskResult binds the reply through
 * bindDetail. The sign-in button then sends the single sign-in request, and its success dialog
 * closes the screen. Both requests report back to this activity, so onTaskResult tells them apart
 * by task type.
 */
package hk.calberio.kdg.interview;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONObject;

public class InterViewQrcodeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The record id from the "id" extra, sent with both the detail request and the sign-in
	 * request.
	 */
	private String recordId;

	private ImageView headImg;
	private TextView nameTv;
	private TextView classTv;
	private TextView approvalStateTv;
	private TextView payStateTv;
	private TextView payTypeTv;
	private TextView payDateTv;
	private TextView interviewStatusTv;
	private TextView interviewStatus2Tv;
	private TextView sessionNameTv;
	private TextView addressTv;
	private TextView dateTv;
	private TextView signInBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inter_view_qrcode);

		readIntent();
		initView();
		requestDetail();
	}
	
	private void readIntent() {
		recordId = getIntent().getStringExtra("id");
	}
	
	private void requestDetail() {
		// Dialog id 1000 is the one that removeDialog(DIALOG_LOADING) in onTaskResult dismisses.
		showLoadingDialog(DIALOG_LOADING);
		// onTaskResult binds this reply through its TaskType_Admissions_Sign_In_Info case.
		HashMap<String, Object> param = TaskParams.buildSignInInfoParams(recordId);
		TaskParams.getInstance(this).executeTask(param, this);
	}
	
	private void requestSignIn() {
		// Sent only from the sign-in button, whose listener is attached only while the record is
		// not yet signed in.
		HashMap<String, Object> param = TaskParams.buildSingleSignInParams(recordId);
		TaskParams.getInstance(this).executeTask(param, this);
	}
	
	/**
	 * 绑定详情
	 */
	private void bindDetail(JSONObject responseJson) {
		// Values read through opt* fall back to 0, false or an empty string when missing, so an
		// absent approvalState shows as incomplete and an absent signIn leaves the button active.
		if (responseJson == null) {
			return;
		}
		
		String url = responseJson.optString("studentAvatar");
		int type = 3;
		ImageLoaderHelper.displayByType(url, headImg, type);
		
		nameTv.setText(responseJson.optString("studentName"));
		classTv.setText(responseJson.optString("className"));
		
		//报名状态
		int registrationState = responseJson.optInt("approvalState");
		// Codes 0 to 3 map to a label; any other code leaves whatever text the view already holds.
		switch (registrationState) {
		case 0:
			approvalStateTv.setText(R.string.iv_re_incomplete);
			break;

		case 1:
			approvalStateTv.setText(R.string.iv_re_approval);
			break;
			
		case 2:
			approvalStateTv.setText(R.string.iv_re_approved);
			break;
			
		case 3:
			approvalStateTv.setText(R.string.iv_re_not_approved);
			break;
		}
		
		//是否已付费
		int payState = responseJson.optInt("payState");
		// Codes 0 to 2 map to a label; any other code leaves the view's text as it was.
		switch (payState) {
		case 0:
			payStateTv.setText(R.string.iv_re_fee_unpaid);
			break;

		case 1:
			payStateTv.setText(R.string.iv_re_fee_paid);
			break;
			
		case 2:
			payStateTv.setText(R.string.iv_re_fee_paying);
			break;
		}

		// Any payState other than 0, unlisted codes included, shows payment type and time; for
		// example, 2 shows both rows and 0 hides them.
		if (payState!=0) {
			payTypeTv.setVisibility(View.VISIBLE);
			payDateTv.setVisibility(View.VISIBLE);
			payTypeTv.setText(responseJson.optString("payTypeName"));
			payDateTv.setText(responseJson.optString("payTime"));
		} else {
			payTypeTv.setVisibility(View.GONE);
			payDateTv.setVisibility(View.GONE);
		}
		
		// 面试状态
		String interviewStateStr = "";
		int interviewState = responseJson.optInt("interviewState");
		if (interviewState == 0) {
			interviewStateStr = getString(R.string.iv_notscheduled);
		} else if (interviewState == 1) {
			interviewStateStr = getString(R.string.iv_wait_interview);
		} else if (interviewState == 2) {
			interviewStateStr = getString(R.string.iv_notapproved);
		} else if (interviewState == 3) {
			interviewStateStr = getString(R.string.iv_approved);
		} else if (interviewState == 4) {
			interviewStateStr = getString(R.string.iv_notpass);
		}

		// The same state string feeds two views, one with the interview prefix and one without it.
		interviewStatusTv.setText(getString(R.string.iv_interview) + " - " + interviewStateStr);
		interviewStatus2Tv.setText(interviewStateStr);
		
		//活动名称
		sessionNameTv.setText(responseJson.optString("sessionName") + " - " + responseJson.optString("groupName"));
		//地点
		addressTv.setText(responseJson.optString("address"));
		//时间
		dateTv.setText(responseJson.optString("interviewDate"));
		
		boolean signStatus = responseJson.optBoolean("signIn");
		// A signed-in record gets a grey button with no listener; otherwise the blue button is
		// made clickable here, the only place its listener is set.
		if(signStatus){
			signInBtn.setText(R.string.iv_checked_in);
			signInBtn.setTextColor(Color.parseColor("#646464"));
			signInBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EDEDED"), 50));
			signInBtn.setOnClickListener(null);
		}else {
			signInBtn.setText(R.string.iv_checkin_confirm);
			signInBtn.setTextColor(Color.WHITE);
			signInBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#007AFF"), 50));
			signInBtn.setOnClickListener(this);
		}
	}

	private void initView() {
		((TextView)findViewById(R.id.title_tv)).setText(R.string.iv_individual_detail);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 8));

		headImg = (ImageView) findViewById(R.id.head_img);
		nameTv = (TextView) findViewById(R.id.name_tv);
		classTv = (TextView) findViewById(R.id.class_tv);
		approvalStateTv = (TextView) findViewById(R.id.approval_state_tv);
		payStateTv = (TextView) findViewById(R.id.pay_state_tv);
		payTypeTv = (TextView) findViewById(R.id.pay_type_tv);
		payDateTv = (TextView) findViewById(R.id.pay_date_tv);
		interviewStatusTv = (TextView) findViewById(R.id.interview_status_tv);
		interviewStatus2Tv = (TextView) findViewById(R.id.interview_status2_tv);
		sessionNameTv = (TextView) findViewById(R.id.session_name_tv);
		addressTv = (TextView) findViewById(R.id.address_tv);
		dateTv = (TextView) findViewById(R.id.date_tv);
		signInBtn = (TextView) findViewById(R.id.signin_tv);
		// The button is styled here but gets no listener until bindDetail runs, so pressing it
		// does nothing before the detail arrives.
		signInBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#007AFF"), 50));
	}

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object task) {
		super.onTaskResult(taskType, task);
		
		// Dismissed for every result before the error check, so a failed request also clears it.
		removeDialog(DIALOG_LOADING);
		
		// An Error result is shown as a message and the screen stays open; after a failed sign-in
		// the button keeps its listener, so it can be pressed again.
		if (task instanceof Error) {
			showSimpleMessage(((Error) task).getMessage());
			return;
		}
		
		JSONObject responseJson = null;
		if (task instanceof JSONObject) {
			responseJson = (JSONObject) task;
		}
		
		if(responseJson == null) {
			return ;
		}
		
		switch (taskType) {
		case TaskType_Admissions_Sign_In_Info:
			bindDetail(responseJson);
			break;
		case TaskType_Admissions_Sign_In_Single_Sign_In:{
			
			// Success is only announced here; the screen closes when the dialog's confirm callback
			// runs.
			showMsgDialog(getString(R.string.iv_checkin_success), new MsgDialog.ConfirmCallback() {
			
				@Override
				public void onClick() {
					InterViewQrcodeActivity.this.finish();
				}
			},null);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
			
		// Reachable only while the last bind showed the record as not signed in, since that is the
		// only time the listener is attached.
		case R.id.signin_tv:
			requestSignIn();
			break;
		}
	}
}
