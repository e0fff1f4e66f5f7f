/*
 * Runs fingerprint authentication through static helpers on FingerprintManagerCompat.
 * startFingerprintAuth checks for hardware, a secure keyguard and enrolled fingerprints, in that
 * order. The first check that fails is reported through its callback method and the attempt stops.
 * When all pass, it fires onAuthStart, creates a shared static CancellationSignal and forwards the
 * compat callbacks; cancelAuthentication later cancels that signal. A separate path first requests
 * READ_PHONE_STATE and starts authentication once it is granted.
 */
package hk.calberio.kdg.Payment.finger;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.beldelix.MsgDialogHelper;
import hk.beldelix.ToastUtils;

import java.util.List;

@RequiresApi(api = 16)
public class FingerprintHelper {

    /**
     * 操作状态回调
     */
    public interface FingerprintCallback {
        /**
         * 未检测到锁屏安全设置
         */
        void onKeyguardNotSecure();

        /**
         * 验证异常
         *
         * @param errMsgId  错误码
         * @param errString 提示信息
         */
        void onAuthError(int errMsgId, CharSequence errString);

        /**
         * 验证成功
         */
        void onAuthSucceeded(FingerprintManagerCompat.AuthenticationResult result);

        /**
         * 开始认证
         */
        void onAuthStart();

        /**
         * 验证帮助
         *
         * @param helpMsgId  帮助码
         * @param helpString 帮助信息
         */
        void onAuthHelp(int helpMsgId, CharSequence helpString);

        /**
         * 未录入指纹
         */
        void onNoFingerprintEnrolled();

        /**
         * 硬件不支持
         */
        void onHardwareUnsupported();

        /**
         * 验证失败
         */
        void onAuthFailed();

        /**
         * 停止认证
         */
        void onAuthStop();
    }

    /**
     * Each start replaces this shared signal, so cancelAuthentication reaches only the latest
     * attempt; after cancelling, it is set to null so a second cancel does nothing.
     */
    public static CancellationSignal cancellationSignal;

    /**
     * 开始验证
     */
    public static void authenticate(Context context,
                                    FingerprintCallback callback,
                                    FingerprintManagerCompat.CryptoObject cryptoObject) {
        // Goes straight to the checks and the scan, with no permission request.
        startFingerprintAuth(context, callback, cryptoObject);
    }

    /**
     * 停止验证
     */
    public static void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * 指纹是否可用
     */
    public static boolean isFingerprintAvailable(Context context) {
        // Checks only for hardware, so a true result does not ensure that startFingerprintAuth
        // gets past its keyguard and enrollment checks.
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        // 设备不支持指纹验证
        if (!manager.isHardwareDetected()) {
            return false;
        }
        return true;
    }

    private static void requestPermissionThenAuthenticate(final Context context, final FingerprintCallback callback, final FingerprintManagerCompat.CryptoObject cryptoObject){
        // The context is cast to Activity, so passing any other Context throws ClassCastException.
        XXPermissions.with((Activity)context)
                .permission(Permission.READ_PHONE_STATE)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean all) {
                        startFingerprintAuth(context,callback,cryptoObject);
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        // After the default denial handling, a dialog is shown: confirm opens the
                        // app's permission settings page and cancel only closes it.
                        OnPermissionCallback.super.onDenied(permissions, never);
                        MsgDialogHelper.showMsgDialog(context, context.getString(R.string.permission_tips6), new MsgDialog.ConfirmCallback() {
                            @Override
                            public void onClick() {
                                XXPermissions.startPermissionActivity(context);
                            }
                        }, new MsgDialog.CancelCallback() {
                            @Override
                            public void onClick() {

                            }
                        });
                    }
                });
    }

    /**
     * 开始指纹验证
     */
    private static void startFingerprintAuth(Context context,
                                             final FingerprintCallback callback,
                                             final FingerprintManagerCompat.CryptoObject cryptoObject) {
        final FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);

        // 设备不支持指纹验证
        if (!fingerprintManager.isHardwareDetected()) {
            if (callback != null) {
                callback.onHardwareUnsupported();
            }
            return;
        }

        // 锁屏未设置或设备未锁屏
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a PIN, pattern or password lock, authentication is refused before any scan
        // starts.
        if (!keyguardManager.isKeyguardSecure()) {
            if (callback != null) {
                callback.onKeyguardNotSecure();
            }
            return;
        }

        // 未录入指纹
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            if (callback != null) {
                callback.onNoFingerprintEnrolled();
            }
            return;
        }

        // 开始指纹识别
        if (callback != null) {
            callback.onAuthStart();
        }
        // A fresh signal is made just before each scan; passing 0 flags and a null handler leaves
        // those choices to the compat library.
        cancellationSignal = new CancellationSignal();
        try {
            // An error ends the session, while failed and help events leave the scan running, so
            // the callback may receive several of them before success or an error.
            fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    if (callback != null) {
                        callback.onAuthError(errMsgId, errString);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    if (callback != null) {
                        callback.onAuthFailed();
                    }
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    if (callback != null) {
                        callback.onAuthHelp(helpMsgId, helpString);
                    }
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    if (callback != null) {
                        callback.onAuthSucceeded(result);
                    }
                }
            }, null);
        }catch (Exception e){
            // If authenticate throws, onAuthStart has already fired, so onAuthStop follows and
            // a toast reports the failure.
            if (callback != null) {
                callback.onAuthStop();
            }
            ToastUtils.showToastMessage(e.getMessage());
            e.printStackTrace();
        }
    }
}
