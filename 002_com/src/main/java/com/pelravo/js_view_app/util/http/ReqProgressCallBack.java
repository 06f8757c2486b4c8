package com.pelravo.js_view_app.util.http;

/**
 * Adds progress reporting, with current and total counts, for downloads.
 */
public interface ReqProgressCallBack<T> extends ReqCallBack<T> {

    void onProgress(long current, long total);
}
