/*
 * Bottom-anchored input bar for writing a reply, showing the current user's avatar beside a text
 * field and a send button. The constructor builds the whole view, so the chained setters for text,
 * hint, avatar and send click can be called before show(). The field takes focus and the soft
 * keyboard is requested 300 ms later. Every text change goes to ReplyListener.onSend, and
 * dismissing also hides the keyboard.
 */
package hk.calberio.kdg.vod.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONObject;

public class ReplyDialog extends Dialog {

    private Activity activity;
    private ImageView headImg;
    private EditText barEdit;
    private TextView sendTv;
    private LinearLayout replyLayout;

    private ReplyListener listener;

    public ReplyDialog(Activity context) {
        super(context, R.style.ReplyDialogStyle);
        this.activity = context;
        initView();
    }

    private void initView() {
        setContentView(R.layout.layout_bar_reply_dialog);
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.AnimBottomNone);

        headImg = findViewById(R.id.head_img);
        barEdit = findViewById(R.id.bar_edit);
        sendTv = findViewById(R.id.send_tv);
        replyLayout = findViewById(R.id.reply_layout);

        replyLayout.setBackground(ShapeDrawables.createStrokedDrawable(activity, 50, Color.parseColor("#ffffff"), Color.parseColor("#6f90a2"), DensityUtils.dipToPx(activity, 1)));
        // 加载头像
        JSONObject user;
        // For user type 3 the avatar comes from the "user" object inside the session info;
        // otherwise it comes from the current user. If neither yields an object, the avatar stays
        // as the layout default.
        if (UserSession.getInstance(activity).getUserType() == 3) {
            JSONObject info = UserSession.getInstance(activity).getInfo();
            user = info == null ? null : info.optJSONObject("user");
        } else {
            user = UserSession.getInstance(activity).getCurrentUser();
        }
        if (null != user) {
            ImageLoaderHelper.displayByType(user.optString("head_img"), headImg, 3);
        }

        barEdit.setFocusable(true);
        barEdit.setFocusableInTouchMode(true);
        barEdit.requestFocus();

        // The keyboard request is posted 300 ms later because showSoftInput only takes effect once
        // the focused field is in a visible window, and construction happens before show().
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(barEdit, 0);
            }
        }, 300);

        barEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back dismisses the dialog, and returning false lets the event continue to other
                // handlers.
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    ReplyDialog.this.dismiss();
                }
                return false;
            }
        });

        barEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, not only when sending, and passes the full current text;
                // setText also triggers it.
                if (null != listener) {
                    listener.onSend(s.toString());
                }
            }
        });
    }

    public String getText() {
        return barEdit.getText().toString();
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden through the activity after the dialog closes, so closing by Back
        // or by code leaves no keyboard up.
        super.dismiss();
        MiscUtils.hideKeyboard(activity);
    }

    public ReplyDialog setText(String str) {
        barEdit.setText(str);
        // TextUtils.isEmpty covers both null and empty strings, so the caret is moved to the end
        // only when there is text to place it after.
        if (!TextUtils.isEmpty(str)) {
            barEdit.setSelection(str.length());
        }
        return this;
    }

    public ReplyDialog setHeadImg(String url) {
        ImageLoaderHelper.displayByType(url, headImg, 3);
        return this;
    }

    public ReplyDialog setHint(String str) {
        barEdit.setHint(str);
        return this;
    }

    /**
     * Sending is handled entirely by the caller's click listener, which can read the field through
     * getText.
     */
    public ReplyDialog setSendListener(View.OnClickListener listener) {
        sendTv.setOnClickListener(listener);
        return this;
    }

    public void setListener(ReplyListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private ReplyDialog(Activity context, int themeResId) {
        super(context, themeResId);
        this.activity = context;
        initView();
    }

    public interface ReplyListener {
        void onSend(String text);
    }


}
