/*
 * Runs a step-by-step flow that links a parent to a student account, either for a user who is
 * already logged in or while a new parent account is registered. initView inflates the step pages
 * and puts them in a pager that cannot be swiped; which pages are added depends on whether the
 * session holds a token and whether a qr_code extra was given. onClick moves the pager and starts
 * server tasks through UserSession, and their replies come back in onTaskResult, which moves the
 * flow on. State is carried between steps in fields such as userInfo, areaCode, parentPhone,
 * identifyIndex and phoneConfirmed, so the student lookup has to succeed before a binding is sent.
 * CountdownTask and CountdownUpdater run the resend countdown on the code button using
 * countdownTotal and countdownRemaining.
 */
package hk.calberio.kdg.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.bean.LastUser;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.LoginViewPager;
import hk.calberio.kdg.widget.LoopPagerAdapter;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog.CancelListener;
import hk.calberio.kdg.widget.dialog.MsgDialog.ConfirmCallback;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.ValidationUtils;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ShapeDrawables.CornerStyle;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家长绑定/注册页面，各步骤以 LoginViewPager 分页显示
 */
public class BindParentActivity extends BaseActivity
{
	/**
	 * Set to non-scrollable in initView, so pages change only when the code calls setCurrentItem
	 * or setCurrentPage.
	 */
	private LoginViewPager viewPager;
	/**
	 * The order is fixed in initView. Handlers reach neighbouring pages by offset from the current
	 * item (+1, +2), so reordering this list breaks those lookups.
	 */
	private ArrayList<View> pages;
	/**
	 * Taken from the "qr_code" extra. When it is non-null, the student lookup starts in onCreate
	 * and the search page is left out of the pager.
	 */
	private String qrCode;
	/**
	 * Loaded from resources. identifyIndex points into it, and the relation id sent to the server
	 * is that index plus one.
	 */
	private String[] relationTypes;
	/**
	 * Zero-based index into relationTypes. It becomes 1 after a successful lookup, so by default
	 * "2" is sent as the relation id.
	 */
	private int identifyIndex;
	/**
	 * Built in the same order as phoneCodes, so a picker's "which" index selects the matching JSON
	 * entry. A slot stays null where the entry is not an object.
	 */
	private String[] phoneCodeNames;
	private JSONArray phoneCodes;
	/**
	 * Set by default in initView, by either area picker, or by the 601 handler. Phone validation,
	 * code requests and binding read areaCode.
	 */
	private String areaName, areaCode;
	private String schoolNo, schoolName;
	/**
	 * submitBinding sets both to the entered phone. saveLastUser stores userName, and the 602
	 * handler passes it to LoginActivity.
	 */
	private String userName, bindPhone;
	/**
	 * True when the session info holds a "token". It decides the page list and whether a binding
	 * needs a phone and password.
	 */
	private boolean loggedIn;
	/**
	 * Kept in plain form only until saveLastUser stores its salted hash.
	 */
	private String password;
	private int bindCount;
	/**
	 * Set to true only after the server accepts the SMS code. It is cleared when going back or
	 * when the user skips verification, and it is sent with the binding request.
	 */
	private boolean phoneConfirmed = false;
	/**
	 * The phone that passed validation on the check-phone page. The register button reads it
	 * instead of a text field.
	 */
	private String parentPhone;
	/**
	 * Student object from the lookup reply; null until then. The identify tick ignores clicks
	 * while it is null, and a binding without login takes its id.
	 */
	private JSONObject userInfo;
	/**
	 * True when the lookup reply's parent_num is 0 or missing, which shows an extra tip screen
	 * before binding.
	 */
	private boolean hasNoParent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_first);

		// The phone code list comes from the session. Each entry is read for its "name" (label)
		// and "code" (area code).
		phoneCodes = UserSession.getInstance(this).getPhoneCodes();
		if (phoneCodes != null && phoneCodes.length() > 0)
		{
			phoneCodeNames = new String[phoneCodes.length()];
			for (int i = 0; i < phoneCodes.length(); i++)
			{
				JSONObject phoneCode = phoneCodes.optJSONObject(i);
				if (phoneCode == null)
				{
					continue;
				}
				phoneCodeNames[i] = phoneCode.optString("name");
			}
		}
		// The relation labels shown in the identity picker. Their position gives the relation id
		// that is sent.
		relationTypes = getResources().getStringArray(R.array.relationTypes);

		if (getIntent().hasExtra("qr_code"))
		{
			// The loading dialog stays up until onTaskResult removes it when the lookup reply
			// arrives.
			showLoadingDialog(DIALOG_LOADING_FINISH);
			TextView title = (TextView) findViewById(R.id.text_title);
			title.setText(getString(R.string.login_parent_register_hint2));
			qrCode = getIntent().getStringExtra("qr_code");

			AppPrefsCache prefCache = new AppPrefsCache();
			LastUser last = prefCache.getLastUser(this);
			// Starts the student lookup with the scanned code and the last user's phone code. The
			// reply is handled in the TaskType_UserLoginOnlyVerify branch of onTaskResult.
			UserSession.getInstance(this).executeTask(
					UserSession.buildUserLoginOnlyVerifyParams(null, null, null, qrCode, 3, last.phoneCode), this);
		}

		// Has to run after qrCode is set, because initView reads qrCode to choose which pages to
		// add.
		initView();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		CalberioApp app = (CalberioApp) this.getApplication();
		// Removes this activity from the list that CalberioApp keeps.
		app.removeActivity(this);
	}


	protected void startCountdown()
	{

		// The code button is looked up on the current page, so this must be called while the
		// check-phone page is showing.
		View pageView = pages.get(viewPager.getCurrentItem());
		final TextView textView = (TextView) pageView.findViewById(R.id.bind_parent_check_num_btn);
		textView.setText(String.format(getString(R.string.login_tips47), ""));
		textView.setEnabled(false);
		textView.setTextColor(Color.parseColor("#A3A3A7"));
		// The button stays disabled and grey until CountdownUpdater counts down to zero and
		// restores it.
		textView.setBackgroundResource(R.drawable.check_sms_wait);

		// Daemon timer. The first tick comes after 1 s and then one every second. CountdownTask
		// sends each tick to the UI thread.
		Timer timer = new Timer(true);
		timer.schedule(new CountdownTask(this, textView, timer), 1000, 1000);
	}

	/**
	 * Package-visible so CountdownUpdater can change them. countdownRemaining goes down by one per
	 * tick and is set back to countdownTotal at zero.
	 */
	int countdownTotal = 60;
	int countdownRemaining = 60;

	protected void initView()
	{
		View top_bar = findViewById(R.id.top_bar);
		top_bar.setBackgroundColor(Color.parseColor("#C779C0"));

		if (getIntent().hasExtra("title"))
		{
			TextView title = (TextView) findViewById(R.id.text_title);
			title.setText(getIntent().getStringExtra("title"));
		}

		pages = new ArrayList<View>();

		// Student search page. Its tick button calls submitLogin and its cross button closes the
		// activity.
		View page1 = View.inflate(this, R.layout.bind_parent_step_input, null);
		page1.findViewById(R.id.content_layout).setBackground(
				ShapeDrawables.createSolidDrawable(Color.parseColor("#ffffff"),
						ShapeDrawables.buildCornerRadii(activityContext, 3,
								CornerStyle.TOP_ALL)));
		page1.findViewById(R.id.input_x_btn).setBackground(
				ShapeDrawables.createPressedDrawable(Color.parseColor("#e5e5e5"),
						Color.parseColor("#cccccc"),
						ShapeDrawables.buildCornerRadii(activityContext, 3,
								CornerStyle.BOTTOM_LEFT)));
		page1.findViewById(R.id.input_tick_btn).setBackground(
				ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"),
						Color.parseColor("#049DA3"),
						ShapeDrawables.buildCornerRadii(activityContext, 3,
								CornerStyle.BOTTOM_RIGHT)));

		// Identity confirmation page. It shows the student found by the lookup and the chosen
		// relation.
		View page12 = View.inflate(this, R.layout.bind_parent_identify_confirm, null);
		page12.findViewById(R.id.content_layout).setBackground(
				ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 3));
		page12.findViewById(R.id.identify_x_btn).setBackground(
				ShapeDrawables.createPressedDrawable(Color.parseColor("#e5e5e5"),
						Color.parseColor("#cccccc"),
						ShapeDrawables.buildCornerRadii(activityContext, 3,
								CornerStyle.BOTTOM_LEFT)));
		page12.findViewById(R.id.identify_tick_btn).setBackground(
				ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"),
						Color.parseColor("#049DA3"),
						ShapeDrawables.buildCornerRadii(activityContext, 3,
								CornerStyle.BOTTOM_RIGHT)));

		// Phone verification page. The next-step view stays hidden until exactly four code digits
		// are typed.
		View layout_check_phone = View.inflate(this, R.layout.layout_check_phone, null);
		layout_check_phone.findViewById(R.id.page1_top).setBackground(
				ShapeDrawables.createSolidDrawable(Color.parseColor("#ffffff"),
						ShapeDrawables.buildCornerRadii(activityContext, 3,
								CornerStyle.TOP_ALL)));
		layout_check_phone.findViewById(R.id.parent_check_btn).setBackground(
				ShapeDrawables.createPressedDrawable(Color.parseColor("#E5E5E5"),
						Color.parseColor("#777777"),
						ShapeDrawables.buildCornerRadii(activityContext, 3,
								CornerStyle.BOTTOM_ALL)));
		layout_check_phone.findViewById(R.id.check_phone_next_view).setVisibility(View.GONE);

		TextView sendCodeBtn = (TextView) layout_check_phone
				.findViewById(R.id.bind_parent_send_again);
		sendCodeBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		final EditText codeInputEtext = (EditText) layout_check_phone.findViewById(R.id.parent_check_code);
		// On every change the four digit boxes are cleared and the button turns grey, then they
		// are filled again from the input. Typing "12" gives num1 "1" and num2 "2". Only a length
		// of exactly 4 shows the next view and the teal button, and longer input leaves all boxes
		// empty.
		codeInputEtext.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String curCode = codeInputEtext.getText().toString();

				TextView num1 = (TextView) layout_check_phone.findViewById(R.id.check_phone_num1);
				TextView num2 = (TextView) layout_check_phone.findViewById(R.id.check_phone_num2);
				TextView num3 = (TextView) layout_check_phone.findViewById(R.id.check_phone_num3);
				TextView num4 = (TextView) layout_check_phone.findViewById(R.id.check_phone_num4);
				num1.setText("");
				num2.setText("");
				num3.setText("");
				num4.setText("");

				layout_check_phone.findViewById(R.id.parent_check_btn).setBackground(ShapeDrawables.createPressedDrawable(Color.parseColor("#E5E5E5"),
						Color.parseColor("#777777"),
						ShapeDrawables.buildCornerRadii(activityContext, 3,
								CornerStyle.BOTTOM_ALL)));

				layout_check_phone.findViewById(R.id.check_phone_next_view).setVisibility(View.GONE);
				layout_check_phone.findViewById(R.id.check_phone_ignore_text).setVisibility(View.VISIBLE);
				switch (curCode.length())
				{
					case 1:
						num1.setText(curCode.substring(0, 1));
						break;
					case 2:
						num1.setText(curCode.substring(0, 1));
						num2.setText(curCode.substring(1, 2));
						break;
					case 3:
						num1.setText(curCode.substring(0, 1));
						num2.setText(curCode.substring(1, 2));
						num3.setText(curCode.substring(2, 3));
						break;
					case 4:
						num1.setText(curCode.substring(0, 1));
						num2.setText(curCode.substring(1, 2));
						num3.setText(curCode.substring(2, 3));
						num4.setText(curCode.substring(3, 4));
						layout_check_phone.findViewById(R.id.check_phone_next_view).setVisibility(View.VISIBLE);
						layout_check_phone.findViewById(R.id.check_phone_ignore_text).setVisibility(View.GONE);
						layout_check_phone.findViewById(R.id.parent_check_btn).setBackground(ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"),
								Color.parseColor("#049DA3"),
								ShapeDrawables.buildCornerRadii(activityContext, 3,
										CornerStyle.BOTTOM_ALL)));
						break;
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		// Registration page with name, password and confirmation fields, and a password-strength
		// bar.
		View page13 = View.inflate(this, R.layout.bind_parent_register, null);
		page13.findViewById(R.id.top_layout).setBackground(
				ShapeDrawables.createSolidDrawable(Color.parseColor("#ffffff"),
						ShapeDrawables.buildCornerRadii(activityContext, 3,
								CornerStyle.TOP_ALL)));

		// Page for binding to an existing account by phone and password. The check-phone handler
		// and the 601 handler fill it in.
		View page3 = View.inflate(this, R.layout.bind_parent_check, null);
		page3.findViewById(R.id.top_layout).setBackground(
				ShapeDrawables.createSolidDrawable(Color.parseColor("#ffffff"),
						ShapeDrawables.buildCornerRadii(activityContext, 3,
								CornerStyle.TOP_ALL)));
		View page4 = View.inflate(this, R.layout.login_first_page1, null);

		page4.findViewById(R.id.content_layout).setBackground(
				ShapeDrawables.createSolidDrawable(Color.parseColor("#ffffff"),
						ShapeDrawables.buildCornerRadii(activityContext, 3,
								CornerStyle.TOP_ALL)));
		page4.findViewById(R.id.login_page1_next_btn).setBackground(
				ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"),
						Color.parseColor("#049DA3"),
						ShapeDrawables.buildCornerRadii(activityContext, 3,
								CornerStyle.BOTTOM_ALL)));

		// 已登录则不加入注册相关页面
		JSONObject currentUser = UserSession.getInstance(this).getInfo();
		if (currentUser != null && currentUser.has("token"))
		{
			loggedIn = true;
		}

		// Resulting orders: logged in, [search, identify] or just [identify] with a QR code. Not
		// logged in, [search?, identify, check-phone, register, bind-check, login_first_page1].
		// From check-phone, +1 is the register page and +2 is the bind-check page.
		if (loggedIn)
		{
			if (qrCode == null)
			{
				pages.add(page1);
				pages.add(page12);
			}
			else
			{
				pages.add(page12);
			}
		}
		else
		{
			if (qrCode == null)
			{
				pages.add(page1);
			}
			pages.add(page12);
			pages.add(layout_check_phone);
			pages.add(page13);
			pages.add(page3);
			pages.add(page4);

		}

		// 设置密码强度监听
		setupPasswordStrength(page13);

		// The entry at index 1 is the default area. With fewer than two entries optJSONObject(1)
		// returns null, and areaCode stays null until a picker sets it.
		if (phoneCodeNames != null && phoneCodeNames.length > 0 && phoneCodes != null && phoneCodes.length() > 0)
		{
			JSONObject phoneCode = phoneCodes.optJSONObject(1);
			if (phoneCode != null)
			{
				areaName = phoneCode.optString("name");
				areaCode = phoneCode.optString("code");

				TextView phoneCodeView = (TextView) layout_check_phone.findViewById(R.id.phone_code_text);
				phoneCodeView.setText(phoneCode.optString("name"));
				TextView areaCodeView = (TextView) layout_check_phone.findViewById(R.id.area_code_text);
				areaCodeView.setText("+" + phoneCode.optString("code"));

				// The bind-check page gets the same default, so both phone pages start with the
				// same area.
				TextView phoneCodeView1 = (TextView) page3.findViewById(R.id.check_area_text);
				phoneCodeView1.setText(phoneCode.optString("name"));
				TextView areaCodeView1 = (TextView) page3.findViewById(R.id.area_code_text);
				areaCodeView1.setText("+" + phoneCode.optString("code"));
			}
		}

		viewPager = (LoginViewPager) findViewById(R.id.view_pager);
		viewPager.setmDuration(300);
		viewPager.setScrollble(false);
		// Pages are shown in the order of the list. setCurrentItem(0) opens the first step.
		viewPager.setAdapter(new LoopPagerAdapter(pages));
		viewPager.setCurrentItem(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Result of a scanner started with request code 1005. Only a code with the login-name
			// prefix fills the name field on the current page. Any other code shows an error
			// toast, and a null result does nothing.
			case 1005:
				if (data != null && data.getExtras() != null)
				{
					String code = data.getExtras().getString("result");
					System.out.println("===qr code > " + code);

					if (code != null && code.startsWith("calberio_login_name:"))
					{
						// The prefix is cut off, so "calberio_login_name:abc" yields "abc".
						String loginName = code.substring("calberio_login_name:".length(), code.length());

						EditText nameEtext = (EditText) pages.get(viewPager.getCurrentItem()).findViewById(R.id.login_user_name);
						nameEtext.setText(loginName);
						return;
					}
					Toast.makeText(this, getString(R.string.login_error_qr_code), Toast.LENGTH_SHORT).show();
				}
				break;
			case 1006:
				// A school picker result sets schoolNo, which submitLogin sends. The name is
				// always written to the first page.
				if (resultCode == RESULT_OK)
				{
					if (data != null)
					{
						schoolNo = data.getStringExtra("schoolNo");
						schoolName = data.getStringExtra("schoolName");
						TextView schoolNameTxt = (TextView) pages.get(0).findViewById(R.id.login_school_no);
						schoolNameTxt.setText(schoolName);
					}
				}
				break;
			default:
				break;
		}
	}

	protected void setupCodeInput(View layout)
	{
		final EditText inputMsgCodeEtext = (EditText) layout.findViewById(R.id.login_page3_msg_input);

		final TextView num1 = (TextView) layout.findViewById(R.id.login_page3_num1);
		final TextView num2 = (TextView) layout.findViewById(R.id.login_page3_num2);
		final TextView num3 = (TextView) layout.findViewById(R.id.login_page3_num3);
		final TextView num4 = (TextView) layout.findViewById(R.id.login_page3_num4);
		inputMsgCodeEtext.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String curCode = inputMsgCodeEtext.getText().toString();
				switch (curCode.length())
				{
					case 0:
						num1.setText("");
						num2.setText("");
						num3.setText("");
						num4.setText("");
						break;
					case 1:
						num1.setText(curCode.substring(0, 1));
						num2.setText("");
						num3.setText("");
						num4.setText("");
						break;
					case 2:
						num1.setText(curCode.substring(0, 1));
						num2.setText(curCode.substring(1, 2));
						num3.setText("");
						num4.setText("");
						break;
					case 3:
						num1.setText(curCode.substring(0, 1));
						num2.setText(curCode.substring(1, 2));
						num3.setText(curCode.substring(2, 3));
						num4.setText("");
						break;
					case 4:
						num1.setText(curCode.substring(0, 1));
						num2.setText(curCode.substring(1, 2));
						num3.setText(curCode.substring(2, 3));
						num4.setText(curCode.substring(3, 4));
						break;
				}
			}
		});
	}

	protected void setupPasswordStrength(View layout)
	{
		final EditText pwEtext = (EditText) layout.findViewById(R.id.bind_pwd);
		final View strongView = layout.findViewById(R.id.pw_strong);

		pwEtext.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String newPw = pwEtext.getText().toString();
				// Strength values 0 to 3 each choose a bar drawable. Any other value leaves the
				// bar as it was.
				int length = ValidationUtils.getPasswordStrength(newPw);
				switch (length)
				{
					case 0:
						strongView.setBackgroundResource(R.drawable.pw_strong_0);
						break;
					case 1:
						strongView.setBackgroundResource(R.drawable.pw_strong_1);
						break;
					case 2:
						strongView.setBackgroundResource(R.drawable.pw_strong_2);
						break;
					case 3:
						strongView.setBackgroundResource(R.drawable.pw_strong_3);
						break;
				}
			}
		});
	}

	/**
	 * isUser is 1 from the bind-check page, 2 from registration, and 0 when a logged-in user binds
	 * from the identify page. relateId is identifyIndex plus one.
	 */
	protected void submitBinding(String parentName, String parentPhone, String pwd, int isUser, int relateId)
	{
		if (parentPhone.trim().equalsIgnoreCase(""))
		{
			Toast.makeText(this, getString(R.string.login_tips37), Toast.LENGTH_SHORT).show();
			return;
		}
		if (pwd.trim().equalsIgnoreCase(""))
		{
			Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
			return;
		}

		// A phone that fails validation stops the submit here without any toast from this method.
		if (!ValidationUtils.validatePhoneNumber(this, areaCode, parentPhone))
		{
			return;
		}

		// Saved before the request so saveLastUser and the 601 and 602 handlers can use them after
		// the reply.
		userName = parentPhone;
		password = pwd;
		bindPhone = parentPhone;

		showLoadingDialog(DIALOG_LOADING_FINISH);

		String id;
		// A logged-in user's own id is used. Otherwise the lookup's student id is used, so
		// userInfo must be set before this path runs.
		if (loggedIn)
		{
			JSONObject currentUser = UserSession.getInstance(this).getCurrentUser();
			if (currentUser != null)
			{
				id = currentUser.optString("id");
			}
			else
			{
				id = "";
			}
		}
		else
		{
			id = userInfo.optString("id");
		}

		// Without login, an empty area code or "0" only shows a toast, and no request is sent.
		if (!loggedIn && (areaCode.equalsIgnoreCase("") || areaCode.equalsIgnoreCase("0")))
		{
			Toast.makeText(this, getString(R.string.bind_select_area), Toast.LENGTH_SHORT).show();
		}
		else
		{
			UserSession.getInstance(this).executeTask(
					UserSession
							.buildUserBindingParams(parentName, id, relateId + "", areaCode, parentPhone, pwd, isUser, phoneConfirmed),
					BindParentActivity.this);
		}
	}

	protected void submitLogin()
	{
		// The name field is found through the whole activity, not through a particular page. The
		// name is trimmed but the password is not.
		EditText nameEtext = (EditText) findViewById(R.id.login_user_name);
		String userNameStr = nameEtext.getText().toString().trim();
		if (userNameStr.equalsIgnoreCase(""))
		{
			Toast.makeText(this, getString(R.string.login_tips35), Toast.LENGTH_SHORT).show();
			return;
		}

		EditText pwEtext = (EditText) findViewById(R.id.login_user_pass);
		String pwdStr = pwEtext.getText().toString();
		if (pwdStr.equalsIgnoreCase(""))
		{
			Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
			return;
		}

		showLoadingDialog(DIALOG_LOADING_FINISH);

		AppPrefsCache prefCache = new AppPrefsCache();
		LastUser last = prefCache.getLastUser(this);

		// Sends schoolNo, which is null unless a school was picked, with the typed name and
		// password. The reply goes through the same lookup branch as a QR scan.
		UserSession.getInstance(this).executeTask(
				UserSession.buildUserLoginOnlyVerifyParams(schoolNo, userNameStr, pwdStr, null, 2, last.phoneCode), this);

	}

	protected void saveLastUser()
	{
		LastUser lastUser = new LastUser();
		lastUser.userName = userName;
		lastUser.userType = 3;

		// Only the salted hash of the password is stored, never the plain text.
		lastUser.pwd = UserSession.saltedHash(password);

		new AppPrefsCache().saveLastUser(this, lastUser);
	}

	@Override
	public void onTaskResult(TaskType taskType, Object taskResult)
	{
		// The loading dialog is removed before any check, so every reply closes it, even one that
		// is then ignored.
		removeDialog(DIALOG_LOADING_FINISH);

		if (taskResult == null)
		{
			return;
		}
		if (taskResult instanceof Error)
		{
			// A lookup that came from a QR extra has no search page to go back to, so confirming
			// the error closes the activity.
			if (taskType == TaskType.TaskType_UserLoginOnlyVerify && getIntent().hasExtra("qr_code"))
			{
				showMsgDialog(((Error) taskResult).getMessage(), new ConfirmCallback()
				{
					@Override
					public void onClick()
					{
						finish();
					}
				}, null);
			}
			else
			{
				showMsgDialog(((Error) taskResult).getMessage(), null, null);
			}
			return;
		}
		JSONObject json = null;
		if (taskResult instanceof JSONObject)
		{
			json = (JSONObject) taskResult;
		}
		if (json == null)
		{
			return;
		}

		switch (taskType)
		{
			case TaskType_UserLoginOnlyVerify:
				// parent_num 0, or a missing parent_num, marks the student as having no parent
				// yet.
				hasNoParent = json.optInt("parent_num") == 0;
				userInfo = json.optJSONObject("user");
				if (userInfo == null)
				{
					return;
				}
				// In the QR flow the identify page is already showing. Otherwise the pager moves
				// from the search page to the identify page before it is filled in.
				if (qrCode == null)
				{
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				}

				View pageView = pages.get(viewPager.getCurrentItem());
				ImageView livingView = (ImageView) pageView.findViewById(R.id.user_header);
				if (!userInfo.has("head_img") || userInfo.optString("head_img").equalsIgnoreCase(""))
				{
					livingView
							.setImageBitmap(ImageLoaderHelper.roundBitmap(BitmapFactory.decodeResource(this.getResources(),
									R.drawable.def_student), 150));
				}
				else
				{
					ImageLoaderHelper.displayByType(userInfo.optString("head_img"), livingView, 2);
				}

				// 默认选择第二个关系
				if (relationTypes != null && relationTypes.length > 0)
				{
					identifyIndex = 1;
					TextView relationView = (TextView) pageView.findViewById(R.id.text_confirm_identify);
					relationView.setText(relationTypes[identifyIndex]);
				}
				// Chooses the Chinese or English name by locale, then adds the class short name if
				// there is one. For example, "Amy" with "K2A" becomes "Amy - K2A".
				String userName;
				if (UserSession.isChineseLocale(this))
				{
					userName = userInfo.optString("name_zh");
				}
				else
				{
					userName = userInfo.optString("name_en");
				}

				if (!userInfo.optString("class_shortname").equalsIgnoreCase(""))
				{
					userName = userName + " - " + userInfo.optString("class_shortname");
				}
				TextView userNameView = (TextView) pageView.findViewById(R.id.user_name);
				userNameView.setText(userName);
				TextView schoolView = (TextView) pageView.findViewById(R.id.school_name);
				schoolView.setText(userInfo.optString("school_name"));
				break;
			case TaskType_UserBinding:
				// Only replies that contain "code" are handled here. Codes 200, 601 and 602 have
				// their own paths, and any other code shows the server message.
				if (json.has("code"))
				{
					int code = json.optInt("code");
					switch (code)
					{
						case 200:
							JSONObject data = json.optJSONObject("data");
							if (data == null)
							{
								return;
							}
							// The returned account data is saved first, and an update event is
							// posted so other screens can refresh the user info.
							UserSession.getInstance(this).saveUserInfo(data);

							EventBus.getDefault().post(new EventMessage(EventType.Event_Update_UserInfo));

							if (loggedIn)
							{
								// The tip screen opens over this activity. The success dialog
								// still follows, and confirming it returns RESULT_OK and closes.
								if (hasNoParent)
								{
									Intent intent = new Intent(this, BlankActivity.class);
									intent.putExtra("type", BlankActivity.TYPE_TIPS_MASTER);
									startActivity(intent);
								}
								showMsgDialog(getString(R.string.bind_parent_bind_success), new ConfirmCallback()
								{
									@Override
									public void onClick()
									{
										BindParentActivity.this.setResult(RESULT_OK);
										BindParentActivity.this.finish();
									}
								}, null);
							}
							else
							{
								showMsgDialog(getString(R.string.bind_parent_register_success), new ConfirmCallback()
								{
									@Override
									public void onClick()
									{
										// The next screen is chosen after the stack is cleared and
										// the login saved: firstlogin 1 opens LoginFirstActivity;
										// otherwise a stored FirstUse with firstLimit opens
										// LimitedActivity; otherwise MainActivity opens.
										JSONObject user = data.optJSONObject("user");
										if (user != null)
										{
											CalberioApp app = (CalberioApp) BindParentActivity.this.getApplication();
											app.finishAllActivities();

											saveLastUser();
											AppPrefsCache prefCache = new AppPrefsCache();
											FirstUse firstUse = prefCache.getFirstUse(BindParentActivity.this, user.optInt("id"));
											if (user.optInt("firstlogin") == 1)
											{
												startActivity(new Intent(BindParentActivity.this, LoginFirstActivity.class));
											}
											else if (firstUse != null && firstUse.firstLimit)
											{
												startActivity(new Intent(BindParentActivity.this, LimitedActivity.class));
											}
											else
											{
												startActivity(new Intent(BindParentActivity.this, MainActivity.class));
											}
										}
									}
								}, null);
							}

							break;
						case 601:
							showMsgDialog(json.optString("msg"), new ConfirmCallback()
							{
								@Override
								public void onClick()
								{
									// Without login, the phone is already in use. Confirming
									// copies the area, the phone and the register page's password
									// into the next page, then moves there.
									if (loggedIn)
									{
										finish();
									}
									else
									{
										//跳转到下一页，并填充好数据
										View homePage = pages.get(viewPager.getCurrentItem() + 1);
										if (phoneCodes != null && phoneCodes.length() > 0)
										{
											for (int i = 0; i < phoneCodes.length(); i++)
											{
												JSONObject phoneCode = phoneCodes.optJSONObject(i);
												if (phoneCode == null)
												{
													continue;
												}
												// The page is filled in only when a phone code entry
												// matches the current areaCode. If none matches, the
												// pager still moves on with the fields empty.
												if (phoneCode.optString("code").equalsIgnoreCase(areaCode))
												{
													areaName = phoneCode.optString("name");
													areaCode = phoneCode.optString("code");

													TextView phoneCodeView = (TextView) homePage.findViewById(R.id.check_area_text);
													phoneCodeView.setText(areaName);
													TextView areaCodeView = (TextView) homePage.findViewById(R.id.area_code_text);
													areaCodeView.setText("+" + areaCode);
													//autocomplete phone
													TextView phoneView = (TextView) homePage.findViewById(R.id.login_phone_text);
													phoneView.setText(bindPhone);
													//autocomplete password
													TextView pwdInputView = (TextView) homePage.findViewById(R.id.parent_pwd);
													View curPwdInputView = pages.get(viewPager.getCurrentItem());
													TextView curPwdTxtView = (TextView) curPwdInputView.findViewById(R.id.bind_pwd);
													pwdInputView.setText(curPwdTxtView.getText().toString());

												}
											}
										}

										viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
									}
								}
							}, null);

							break;
						case 602:
							// 显示code的信息
							showMsgDialog(json.optString("msg"), new ConfirmCallback()
							{
								@Override
								public void onClick()
								{
									// Without login, any open LoginActivity is closed and a new
									// one opens with the bound phone as user name.
									if (loggedIn)
									{
										finish();
									}
									else
									{
										CalberioApp app = (CalberioApp) BindParentActivity.this.getApplication();
										app.finishActivityByName(LoginActivity.class.getName());
										Intent i = new Intent(BindParentActivity.this, LoginActivity.class);
										i.putExtra("userName", BindParentActivity.this.userName);
										i.putExtra("identify", 3);
										startActivity(i);
									}
								}
							}, null);
							break;
						default:
							showMsgDialog(json.optString("msg"), null, null);
							break;
					}

					return;
				}
				break;
			case TaskType_UserPhoneVcode:
				// "code" is compared as a string, so a numeric 200 in the JSON also matches.
				// Success shows a notice and starts the 60-second countdown.
				if (json.optString("code").equalsIgnoreCase("200"))
				{
					showMsgDialog(getString(R.string.login_tips33), null, null);
					startCountdown();
				}
				else if (json.optString("code").equalsIgnoreCase("601"))
				{
					CustomerMsgDialog dialog = new CustomerMsgDialog(this, null,
							getString(R.string.login), getString(R.string.cancel), json.optString("msg"));
					// The listener set here closes this activity. The dialog offers a login button
					// and a cancel button.
					dialog.setCancelListener(new CancelListener()
					{
						@Override
						public void onClick()
						{
							BindParentActivity.this.finish();
						}
					});
					dialog.showCentered();
				}
				break;
			case TaskType_UserConfirmPhone:
				if (json.optString("code").equalsIgnoreCase("200"))
				{
					// Marks the phone as verified for the binding request and moves from the
					// check-phone page to the register page.
					phoneConfirmed = true;
					viewPager.setCurrentPage(viewPager.getCurrentItem() + 1);
				}
				break;
		}
	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Bind-check page: no name is sent, isUser is 1, and the relation id is identifyIndex
			// plus one.
			case R.id.bind_parent_check_btn:
				View checkPage = pages.get(viewPager.getCurrentItem());
				submitBinding(null, ((EditText) checkPage.findViewById(R.id.login_phone_text)).getText().toString(),
						((EditText) checkPage.findViewById(R.id.parent_pwd)).getText().toString(), 1,
						identifyIndex + 1);
				break;
			case R.id.btn_back:
				System.out.println("====back " + viewPager.getCurrentItem());
				// On the first page back closes the activity, and on the second page it returns to
				// the first. From further pages phoneConfirmed is cleared and the pager steps back
				// one page at a time to 0; from item 3 that is setCurrentItem(2), (1), (0).
				if (viewPager.getCurrentItem() == 0)
				{
					finish();
				}
				else if (viewPager.getCurrentItem() == 1)
				{
					viewPager.setCurrentItem(0);
				}
				else
				{
					phoneConfirmed = false;
					int count = viewPager.getCurrentItem();
					System.out.println("=====count" + count);
					if (count > 1)
					{
						for (int i = count; i > 0; i--)
						{
							viewPager.setCurrentItem(i - 1);
						}
					}
				}
				System.out.println("====back " + viewPager.getCurrentItem());
				break;
			case R.id.register_text:
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
				break;
			case R.id.login_phonecode:
				new AlertDialog.Builder(this).setCancelable(true).setItems(phoneCodeNames, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (phoneCodes != null && phoneCodes.length() > 0)
						{
							JSONObject phoneCode = phoneCodes.optJSONObject(which);
							if (phoneCode != null)
							{
								areaName = phoneCode.optString("name");
								areaCode = phoneCode.optString("code");

								// The area labels are looked up inside the clicked view itself,
								// not on a page.
								TextView phoneView = (TextView) view.findViewById(R.id.check_area_text);
								phoneView.setText(phoneCode.optString("name"));
								TextView areaCodeView = (TextView) view.findViewById(R.id.area_code_text);
								areaCodeView.setText("+" + phoneCode.optString("code"));
							}

						}
					}
				}).create().show();
				break;
			case R.id.bind_text:
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				break;
			case R.id.input_tick_btn:
				submitLogin();
				break;
			case R.id.input_x_btn:
				finish();
				break;
			case R.id.qr_scan:
				// 扫描条形码或二维码
				// 打开扫描界面扫描条形码或二维码
				Intent openCameraIntent1 = new Intent();
				openCameraIntent1.setClass(this, MipcaActivityCapture.class);
				openCameraIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				openCameraIntent1.putExtra("getLoginName", true);
				// The scan result comes back to onActivityResult with request code 1005.
				startActivityForResult(openCameraIntent1, 1005);
				break;
			case R.id.bind_parent_register_btn:
				View page = pages.get(viewPager.getCurrentItem());
				// 判断两次密码是否正确
				String first = ((EditText) page.findViewById(R.id.bind_pwd)).getText().toString();
				String secend = ((EditText) page.findViewById(R.id.bind_pwd_confirm)).getText().toString();
				String userName = ((EditText) page.findViewById(R.id.register_name_etext)).getText().toString();
				if (userName.equalsIgnoreCase(""))
				{
					Toast.makeText(this, getString(R.string.bind_register_input_name_tip), Toast.LENGTH_SHORT).show();
					return;
				}

				// The password needs at least 8 characters, so "abc12345" passes and "abc1234"
				// fails. The checks run in order: name, length, confirmation present, then match.
				if (first.length() < 8)
				{
					Toast.makeText(this, getString(R.string.login_tips40), Toast.LENGTH_SHORT).show();
					return;
				}
				if (secend.equalsIgnoreCase(""))
				{
					Toast.makeText(this, getString(R.string.login_tips28), Toast.LENGTH_SHORT).show();
					return;
				}
				if (!first.equals(secend))
				{
					Toast.makeText(this, getString(R.string.login_tips29), Toast.LENGTH_SHORT).show();
					return;
				}
				// Uses parentPhone saved on the check-phone page, since the register page has no
				// phone field.
				submitBinding(userName, parentPhone, first, 2, identifyIndex + 1);
				break;
			case R.id.identify_x_btn:
				finish();
				break;
			case R.id.identify_tick_btn:
				if (userInfo == null)
				{
					return;
				}
				// A logged-in user binds straight away. The last user's phone code goes in the
				// area code position, with no phone, no password, isUser 0 and no phone
				// confirmation.
				if (loggedIn)
				{
					showLoadingDialog(DIALOG_LOADING_FINISH);
					// 已登录用户直接提交绑定
					UserSession.getInstance(BindParentActivity.this).executeTask(
							UserSession.buildUserBindingParams(null, userInfo.optString("id"), (identifyIndex + 1) + "",
									new AppPrefsCache().getLastUser(BindParentActivity.this).phoneCode, null, null, 0, false),
							BindParentActivity.this);
				}
				else
				{
					if (hasNoParent)
					{
						Intent intent = new Intent(this, BlankActivity.class);
						intent.putExtra("type", BlankActivity.TYPE_TIPS_MASTER);
						startActivity(intent);
					}
					// Without login the flow moves on to the check-phone page and clears its phone
					// field.
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
					EditText phoneView = (EditText) pages.get(viewPager.getCurrentItem()).findViewById(R.id.bind_parent_phone);
					phoneView.setText("");
				}
				break;
			case R.id.bind_parent_check_num_btn:
			case R.id.bind_parent_send_again://重新获取验证码
				// 根据输入的电话号码获取验证码
				EditText phoneView = (EditText) pages.get(viewPager.getCurrentItem()).findViewById(R.id.bind_parent_phone);
				String phone = phoneView.getText().toString();
				if (!ValidationUtils.validatePhoneNumber(this, areaCode, phone))
				{
					return;
				}

				parentPhone = phone;
				showLoadingDialog(DIALOG_LOADING_FINISH);
				// 发送手机验证码
				UserSession.getInstance(BindParentActivity.this).executeTask(
						UserSession.buildPhoneVcodeParams(areaCode, phone, "0"), BindParentActivity.this);
				break;
			case R.id.btn_to_qr_login:
				Intent intent1 = new Intent(this, MipcaActivityCapture.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent1.putExtra("aboutAccount", true);
				startActivityForResult(intent1, 1005);
				break;
			case R.id.btn_identify_select:
				new AlertDialog.Builder(this).setItems(relationTypes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						identifyIndex = which;
						View pageView = pages.get(viewPager.getCurrentItem());
						TextView identifyView = (TextView) pageView.findViewById(R.id.text_confirm_identify);
						identifyView.setText(relationTypes[which]);
					}
				}).create().show();
				break;
			case R.id.parent_check_btn:
				View pageView = pages.get(viewPager.getCurrentItem());
				EditText parentPhoneEtext = (EditText) pageView.findViewById(R.id.bind_parent_phone);
				String parentPhoneStr = parentPhoneEtext.getText().toString();
				if (parentPhoneStr.equalsIgnoreCase(""))
				{
					Toast.makeText(this, getString(R.string.bind_input_phone_tip), Toast.LENGTH_SHORT).show();
					return;
				}
				// 判断手机号码合法性
				if (!ValidationUtils.validatePhoneNumber(this, areaCode, parentPhoneStr))
				{
					return;
				}
				parentPhone = parentPhoneStr;
				// Copies the phone into the bind-check page, two pages after check-phone, so a
				// later bind or 601 path starts with it filled in.
				EditText phoneView1 = (EditText) pages.get(viewPager.getCurrentItem() + 2).findViewById(R.id.login_phone_text);
				phoneView1.setText(parentPhoneStr);

				EditText checkNumView = (EditText) pageView.findViewById(R.id.parent_check_code);
				String checkNum = checkNumView.getText().toString();
				// 验证码为空时询问是否跳过验证
				if (checkNum.equalsIgnoreCase(""))
				{
					CustomerMsgDialog dialog = new CustomerMsgDialog(BindParentActivity.this, null,
							getString(R.string.confirm), getString(R.string.cancel), getString(R.string.bind_ignore_tip));
					dialog.setCancelListener(new CancelListener()
					{
						@Override
						public void onClick()
						{
							phoneConfirmed = false;
							viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
						}
					});
					dialog.showCentered();
					return;
				}
				else if (checkNum.length() < 4)
				{
					Toast.makeText(this, getString(R.string.login_tips31), Toast.LENGTH_SHORT).show();
					return;
				}
				// 接口验证，成功后切换到下一页
				System.out.println("===" + areaCode);
				// Once the code has four or more characters, an empty areaCode stops here without
				// a message.
				if (areaCode.equalsIgnoreCase(""))
				{
					return;
				}
				showLoadingDialog(DIALOG_LOADING_FINISH);
				UserSession.getInstance(BindParentActivity.this).executeTask(
						UserSession.buildConfirmPhoneParams(parentPhoneStr, checkNum, areaCode), BindParentActivity.this);
				break;
			case R.id.phone_code_text:
				new AlertDialog.Builder(this).setCancelable(true).setItems(phoneCodeNames, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (phoneCodes != null && phoneCodes.length() > 0)
						{
							JSONObject phoneCode = phoneCodes.optJSONObject(which);
							if (phoneCode != null)
							{
								areaName = phoneCode.optString("name");
								areaCode = phoneCode.optString("code");

								// 选择电话号码的区号,设置界面所有用到的区号文本
								TextView phoneView = (TextView) view;
								phoneView.setText(phoneCode.optString("name"));
								// Updates the area on the current page and on the next two. This
								// assumes check-phone order, where the register page and the
								// bind-check page follow, and it does not go past the end of the
								// list only in that order.
								TextView areaCodeView = (TextView) pages.get(viewPager.getCurrentItem()).findViewById(R.id.area_code_text);
								areaCodeView.setText("+" + phoneCode.optString("code"));
								TextView areaCodeView1 = (TextView) pages.get(viewPager.getCurrentItem() + 1).findViewById(R.id.area_code_text);
								areaCodeView1.setText("+" + phoneCode.optString("code"));
								TextView checkAreaText2 = (TextView) pages.get(viewPager.getCurrentItem() + 2).findViewById(R.id.check_area_text);
								checkAreaText2.setText(phoneCode.optString("name"));
								TextView checkAreaCode2 = (TextView) pages.get(viewPager.getCurrentItem() + 2).findViewById(R.id.area_code_text);
								checkAreaCode2.setText("+" + phoneCode.optString("code"));
							}
						}
					}
				}).create().show();
				break;
			default:
				break;
		}
	}

}
