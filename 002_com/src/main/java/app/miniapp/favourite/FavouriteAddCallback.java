/*
 * Second stage of adding a mini app to favourites: receives the mini app info fetched for the
 * parent's URL, checks it, and either hands it to the bridge's addFavourite or rejects the
 * parent's promise. All state comes from the FavouriteRequestCallback parent. Its result map gets
 * code and error before each rejection, so every failure reaches the page as the same JSON shape.
 */
package app.miniapp.favourite;

import android.text.TextUtils;

import app.util.text.builder.ErrorLogger;

import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.util.Common;

import java.util.ArrayList;

public class FavouriteAddCallback implements Common.CommonResultCallback {
    /**
     * Supplies the bridge, the URL the page passed (not the URL in the fetched params), the shared
     * result map and the promise.
     */
    public final FavouriteRequestCallback parent;

    public FavouriteAddCallback(FavouriteRequestCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onFail(int code) {
        // The failure code from the bridge is not used; every failure here maps to
        // get_signkey_fail.
        ErrorLogger.appendAndLog(ErrorLogger.startBuilder("Add minapp favourite faild, no signkey, url:"), this.parent.url, "JsViewRuntimeBridge");
        this.parent.resultMap.put("code", "fail");
        this.parent.resultMap.put("error", "get_signkey_fail");
        this.parent.promise.reject(Common.toJSON(this.parent.resultMap));
    }

    @Override
    public void onSuccess(Object result) {
        MiniAppInfo info = (MiniAppInfo) result;
        // Info without a name or without signatures is rejected before any comparison, which
        // guarantees index 0 exists further down.
        if (TextUtils.isEmpty(info.getAppName()) || info.getAppSignature() == null || info.getAppSignature().isEmpty()) {
            ErrorLogger.appendAndLog(ErrorLogger.startBuilder("Add minapp favourite faild, check info failed, url:"), this.parent.url, "JsViewRuntimeBridge");
            this.parent.resultMap.put("code", "fail");
            this.parent.resultMap.put("error", "get_signkey_fail");
            this.parent.promise.reject(Common.toJSON(this.parent.resultMap));
        } else if (this.parent.bridge.mJsViewItem.isSystemTvMiniAPP()) {
            parent.bridge.addFavourite(parent.url, info, parent.promise);
        } else {
            // Only the first signature is compared: with allowed ["a","b"], signatures ["b","c"]
            // match at i=1, while ["c","b"] do not match.
            String signKey = info.getAppSignature().get(0);
            ArrayList<String> allowedVals = parent.bridge.mJsViewItem.getMiniAppSignature();
            boolean isPermited = false;
            if (allowedVals != null && allowedVals.size() > 0) {
                int i = 0;
                while (true) {
                    if (i < allowedVals.size()) {

                        if ((allowedVals.get(i)).equals(signKey)) {
                            isPermited = true;
                            break;
                        } else
                            i++;
                    } else
                        break;
                }
            }
            if (isPermited) {
                parent.bridge.addFavourite(parent.url, info, parent.promise);
            } else {
                // A null or empty allow list leaves isPermited false, so that case also ends here,
                // with no log entry.
                this.parent.resultMap.put("code", "fail");
                this.parent.resultMap.put("error", "get_signkey_fail");
                this.parent.promise.reject(Common.toJSON(this.parent.resultMap));
            }
        }
    }
}
