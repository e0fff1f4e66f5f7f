/*
 * An EditText that reroutes backspace from soft keyboards to an optional listener. Its input
 * connection turns a one-character backward delete into a DEL key-down and key-up pair, then sends
 * both through its own sendKeyEvent. When a DelKeyListener is set, the DEL key-down goes to the
 * listener instead of editing the text.
 */
package hk.calberio.kdg.widget.gridpassword;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class ImeDelBugFixedEditText extends EditText {
    private DelKeyListener delKeyListener;

    public ImeDelBugFixedEditText(Context context) {
        super(context);
    }

    public ImeDelBugFixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeDelBugFixedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Every input connection the IME receives is wrapped, so deletes coming from the keyboard
        // pass through DelKeyInputConnection. Passing true lets the wrapper's target be replaced
        // later.
        return new DelKeyInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    public void setDelKeyEventListener(DelKeyListener delKeyListener) {
        this.delKeyListener = delKeyListener;
    }

    public interface DelKeyListener {
        void onDelKey();
    }

    // 自定义 InputConnection
    private class DelKeyInputConnection extends InputConnectionWrapper {

        public DelKeyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Only a delete of exactly one character before the cursor is converted. The result is
            // true only when both the key-down and the key-up are accepted.
            if (beforeLength == 1 && afterLength == 0) {
                // 等效按下软键盘del键
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // With a listener set, the DEL key-down is consumed here and never reaches the wrapped
            // connection. The key-up and all other keys pass through unchanged.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                // 删除按键的响应
                if (delKeyListener != null) {
                    delKeyListener.onDelKey();
                    return true;
                }
            }
            return super.sendKeyEvent(event);
        }
    }
}
