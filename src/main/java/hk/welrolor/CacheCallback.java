/*
 * Callback contract for cache results: key/value pairs, tip arrays by position code, errors,
 * completion.
 */
package hk.welrolor;

import org.json.JSONArray;

public interface CacheCallback {
    void onPairResult(String key, String value);

    void onArrayResult(JSONArray tipsData, String positionCode);

    void onError(String message);

    void onComplete();
}
