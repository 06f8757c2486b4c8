/*
 * Second stage of updating an existing favourite: takes the mini app info fetched for the parent's
 * URL, checks it against the stored favourite entry and the host's allowed signatures, then
 * rewrites that entry through the app's shared-data content provider. Each failed check puts its
 * own error (get_signkey_fail, not_found or signkey_confliction) in the parent's result map and
 * rejects the parent's promise. Only a completed update resolves it with code success, and the
 * stored entry's timestamp is carried into the rewrite.
 */
package app.miniapp.favourite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.util.text.builder.ErrorLogger;

import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.util.Common;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteUpdateCallback implements Common.CommonResultCallback {
    public final FavouriteParamsCallback parent;

    public FavouriteUpdateCallback(FavouriteParamsCallback parent) {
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
        if (TextUtils.isEmpty(info.getAppName()) || info.getAppSignature() == null || info.getAppSignature().isEmpty()) {
            ErrorLogger.appendAndLog(ErrorLogger.startBuilder("Add minapp favourite faild, check info failed, url:"), this.parent.url, "JsViewRuntimeBridge");
            this.parent.resultMap.put("code", "fail");
            this.parent.resultMap.put("error", "get_signkey_fail");
            this.parent.promise.reject(Common.toJSON(this.parent.resultMap));
            return;
        }
        // The stored entry is looked up by app name; null means nothing is stored under that name
        // and ends with not_found.
        String localItem = this.parent.bridge.getFavouriteProvide(info.getAppName());
        if (localItem == null) {
            this.parent.resultMap.put("code", "fail");
            this.parent.resultMap.put("error", "not_found");
            this.parent.promise.reject(Common.toJSON(this.parent.resultMap));
            return;
        }
        JSONObject localObj = Common.parseObject(localItem);
        // If the stored entry has no signKey this is null, and it is treated as a conflict below.
        String signKeyLocal = localObj.optString("signKey", (String) null);
        // Stored and fetched keys must be equal: stored "k1" with fetched first signature "k1"
        // continues, "k1" against "k2" is a conflict.
        String signKey = info.getAppSignature().get(0);
        if (signKeyLocal == null || !signKeyLocal.equals(signKey)) {
            Log.d("JsViewRuntimeBridge", "getFavourite signKey not valid, signKey:" + signKey + ", signKeyLocal:" + signKeyLocal);
            this.parent.resultMap.put("code", "fail");
            this.parent.resultMap.put("error", "signkey_confliction");
            this.parent.promise.reject(Common.toJSON(this.parent.resultMap));
            return;
        }
        // Non-system mini apps must also list the fetched key among their allowed signatures; a
        // null or empty list rejects.
        if (!this.parent.bridge.mJsViewItem.isSystemTvMiniAPP()) {
            ArrayList<String> allowedVals = parent.bridge.mJsViewItem.getMiniAppSignature();
            boolean isPermited = false;
            if (allowedVals != null && allowedVals.size() > 0) {
                int i = 0;
                while (true) {
                    if (i >= allowedVals.size()) {
                        break;
                    } else if (((String) allowedVals.get(i)).equals(signKey)) {
                        isPermited = true;
                        break;
                    } else {
                        i++;
                    }
                }
            } else {
                isPermited = false;
            }
            if (!isPermited) {
                this.parent.resultMap.put("code", "fail");
                this.parent.resultMap.put("error", "get_signkey_fail");
                this.parent.promise.reject(Common.toJSON(this.parent.resultMap));
                return;
            }
        }
        String packageName = this.parent.bridge.mContext.getPackageName();
        // The provider authority is built from this app's own package name.
        String uri = "content://" + packageName + ".sp.SharedDataProvider/sp";
        ContentResolver cr = this.parent.bridge.mContext.getContentResolver();
        // Slashes in the app name become dots so it stays one path segment: name "a/b" in package
        // "com.x" gives .../sp/favourite/insert/a.b/com.x.
        Uri addUri = Uri.parse(uri + "/favourite/insert/" + info.getAppName().replace("/", ".") + "/" + packageName);
        ContentValues values = new ContentValues();
        JSONObject value = new JSONObject();
        try {
            value.put("URL", this.parent.url);
            // Android's JSONObject.put removes the key when the value is null, so missing title,
            // icon or version fields are absent from the stored JSON.
            value.put("title", info.getAppTitle());
            value.put("icon", info.getAppIcon());
            value.put("rectIcon", info.getAppRectIcon());
            value.put("version", info.getAppVersion());
            value.put("signKey", signKey);
            value.put("appName", info.getAppName());
            // optLong yields 0 when the stored entry has no timestamp, so that case writes 0.
            value.put("timestamp", localObj.optLong("timestamp"));
        } catch (JSONException e) {
            // On a JSON error the value keeps the fields put before the failure and is still
            // written.
            e.printStackTrace();
        }
        values.put("value", value.toString());
        Log.d("JsViewRuntimeBridge", "addFavouriteToProvide: " + values.toString());
        // The row count returned by update is not consulted; the promise resolves with success as
        // soon as update returns.
        cr.update(addUri, values, (String) null, (String[]) null);
        this.parent.resultMap.put("code", "success");
        this.parent.resultMap.put("error", "");
        this.parent.promise.resolve(Common.toJSON(this.parent.resultMap));
    }
}
