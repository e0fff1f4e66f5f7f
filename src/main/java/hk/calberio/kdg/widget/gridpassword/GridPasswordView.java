// WIP: compiles once hk/calberio/kdg/widget/gridpassword/PasswordController.java is taken off the left-out list (it needs this class).
package hk.calberio.kdg.widget.gridpassword;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of six cells for a payment password. Typing goes through a hidden edit box into the
 * cells, masked with dots unless made visible; the delete key removes the last character. The
 * listener hears every change and, once all cells are filled, the finished password.
 */
public class GridPasswordView extends FrameLayout implements PasswordController {

    public interface OnPasswordChangedListener {
        void onTextChanged(String psw);

        void onInputFinish(String psw);
    }

    /**
     * Fixed cell count. append caps the password at this many characters, and changed fires
     * onInputFinish when the length reaches it.
     */
    private static final int LENGTH = 6;
    private final TextView[] cells = new TextView[LENGTH];
    /**
     * The only view that takes keyboard input. Its text is emptied after each change, so it never
     * holds the password itself.
     */
    private final ImeDelBugFixedEditText input;
    /**
     * The password lives here; the cells only mirror it in changed, one character per cell.
     */
    private final StringBuilder password = new StringBuilder();
    private OnPasswordChangedListener listener;
    private boolean visible;

    public GridPasswordView(Context context) {
        this(context, null);
    }

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new ImeDelBugFixedEditText(context);
        input.setId(android.R.id.input);
        // Alpha 0 hides the edit box but keeps it focusable and fed by the keyboard. Because it is
        // added before the row, it sits under the cells.
        input.setAlpha(0);
        input.setCursorVisible(false);
        input.setBackground(null);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout row = new LinearLayout(context);
        // One dp gap: the grey row background shows through the row padding and the left margins
        // as grid lines between the white cells.
        int gap = DensityUtils.dpToPx(context, 1);
        row.setBackgroundColor(Color.parseColor("#CCCCCC"));
        row.setPadding(gap, gap, gap, gap);
        for (int i = 0; i < LENGTH; i++) {
            cells[i] = new TextView(context);
            cells[i].setGravity(Gravity.CENTER);
            cells[i].setTextSize(20);
            cells[i].setTextColor(Color.BLACK);
            cells[i].setBackgroundColor(Color.WHITE);
            // Width 0 with weight 1 gives the six cells equal widths across the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            // The first cell has no left margin, since the row padding already borders it.
            if (i > 0) lp.leftMargin = gap;
            row.addView(cells[i], lp);
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The row covers the edit box, so taps land here and are turned into focus plus the soft
        // keyboard.
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard();
            }
        });
        setPasswordType(PasswordType.NUMBER);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text below fires this watcher again with an empty text; this check
                // ends that second call.
                if (s.length() == 0) return;
                String typed = s.toString();
                // Keeping the box empty means each keystroke arrives on its own and a paste
                // arrives whole. The delete key then has nothing to erase here, so deletes are
                // taken from DelKeyListener instead.
                s.clear();
                append(typed);
            }
        });
        input.setDelKeyEventListener(new ImeDelBugFixedEditText.DelKeyListener() {
            @Override
            public void onDelKey() {
                // Delete on an empty password changes nothing and notifies no one.
                if (password.length() == 0) return;
                password.deleteCharAt(password.length() - 1);
                changed();
            }
        });
        setPasswordVisibility(false);
    }

    private void append(String typed) {
        // Worked case: with 4 characters held, pasting "1234" gives room 2 and appends "12". With
        // 6 held, the input is dropped without a callback.
        int room = LENGTH - password.length();
        if (room <= 0) return;
        password.append(typed, 0, Math.min(room, typed.length()));
        changed();
    }

    private void changed() {
        // Cells are refreshed before the listener runs, so the listener sees the grid already
        // updated.
        for (int i = 0; i < LENGTH; i++) {
            cells[i].setText(i < password.length() ? String.valueOf(password.charAt(i)) : "");
        }
        if (listener == null) return;
        String text = password.toString();
        listener.onTextChanged(text);
        // Fires each time the length reaches six, including through setPassword with six or more
        // characters, of which only the first six are kept.
        if (text.length() == LENGTH) listener.onInputFinish(text);
    }

    public void showKeyboard() {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPassword(String text) {
        // Replaces rather than appends: the old password is dropped before the new text is copied
        // in through append, which calls changed.
        password.setLength(0);
        append(text == null ? "" : text);
        if (password.length() == 0) changed();
    }

    @Override
    public void setPasswordVisibility(boolean passwordVisibility) {
        visible = passwordVisibility;
        for (TextView cell : cells) {
            // Each cell gets its own mask transformation; null shows the raw characters.
            cell.setTransformationMethod(visible ? null : new PasswordMaskTransformation("\u25CF"));
        }
    }

    @Override
    public void setPasswordType(PasswordType passwordType) {
        int type;
        switch (passwordType) {
            case TEXT:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case TEXTVISIBLE:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                break;
            case TEXTWEB:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
                break;
            case NUMBER:
            default:
                type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                break;
        }
        // Only the hidden box's input type changes, which picks the keyboard; what reaches the
        // cells is handled the same way for every type.
        input.setInputType(type);
    }

    @Override
    public String getPassWord() {
        return password.toString();
    }

    /**
     * Back to the starting state: empty and masked.
     */
    @Override
    public void reset() {
        // Clearing first notifies the listener with an empty password; then the cells are masked
        // again.
        clear();
        setPasswordVisibility(false);
    }

    @Override
    public void clear() {
        setPassword("");
    }
}
