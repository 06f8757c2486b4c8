/*
 * Adapts core download events to the application's ready callback, tagging progress and failure
 * reports with the core name given at construction. No slot is touched, so it fits downloads that
 * only fetch a core.
 */
package com.solvetra.jsview;

class JsViewReadyAdapter implements CoreSyncManager.CoreListener {
    private final JsView.JsViewReadyCallback callback;
    private final String coreName;

    JsViewReadyAdapter(JsView.JsViewReadyCallback cb, String name) {
        this.callback = cb;
        this.coreName = name;
    }

    @Override
    public void onInfoReady(CoreSyncManager.CoreInfo coreInfo) {
        // A null callback turns each of the three events into a no-op, so a download can run with
        // no listener.
        if (callback != null) {
            // Reports the version with the fixed ready level CORE_SYNCED and load result
            // SUGGEST_NOTHING.
            callback.onVersionReady(coreInfo.version, JsView.JsViewReadyCallback.CORE_SYNCED,
                    JsView.JsViewReadyCallback.SUGGEST_NOTHING);
        }
    }

    @Override
    public void onStatus(int stepMax, int stepNow, int downTotal, int downNow, String info) {
        if (callback != null) {
            callback.onDownloadProgress(coreName, stepMax, stepNow, downTotal, downNow, info);
        }
    }

    @Override
    public void onFailed(String errorMessage) {
        if (callback != null) {
            callback.onVersionFailed(coreName, errorMessage);
        }
    }
}
