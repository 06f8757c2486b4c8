/*
 * Rejects the promise with error "cancel" when the add prompt is cancelled instead of answered by
 * a button. It then logs a page-quit event under the same title string that
 * FavouriteConfirmClickListener uses for its clicks.
 */
package app.miniapp.favourite;

import android.content.DialogInterface;

import com.solvetra.jsview.JsPromise;
import com.pelravo.js_view_app.util.BiLog;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.JsViewRuntimeBridge;
import com.pelravo.js_view_app.view.FavouriteDialog;

import java.util.HashMap;

public class FavouriteDialogCancelListener implements DialogInterface.OnCancelListener {
    public final FavouriteDialog dialog;
    public final JsViewRuntimeBridge bridge;
    public final JsPromise promise;
    public final HashMap resultMap;

    public FavouriteDialogCancelListener(JsViewRuntimeBridge bridge, HashMap map, JsPromise promise, FavouriteDialog dialog) {
        this.bridge = bridge;
        this.resultMap = map;
        this.promise = promise;
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dlg) {
        this.resultMap.put("code", "fail");
        this.resultMap.put("error", "cancel");
        this.promise.reject(Common.toJSON(this.resultMap));
        // Elapsed seconds truncate toward zero; a dialog cancelled 900 ms after showing logs 0.
        BiLog.pageQuit(this.bridge.mContext, "popup", "收藏提示", (System.currentTimeMillis() - this.dialog.getShowTime()) / 1000);
    }
}
