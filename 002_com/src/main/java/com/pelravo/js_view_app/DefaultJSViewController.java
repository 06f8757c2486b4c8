package com.pelravo.js_view_app;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewParent;

/**
 * Opens, warms up and closes mini apps in one JSViewParent's page stack. Opening in a new tab is
 * left to the host, which overrides openMiniAppInNewTab.
 */
public class DefaultJSViewController implements JSViewController {
    public final JSViewParent mJSViewParent;

    public DefaultJSViewController(JSViewParent jsViewParent) {
        mJSViewParent = jsViewParent;
    }

    @Override
    public void goBack() {
        mJSViewParent.goBack();
    }

    @Override
    public boolean openMiniApp(MiniAppParams miniAppParams) {
        mJSViewParent.loadParams(miniAppParams);
        // Always reports success. The outcome of loadParams is not checked.
        return true;
    }

    @Override
    public boolean openMiniAppInNewTab(MiniAppParams miniAppParams) {
        // False means this controller opens no new tabs. MyJsViewController overrides this.
        return false;
    }

    @Override
    public void removeWarmed(int tabIndex) {
        mJSViewParent.removeWarmed(tabIndex);
    }

    @Override
    public boolean warmLoadMiniApp(int tabIndex, MiniAppParams miniAppParams) {
        mJSViewParent.warmLoadMiniApp(tabIndex, miniAppParams);
        // Always reports success, whatever warmLoadMiniApp does.
        return true;
    }

    @Override
    public void warmUpMiniApp(int tabIndex, MiniAppParams miniAppParams) {
        mJSViewParent.warmUpMiniApp(tabIndex, miniAppParams);
    }
}
