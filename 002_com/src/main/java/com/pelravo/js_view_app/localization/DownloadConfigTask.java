/*
 * Executor task that hands an already-approved remote config to downloadNetworkJS, using the
 * context and app name of its owning ReadyDownloadRunnable.
 */
package com.pelravo.js_view_app.localization;

import org.json.JSONObject;

class DownloadConfigTask implements Runnable {
    private final ReadyDownloadRunnable owner;
    private final JSONObject cfg;

    DownloadConfigTask(ReadyDownloadRunnable owner, JSONObject cfg) {
        this.owner = owner;
        this.cfg = cfg;
    }

    @Override
    public void run() {
        owner.util.downloadNetworkJS(owner.context, cfg, owner.name);
    }
}
