/*
 * Handles the buttons of a confirmation dialog. btn_left logs a confirm click and calls the
 * bridge's removeFavouriteProvide with the URL and promise, leaving that call to settle the
 * promise. Any other view logs a cancel click and rejects with error "cancel".
 */
package app.miniapp.favourite;

import android.view.View;

import com.solvetra.jsview.JsPromise;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.util.BiLog;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.JsViewRuntimeBridge;
import com.pelravo.js_view_app.view.FavouriteDialog;

import java.util.HashMap;

public class FavouriteDialogClickListener implements View.OnClickListener {
    public final JsViewRuntimeBridge bridge;
    public final String url;
    public final JsPromise promise;
    public final HashMap resultMap;
    public final FavouriteDialog dialog;

    public FavouriteDialogClickListener(JsViewRuntimeBridge bridge, FavouriteDialog dlg, String url, JsPromise promise, HashMap resultMap) {
        this.bridge = bridge;
        this.dialog = dlg;
        this.url = url;
        this.promise = promise;
        this.resultMap = resultMap;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left) {
            // Confirm is tagged "0" and cancel "1", the same scheme the add prompt uses.
            BiLog.pageClick(this.bridge.mContext, v, "popup", "确定取消收藏吗？", "确定", "0", (System.currentTimeMillis() - this.dialog.getShowTime()) / 1000);
            bridge.removeFavouriteProvide(url, promise);
            // dismiss() rather than cancel() keeps any OnCancelListener on the dialog from firing
            // and rejecting again.
            dialog.dismiss();
            return;
        }
        BiLog.pageClick(this.bridge.mContext, v, "popup", "确定取消收藏吗？", "取消", "1", (System.currentTimeMillis() - this.dialog.getShowTime()) / 1000);
        resultMap.put("code", "fail");
        resultMap.put("error", "cancel");
        promise.reject(Common.toJSON(resultMap));
        dialog.dismiss();
    }
}
