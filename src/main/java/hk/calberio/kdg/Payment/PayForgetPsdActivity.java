/*
 * Inflates the payment-password reset layout as the whole screen, adding nothing beyond what the
 * base activity sets up.
 */
package hk.calberio.kdg.Payment;

import android.os.Bundle;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;

public class PayForgetPsdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_forget_psd);
    }
}
