/*
 * Copies the three known entries out of the map that the Alipay call returned. parseResult must
 * run before the getters, which return null until then, or when a key is absent.
 */
package hk.calberio.kdg.Payment;

import android.text.TextUtils;

import java.util.Map;

/**
 * Result map returned by the Alipay PayTask.payV2 call: resultStatus ("9000" = paid), result and
 * memo.
 */
public class PayResult {
    private final Map<String, String> rawResult;
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
    }

    public void parseResult() {
        if (rawResult == null) {
            return;
        }
        // Other keys are ignored, and a null map leaves all three fields null.
        for (String key : rawResult.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult.get(key);
            } else if (TextUtils.equals(key, "result")) {
                result = rawResult.get(key);
            } else if (TextUtils.equals(key, "memo")) {
                memo = rawResult.get(key);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
