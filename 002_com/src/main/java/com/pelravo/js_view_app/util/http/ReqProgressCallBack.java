package com.pelravo.js_view_app.util.http;

/**
 * Adds progress reporting, with total and current counts, for downloads.
 */
public interface ReqProgressCallBack<T> extends ReqCallBack<T> {

    void onProgress(long total, long current);
}
