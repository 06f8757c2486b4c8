/*
 * Handles both buttons of the add-favourite prompt dialog. The left button logs a confirm click
 * and passes the URL and info to the bridge's addFavouriteToProvide, which then settles the
 * promise. Any other view logs a cancel click and rejects with error "cancel". Both paths close
 * with dismiss(), which on Android does not fire the dialog's OnCancelListener, so the promise is
 * not rejected a second time there.
 */
package app.miniapp.favourite;

import android.view.View;

import com.solvetra.jsview.JsPromise;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.util.BiLog;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.JsViewRuntimeBridge;
import com.pelravo.js_view_app.view.FavouriteDialog;

import java.util.HashMap;

public class FavouriteConfirmClickListener implements View.OnClickListener {
    public final JsViewRuntimeBridge bridge;
    public final MiniAppInfo info;
    public final String url;
    public final FavouriteDialog dialog;
    public final JsPromise promise;
    public final HashMap resultMap;

    public FavouriteConfirmClickListener(JsViewRuntimeBridge bridge, FavouriteDialog dialog, String url, MiniAppInfo info, JsPromise promise, HashMap map) {
        this.bridge = bridge;
        this.dialog = dialog;
        this.url = url;
        this.info = info;
        this.promise = promise;
        this.resultMap = map;
    }

    @Override
    public void onClick(View v) {
        // Only btn_left is singled out; every other clicked view id takes the cancel path.
        if (v.getId() == R.id.btn_left) {
            // The "0"/"1" argument separates confirm and cancel clicks in the analytics record.
            BiLog.pageClick(bridge.mContext, v, "popup", "收藏提示", "确定", "0", (System.currentTimeMillis() - dialog.getShowTime()) / 1000);
            bridge.addFavouriteToProvide(url, info, promise);
            dialog.dismiss();
            return;
        }
        BiLog.pageClick(bridge.mContext, v, "popup", "收藏提示", "取消", "1", (System.currentTimeMillis() - dialog.getShowTime()) / 1000);
        resultMap.put("code", "fail");
        resultMap.put("error", "cancel");
        promise.reject(Common.toJSON(this.resultMap));
        dialog.dismiss();
    }
}
