/*
 * Exposes BaseSwitchView's on/off state as a checked state. isChecked and setChecked pass straight
 * through to isSwitchOn and setSwitchStatus, and whenever the base class calls onSwitchChanged,
 * the new value goes to the one registered listener.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Switch with a checked state and a listener told of every change.
 */
public class SwitchButton extends BaseSwitchView {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    /**
     * Only one listener is held: setting another replaces it, and setting null silences the
     * callbacks.
     */
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return isSwitchOn();
    }

    public void setChecked(boolean checked) {
        setSwitchStatus(checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSwitchChanged(boolean on) {
        if (listener != null) listener.onCheckedChanged(this, on);
    }
}
