/*
 * A full-width input dialog pinned to the bottom of the screen, holding a text field and a send
 * view. The constructor inflates the layout, gives the field focus and, 300 ms later, asks the
 * input method service to show the soft keyboard for it. Each text change is forwarded as the
 * whole current string to the optional TextInputListener. The caller wires the send view's click
 * with setSendClickListener and reads the field with getText.
 */
package hk.calberio.kdg.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import hk.calberio.kdg.R;

public class CalSendPushDialog extends Dialog {
    private Activity activity;
    private EditText input;
    private TextView sendView;
    /**
     * Null until setTextListener is called, and checked before each use, so text changes before
     * then are simply not reported.
     */
    private TextInputListener listener;

    public CalSendPushDialog(Activity activity) {
        super(activity, R.style.ReplyDialogStyle);
        this.activity = activity;
        initDialog();
    }

    private void initDialog() {
        setContentView(R.layout.layout_cal_send_push_dialog);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.AnimBottomNone);
        input = findViewById(R.id.bar_edit);
        sendView = findViewById(R.id.send_tv);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        // The no-argument Handler is bound to the constructing thread's Looper, so the keyboard
        // request runs on that thread after the delay, once the field has already requested focus
        // above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(input, 0);
            }
        }, 300);
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // The key action is not checked, so this runs for both the down and the up event
                // of one Back press; returning false leaves the event for normal handling as well.
                if (i == KeyEvent.KEYCODE_BACK) {
                    CalSendPushDialog.this.dismiss();
                }
                return false;
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener is read on every change rather than captured at construction, so it
                // can be set after the dialog is built; deletions fire it too, each time with the
                // full text.
                if (listener != null) {
                    listener.onTextInput(s.toString());
                }
            }
        });
    }

    public String getText() {
        return input.getText().toString();
    }

    /**
     * Replaces any earlier click listener on the send view and returns this dialog so calls can be
     * chained.
     */
    public CalSendPushDialog setSendClickListener(View.OnClickListener listener) {
        sendView.setOnClickListener(listener);
        return this;
    }

    public void setTextListener(TextInputListener listener) {
        this.listener = listener;
    }

    public interface TextInputListener {
        void onTextInput(String text);
    }
}
