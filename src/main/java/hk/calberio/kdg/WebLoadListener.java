/*
 * Package-private callbacks for the start, retry and finish of a web page load.
 */
package hk.calberio.kdg;

interface WebLoadListener {
    void onLoadStart();

    void onRetry();

    void finishLoading();
}
