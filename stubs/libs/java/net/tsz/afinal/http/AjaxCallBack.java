// Stand-in for afinal's AjaxCallBack: only what SugarTrend calls.
package net.tsz.afinal.http;

/**
 * What FinalHttp tells about one request, always on the main thread: onStart, then onLoading and
 * onSuccess with the response body, or onFailure. Every step does nothing unless overridden.
 */
public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
