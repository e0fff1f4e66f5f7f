/*
 * Formats an EditText's text into space-separated blocks while the user types. beforeTextChanged
 * records the old length and empties the shared buffer. onTextChanged copies the new text into it
 * and raises the formatting flag when the length changed and is over three characters.
 * afterTextChanged then strips every space, reinserts spaces at fixed positions, writes the text
 * back and places the cursor. The callbacks rely on running in that order, because they share the
 * buffer and the flag.
 */
package hk.calberio.kdg.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A TextWatcher that groups the text into blocks separated by spaces.
 */
public class CardNumberWatcher implements TextWatcher {

    /** upper limit for the cursor position after formatting */
    private int maxLength;

    /**
     * Default cursor cap used by attach; attachWithLimit passes its own.
     */
    private static final int MAX_LENGTH = 26;

    /**
     * starting length of the sequence of chars 'beforeTextChanged' is called on
     */
    private int lastLength = 0;

    /** is formatting necessary or not */
    private boolean formatting;

    /**
     * editTextwidget for which this watcher is formatting text for
     */
    private EditText editText;

    /**
     * Copy of the current text, spaces included, kept from onTextChanged until afterTextChanged
     * rebuilds it.
     */
    private StringBuffer digits;

    public CardNumberWatcher(EditText text, int maxLength) {
        lastLength = 0;
        formatting = false;
        digits = new StringBuffer();
        editText = text;
        this.maxLength = maxLength;
        // The watcher registers itself, so attach can discard the new object and it keeps working.
        editText.addTextChangedListener(this);
    }

    public static void attach(EditText editText) {
        new CardNumberWatcher(editText, MAX_LENGTH);
    }

    public static void attachWithLimit(EditText editText, int maxLength) {
        new CardNumberWatcher(editText, maxLength);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            int selectionEndPos = editText.getSelectionEnd();

            int oldSpacesBefore = 0;
            for (int pos = 0; pos < selectionEndPos && pos < digits.length(); pos++) {
                if (digits.charAt(pos) == ' ')
                    oldSpacesBefore++;
            }
            // Count of non-space characters ahead of the cursor, which is what the cursor must
            // still follow after the spaces move.
            int digitsBefore = selectionEndPos - oldSpacesBefore;

            for (int pos = 0; pos < digits.length();) {
                if (digits.charAt(pos) == ' ')
                    digits.deleteCharAt(pos);
                else
                    pos++;
            }

            int newSpaceCount = 0;
            for (int pos = 0; pos < digits.length(); pos++) {
                // Positions index the growing string, so each insertion yields four digits, then a
                // space. Typing 12345 with the cursor at 5 gives "1234 5", newSpaceCount 1 and a
                // cursor of 6.
                if (pos == 4 || pos == 9 || pos == 14 || pos ==19 || pos == 24) {
                    digits.insert(pos, ' ');
                    // pos - newSpaceCount is the number of digits ahead of this space, so only
                    // spaces that land before the cursor shift it.
                    if (pos - newSpaceCount < digitsBefore)
                        newSpaceCount++;
                }
            }

            if (newSpaceCount > oldSpacesBefore)
                selectionEndPos += (newSpaceCount - oldSpacesBefore);

            char[] inputChars = new char[digits.length()];
            digits.getChars(0, digits.length(), inputChars, 0);

            String result = digits.toString();

            if (selectionEndPos > result.length())
                selectionEndPos = result.length();
            else if (selectionEndPos < 0)
                selectionEndPos = 0;

            // setText re-enters the callbacks while the flag is still true. onTextChanged then
            // clears it, so the nested afterTextChanged does nothing and no loop forms.
            editText.setText(result);
            Editable spannable = editText.getText();
            // The cursor is also capped at maxLength, so it never goes past that position even
            // when the text is longer.
            Selection.setSelection(
                    spannable,
                    selectionEndPos >= maxLength ? maxLength : selectionEndPos
            );
            formatting = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        lastLength = s.length();

        if (digits.length() > 0)
            digits.delete(0, digits.length());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        int newLength = s.length();
        digits.append(s.toString());

        // A change that keeps the same length, or leaves three characters or fewer, is left
        // unformatted.
        if (newLength != lastLength && newLength > 3 && !formatting) {
            formatting = true;
        }
        else
            formatting = false;

    }

}
