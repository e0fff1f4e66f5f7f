/*
 * Starts a single payment through the payment SDK and passes the outcome to one registered
 * PaymentCallback. pay picks sandbox or production credentials from AppConfig, loads the payment
 * details into a PaymentManager, then hands it to doPayment. A result reported by the SDK arrives
 * through paymentListener and is forwarded on the activity's UI thread. A PaymentException thrown
 * at start is turned into a result code at once and forwarded on the calling thread. setCallback
 * must be called before pay, because with no callback each result is only logged.
 */
package hk.beldelix;

import android.app.Activity;

import app.callbacks.StringTripleCallback;
import app.exceptions.PaymentException;
import app.model.ValidationResult;
import app.utils.LogUtils;
import com.qualevia.tapngosdk.PaymentManager;
import com.qualevia.tapngosdk.SdkConfig;
import com.qualevia.tapngosdk.TapNGoResult;
import hk.welrolor.AppConfig;

public class PaymentHelper {
    
    /**
     * Handed to the SDK to run the payment and used to post results to the UI thread, so it must
     * stay alive until a result arrives.
     */
    private Activity activity;
    /**
     * Read at delivery time rather than when pay is called, so a callback swapped in while a
     * payment runs receives that payment's result.
     */
    private PaymentCallback callback;
    
    public interface PaymentCallback {
        void onResult(TapNGoResult result);
    }
    
    /**
     * Hidden so that every helper is built with an activity; activity is not null-checked anywhere
     * below.
     */
    private PaymentHelper() {}
    
    public PaymentHelper(Activity activity) {
        this.activity = activity;
    }
    
    public void setCallback(PaymentCallback callback) {
        this.callback = callback;
    }
    
    // Listener for payment result
    private StringTripleCallback paymentListener =
            new StringTripleCallback() {
                @Override
                public void accept(final String rc, final String rd, final String orderNo) {
                    // The listener receives code, description and order number, but TapNGoResult
                    // takes code, order number and description, hence the swapped last two
                    // arguments.
                    final TapNGoResult result =
                            new TapNGoResult(rc, orderNo, rd);
                    
                    // Notify UI thread
                    activity.runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    LogUtils.log("onPaymentFail, result code:" + result.getResultCode());
                                    
                                    if (callback != null) {
                                        callback.onResult(result);
                                    }
                                }
                            });
                }
            };
    
    // Entrance to call Payment Interface
    private void doPayment(PaymentManager paymentMgr) {
        LogUtils.log("doPayment, SandboxMode:" + SdkConfig.isSandboxMode());
        
        try {
            // Results reported by the SDK go to paymentListener; the catch below covers only
            // exceptions thrown by this call.
            paymentMgr.doPayment(activity, paymentListener);
        } catch (PaymentException e) {
            LogUtils.log("TapNGoPaymentActivity, doPayment error:" + e.getMessage());
            TapNGoResult result = null;
            // The exception is classified by its exact message text, so any change in that wording
            // sends the case to the generic SS999. For example, a missing wallet gives SS200,
            // while invalid payment details take a specific code from the exception's status.
            if (e.getMessage().equals("You should payment for TapNGoPayment Object before call doPayment")) {
                result = new TapNGoResult("SS500", activity);
            } else if (e.getMessage().equals("Cannot find Wallet on this device, or the installed Wallet do not support this SDK version")) {
                result = new TapNGoResult("SS200", activity);
            } else if (e.getMessage().equals("PayStatement info not valid")) {
                result = new TapNGoResult(toResultCode(e.status), activity);
            } else {
                result = new TapNGoResult("SS999", activity);
            }
            
            LogUtils.log("onPaymentFail, result code:" + result.getResultCode());
            
            // Unlike the listener path, this result is delivered directly on the thread that
            // called pay.
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }
    
    /**
     * Maps each listed validation failure to its result code; any status not listed, such as a
     * newly added enum value, yields SS999. The codes do not follow declaration order:
     * INVALID_REMARK is SS106 while INVALID_TOTAL_PRICE is SS104.
     */
    private String toResultCode(ValidationResult status) {
        switch (status) {
            case INVALID_APP_ID:
                return "SS100";
            case INVALID_API_KEY:
                return "SS101";
            case INVALID_PUBLIC_KEY:
                return "SS102";
            case INVALID_MERTRADE_NO:
                return "SS103";
            case INVALID_PAYMENT_TYPE:
                return "SS107";
            case INVALID_EXTRA:
                return "SS108";
            case INVALID_REMARK:
                return "SS106";
            case INVALID_TOTAL_PRICE:
                return "SS104";
            case INVALID_CURRENCY:
                return "SS105";
            case INVALID_NOTIFYURL:
                return "SS109";
            default:
                break;
        }
        return "SS999";
    }
    
    /**
     * Make a payment
     */
    public void pay(String storeID, String tradeNo, String amount, String currency, String remark) {
        PaymentManager manager;
        // Either non-production flag switches the SDK into sandbox mode and selects the sandbox
        // app id, API key and public key; otherwise production credentials are used. Sandbox mode
        // is only ever set to true here.
        if (AppConfig.isStagingEnvironment || AppConfig.isAlternateEnvironment) {
            SdkConfig.setSandboxMode(true);
            
            // Initial TapNGoPayment Object for Payment
            manager = new PaymentManager("YOUR_SANDBOX_APP_ID",
                    "YOUR_SANDBOX_API_KEY",
                    "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAj3TugxwuPBgebEkeiWVw5HjJPPDbJDjehpXAdyODT7UMI/vGhttZLx53LxFFPRgC8xBE9oTNoNocbZwnUfi/hDzzqyRzf5cP+g7LOSTQue+1gpaJQ5XtZDh9Ai34SBFbeZBt1yHKbFFieAAO/QT7JknTSwXhJnSZXavh2bhyCoeKuelqQwhgaUPJAusM645STHy7/y9LUx79pr5mQYU97G0kzpQwSuKJbAj0yyO7VHPflP15rNMqR3vhRUDQqiWmUqYG0D5vm1iBs5ArKD1JUHMyJqEcYfcdzkwL+Q3ibk31aNOvvRksvcfUE32Qr61bGPG23rjpCDdfuJADjC3lT8GQzmkNKfMZdPSp+qfaKUD3k/jHvbTI3Dntdu2vw2QbBNfPax6MjL5M+b/hhoLENHZVZvKvuSwuzBGZzrFYaYOj5Z88gDufOP7ajpF7LhWsX+v6HAAY4xibCd1tW8V9CR8Yw/FYlAtX/GLUh6YINHt5s8Nlww4uYxA8PsMrlrmoNI64j5axtwXQwmL3j6LgaB4wQ4fJHsasPEOs3lCz+W7dpkKyFgRgDL/8n5UiBUHr9WcL8ADdo9O8Mhw4734/hK/gtihgi/mNJnsz2c2zXb/ClWXMplq7CF9CImEMRH3Ib5/F/S+xoBcQdgPALB6FWcNxJqmqidcoYsgr9sF9Qh8CAwEAAQ==");
        } else {
            // Initial TapNGoPayment Object for Payment
            manager = new PaymentManager("YOUR_PRODUCTION_APP_ID",
                    "YOUR_PRODUCTION_API_KEY",
                    "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA2I6P3fEAQlwoAODUB7hMR9h/uKmkmh0FHcQvRxV2zLODrnTfJyWciCZJTtdzjHoWJ2Gv2GfL3wyb93gI+7nXPHIHOBUPiBKVgsZsMMjHusXWpW8tihSpP6GEt1bHhV4WEcv1NcuefDUJaGqwwDy1WrOI0Wsl/QJ7j28+oORv8iQ0fhs57QSVJIjEM8EsOrL4JyCLCQduQDpizS24uUB6GZRQtOcpokS45qm3fKzpvuWDKFnyPbqUG6aLjeQQDanlTM7zjb6Z7LCaS64KGNVc1UTiDq+8LJr1VR0Zfu4b37oh2uBd1TlP4/1giwLMjisV55wD7kgPDaUL16SzFxTRwreAIVY0Ol2A70fnMTX/AJquIlhx5RtLZWPAReoqzbbSMSGpvKb1x1LnKMNsBM2WKKY2q9a1+mWjQo3lbJ+UoHxN36QrsSFw1FdtMv5XbpBjhWIiTYMUG/QHJ/PUM6n5/fq01ip1WWMTfb/Q1kGln5kmWetDM7mWN+m8SphzgJS76F+lm1r72uUKpQlIPW6YKRkCwnC/Hgm1lVabKLOJg0P21tG+Rt9GDu9wlU9AUdamK81D4OvVItYuTOGfLCxhjFjiR6zj5IycSllZRFGUHCzkH1RONqK3w9qYxTpAhikIp4L0xrMKiMi5BOPBTqpXLz8Gn7A4lIeZBDJ9LWi46H0CAwEAAQ==");
        }
        
        // Set payment details
        manager.setSinglePayment(storeID, tradeNo, amount, currency, remark);
        
        // Details must already be set on the manager, otherwise doPayment catches the exception
        // that it maps to SS500.
        doPayment(manager);
    }
}
