package com.pelravo.js_view_app.util;

/**
 * Told by the JS bridges when the mini app's page reports that it has loaded.
 */
public interface PageStatusListener {
    /**
     * Called when the page reports through notifyPageLoaded that it has loaded.
     */
    void notifyPageLoaded();
}
