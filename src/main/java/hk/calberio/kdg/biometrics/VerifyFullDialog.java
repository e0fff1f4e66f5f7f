/*
 * Shows a full-screen dialog that asks the current user for a gesture pattern, or shows the
 * fingerprint image, and closes only when the pattern matches. The constructor reads the stored
 * VerifyBean and inflates the layout, while onCreate attaches that layout and binds the views, so
 * calls that touch views, switchMode included, work only after the dialog has been shown. Wrong
 * patterns raise a fail counter kept by this instance, and the fifth miss sets a lock flag on the
 * bean and saves it. Back presses and outside touches cannot close the dialog.
 */
package hk.calberio.kdg.biometrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.VerifyBean;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.GestureLockView;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONObject;

public class VerifyFullDialog extends Dialog {
    public static final int MODE_NONE = 0;
    public static final int MODE_FINGER = 1;
    public static final int MODE_GESTURE = 2;
    private Context context;
    private VerifyBean verifyBean;
    private ImageView avatarImg;
    private TextView accountText;
    private TextView accountTypeText;
    private TextView passwordButton;
    private View contentView;

    private ImageView fingerImg;
    private GestureLockView gestureLockView;
    private TextView titleText;
    private TextView tipText;

    private int verifyType;
    private int currentType;
    /**
     * Counts wrong patterns made in this dialog instance only; the lock that outlives the dialog
     * is the flag saved in verifyBean.
     */
    private int failCount;

    public VerifyFullDialog(Context context) {
        super(context, R.style.AwardDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        this.context = context;
        // The bean is loaded here, before onCreate, because initView and switchMode read
        // verifyBean and verifyType.
        loadVerifyBean();
        contentView = View.inflate(context, R.layout.layout_verify_full_dialog, null);
    }

    private void loadVerifyBean() {
        AppPrefsCache prefsCache = new AppPrefsCache();
        verifyBean = prefsCache.getCurrentVerifyBean(context);
        verifyType = verifyBean.getVerifyType();
        currentType = verifyType;
    }

    /**
     * Fills in the avatar, account name and role label. Users who are not type 3 come from
     * getCurrentUser, and if no user object is found the method returns before touching any view.
     * Labels are set for types 1, 2, 3 and 5 only, so any other type keeps the label from the
     * layout.
     */
    private void showAccountInfo() {
        JSONObject user = null;
        // user type 3 keeps its account under the "user" entry of the info object
        if (TaskParams.getInstance(context).getUserType() == 3) {
            JSONObject info = TaskParams.getInstance(context).getInfo();
            if (info != null) {
                user = info.optJSONObject("user");
            }

        } else {
            user = TaskParams.getInstance(context).getCurrentUser();
        }
        if (user == null) return;
        ImageLoaderHelper.displayByType(user.optString("head_img"), avatarImg, 3);
        accountText.setText(user.optString("account"));
        switch (TaskParams.getInstance(context).getUserType()) {
            case 1:
                accountTypeText.setText(R.string.account_set_teacher);
                break;
            case 2:
                accountTypeText.setText(R.string.addnew_msg_student);
                break;
            case 3:
                accountTypeText.setText(R.string.addnew_msg_patriarch);
                break;
            case 5:
                accountTypeText.setText(R.string.user_type_visitor);
                break;
        }

    }

    /**
     * Runs from onCreate after setContentView, which is why findViewById on the dialog and on
     * contentView reach the same inflated views. The mode is applied last, once the gesture
     * listener is attached.
     */
    private void initView() {
        contentView.findViewById(R.id.back_btn).setVisibility(View.GONE);
        contentView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 10));
        avatarImg = findViewById(R.id.account_img);
        accountText = findViewById(R.id.account_tv);
        accountTypeText = findViewById(R.id.account_type);
        showAccountInfo();
        passwordButton = findViewById(R.id.password_btn);
        passwordButton.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#1c84ec"), 30));
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        titleText = contentView.findViewById(R.id.title_tv);
        tipText = contentView.findViewById(R.id.tip_tv);
        fingerImg = contentView.findViewById(R.id.finger_img);

        gestureLockView = contentView.findViewById(R.id.gestureLockview);
        gestureLockView.setGestureLockListener(new GestureLockView.GestureLockListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onCellSelected(int index) {

            }

            // Checks run in order: a locked bean rejects every pattern with a message, a mismatch
            // counts a failure, and only a match resets the grid and dismisses the dialog.
            // Example: after the second wrong pattern failCount is 2 and the tip shows 5 - 2 = 3
            // tries left; the fifth wrong pattern makes failCount 5, which passes the > 4 test, so
            // the flag is set and saved through AppPrefsCache before the message appears.
            @Override
            public void onPatternComplete(String result) {
                if(verifyBean.isGestureLock()){
                    // 手势锁定超过5次时弹出提示
                    gestureLockView.reset();
                    showMessageDialog("失敗次數超過5次，手勢密碼已鎖定", new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {

                        }
                    },null);
                    return;
                }
                if (!result.equals(verifyBean.getGesturePassword())) {
                    gestureLockView.showError();
                    failCount++;
                    if (failCount > 4) {
                        verifyBean.setGestureLock(true);
                        AppPrefsCache prefsCache = new AppPrefsCache();
                        prefsCache.saveVerifyBean(context, verifyBean);
                        tipText.setTextColor(Color.RED);
                        tipText.setText("失敗次數超過5次，手勢密碼已鎖定");
                        showMessageDialog("失敗次數超過5次，手勢密碼已鎖定", new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {

                            }
                        },null);
                    } else {
                        tipText.setTextColor(Color.RED);
                        tipText.setText("手勢密碼錯誤，您还可以尝试" + (5 - failCount)  +"次");
                    }
                    return;
                }
                gestureLockView.reset();
                dismiss();
            }
        });
        switchMode(verifyType);
    }

    /**
     * MODE_NONE and any unknown value match no case and leave the views as they are.
     */
    public void switchMode(int mode) {
        switch (mode) {
            case MODE_FINGER:
                showFingerMode();
                break;
            case MODE_GESTURE:
                showGestureMode();
                break;
        }
    }

    private void showGestureMode() {
        gestureLockView.setVisibility(View.VISIBLE);
        fingerImg.setVisibility(View.GONE);
        titleText.setText("以手勢密碼認證");
        // A bean locked by an earlier session shows the red lock tip at once, before any pattern
        // is drawn.
        if (verifyBean.isGestureLock()) {
            tipText.setTextColor(Color.RED);
            tipText.setText("失敗次數超過5次，手勢密碼已鎖定");
        }
    }

    private void showFingerMode() {
        fingerImg.setVisibility(View.VISIBLE);
        gestureLockView.setVisibility(View.GONE);
        titleText.setText("以指紋辨認認證");

    }

    /**
     * Builds a MsgDialog that cannot be cancelled and shows it 100 ms later through a Handler on
     * the calling thread's looper; a null listener is simply not set. The try covers only
     * construction and setup, so an error there is printed and no message appears.
     */
    private void showMessageDialog(String msg, MsgDialog.ConfirmCallback confirmListener, MsgDialog.CancelCallback cancelListener) {
        try {
            final MsgDialog msgDialog = new MsgDialog(context,
                    null, null, msg);
            msgDialog.setCancelable(false);
            msgDialog.setCanceledOnTouchOutside(false);
            if (confirmListener != null) {
                msgDialog.setConfirmListener(confirmListener);
            }
            if (cancelListener != null) {
                msgDialog.setCancelListener(cancelListener);
            }
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    msgDialog.showDialog();
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Skips showing when the context is an Activity that is finishing. After show(), the window
     * attributes are replaced by a new LayoutParams, so only centre gravity and full width and
     * height are set and every other attribute goes back to its default.
     */
    public void showFullScreen() {
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) return;
        }
        show();
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#88000000")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the view inflated in the constructor at full size; this runs on the first show(),
        // not at construction.
        setContentView(contentView, new WindowManager.LayoutParams(-1, -1));
        initView();
    }

}
