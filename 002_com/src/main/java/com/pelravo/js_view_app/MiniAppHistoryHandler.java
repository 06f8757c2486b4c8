/*
 * Receives history add and remove events for mini app info.
 */
package com.pelravo.js_view_app;

import com.pelravo.js_view_app.bean.MiniAppInfo;

public interface MiniAppHistoryHandler {
    boolean onHistoryAdd(MiniAppInfo appInfo);
    boolean onHistoryRemove(MiniAppInfo appInfo);
}
