/*
 * Adapts HTTP transfer progress into CoreDownloadCallback progress for one named core file;
 * results are not forwarded.
 */
package app.sync.update.model;

import com.solvetra.jsview.loader.coreupdater.CoreUpdater;
import com.solvetra.utils.HttpClient;

import org.json.JSONObject;

public class CoreDownloadProgressListener implements HttpClient.TransferCallback {
    public final CoreUpdater.CoreDownloadCallback callback;
    public final String coreName;

    public CoreDownloadProgressListener(CoreUpdater.CoreDownloadCallback callback, String coreName) {
        this.callback = callback;
        this.coreName = coreName;
    }

    @Override
    public void onProgress(Object tag, long current, long total) {
        // Total is passed before current; coreName "downJSC" reports 2 and any other name 3, with
        // 5 passed first in both cases.
        this.callback.onProgress(5, coreName.equals("downJSC") ? 2 : 3, total, current, this.coreName);
    }

    @Override
    public void onResult(Object tag, int code, JSONObject result) {
    }
}
