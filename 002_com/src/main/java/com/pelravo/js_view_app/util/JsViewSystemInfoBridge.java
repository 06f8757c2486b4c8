package com.pelravo.js_view_app.util;

import android.content.Context;
import android.util.Log;

import com.solvetra.jsview.DeviceInfoInterface;
import com.solvetra.jsview.JsView;

/**
 * The system-info bridge of a mini app: the device ids and MACs of DeviceInfoInterface.
 */
public class JsViewSystemInfoBridge extends DeviceInfoInterface {
    public static final String TAG = "JsViewSystemInfoBridge";

    public JsViewSystemInfoBridge(Context context) {
        super(context);
    }

    /**
     * With a null jsView nothing is exposed and null is returned; otherwise the page's JS sees the
     * bridge as jJsvSystemInfoBridge.
     */
    public static JsViewSystemInfoBridge enableBridge(Context context, JsView jsView) {
        if (jsView == null) {
            Log.e(TAG, "Error: invalid jsview");
            return null;
        }
        JsViewSystemInfoBridge bridge = new JsViewSystemInfoBridge(context);
        jsView.addJavascriptInterface(bridge, "jJsvSystemInfoBridge");
        return bridge;
    }
}
