package hk.welrolor;

import android.content.Context;

/**
 * The session under the name many screens use: UserSession.getInstance creates this class, so both
 * names give the same single object, with the same state and the same request builders.
 */
public class TaskParams extends UserSession {

    TaskParams(Context context) {
        super(context);
    }

    public static TaskParams getInstance(Context context) {
        return (TaskParams) UserSession.getInstance(context);
    }
}
