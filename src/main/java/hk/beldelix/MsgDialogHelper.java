/*
 * Wraps MsgDialog so callers can show a message with optional confirm and cancel callbacks in one
 * call. Any exception while building or showing is printed and no dialog appears.
 */
package hk.beldelix;

import android.content.Context;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog.CancelCallback;
import hk.calberio.kdg.widget.dialog.MsgDialog.ConfirmCallback;

public class MsgDialogHelper {

    /**
     * Same as showMsgDialog except that the confirm button text is set to R.string.argee before
     * showing.
     */
    public static void showConfirmDialog(Context context, String msg, ConfirmCallback listener, CancelCallback cancelCallback) {
        try {
            MsgDialog msgDialog = new MsgDialog(context, null, null, msg);

            // A null callback is simply not set on the dialog.
            if (null != listener) {
                msgDialog.setConfirmListener(listener);
            }

            if (null != cancelCallback) {
                msgDialog.setCancelListener(cancelCallback);
            }
            msgDialog.setConfirmText(context.getString(R.string.argee));
            msgDialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the confirm text as MsgDialog itself sets it.
     */
    public static void showMsgDialog(Context context, String textMsg, ConfirmCallback listener, CancelCallback cancelCallback) {
        try {
            MsgDialog msgDialog = new MsgDialog(context, null, null, textMsg);

            if (null != listener) {
                msgDialog.setConfirmListener(listener);
            }

            if (null != cancelCallback) {
                msgDialog.setCancelListener(cancelCallback);
            }
            msgDialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
