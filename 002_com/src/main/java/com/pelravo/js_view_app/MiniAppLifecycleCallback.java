/*
 * Callbacks for a mini app's create, start, stop and release events.
 */
package com.pelravo.js_view_app;

public interface MiniAppLifecycleCallback {
    void onAppCreate(MiniApp app);
    void onAppStart(MiniApp app);
    void onAppStop(MiniApp app);
    void onAppRelease(MiniApp app);
}
