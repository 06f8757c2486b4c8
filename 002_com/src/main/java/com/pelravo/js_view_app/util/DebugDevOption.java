package com.pelravo.js_view_app.util;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;

import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;

/**
 * Developer options of a page started in debug mode (Intent extra DEBUG=1): while the page's
 * JSViewParent is set, debug mode is on and the MENU key reloads the top mini app.
 */
public class DebugDevOption {
    public static final String TAG = "DebugDevOption";
    /**
     * The static field keeps the parent and its views reachable until it is set back to null.
     */
    public static JSViewParent sJSViewParent;

    public static void setJSViewParent(JSViewParent jsViewParent) {
        sJSViewParent = jsViewParent;
    }

    public static boolean isDebugMode() {
        // Debug mode is on exactly while a parent is set. Passing null turns it off.
        return sJSViewParent != null;
    }

    public static void onKeyEvent(KeyEvent event, Activity activity) {
        // Only the release of MENU acts, so one press reloads once even though both down and up
        // events arrive.
        if (sJSViewParent == null || event.getKeyCode() != KeyEvent.KEYCODE_MENU
                || event.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        JSViewItem item = sJSViewParent.getTopJSView();
        // With no top page, or no mini app in it, nothing happens.
        if (item != null && item.getMiniApp() != null) {
            Log.d(TAG, "reload " + item.getMiniApp().getParams().getUrl() + " of " + activity);
            item.reload(item.getMiniApp().getParams());
        }
    }
}
