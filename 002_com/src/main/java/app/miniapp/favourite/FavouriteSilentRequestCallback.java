/*
 * First stage of the silent add. It takes the resolved MiniAppParams and looks up full mini app
 * info at their URL, handing a FavouriteSilentCallback that reads this object's bridge, URL,
 * result map and promise. If no params arrive, it logs the URL and rejects with get_signkey_fail.
 */
package app.miniapp.favourite;

import app.util.text.builder.ErrorLogger;

import com.solvetra.jsview.JsPromise;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.JsViewRuntimeBridge;

import java.util.HashMap;

public class FavouriteSilentRequestCallback implements Common.CommonResultCallback {
    public final JsViewRuntimeBridge bridge;
    public final String url;
    public final HashMap resultMap;
    public final JsPromise promise;

    public FavouriteSilentRequestCallback(JsViewRuntimeBridge bridge, String url, HashMap map, JsPromise promise) {
        this.bridge = bridge;
        this.url = url;
        this.resultMap = map;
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
        // The fetched params supply only the lookup URL; the URL given to addFavouriteSilent later
        // is the one stored here.
        MiniAppParams info = (MiniAppParams) result;
        bridge.GetTvMiniAppInfoByUrl(info.getUrl(), new FavouriteSilentCallback(this));
    }
}
