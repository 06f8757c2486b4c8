/*
 * Second stage of the silent add: validates the info fetched for the parent's URL and passes it to
 * the bridge's addFavouriteSilent, which then settles the promise. Unlike FavouriteAddCallback
 * there is no system-app branch and no allow-list comparison; only a non-empty app name and at
 * least one signature are required.
 */
package app.miniapp.favourite;

import android.text.TextUtils;

import app.util.text.builder.ErrorLogger;

import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.util.Common;

public class FavouriteSilentCallback implements Common.CommonResultCallback {
    public final FavouriteSilentRequestCallback parent;

    public FavouriteSilentCallback(FavouriteSilentRequestCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onFail(int code) {
        ErrorLogger.appendAndLog(ErrorLogger.startBuilder("Add minapp favourite faild, no signkey, url:"), this.parent.url, "JsViewRuntimeBridge");
        this.parent.resultMap.put("code", "fail");
        this.parent.resultMap.put("error", "get_signkey_fail");
        this.parent.promise.reject(Common.toJSON(this.parent.resultMap));
    }

    @Override
    public void onSuccess(Object result) {
        MiniAppInfo info = (MiniAppInfo) result;
        // Example: name "x" with an empty signature list is logged and rejected; name "x" with one
        // signature goes straight to the bridge.
        if (TextUtils.isEmpty(info.getAppName()) || info.getAppSignature() == null || info.getAppSignature().isEmpty()) {
            ErrorLogger.appendAndLog(ErrorLogger.startBuilder("Add minapp favourite faild, check info failed, url:"), this.parent.url, "JsViewRuntimeBridge");
            this.parent.resultMap.put("code", "fail");
            this.parent.resultMap.put("error", "get_signkey_fail");
            this.parent.promise.reject(Common.toJSON(this.parent.resultMap));
            return;
        }
        parent.bridge.addFavouriteSilent(parent.url, info, parent.promise);
    }
}
