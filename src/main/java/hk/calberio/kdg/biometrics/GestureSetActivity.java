/*
 * Screen where the user sets a gesture unlock pattern by drawing it twice. The first finished
 * pattern is kept in firstGesture and the view is cleared; the second must equal it. On a match a
 * dialog appears, and its confirm button stores the pattern and the gesture type in the VerifyBean
 * through AppState, returns RESULT_OK and closes the screen. On a mismatch the view shows an
 * error, the phone vibrates, a toast appears, and the user starts again from the first drawing.
 */
package hk.calberio.kdg.biometrics;

import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.VerifyBean;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.AppState;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.GestureLockView;

public class GestureSetActivity extends BaseActivity {
    private GestureLockView gestureView;
    private TextView errorView;
    /**
     * Null or empty means the next pattern is the first drawing; it is set back to "" after every
     * second attempt.
     */
    private String firstGesture;
    private TextView tipView;

    private void vibrate(){
        Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
        // A 100 ms pulse; Vibrator.vibrate(long) needs the VIBRATE permission.
        vibrator.vibrate(100l);
    }

    private void initView(){
        ((TextView)findViewById(R.id.toolbar_title)).setText(R.string.verify_title_gesture);
        tipView=(TextView)findViewById(R.id.tip_tv);
        errorView=(TextView)findViewById(R.id.error_tv);
        gestureView = (GestureLockView) findViewById(R.id.gestureView);
        gestureView.setGestureLockListener(new GestureLockView.GestureLockListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCellSelected(int i) {

            }

            @Override
            public void onPatternComplete(final String password) {
                // Clears the error text from any earlier attempt.
                errorView.setText("");
                // TextUtils.isEmpty treats null (before any drawing) and "" (after a reset) alike
                // as the first drawing.
                if (TextUtils.isEmpty(firstGesture)) {
                    firstGesture=password;
                    tipView.setText(R.string.verify_gesture_tips2);
                    gestureView.reset();
                }else {
                    if (firstGesture.equals(password)) {
                        // Cleared before the dialog opens, so the next drawing starts a new pair
                        // even if the dialog is dismissed.
                        firstGesture="";
                        tipView.setText(R.string.verify_gesture_tips1);
                        showMsgDialog(getString(R.string.verify_gesture_tips4), new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {
                                // The bean is saved only when confirm is pressed, using the final
                                // password captured from the matching drawing.
                                VerifyBean bean=new AppState().getCurrentVerifyBean(activityContext);
                                bean.setVerifyType(VerifyBean.TYPE_GESTURE);
                                bean.setGesturePassword(password);
                                new AppState().saveVerifyBean(activityContext,bean);
                                setResult(RESULT_OK);
                                finish();
                            }
                        },null);
                        gestureView.reset();
                    }else {
                        // A mismatch throws away both drawings rather than keeping the first one.
                        gestureView.showError();
                        firstGesture="";
                        vibrate();
                        tipView.setText(R.string.verify_gesture_tips1);
                        ToastUtils.showToastMessage(getString(R.string.verify_gesture_tips3));
                    }
                }
            }

            @Override
            public void onError() {
                // firstGesture is left as it is, so an error does not reset a pair already in
                // progress.
                errorView.setText(R.string.verify_tips5);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_set);
        // Runs after setContentView, because findViewById needs the layout in place.
        initView();
    }
}
