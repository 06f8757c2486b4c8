/*
 * First stage of updating an already favourited mini app. It receives the resolved MiniAppParams
 * and asks the bridge for full mini app info at the params' URL. The FavouriteUpdateCallback it
 * passes along reads this object's bridge, URL, result map and promise. If the params cannot be
 * obtained, it logs the original URL and rejects with get_signkey_fail.
 */
package app.miniapp.favourite;

import app.util.text.builder.ErrorLogger;

import com.solvetra.jsview.JsPromise;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.JsViewRuntimeBridge;

import java.util.HashMap;

public class FavouriteParamsCallback implements Common.CommonResultCallback {
    public final JsViewRuntimeBridge bridge;
    public final String url;
    public final JsPromise promise;
    public final HashMap resultMap;

    public FavouriteParamsCallback(JsViewRuntimeBridge bridge, String url, HashMap res, JsPromise promise) {
        this.bridge = bridge;
        this.url = url;
        this.resultMap = res;
        this.promise = promise;
    }

    @Override
    public void onFail(int code) {
        ErrorLogger.appendAndLog(ErrorLogger.startBuilder("Add minapp favourite faild, url:"), this.url, "JsViewRuntimeBridge");
        this.resultMap.put("code", "fail");
        this.resultMap.put("error", "get_signkey_fail");
        this.promise.reject(Common.toJSON(this.resultMap));
    }

    @Override
    public void onSuccess(Object result) {
        // The cast relies on the bridge reporting MiniAppParams on success; the lookup uses the
        // params' URL, while the URL later stored stays the one the page passed.
        MiniAppParams info = (MiniAppParams) result;
        bridge.GetTvMiniAppInfoByUrl(info.getUrl(), new FavouriteUpdateCallback(this));
    }
}
