package com.solvetra.jsview;

/**
 * Adapts download events to the public ready callback; every callback use is skipped when it is
 * null.
 */
class JsViewReadyAdapter implements CoreSyncManager.CoreListener {
    private final JsView.JsViewReadyCallback callback;
    private final String coreName;

    JsViewReadyAdapter(JsView.JsViewReadyCallback cb, String name) {
        this.callback = cb;
        this.coreName = name;
    }

    @Override
    public void onInfoReady(CoreSyncManager.CoreInfo coreInfo) {
        if (callback != null) {
            // Reports the version with the fixed ready level CORE_SYNCED and load result
            // SUGGEST_NOTHING.
            callback.onVersionReady(coreInfo.version, JsView.JsViewReadyCallback.CORE_SYNCED,
                    JsView.JsViewReadyCallback.SUGGEST_NOTHING);
        }
    }

    @Override
    public void onStatus(int moduleType, int status, int totalSize, int currentSize, String errorMessage) {
        if (callback != null) {
            callback.onDownloadProgress(coreName, moduleType, status, totalSize, currentSize, errorMessage);
        }
    }

    @Override
    public void onFailed(String errorMessage) {
        if (callback != null) {
            callback.onVersionFailed(coreName, errorMessage);
        }
    }
}
