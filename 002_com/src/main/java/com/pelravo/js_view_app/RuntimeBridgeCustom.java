/*
 * Deprecated hooks for an update dialog and window focus requests.
 */
package com.pelravo.js_view_app;

/**
 * 自定义 runtime 操作拓展
 */
@Deprecated
public interface RuntimeBridgeCustom {
    void showUpdateDialog(String jsonString);
    void requestWindowFocus();
    void discardWindowFocus();
}
