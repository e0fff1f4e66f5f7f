/*
 * Exposes the status strings "failed", "canceled" and "chargeable" as shared constants.
 */
package hk.calberio.kdg.Payment;

import hk.calberio.kdg.BaseActivity;

public class PaymentCheckPayActivity extends BaseActivity {
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_CANCELED = "canceled";
    public static final String STATUS_CHARGEABLE = "chargeable";
}
