/*
 * Shows any text as a run of one mask character. getTransformation wraps the source in a view that
 * keeps the source's length but returns the first character of the constructor's string at every
 * position.
 */
package hk.calberio.kdg.widget.gridpassword;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class PasswordMaskTransformation extends PasswordTransformationMethod {

    String password;

    /**
     * pass must hold at least one character, because charAt(0) is read each time a masked position
     * is drawn.
     */
    public PasswordMaskTransformation(String pass) {
        this.password = pass;
    }


    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new MaskedCharSequence(source);
    }

    private class MaskedCharSequence implements CharSequence {

        private CharSequence source;

        public MaskedCharSequence(CharSequence source) {
            this.source = source;
        }

        @Override
        public char charAt(int index) {
            // Every position shows the first character of the mask string
            return password.charAt(0);
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Slices stay masked because they wrap the sliced source instead of returning it
            // directly.
            return new MaskedCharSequence(source.subSequence(start, end));
        }
    }
}
