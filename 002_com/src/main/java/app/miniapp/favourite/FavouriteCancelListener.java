/*
 * Rejects the promise with error "cancel" when the dialog this listener is attached to is
 * cancelled (back key, outside touch or cancel()), then records a page-quit analytics event under
 * the same title string that FavouriteDialogClickListener logs.
 */
package app.miniapp.favourite;

import android.content.DialogInterface;

import com.solvetra.jsview.JsPromise;
import com.pelravo.js_view_app.util.BiLog;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.JsViewRuntimeBridge;
import com.pelravo.js_view_app.view.FavouriteDialog;

import java.util.HashMap;

public class FavouriteCancelListener implements DialogInterface.OnCancelListener {
    public final FavouriteDialog dialog;
    public final JsViewRuntimeBridge bridge;
    public final JsPromise promise;
    public final HashMap resultMap;

    public FavouriteCancelListener(JsViewRuntimeBridge bridge, HashMap map, JsPromise promise, FavouriteDialog dialog) {
        this.bridge = bridge;
        this.resultMap = map;
        this.promise = promise;
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The map is shared with the caller, so these puts overwrite any earlier code and error.
        this.resultMap.put("code", "fail");
        this.resultMap.put("error", "cancel");
        this.promise.reject(Common.toJSON(this.resultMap));
        // Seconds shown use integer division: a dialog shown for 2500 ms logs 2.
        BiLog.pageQuit(this.bridge.mContext, "popup", "确定取消收藏吗？", (System.currentTimeMillis() - this.dialog.getShowTime()) / 1000);
    }
}
