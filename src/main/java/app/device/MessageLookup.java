package app.device;

import android.content.Context;

/**
 * Looks up the text of a payment result code among the app's strings (tapngo_&lt;code&gt;); unknown
 * codes get the text of SS999.
 */
public class MessageLookup {
    public static String getMessage(String code, Context context) {
        int id = context.getResources().getIdentifier("tapngo_" + code, "string", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier("tapngo_SS999", "string", context.getPackageName());
        }
        return id == 0 ? code : context.getString(id);
    }
}
