package hk.calberio.kdg.Payment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.beldelix.ToastUtils;

/**
 * Hands the HKICL FPS payment link ("url") to the banking app that opens it and passes that app's
 * answer back to PaymentActivity (request 104): RESULT_OK only when the banking app returns
 * RESULT_OK, RESULT_CANCELED otherwise.
 */
public class HkiclEntryActivity extends BaseActivity {
    private static final int REQUEST_BANK_APP = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        if (savedInstanceState != null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), REQUEST_BANK_APP);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToastMessage(getString(R.string.payment_no_bank_app));
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BANK_APP) {
            setResult(resultCode == RESULT_OK ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
