/*
 * Deprecated callbacks for creation and release of JsView instances.
 */
package com.pelravo.js_view_app;

import com.solvetra.jsview.JsView;

@Deprecated
public interface JsviewStateNotify {


    void JsviewCreate(JsView view);

    void JsviewRelease(JsView view);
}
