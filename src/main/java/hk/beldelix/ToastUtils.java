/*
 * Shows toasts through the application instance, so callers need no Context: plain text toasts
 * whose duration depends on length, and a custom-layout toast for new messages.
 */
package hk.beldelix;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;

public class ToastUtils {
    
    public static void showToast(@StringRes int resId) {
        String message = CalberioApp.getInstance().getString(resId);
        showToastMessage(message);
    }
    
    public static void showToastMessage(CharSequence text) {
        if (text == null) return;
        
        // Text under 10 characters shows briefly, longer text stays longer: "Saved" (5) uses
        // LENGTH_SHORT, "Payment completed" (17) uses LENGTH_LONG.
        if (text .length() < 10) {
            Toast.makeText(CalberioApp.getInstance(), text, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(CalberioApp.getInstance(), text, Toast.LENGTH_LONG).show();
        }
    }
    
    public static void showNewMsgToast() {
        // Inflated with no parent because the toast hosts the view; its text comes from the layout
        // unchanged.
        View toastRoot = LayoutInflater.from(CalberioApp.getInstance()).inflate(R.layout.layout_new_msg_toast, null);
        TextView tv = toastRoot.findViewById(R.id.toast_tv);
        
        Toast toast = new Toast(CalberioApp.getInstance());
        // Pinned to the top, stretched across the width and offset 30 pixels down.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 30);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastRoot);
        toast.show();
    }
}
