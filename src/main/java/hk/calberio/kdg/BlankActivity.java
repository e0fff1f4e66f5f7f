/*
 * One activity shows many small screens and dialogs, and the integer "type" extra in the launching
 * intent chooses which one. onCreate first turns the cached area-code list into a parallel array
 * of names and then calls initView, which inflates the layout for that type and wires its widgets.
 * Taps arrive through onClick and the other public View handlers. They either change fields such
 * as causeId, questionCateId or areaIndex, or send a request through UserSession.executeTask with
 * this activity as the callback. onTaskResult clears both loading dialogs, branches on the task
 * type, and often sets a result and finishes.
 */
package hk.calberio.kdg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.bean.LastUser;
import hk.calberio.kdg.widget.LoginViewPager;
import hk.calberio.kdg.widget.LoopPagerAdapter;
import hk.calberio.kdg.widget.ScrollWheelView;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppState;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.ValidationUtils;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 空白页，用来承载引导流程，根据type标志类型来适配内容
 */

public class BlankActivity extends BaseActivity {
    /**
     * Values for the "type" extra that initView switches on. The two "coming soon" function pages
     * return early. Every other value is handled in the later switch, and a value that matches no
     * case, such as 0 when the extra is absent, sets no layout at all.
     */
    public static final int TYPE_PAIR_PARENT = 1;
    public static final int TYPE_LOGIN_FIRST = 2;
    public static final int TYPE_LOGIN_PAGE4 = 3;
    public static final int TYPE_LOGIN_PAGE3 = 4;
    public static final int TYPE_LOGIN_PAGE2 = 5;
    public static final int TYPE_FUNCTION_DUTY = 6;//值班页面
    public static final int TYPE_FUNCTION_ACHIEVEMENT = 7;//成绩页面
    public static final int TYPE_UNLOCK = 8;
    public static final int TYPE_QUESTION_ADD = 9;
    public static final int TYPE_TIPS_MASTER = 10;
    public static final int TYPE_SUMMARY = 11;//记录册-个人修改简要纪录
    public static final int TYPE_EDIT_NAME = 12;//修改名字
    public static final int TYPE_HOMEWORK_COUNT = 13;//选择作业份数
    public static final int TYPE_ATTE_REMARK = 14;//修改出勤记录

    public static final int TYPE_PARENT_JOIN = 15;//主要家长加入审核弹窗


    /**
     * viewPager and pages are set only for TYPE_LOGIN_FIRST. onClick reads them for tick_btn and
     * identify_x_btn, so those buttons must exist only in that type's layouts.
     */
    private LoginViewPager viewPager;
    private ArrayList<View> pages;


    /**
     * Seconds left before the pairing QR code can be requested again. A successful QR result sets
     * it to 60, and the timer decrements it on the UI thread until it reaches 0.
     */
    private int countdown;
    /**
     * The one live countdown timer. It is cancelled before a replacement is scheduled and again in
     * onDestroy, so two timers never decrement countdown at the same time.
     */
    private Timer countdownTimer;
    /**
     * Built in onCreate with the same order and length as areaCodes, so an index picked in the
     * area dialog is also an index into areaCodes. It stays null when the area list is null or
     * empty.
     */
    private String[] areaNames;
    private JSONArray areaCodes;//区号
    /**
     * Index into areaCodes for the current phone area. TYPE_LOGIN_PAGE3 uses -1 to mean no saved
     * code matched and then falls back to 1; the area dialog overwrites it with the chosen row.
     */
    private int areaIndex;
    private String phone;//输入的电话号码


    /**
     * Category id sent with a diary question. It starts as the first id from the intent (or the
     * question's parentId when editing), changes when a popup row is picked, and is returned to
     * the caller after a successful save.
     */
    private String questionCateId;//问题分类ID
    /**
     * Non-null when an existing question was passed in via "itemObj". Its "id" is then sent so the
     * server edits that question; when it is null, a null id is sent.
     */
    private JSONObject questionItem;//问题内容的item

    /**
     * Selected homework count returned under the "count" extra. It stays null for the "ignore" row
     * and until the wheel reports a selection.
     */
    private String homeworkCount;//作业份数

    /**
     * Absence-cause list from the TaskType_AtteAbsenceCauseList result. It is null until that
     * response arrives, which makes the cause popup empty.
     */
    private JSONArray causeList;
    /**
     * Id of the chosen absence cause. It is filled either by preselection from the "cause_id"
     * extra or by a popup pick, and the remark confirm button refuses to submit while it is null.
     */
    private String causeId;//选择的原因ID

    /**
     * FrameLayout that wraps the login page 2, 3 or 4 content. When it is non-null at the end of
     * initView, tapping it finishes the activity.
     */
    private FrameLayout contentLayout;


    /**
     * 考勤原因选择下拉列表
     */
    private void showCausePopup(final View anchor) {
        // Shows causeList as a drop-down under the tapped view. Picking a row writes its "name"
        // into that view and its "id" into causeId, then closes the popup.
        ListView listView = new ListView(this);
        listView.setBackgroundColor(Color.WHITE);
        listView.setDivider(new ColorDrawable(Color.parseColor("#CCCCCC")));
        listView.setAdapter(new BaseListAdapter() {
            @Override
            public int getCount() {
                // The count is 0 while causeList is null, so opening the popup before the list
                // request returns shows an empty list instead of failing.
                return causeList == null ? 0 : causeList.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView;
                View view;
                if (convertView == null) {
                    textView = new TextView(BlankActivity.this);
                    textView.setTextSize(16);
                    textView.setTextColor(Color.parseColor("#2A2A2A"));
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    int padding = DensityUtils.toPx(BlankActivity.this, 10f);
                    textView.setPadding(padding, padding, padding, padding);
                    // Each row is a vertical LinearLayout with the 0.7dp divider line at index 0
                    // and the text at index 1. The recycled branch below depends on that order to
                    // find the TextView.
                    view = new LinearLayout(BlankActivity.this);
                    ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
                    View line = new View(BlankActivity.this);
                    line.setBackgroundColor(Color.parseColor("#CCCCCC"));
                    ((LinearLayout) view).addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.toPx(BlankActivity.this, 0.7f)));
                    ((LinearLayout) view).addView(textView);
                } else {
                    view = convertView;
                    textView = (TextView) ((LinearLayout) convertView).getChildAt(1);
                }

                // optJSONObject returns null for a missing or non-object entry, and such a row's
                // text is not set here.
                JSONObject itemObj = causeList.optJSONObject(position);
                if (itemObj != null) {
                    textView.setText(itemObj.optString("name"));
                }

                return view;
            }
        });
        // The same arrow view is turned down while the popup is open and set back to the "next"
        // icon by the dismiss listener. Both popups in this class share this arrow id.
        final View arrow = findViewById(R.id.arrow_diary_question);
        arrow.setBackgroundResource(R.drawable.icon_list_arrow_down);

        int width = anchor.getWidth();
        // The popup is as wide as the anchor and has a fixed height of 200dp, so longer lists
        // scroll inside it.
        final PopupWindow popup = new PopupWindow(listView, width, DensityUtils.toPx(this, 200));
        popup.setFocusable(true);
        // Together with focusable and outside-touchable, a non-null background lets a tap outside
        // the popup or the back key dismiss it, and that also runs the arrow reset.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrow.setBackgroundResource(R.drawable.icon_list_arrow_next);
            }
        });
        popup.showAsDropDown(anchor);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject itemObj = causeList.optJSONObject(position);
                // The anchor is cast to TextView, so it must be a TextView; here it is the
                // tv_atte_remark view passed from onClick.
                if (itemObj != null) {
                    ((TextView) anchor).setText(itemObj.optString("name"));
                    causeId = itemObj.optString("id");
                }
                popup.dismiss();
            }
        });
    }

    /**
     * 问题类型选择下拉列表
     */
    private void showQuestionTypePopup(final View anchor) {
        // These are two parallel arrays from the intent: the label at position i belongs to the id
        // at position i. questionTypeIds must have at least as many entries as questionTypes, or a
        // pick past its end throws.
        final String[] questionTypes = getIntent().getStringArrayExtra("questionTypes");
        final String[] questionTypeIds = getIntent().getStringArrayExtra("questionTypeIds");
        ListView listView = new ListView(this);
        listView.setBackgroundColor(Color.WHITE);
        listView.setDivider(new ColorDrawable(Color.parseColor("#CCCCCC")));
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The list length comes from questionTypes alone. When that extra is missing, the
                // popup opens with no rows.
                return questionTypes == null ? 0 : questionTypes.length;
            }

            @Override
            public Object getItem(int position) {
                // getItem and getItemId are placeholders because the click listener works from the
                // position only.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView;
                View view;
                if (convertView == null) {
                    textView = new TextView(BlankActivity.this);
                    textView.setTextSize(16);
                    textView.setTextColor(Color.parseColor("#2A2A2A"));
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    // Unlike the cause rows, these rows have no right padding.
                    textView.setPadding(DensityUtils.toPx(BlankActivity.this, 10f), DensityUtils.toPx(BlankActivity.this, 10f), 0, DensityUtils.toPx(BlankActivity.this, 10f));
                    view = new LinearLayout(BlankActivity.this);
                    ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
                    View line = new View(BlankActivity.this);
                    line.setBackgroundColor(Color.parseColor("#CCCCCC"));
                    ((LinearLayout) view).addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.toPx(BlankActivity.this, 0.7f)));
                    ((LinearLayout) view).addView(textView);
                } else {
                    view = convertView;
                    textView = (TextView) ((LinearLayout) convertView).getChildAt(1);
                }

                textView.setText(questionTypes[position]);

                return view;
            }
        });
        final View arrow = findViewById(R.id.arrow_diary_question);
        arrow.setBackgroundResource(R.drawable.icon_list_arrow_down);

        int width = anchor.getWidth();
        final PopupWindow popup = new PopupWindow(listView, width, DensityUtils.toPx(this, 200));
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrow.setBackgroundResource(R.drawable.icon_list_arrow_next);
            }
        });
        popup.showAsDropDown(anchor);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) anchor).setText(questionTypes[position]);
                // Position p sets the anchor text to questionTypes[p] and questionCateId to
                // questionTypeIds[p].
                questionCateId = questionTypeIds[position];
                popup.dismiss();
            }
        });
    }

    /**
     * 设置作业份数视图
     */
    protected void setupHomeworkCountView() {
        // Styles the homework-count dialog. The card has 3dp rounded corners, and the cancel and
        // confirm buttons round only their outer bottom corner so that together they close the
        // card's bottom edge.
        findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 3));

        Drawable dw1 = ShapeDrawables.createPressedDrawable(Color.parseColor("#E5E5E5"), Color.parseColor("#CCCCCC"),
                ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_LEFT));
        findViewById(R.id.btn_homework_count_x).setBackground(dw1);
        Drawable dw2 = ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_RIGHT));
        findViewById(R.id.btn_homework_count_y).setBackground(dw2);


        // Builds 31 rows: row 0 is the localized "ignore" text and rows 1 to 30 are the strings
        // "1" to "30".
        final ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < 31; i++) {
            if (i == 0) {
                items.add(getString(R.string.ignore));
            } else items.add(i + "");
        }
        final ScrollWheelView wheelView = (ScrollWheelView) findViewById(R.id.scroll_wv);
        wheelView.setOffset(1);
        wheelView.setTextSize(15, 20);
        wheelView.setTextColor(Color.parseColor("#363636"), Color.parseColor("#5008B8BF"));
        wheelView.setLineColor(Color.parseColor("#5008B8BF"));
        wheelView.setItems(items);
        // Selecting row 0 at start leaves homeworkCount null until the listener fires, so
        // confirming without scrolling returns a null count.
        wheelView.setSeletion(0);
        wheelView.setOnWheelViewListener(new ScrollWheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // The listener's index is one ahead of the items list, so the code reads
                // items.get(selectedIndex - 1). For example, index 1 is the "ignore" row and gives
                // null, and index 5 gives items.get(4), which is "4".
                if (selectedIndex == 1) {
                    homeworkCount = null;
                } else
                    homeworkCount = items.get((int) (selectedIndex - 1));
            }
        });

        findViewById(R.id.btn_homework_count_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button finishes without calling setResult, so the caller gets the
                // default RESULT_CANCELED and no data.
                finish();
            }
        });

        findViewById(R.id.btn_homework_count_y).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The "count" extra may be null, which means the ignore row or no selection.
                intent.putExtra("count", homeworkCount);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * 请求解锁验证码
     */
    protected void requestUnlockCode() {
        // Asks the server for an unlock verification code for the "account" extra while the
        // DIALOG_LOADING_FINISH dialog is shown. It runs when TYPE_UNLOCK opens and again from
        // send_again_unlock_login.
        showLoadingDialog(DIALOG_LOADING_FINISH);
        String account = getIntent().getStringExtra("account");
        HashMap<String, Object> params = UserSession.buildUserGenVcodeParams(account);
        int userType = getIntent().getIntExtra("userType", 0);
        // For user types 3 and 5 the request also carries the "phone_code" extra. The same rule is
        // repeated in submitVcode, so the two requests stay consistent.
        if (userType == 3 || userType == 5) {
            params.put("params_phone_code", getIntent().getStringExtra("phone_code"));
        }
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * 发送获取绑定二维码
     */
    protected void requestParentCode() {
        // Requests the pairing QR code for the current user. The relation type comes from the
        // "relationType" extra and defaults to "1" when the extra is absent.
        showLoadingDialog(DIALOG_LOADING);
        String relationType = getIntent().getStringExtra("relationType");
        if (relationType == null) relationType = "1";
        // Concatenating with "" turns the user id into the String form that buildQrCodeParams
        // takes.
        String userId = "" + UserSession.getInstance(this).getUserId();
        UserSession.getInstance(this).executeTask(UserSession.buildQrCodeParams(userId, relationType), this);
    }


    /**
     * 输入验证码提交
     */
    protected void submitVcode() {
        // Sends the trimmed code from vcode_text to unlock the account. An empty code shows a hint
        // toast and sends nothing. It is called from rightFinishBtn.
        String code = ((EditText) findViewById(R.id.vcode_text)).getText().toString().trim();
        if (code.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.login_gen_input_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        String account = getIntent().getStringExtra("account");
        HashMap<String, Object> params = UserSession.buildUserLoginUnlockParams(account, code);
        int userType = getIntent().getIntExtra("userType", 0);
        if (userType == 3 || userType == 5) {
            params.put("params_phone_code", getIntent().getStringExtra("phone_code"));
        }
        UserSession.getInstance(this).executeTask(params, this);
    }


    /**
     * Single callback for every request this activity sends. Both loading dialogs are removed
     * because different callers show different ones. A null result is ignored, and an Error is
     * shown in a message dialog. Anything else is cast to JSONObject, or left null, and handled
     * per task type. Most branches finish with or without a result.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType give_task, Object obj) {
        super.onTaskResult(give_task, obj);

        removeDialog(DIALOG_LOADING);
        removeDialog(DIALOG_LOADING_FINISH);

        if (obj == null) return;

        // An Error result stops here. None of the task-specific branches below run, so the
        // activity stays open on failure.
        if (obj instanceof Error) {
            String errorMsg = ((Error) obj).getMessage();
            showMsgDialog(errorMsg, null, null);
            return;
        }

        // objects is null when the result is not a JSONObject. Most cases then break, but the
        // email, attendance-save and binding-audit cases do not check it and act on any non-error
        // result.
        JSONObject objects = null;
        if (obj instanceof JSONObject) objects = (JSONObject) obj;
        switch (give_task) {
            case TaskType_GenQrCode:
                if (objects == null) break;
                String imageBase64 = objects.optString("qrcode");
                // The "qrcode" field is decoded as Base64 without line wrapping and then as an
                // image. decodeByteArray returns null for bytes it cannot decode, which leaves the
                // ImageView empty.
                byte[] qrBytes = Base64.decode(imageBase64, Base64.NO_WRAP);
                ImageView imageView = (ImageView) findViewById(R.id.qr_image);
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(qrBytes, 0, qrBytes.length));
                removeDialog(DIALOG_LOADING);

                // Restarts the 60-second wait. Any earlier timer is cancelled first so that a
                // repeated request does not leave two timers counting down.
                countdown = 60;
                if (countdownTimer != null) countdownTimer.cancel();
                findViewById(R.id.time).setEnabled(false);
                // The Timer is a daemon, and its first tick comes one second after scheduling and
                // then every second.
                final Timer timer = new Timer(true);
                countdownTimer = timer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on the timer's own thread. countdown and the views are
                        // only touched on the UI thread, so each tick is posted there.
                        runOnUiThread(new Runnable() {  // UI thread
                            @Override
                            public void run() {
                                // The label shows minutes:seconds with a two-digit seconds field.
                                // For example, countdown 59 shows "0:59" and countdown 7 shows
                                // "0:07"; the first tick after 60 shows "0:59".
                                countdown--;
                                ((TextView) findViewById(R.id.time)).setText("0:" + (countdown < 10 ? ("0" + countdown) : countdown));
                                // At zero the timer stops and the button shows the "get again"
                                // text and is enabled again. A tap then reaches onClick's
                                // R.id.time case, which requests a new code.
                                if (countdown == 0) {
                                    timer.cancel();
                                    ((TextView) findViewById(R.id.time)).setText(getString(R.string.account_set_pair_get_again));
                                    findViewById(R.id.time).setEnabled(true);
                                }
                            }
                        });
                    }
                }, 1000, 1000);
                break;
            case TaskType_UserPhoneVcode:
                if (objects == null) break;
                // Only code 200 gives feedback. Any other code ends silently with the dialog
                // already removed.
                if (objects.optInt("code") == 200) {
                    Toast.makeText(this, getString(R.string.update_send_success), Toast.LENGTH_SHORT).show();
                }
                break;
            case TaskType_UserConfirmPhone:
                if (objects == null) break;
                // On success, the phone number saved in this.phone at submit time is written into
                // the cached user info under "user" and saved. A JSONException is only logged, and
                // the success toast and finish still follow.
                if (objects.optInt("code") == 200) {
                    JSONObject userObj = UserSession.getInstance(this).getInfo();
                    try {
                        userObj.optJSONObject("user").put("phone", phone);
                        UserSession.getInstance(this).saveUserInfo(userObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(this, getString(R.string.update_post_success), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case TaskType_UserModify:
                if (objects == null) break;
                //修改资料
                if (getIntent().getIntExtra("type", 0) == TYPE_EDIT_NAME) {
                    String name = ((EditText) findViewById(R.id.etext_name)).getText().toString().trim();
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Update_User_Name, name));
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.update_post_success), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case TaskType_UserModifyPwd:
                if (objects == null) break;
                // On success the new password from new_pwd is hashed with saltedHash and saved as
                // the last user's password. Because the user must log in again afterwards, the
                // stored copies have to match the new password.
                if (objects.optInt("code") == 200) {
                    LastUser lastUser = new AppState().getLastUser(this);
                    lastUser.pwd = UserSession.saltedHash(((TextView) findViewById(R.id.new_pwd)).getText().toString());//更新pwd
                    new AppState().saveLastUser(this, lastUser);
                    //同步密码到已保存的用户列表中
                    JSONArray list = new AppState().getUserList(this);
                    // Every saved-user entry whose "account" equals the last user's name gets the
                    // new hash, not just the first match. The whole list is then written back.
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        if (item.optString("account").equals(lastUser.userName)) {
                            try {
                                list.optJSONObject(i).put("password", lastUser.pwd);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    new AppState().saveUserList(this, list);
                    showMsgDialog("修改成功，請重新登錄！", new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                            // Confirming the dialog finishes this screen, opens LoginActivity and
                            // asks the app to finish all tracked activities.
                            finish();
                            startActivity(new Intent(BlankActivity.this, LoginActivity.class));
                            CalberioApp.getInstance().finishAllActivities();
                        }
                    }, null);
                }
                break;
            case TaskType_UserConfirmEmail:
                // There is no objects or code check, so any non-null, non-Error result counts as a
                // successful email change.
                Toast.makeText(this, getString(R.string.update_post_success), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;
            case TaskType_userGenVcode:
                if (objects == null) break;
                //显示图片
                String imgVcode = objects.optString("vcode");
                if (!imgVcode.equalsIgnoreCase("")) {
                    byte[] buffer = Base64.decode(imgVcode, Base64.DEFAULT);
                    ImageView imgView = (ImageView) findViewById(R.id.imageView);
                    imgView.setImageBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length));
                }
                break;
            case TaskType_userLoginUnlock:
                if (objects == null) break;
                // Only code 200 is acted on. Its dialog's confirm button finishes the activity,
                // and other codes leave the screen as it is.
                switch (objects.optInt("code")) {
                    case 200:
                        showMsgDialog(getString(R.string.login_gen_unlock_success), new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {
                                finish();
                            }
                        }, null);
                        break;
                    default:
                        break;
                }
                break;
            case TaskType_DiaryQuestionEdit:
                System.out.println("====obj " + objects);
                if (objects == null) break;
                // Returns the server's question object as a JSON string together with the category
                // that was sent.
                Intent i = new Intent();
                i.putExtra("question", objects.toString());
                i.putExtra("questionCateId", questionCateId);
                setResult(RESULT_OK, i);
                finish();
                break;
            case TaskType_AtteAbsenceCauseList:
                if (objects == null) break;
                // Stores the cause list for the popup. When the "cause_id" extra matches an
                // entry's "id" (ignoring case), that cause is preselected and its name shown, and
                // the loop stops at the first match. With no match, causeId stays null and confirm
                // is blocked until the user picks a cause.
                causeList = objects.optJSONArray("list");
                String intentCauseId = getIntent().getStringExtra("cause_id");
                if (intentCauseId != null && causeList != null && causeList.length() > 0) {
                    for (int i1 = 0; i1 < causeList.length(); i1++) {
                        JSONObject item = causeList.optJSONObject(i1);
                        if (item != null && item.optString("id").equalsIgnoreCase(intentCauseId)) {
                            causeId = intentCauseId;
                            ((TextView) findViewById(R.id.tv_atte_remark)).setText(item.optString("name"));
                            break;
                        }
                    }
                }
                break;
            case TaskType_AtteSaveRemark:
                Toast.makeText(this, getString(R.string.atte_save_success), Toast.LENGTH_SHORT).show();
                // The returned extras are read from the current fields: remark trimmed, session as
                // displayed, causeId as chosen. "atteid" is passed through unchanged from the
                // launching intent.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("atteid", getIntent().getStringExtra("atteid"));//修改记录的id
                resultIntent.putExtra("remark", ((TextView) findViewById(R.id.etext_remark)).getText().toString().trim());
                resultIntent.putExtra("session", ((TextView) findViewById(R.id.tv_atte_session)).getText().toString().trim());
                resultIntent.putExtra("cause_id", causeId);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
            case TaskType_BindingAudi:
                // The audit request finishes the screen without setting a result, whether the user
                // agreed or refused.
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Builds the screen for the "type" extra. The two coming-soon types return before the shared
     * contentLayout step. Every other type sets its layout in the switch and may start a request
     * or set up listeners. onCreate calls this only after areaCodes and areaNames are filled.
     */
    protected void initView() {
        Intent intent = getIntent();
        int type = intent.getIntExtra("type", 0);
        // Both coming-soon pages use one layout and differ only in image, title and message.
        if (type == TYPE_FUNCTION_DUTY) {
            setContentView(R.layout.activity_function_black);
            ((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.graphic_task_coming_soon);
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.function_duty));
            ((TextView) findViewById(R.id.msg)).setText(getString(R.string.function_duty_tip));
            return;
        } else if (type == TYPE_FUNCTION_ACHIEVEMENT) {
            setContentView(R.layout.activity_function_black);
            ((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.graphic_score_coming_soon);
            ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.function_achievement));
            ((TextView) findViewById(R.id.msg)).setText(getString(R.string.function_achievement_tip));
            return;
        }

        String identity = "";
        // The identity label is needed only by pages 3 and 4. It comes from the session's user
        // type (1, 2 or 3), and any other type leaves it empty.
        if(type == TYPE_LOGIN_PAGE3 || type == TYPE_LOGIN_PAGE4){
            int userType = UserSession.getInstance(this).getUserType();
            if (userType == 1)
                identity = getString(R.string.identify_admin);
            else if (userType == 2)
                identity = getString(R.string.identify_student);
            else if (userType == 3) {
                identity = getString(R.string.identify_parent);
            }
        }

        // dataObj is shared by the summary and parent-join cases. It stays null when the JSON
        // extra cannot be parsed, and then the screen keeps its layout defaults.
        JSONObject dataObj = null;
        switch (type) {
            case TYPE_HOMEWORK_COUNT:
                setContentView(R.layout.dialog_select_homework_count);
                setupHomeworkCountView();
                break;
            case TYPE_SUMMARY:
                setContentView(R.layout.dialog_record_user_summary);
                final EditText summary = (EditText) findViewById(R.id.etext_summary);
                try {
                    dataObj = new JSONObject(getIntent().getStringExtra("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (dataObj != null) {
                    summary.setText(dataObj.optString("summary"));
                }
                findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 3));

                Drawable dw1 = ShapeDrawables.createPressedDrawable(Color.parseColor("#E5E5E5"), Color.parseColor("#CCCCCC"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_LEFT));
                findViewById(R.id.btn_r_summary_x).setBackground(dw1);
                findViewById(R.id.btn_r_summary_x).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                Drawable dw2 = ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_RIGHT));
                findViewById(R.id.btn_r_summary_y).setBackground(dw2);
                findViewById(R.id.btn_r_summary_y).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the "summary" key is sent, for the current user id. The response
                        // comes back as TaskType_UserModify.
                        String userId = "" + UserSession.getInstance(BlankActivity.this).getUserId();
                        String text = summary.getText().toString().trim();

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("summary", text);
                        showLoadingDialog(DIALOG_LOADING);
                        UserSession.getInstance(BlankActivity.this).executeTask(UserSession.userModifyMapParams(userId, params), BlankActivity.this);
                    }
                });
                break;
            case TYPE_PAIR_PARENT://配对家长
                setContentView(R.layout.dialog_pair_parent);
                // The refresh button is disabled before the first request so it cannot be tapped
                // until a countdown has run out.
                findViewById(R.id.time).setEnabled(false);

                requestParentCode();

                findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 3));
                findViewById(R.id.tip_img).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#C779C0"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.TOP_ALL)));
                findViewById(R.id.finish_btn).setBackground(ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                break;
            case TYPE_UNLOCK:
                setContentView(R.layout.activity_login_unlock);
                ((TextView) findViewById(R.id.send_again_unlock_login)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
                // Opening the unlock screen requests a code right away, and
                // send_again_unlock_login asks again.
                requestUnlockCode();
                break;
            case TYPE_LOGIN_FIRST:
                setContentView(R.layout.activity_login_first);
                //加入两个page的视图
                pages = new ArrayList<>();
                // Page 0 is school pairing and page 1 is identity confirmation. Swiping is turned
                // off below, so the pages change only through onClick's tick_btn and
                // identify_x_btn cases.
                pages.add(View.inflate(this, R.layout.dialog_pair_school, null));
                pages.add(View.inflate(this, R.layout.bind_parent_identify_confirm, null));
                viewPager = (LoginViewPager) findViewById(R.id.view_pager);
                viewPager.setBackgroundColor(Color.parseColor("#50000000"));
                viewPager.setmDuration(300);
                viewPager.setScrollble(false);//关闭左右滑动
                viewPager.setAdapter(new LoopPagerAdapter(pages));
                viewPager.setCurrentItem(0);

                break;
            case TYPE_PARENT_JOIN://审核加入

                setContentView(R.layout.dialog_main_parent_join);
                try {
                    // The parent-join prompt puts the relation name for "relation_type" in front
                    // of the join tip. Agree or refuse goes through onClick to a binding-audit
                    // request.
                    dataObj = new JSONObject(getIntent().getStringExtra("dataObj"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (dataObj != null) {
                    String relationName = UserSession.getInstance(this).getParentRelaName(dataObj.optInt("relation_type"));//与學生關係
                    ((TextView) findViewById(R.id.content_text)).setText(relationName + getString(R.string.bind_main_parent_join_tip));
                }
                break;
            case TYPE_TIPS_MASTER:
                View contentView = View.inflate(this, R.layout.layout_tips_master, null);
                setContentView(contentView);
                Drawable drawable = ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL));
                findViewById(R.id.btn_text_master).setBackground(drawable);
                break;
            case TYPE_QUESTION_ADD://添加新的问题
                setContentView(R.layout.layout_diary_question_add);

                findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 3));

                Drawable drawable1 = ShapeDrawables.createPressedDrawable(Color.parseColor("#E5E5E5"), Color.parseColor("#CCCCCC"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_LEFT));
                findViewById(R.id.question_add_cancel).setBackground(drawable1);

                Drawable drawable2 = ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_RIGHT));
                findViewById(R.id.question_add_confirm).setBackground(drawable2);


                //决定分类
                String[] questionTypes = getIntent().getStringArrayExtra("questionTypes");
                final String[] questionTypeIds = getIntent().getStringArrayExtra("questionTypeIds");
                // The "questionTypes" and "questionTypeIds" extras must be present and non-empty,
                // because entry 0 is used as the default category without a check.
                questionCateId = questionTypeIds[0];
                ((TextView) findViewById(R.id.btn_diary_question_type)).setText(questionTypes[0]);

                try {
                    // Any parse failure, including a missing extra, leaves questionItem null, and
                    // confirming then adds a new question.
                    questionItem = new JSONObject(getIntent().getStringExtra("itemObj"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When editing, every id equal (ignoring case) to the item's "parentId" sets the
                // category. The loop does not stop, so the last match wins.
                if (questionItem != null && questionTypes.length > 0) {
                    for (int i = 0; i < questionTypeIds.length; i++) {
                        if (questionTypeIds[i].equalsIgnoreCase(questionItem.optString("parentId"))) {
                            questionCateId = questionTypeIds[i];
                            ((TextView) findViewById(R.id.btn_diary_question_type)).setText(questionTypes[i]);
                        }
                    }
                    ((EditText) findViewById(R.id.etext_question)).setText(questionItem.optString("question"));
                }
                break;
            case TYPE_EDIT_NAME://修改姓名

                // The current name comes from the "name" extra. The title bar's right text button
                // becomes "finish", and a tap on it goes to onRightTextClick.
                setContentView(R.layout.activity_edit_name);
                ((EditText) findViewById(R.id.etext_name)).setText(getIntent().getStringExtra("name"));

                ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.edit_name_title));
                TextView rightBtn = (TextView) findViewById(R.id.navbar_top_right_text);
                rightBtn.setText(getString(R.string.finish));
                rightBtn.setTextColor(Color.parseColor("#4590E3"));


                break;
            case TYPE_LOGIN_PAGE4:
                // The page is wrapped in a FrameLayout so that taps outside the card reach
                // contentLayout's finish listener.
                contentLayout = new FrameLayout(this);
                contentLayout.addView(View.inflate(this, R.layout.login_first_page4, null));
                setContentView(contentLayout);

                // Setting even a null listener makes the inner card clickable. It then consumes
                // its own taps, so only taps outside the card finish the activity.
                findViewById(R.id.content_layout).setOnClickListener(null);
                //设置email
                JSONObject user = UserSession.getInstance(this).getCurrentUser();
                // Fills the email field with the current user's "email". The field is the shared
                // login_new_pass view, which page 4 submits as the new email.
                if (user != null) {
                    ((EditText) findViewById(R.id.login_new_pass)).setText(user.optString("email"));
                }

                ((TextView) findViewById(R.id.login_page4_identity)).setText(String.format(getString(R.string.login_tips8), identity));
                ((TextView) findViewById(R.id.login_page4_next_btn)).setText(getString(R.string.update_send));

                Drawable dw = ShapeDrawables.createSolidDrawable(Color.parseColor("#ffffff"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.TOP_ALL));
                findViewById(R.id.page1_top).setBackground(dw);

                Drawable bk2 = ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL));
                findViewById(R.id.login_page4_next_btn).setBackground(bk2);
                break;
            case TYPE_LOGIN_PAGE3:
                contentLayout = new FrameLayout(this);
                contentLayout.addView(View.inflate(this, R.layout.login_first_page3, null));
                setContentView(contentLayout);

                findViewById(R.id.content_layout).setOnClickListener(null);

                ((TextView) findViewById(R.id.login_page3_identity)).setText(String.format(getString(R.string.login_tips8), identity));
                // Phone-change page: the phone field is filled from the saved user, and the area
                // is matched against the saved "phone_code".
                final EditText input = (EditText) findViewById(R.id.login_page3_msg_input);
                //展示手机
                areaIndex = -1;

                user = UserSession.getInstance(this).getInfo().optJSONObject("user");
                if (user != null) {
                    String phone = user.optString("phone");
                    ((EditText) findViewById(R.id.login_new_pass)).setText(phone);

                    // Every area whose "code" equals the saved phone code (ignoring case) sets
                    // areaIndex and the labels. The loop does not stop, so the last match wins.
                    if (areaCodes != null && areaCodes.length() > 0) {
                        for (int i = 0; i < areaCodes.length(); i++) {
                            JSONObject areaObj = areaCodes.optJSONObject(i);
                            if (areaObj != null && areaObj.optString("code").equalsIgnoreCase(user.optString("phone_code"))) {
                                areaIndex = i;
                                ((TextView) findViewById(R.id.phone_code_text)).setText(areaObj.optString("name"));
                                ((TextView) findViewById(R.id.area_code_text)).setText("+" + areaObj.optString("code"));
                            }
                        }
                    }
                }
                // With no match, the second entry (index 1) becomes the default. When the list has
                // only one entry, optJSONObject(1) is null and the labels stay unchanged.
                if (areaIndex == -1) {
                    areaIndex = 1;
                    if (areaCodes != null && areaCodes.length() > 0) {
                        JSONObject item = areaCodes.optJSONObject(areaIndex);
                        if (item != null) {
                            ((TextView) findViewById(R.id.phone_code_text)).setText(item.optString("name"));
                            ((TextView) findViewById(R.id.area_code_text)).setText("+" + item.optString("code"));
                        }
                    }
                }

                findViewById(R.id.status_check).setVisibility(View.INVISIBLE);
                //验证码输入框监听
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String value = input.getText().toString();
                        switch (value.length()) {
                            // The box count follows the text length. For example, "12" shows "1"
                            // and "2" in the first two boxes and clears the others. Lengths above
                            // 4 match no case, so the boxes keep their last values.
                            case 0:
                                ((TextView) findViewById(R.id.login_page3_num1)).setText("");
                                ((TextView) findViewById(R.id.login_page3_num2)).setText("");
                                ((TextView) findViewById(R.id.login_page3_num3)).setText("");
                                ((TextView) findViewById(R.id.login_page3_num4)).setText("");
                                break;
                            case 1:
                                ((TextView) findViewById(R.id.login_page3_num1)).setText(value.substring(0, 1));
                                ((TextView) findViewById(R.id.login_page3_num2)).setText("");
                                ((TextView) findViewById(R.id.login_page3_num3)).setText("");
                                ((TextView) findViewById(R.id.login_page3_num4)).setText("");
                                break;
                            case 2:
                                ((TextView) findViewById(R.id.login_page3_num1)).setText(value.substring(0, 1));
                                ((TextView) findViewById(R.id.login_page3_num2)).setText(value.substring(1, 2));
                                ((TextView) findViewById(R.id.login_page3_num3)).setText("");
                                ((TextView) findViewById(R.id.login_page3_num4)).setText("");
                                break;
                            case 3:
                                ((TextView) findViewById(R.id.login_page3_num1)).setText(value.substring(0, 1));
                                ((TextView) findViewById(R.id.login_page3_num2)).setText(value.substring(1, 2));
                                ((TextView) findViewById(R.id.login_page3_num3)).setText(value.substring(2, 3));
                                ((TextView) findViewById(R.id.login_page3_num4)).setText("");
                                break;
                            case 4:
                                ((TextView) findViewById(R.id.login_page3_num1)).setText(value.substring(0, 1));
                                ((TextView) findViewById(R.id.login_page3_num2)).setText(value.substring(1, 2));
                                ((TextView) findViewById(R.id.login_page3_num3)).setText(value.substring(2, 3));
                                ((TextView) findViewById(R.id.login_page3_num4)).setText(value.substring(3, 4));
                                break;
                        }
                    }
                });


                Drawable ii = ShapeDrawables.createSolidDrawable(Color.parseColor("#ffffff"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.TOP_ALL));
                findViewById(R.id.page1_top).setBackground(ii);

                Drawable kk = ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL));
                findViewById(R.id.phone_check_btn).setBackground(kk);
                break;
            case TYPE_LOGIN_PAGE2:
                contentLayout = new FrameLayout(this);
                contentLayout.addView(View.inflate(this, R.layout.login_first_page2, null));
                setContentView(contentLayout);

                findViewById(R.id.content_layout).setOnClickListener(null);

                ((TextView) findViewById(R.id.top_hint)).setText(getString(R.string.account_set_modify_pwd));

                // Password change page. login_page2_new_pass is given the old-password hint,
                // new_pwd holds the new password, and login_page2__confirm_pass holds its
                // repetition.
                findViewById(R.id.new_pwd_line).setVisibility(View.VISIBLE);
                final View strength = findViewById(R.id.login_page2_pass_strong);
                final TextView newPwd = (TextView) findViewById(R.id.new_pwd);
                newPwd.setVisibility(View.VISIBLE);
                newPwd.setHint(getString(R.string.update_new_pwd));
                newPwd.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Strength levels 0 to 3 each pick one bar drawable. Any other value from
                        // getPasswordStrength leaves the bar unchanged.
                        switch (ValidationUtils.getPasswordStrength(newPwd.getText().toString())) {
                            case 0:
                                strength.setBackgroundResource(R.drawable.pw_strong_0);
                                break;
                            case 1:
                                strength.setBackgroundResource(R.drawable.pw_strong_1);
                                break;
                            case 2:
                                strength.setBackgroundResource(R.drawable.pw_strong_2);
                                break;
                            case 3:
                                strength.setBackgroundResource(R.drawable.pw_strong_3);
                                break;
                        }
                    }
                });

                ((TextView) findViewById(R.id.login_page2_new_pass)).setHint(getString(R.string.update_old_pwd));

                findViewById(R.id.top_layout).setBackground(ShapeDrawables.createSolidDrawable(Color.parseColor("#ffffff"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.TOP_ALL)));

                Drawable bk = ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_ALL));
                findViewById(R.id.login_page2_next_btn).setBackground(bk);
                break;
            case TYPE_ATTE_REMARK://修改出勤记录
                setContentView(R.layout.layout_atte_remark_dialog);

                findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.WHITE, 3));

                Drawable cancelBg = ShapeDrawables.createPressedDrawable(Color.parseColor("#E5E5E5"), Color.parseColor("#CCCCCC"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_LEFT));
                findViewById(R.id.atte_remark_cancel).setBackground(cancelBg);

                Drawable confirmBg = ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                        ShapeDrawables.buildCornerRadii(activityContext, 3, ShapeDrawables.CornerStyle.BOTTOM_RIGHT));
                findViewById(R.id.atte_remark_confirm).setBackground(confirmBg);

                EditText remarkInput = (EditText) findViewById(R.id.etext_remark);
                // The cursor is placed after the existing remark, so the "remark" extra must be
                // present for length() to be called.
                remarkInput.setText(getIntent().getStringExtra("remark"));
                remarkInput.setSelection(getIntent().getStringExtra("remark").length());
                ((TextView) findViewById(R.id.tv_atte_session)).setText(getIntent().getStringExtra("session_num"));
                ((EditText) findViewById(R.id.etext_leave_remark)).setText(getIntent().getStringExtra("leave_remark"));

                //获取缺勤原因列表
                showLoadingDialog(DIALOG_LOADING);
                // The absence-cause list is fetched every time this dialog opens. Its result fills
                // causeList and may preselect the cause from "cause_id".
                UserSession.getInstance(this).executeTask(UserSession.buildAtteAbsenceCauseListParams(), this);

                // The confirm button is shown only when "hasEdit" is true. Without it the dialog
                // is read-only apart from cancel.
                if (getIntent().getBooleanExtra("hasEdit", false)) {
                    findViewById(R.id.atte_remark_confirm).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.atte_remark_confirm).setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

        // contentLayout is set only by login pages 2, 3 and 4, so only those screens close on a
        // tap outside the card.
        if (contentLayout != null) {
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Back or cancel handler that closes the screen without setting a result.
     */
    public void leftCancelBtn(View view) {
        finish();
    }

    /**
     * Request 1006 returns a chosen school. On RESULT_OK with data, its "schoolName" is written
     * into school_no, and every other request code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1006://选择学校返回
                if (resultCode == RESULT_OK && data != null) {
                    ((TextView) findViewById(R.id.school_no)).setText(data.getStringExtra("schoolName"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Single click handler for the layouts of all types. Each case assumes the views of the type
     * that shows that button, for example viewPager and pages for the pairing buttons.
     */
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.tick_btn:
                // Moves to the identity page, sets its two titles, shows the second title and
                // clears the school and user name fields.
                viewPager.setCurrentItem(1);
                ((TextView) pages.get(1).findViewById(R.id.title)).setText(getString(R.string.account_set_pair_school));
                ((TextView) pages.get(1).findViewById(R.id.title2)).setText(getString(R.string.account_set_pair_school_confirm));
                pages.get(1).findViewById(R.id.title2).setVisibility(View.VISIBLE);
                ((TextView) pages.get(1).findViewById(R.id.school_name)).setText("");
                ((TextView) pages.get(1).findViewById(R.id.user_name)).setText("");
                break;
            case R.id.identify_tick_btn:
                finish();
                break;
            case R.id.identify_x_btn://身份确认界面
                viewPager.setCurrentItem(0);
                break;
            case R.id.send_again_unlock_login:
                requestUnlockCode();
                break;
            // The time button is enabled only after the countdown ends, so a new QR code cannot be
            // requested while one is still counting down.
            case R.id.time:
                requestParentCode();
                break;
            case R.id.btn_parent_join_y://同意加入
            case R.id.btn_parent_join_x://拒绝加入
                showLoadingDialog(DIALOG_LOADING);
                String psId = getIntent().getStringExtra("psId");
                // Both buttons send the same "psId" extra, with status "1" for agree and "2" for
                // refuse.
                String status = (id == R.id.btn_parent_join_y) ? "1" : "2";
                UserSession.getInstance(this).executeTask(UserSession.buildBindingAudiParams(psId, status), this);
                break;
            case R.id.finish_btn:
            case R.id.btn_text_master:
                finish();
                break;
            case R.id.question_add_confirm://提交添加新的问题
                //验证数据
                String question = ((EditText) findViewById(R.id.etext_question)).getText().toString().trim();
                // The question must not be empty after trimming. The request then carries the
                // existing question id (or null for a new one), the selected category, the
                // "cateId" extra and the user id.
                if (question.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.addquestion_question_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                //提交服务器
                showLoadingDialog(DIALOG_LOADING);
                String userId = "" + UserSession.getInstance(this).getUserId();
                String instId = getIntent().getStringExtra("cateId");
                String questionId = (questionItem != null) ? questionItem.optString("id") : null;
                UserSession.getInstance(this).executeTask(UserSession.buildDiaryQuestionEditParams(questionId, questionCateId, instId, question, userId), this);
                break;
            case R.id.question_add_cancel:
                finish();
                break;
            case R.id.btn_diary_question_type://选择分类
                showQuestionTypePopup(view);
                break;
            case R.id.tv_atte_remark:
                showCausePopup(view);//选择原因
                break;
            case R.id.tv_atte_session://出勤节数
                // Session counts 1 to 15. The chosen index maps directly to its label, so which 0
                // sets "1".
                final String[] data = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"};
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setItems(data, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((TextView) findViewById(R.id.tv_atte_session)).setText(data[which]);
                            }
                        }).create();

                dialog.show();
                break;
            case R.id.atte_remark_cancel:
                finish();
                break;
            case R.id.atte_remark_confirm:
                // A cause must be chosen or preselected before saving. The remark, the displayed
                // session count and the "atteid" extra are sent with it.
                if (causeId == null) {
                    Toast.makeText(this, getString(R.string.atte_cause_input), Toast.LENGTH_SHORT).show();
                    return;
                }
                String remark = ((EditText) findViewById(R.id.etext_remark)).getText().toString().trim();
                String session_num = ((TextView) findViewById(R.id.tv_atte_session)).getText().toString();
                String atteId = getIntent().getStringExtra("atteid");
                UserSession.getInstance(this).executeTask(UserSession.getSaveAttendanceRemarkParams(atteId, causeId, remark, session_num), this);
                break;
            case R.id.phone_layout:
                // Because areaNames is parallel to areaCodes, the dialog position can be used
                // directly as areaIndex to look up the name and code shown.
                AlertDialog areaDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.bind_parent_select_area))
                        .setCancelable(true)
                        .setItems(areaNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                areaIndex = which;
                                if (areaCodes != null && areaCodes.length() > 0) {
                                    JSONObject areaObj = areaCodes.optJSONObject(areaIndex);
                                    if (areaObj != null) {
                                        ((TextView) findViewById(R.id.phone_code_text)).setText(areaObj.optString("name"));//所在地区的名字
                                        ((TextView) findViewById(R.id.area_code_text)).setText("+" + areaObj.optString("code"));//所在地区代码
                                    }
                                }
                            }
                        }).create();
                areaDialog.show();
                break;
            case R.id.login_page2_next_btn://修改密码確定
                // Checks run in this order: old password, new password, a length of at least 8,
                // confirmation, new equal to confirmation, and new different from old. Each
                // failure shows its toast and returns.
                String newPwd = ((TextView) findViewById(R.id.login_page2_new_pass)).getText().toString();
                if (newPwd.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.update_input_old_pwd), Toast.LENGTH_SHORT).show();
                    return;
                }

                final String pwd = ((TextView) findViewById(R.id.new_pwd)).getText().toString();
                if (pwd.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.update_input_pwd), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (pwd.length() < 8) {
                    Toast.makeText(this, getString(R.string.update_pwd_num), Toast.LENGTH_SHORT).show();
                    return;
                }

                String confirmPwd = ((TextView) findViewById(R.id.login_page2__confirm_pass)).getText().toString();
                if (confirmPwd.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.update_input_pwd), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!pwd.equals(confirmPwd)) {
                    Toast.makeText(this, getString(R.string.update_pwd_diff), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The compare ignores case. For example, old "Abcdefgh" and new "abcdefgh" are
                // rejected as the same password.
                if (pwd.equalsIgnoreCase(newPwd)) {
                    Toast.makeText(this, getString(R.string.update_pwd_same), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The first argument is the text of login_page2_new_pass (the old-password field),
                // the second is the new password, and the last two are null.
                UserSession.getInstance(this).executeTask(UserSession.userModifyPwdParams(newPwd, pwd, null, null), this);
                break;
            case R.id.login_page3_check_num_btn: //login page 3
            case R.id.login_page3_send_again:
                // Send and resend both take the area code at areaIndex, or an empty string when
                // there is no area list. The number is checked with validatePhoneNumber before the
                // code request is sent.
                String number = ((EditText) findViewById(R.id.login_new_pass)).getText().toString();
                String code = "";
                if (areaCodes != null && areaCodes.length() > 0) {
                    JSONObject areaObj = areaCodes.optJSONObject(areaIndex);
                    if (areaObj != null) {
                        code = areaObj.optString("code");
                    }
                }

                boolean valid = ValidationUtils.validatePhoneNumber(this, code, number);
                if (!valid) {
                    return;
                }

                showLoadingDialog(DIALOG_LOADING);
                UserSession.getInstance(this).executeTask(UserSession.buildPhoneVcodeParams(code, number, "0"), this);
                break;
            case R.id.phone_check_btn://login page 3  确定
                number = ((EditText) findViewById(R.id.login_new_pass)).getText().toString();
                code = ((EditText) findViewById(R.id.login_page3_msg_input)).getText().toString();
                // The code must have at least 4 characters. The number is stored in this.phone so
                // that the success branch of onTaskResult can save it into the cached user info.
                if (code.equalsIgnoreCase("") || code.length() < 4) {
                    Toast.makeText(this, getString(R.string.update_input_vcode_lenght), Toast.LENGTH_SHORT).show();
                    return;
                }
                this.phone = number;
                String areaCode = "";

                if (areaCodes != null && areaCodes.length() > 0) {
                    JSONObject areaObj = areaCodes.optJSONObject(areaIndex);
                    if (areaObj != null) {
                        areaCode = areaObj.optString("code");
                    }
                }
                System.out.println("===" + areaCode);
                // With no area code the method returns without a toast or request.
                if (areaCode.equalsIgnoreCase("")) {
                    return;
                }
                showLoadingDialog(DIALOG_LOADING);
                UserSession.getInstance(this).executeTask(UserSession.buildConfirmPhoneParams(number, code, areaCode), this);
                break;
            case R.id.login_page4_next_btn://确定修改电子邮件
                String email = ((EditText) findViewById(R.id.login_new_pass)).getText().toString();
                // The only check is that the email is not empty. A successful response is handled
                // by the TaskType_UserConfirmEmail branch.
                if (email.equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.update_input_email), Toast.LENGTH_SHORT).show();
                    return;
                }
                UserSession.getInstance(this).executeTask(UserSession.buildConfirmEmailParams(email), this);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The area names must be built before initView, because login page 3 and the area dialog
        // read areaCodes and areaNames. An entry that is not a JSON object leaves a null name at
        // its index.
        areaCodes = UserSession.getInstance(this).getPhoneCodes();
        if (areaCodes != null && areaCodes.length() > 0) {
            areaNames = new String[areaCodes.length()];
            for (int i = 0; i < areaCodes.length(); i++) {
                JSONObject areaObj = areaCodes.optJSONObject(i);
                if (areaObj != null) {
                    areaNames[i] = areaObj.optString("name");
                }
            }
        }

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops ticks from touching the views after the activity is
        // destroyed. The activity also removes itself from the app's list and clears the static
        // background-launch flag on every destroy.
        if (countdownTimer != null) countdownTimer.cancel();
        ((CalberioApp) getApplication()).removeActivity(this);
        CalberioApp.isBackgroundLaunch = false;
    }

    /**
     * Right title-bar button, which acts only for TYPE_EDIT_NAME. A non-empty trimmed name is sent
     * as "name_zh" with a null user id, and the TaskType_UserModify branch then posts the name
     * event and finishes.
     */
    public void onRightTextClick(View view) {
        if (getIntent().getIntExtra("type", 0) == TYPE_EDIT_NAME) {
            String name = ((EditText) findViewById(R.id.etext_name)).getText().toString().trim();
            if (name.equalsIgnoreCase("")) {
                Toast.makeText(this, getString(R.string.edit_name_tip), Toast.LENGTH_SHORT).show();
                return;
            }
            showLoadingDialog(DIALOG_LOADING);

            HashMap<String, Object> params = new HashMap<>();
            params.put("name_zh", name);
            UserSession.getInstance(this).executeTask(UserSession.userModifyMapParams(null, params), this);
        }
    }

    /**
     * Right button on the unlock screen, which submits the entered verification code.
     */
    public void rightFinishBtn(View view) {
        submitVcode();
    }

}
