package hk.calberio.kdg.photoview;

import android.annotation.TargetApi;
import android.view.View;

/**
 * Posts actions to run on a {@link View}'s next animation frame.
 */
@TargetApi(16)
public class ViewAnimationUtils {
    /**
     * @see View#postOnAnimation(Runnable)
     */
    public static void postOnAnimation(View view, Runnable action) {
        // Needs API 16, hence the TargetApi annotation.
        view.postOnAnimation(action);
    }
}
