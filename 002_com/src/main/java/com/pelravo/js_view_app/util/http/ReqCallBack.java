/*
 * Outcome callback: onSuccess receives the result, and onFail receives the exception.
 */
package com.pelravo.js_view_app.util.http;

public interface ReqCallBack<T> {

    void onSuccess(T result);

    void onFail(Exception e);
}
