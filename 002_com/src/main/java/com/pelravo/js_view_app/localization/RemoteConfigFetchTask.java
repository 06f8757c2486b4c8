/*
 * Fetches a config URL synchronously on the executor thread, parses it as JSON and passes it to
 * downloadNetworkJS when its DIST_VERSION differs from the newest local version; network and parse
 * errors are only printed.
 */
package com.pelravo.js_view_app.localization;

import com.pelravo.js_view_app.util.http.OkHttpUtil;

import org.json.JSONObject;

class RemoteConfigFetchTask implements Runnable {
    private final ReadyDownloadRunnable owner;
    private final String url;

    RemoteConfigFetchTask(ReadyDownloadRunnable owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            String str = OkHttpUtil.getString(url);
            JSONObject json = new JSONObject(str);
            JSLocalizationUtil.LocalJsInfo localJsInfo =
                    owner.util.getLocalMaxVersion(owner.context, owner.name);
            long localVersion = localJsInfo == null ? 0 : localJsInfo.version;
            long remoteVersion =
                    Long.parseLong((json.getString("DIST_VERSION")));
            // Any difference triggers a download, a lower remote version included, and APP_NAME is
            // not compared; with no local copy the local version counts as 0.
            if (localVersion != remoteVersion) {
                owner.util.downloadNetworkJS(owner.context, json, owner.name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
