package com.pelravo.js_view_app.util;

public interface SeldanixTimeIntervalCallback {
    /**
     * Runs on the main thread, with the data given to SeldanixTimeInterval.
     */
    void callback(Object data);
}
