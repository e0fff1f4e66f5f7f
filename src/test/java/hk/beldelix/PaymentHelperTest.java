/*
 * Checks that PaymentHelper reports a failed result through its callback when the wallet app is
 * not installed on the Robolectric device.
 */
package hk.beldelix;

import android.app.Activity;

import com.qualevia.tapngosdk.TapNGoResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PaymentHelperTest {
    /** Job 12: without the Tap &amp; Go wallet a payment ends unpaid with SS200 and its message. */
    @Test
    public void paymentWithoutWalletIsUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapNGoResult[] result = new TapNGoResult[1];
        PaymentHelper helper = new PaymentHelper(activity);
        // The callback stores the result in a one-element array because a lambda can only capture
        // effectively final locals; if no callback fires, result[0] stays null and the asserts
        // below throw.
        helper.setCallback(r -> result[0] = r);
        helper.pay("ORDER-1", "10.00", "HKD", "remark", null);
        assertEquals("SS200", result[0].getResultCode());
        assertEquals("Tap & Go wallet is not installed", result[0].getMessage());
    }
}
