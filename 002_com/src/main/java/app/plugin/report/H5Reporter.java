package app.plugin.report;

import android.content.Context;
import android.os.Build;

import com.solvetra.data_collector_http.DataCollector;
import com.solvetra.pluginbase.PluginBaseInterface;

/**
 * Sends the plugin events (h5plugin_startup, h5plugin_error) through the data collector, which it
 * sets up with the page's device ids when nothing has yet.
 */
public class H5Reporter {
    private static H5Reporter sInstance;

    public static synchronized H5Reporter getInstance(Context context, PluginBaseInterface host) {
        if (sInstance == null) {
            // Lazy singleton; synchronized keeps two threads from each creating one.
            sInstance = new H5Reporter();
        }
        // init runs on every call, not only when the instance is made, with the ids of the host
        // passed this time.
        DataCollector.getInstance().init(context.getApplicationContext(), "h5plugin", host.getWifiMac(),
                host.getEthMac(), Build.MODEL, host.getUUID());
        return sInstance;
    }

    public void h5pluginError(String name, String error, String info) {
        DataCollector.getInstance().h5pluginError(name, error, info);
    }

    public void h5pluginStartup(String name, String versionCode, String referrer, String packageName, String result) {
        DataCollector.getInstance().h5pluginStartup(name, versionCode, referrer, packageName, result);
    }
}
