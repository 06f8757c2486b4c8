/*
 * Wraps one JSViewParent and forwards view-stack operations to it: clearing, counting children,
 * stepping back, and reloading the top item.
 */
package com.pelravo.js_view_app;

import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;

public class JsViewManager {

    public final JSViewParent mJSViewParent;

    public JsViewManager(JSViewParent jsViewParent) {
        this.mJSViewParent = jsViewParent;
    }

    public void clearJsView() {
        mJSViewParent.clearJSView();
    }

    public int getJsViewSize() {
        return mJSViewParent.getChildCount();
    }

    public void goBack() {
        mJSViewParent.goBack();
    }

    /**
     * Performs exactly the same goBack call as goBack.
     */
    public void releaseTopJsView() {
        mJSViewParent.goBack();
    }

    public void reload() {
        JSViewItem jsViewItem = mJSViewParent.getTopJSView();
        // Does nothing when the parent reports no top item.
        if (jsViewItem != null) {
            jsViewItem.reload();
        }
    }
}
