/*
 * Bridges XMLHttpRequest-style network calls from JavaScript to one URLClient created in
 * onPlatformCreate and cancelled in onPlatformDestroy. sendString turns its body into bytes and
 * delegates to sendBinary. sendBinary builds a URLClient.Request, uppercases the method and sends
 * it with a callback. Each response calls the JS function with status, reason, headers, data and
 * text, synchronously or not according to the async flag. onComplete then issues a cancel action
 * on the same function. send and abort return URLClient's int results unchanged.
 */
package com.solvetra.jsi.JSIExtra;

import android.util.Log;
import android.webkit.JavascriptInterface;

import app.media.URLClient;
import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIUtil;

public class JSIExtraXMLHttpRequest extends JSIExtraAdvance {

    private URLClient request;

    public JSIExtraXMLHttpRequest() {
        request = null;

        Log.d("JSI", JSIUtil.prefix());
    }

    @CalledByReflect
    public static boolean DeclareInMain() { // Query
        return true;
    }

    @JavascriptInterface
    public int abort() {
        Log.d("JSI", JSIUtil.prefix());

        return request.cancel(true);
    }

    // Arguments: none
    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object... argv) {
        Log.d("JSI", JSIUtil.prefix());

        // super is called with no arguments, so the base class logs an empty argument list.
        super.onPlatformCreate();

        request = new URLClient();
    }

    @Override
    @JavascriptInterface
    public void onPlatformDestroy() {
        Log.d("JSI", JSIUtil.prefix());

        request.cancel(false);
        request = null;

        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public int sendBinary(String url, String method, String headers, byte[] data, int timeout,
                          boolean async, int respType, Function callback) {
        Log.d("JSI", JSIUtil.prefix() + "\n"
                        + "url=" + url + "\n"
                        + "method=" + method + "\n"
                        + "headers=" + headers + "\n"
                        + "body(Length)=" + (data != null ? data.length : 0) + "\n"
                        + "timeout=" + timeout + "\n"
                        + "responseType=" + respType + "\n"
                        + "async=" + async
        );

        URLClient.Request req = new URLClient.Request();

        req.url = url;
        // The method is uppercased, so "get" goes out as "GET". A null method throws at this
        // point.
        req.method = method.toUpperCase();
        req.headers = headers;
        req.body = data;
        req.timeout = timeout;
        req.async = async;
        req.binary = respType;

        URLClient.Callback cb = new URLClient.Callback() {
            @Override
            public void onResponse(URLClient.Response resp) {
                // invokeFunction maps async true to AsyncNowaitCallAndRelease and false to
                // SyncCallAndRelease, so the reply follows the mode of the request.
                invokeFunction(async, callback, resp.status, resp.reason, resp.headers, resp.data, resp.text);
            }

            @Override
            public void onComplete() {
                // Sends SyncCancleAndRelease (0x14) with no arguments to the same callback once
                // the request completes.
                callFunction(callback, null, AbstractLayer.Extra.Action.SyncCancleAndRelease);
            }
        };

        return request.send(req, cb);
    }

    @JavascriptInterface
    public int sendString(String url, String method, String headers, String data, int timeout,
                          boolean async, int respType, Function callback) {
        Log.d("JSI", JSIUtil.prefix() + " body=" + data);

        // String.getBytes() uses the platform default charset, which is UTF-8 on Android. A null
        // body throws here before sendBinary runs.
        return sendBinary(url, method, headers, data.getBytes(), timeout, async, respType, callback);
    }
}
