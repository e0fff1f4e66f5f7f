/*
 * Appends a slash to an EditText's text when an edit that adds characters leaves exactly two
 * characters, and puts the cursor after it; the other callbacks do nothing.
 */
package hk.calberio.kdg.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class ExpiryDateWatcher implements TextWatcher {
    private EditText editText;

    public ExpiryDateWatcher(EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(this);
    }
    public static void attach(EditText editText) {
        new ExpiryDateWatcher(editText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int len = s.length();
        // Deletions have count 0, so backspacing over the slash does not add it again. Typing "12"
        // gives len 3, text "12/" and cursor 3; the nested change from setText sees length 3, so
        // len becomes 4 and nothing repeats.
        if (count != 0) {
            len += 1;
            if (len==3){
                if (len < 20) {
                    editText.setText(s + "/");
                    editText.setSelection(len);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
