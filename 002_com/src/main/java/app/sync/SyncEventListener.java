/*
 * Forwards core-download progress from the loader client to the CoreListener held on the host
 * connection. Only the "CoreDownload" event is handled, and only when its FormatRev is 1; other
 * events and formats are dropped silently apart from the debug log.
 */
package app.sync;

import android.os.Bundle;
import android.util.Log;

import app.util.text.builder.ErrorLogger;

import com.solvetra.jsview.CoreSyncManager;
import com.solvetra.jsview.loader.client.LoaderClient;

public class SyncEventListener implements LoaderClient.EventListener {
    public final CoreSyncManager.CoreServiceConnection host;

    public SyncEventListener(CoreSyncManager.CoreServiceConnection host) {
        this.host = host;
    }

    @Override
    public void onEventFire(String event, Bundle bundle) {
        if ("CoreDownload".equals(event)) {
            Log.d("SdkSync", "progress bundle=" + bundle);
            if (bundle.getInt("FormatRev", 0) != 1) {
                return;
            }
            // The listener is read on every event, so one set on the host later is picked up;
            // missing bundle keys reach it as 0 or null.
            CoreSyncManager.CoreListener listener = this.host.listener;
            if (listener != null) {
                listener.onStatus(bundle.getInt("StepMax", 0), bundle.getInt("StepNow", 0), bundle.getInt("DownTotal", 0), bundle.getInt("DownNow", 0), bundle.getString("Info", null));
            } else {
                Log.e("SdkSync", ErrorLogger.startBuilder("Error: SyncProgressListener not SET, current info=").append(bundle.getString("Info", null)).toString());
            }
        }
    }
}
