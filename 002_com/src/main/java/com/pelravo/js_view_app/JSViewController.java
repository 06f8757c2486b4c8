/*
 * Declares controls for opening mini apps in the current or a new tab, going back, and warming up,
 * warm-loading or removing a preloaded mini app by tab index.
 */
package com.pelravo.js_view_app;

import com.pelravo.js_view_app.bean.MiniAppParams;

/**
 * JsView 控制
 */
public interface JSViewController {

    void goBack();

    /**
     * 打开小程序
     */
    boolean openMiniApp(MiniAppParams miniAppParams);

    /**
     * 打开小程序,在新的标签内
     */
    boolean openMiniAppInNewTab(MiniAppParams miniAppParams);

    void removeWarmed(int tabIndex);

    boolean warmLoadMiniApp(int tabIndex, MiniAppParams miniAppParams);

    void warmUpMiniApp(int tabIndex, MiniAppParams miniAppParams);

}
