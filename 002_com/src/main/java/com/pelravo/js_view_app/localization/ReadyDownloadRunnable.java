/*
 * Dispatches an app's pending entry from mNeedDownload to the executor when the network helper
 * runs it: a String is a config URL to fetch and compare, a JSONObject a config ready to download.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;

import org.json.JSONObject;

class ReadyDownloadRunnable implements Runnable {
    final String name;
    final Context context;
    final JSLocalizationUtil util;

    ReadyDownloadRunnable(JSLocalizationUtil util, String appName, Context context) {
        this.util = util;
        this.name = appName;
        this.context = context;
    }

    @Override
    public void run() {
        // Set before the lookup, so handleRemoteCfg schedules later configs immediately even when
        // nothing is pending now.
        util.mReadyDownload = true;
        Object task = util.mNeedDownload.remove(name);
        // Removing the entry means each queued item is dispatched at most once.
        if (task == null) return;
        if (task instanceof String) {
            String url = (String) task;
            util.mExecutors.execute(new RemoteConfigFetchTask(this, url));
        } else {
            JSONObject taskObj = (JSONObject) task;
            util.mExecutors.execute(new DownloadConfigTask(this, taskObj));
        }
    }

}
