package com.pelravo.js_view_app.util;

import android.app.Activity;

import com.pelravo.js_view_app.JSViewCoreManager;
import com.solvetra.jsview.JsView;

/**
 * Tells a page whether the core it asks for can run in this process: a process holds one loaded
 * core, so another core needs the page's process started anew.
 */
public class JsViewRequestSdkProxy {

    public static boolean needReboot(Activity activity, String coreVersionRange) {
        String loaded = JSViewCoreManager.getInstance().getLastCoreVersion();
        // No reboot when no core is loaded yet or no range is asked for; JsView is asked only when
        // the loaded version string differs.
        return loaded != null && coreVersionRange != null && !loaded.equals(coreVersionRange)
                && !JsView.isVersionLoaded(activity, coreVersionRange);
    }
}
