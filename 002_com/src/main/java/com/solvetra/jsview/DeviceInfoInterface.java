/*
 * Exposes device identifiers to JavaScript through @JavascriptInterface methods, reading them from
 * system settings and SystemInfo with the Context given at construction.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.solvetra.jsview.common_tools.SystemInfo;

public class DeviceInfoInterface {

    public Context context;

    public DeviceInfoInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getAndroidId() {
        return Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Prefers the wired MAC and falls back to the Wi-Fi MAC when the wired one is null or empty.
     */
    @JavascriptInterface
    public String getMac() {
        String mac = SystemInfo.getWireMac(context);
        if (mac == null || mac.isEmpty()) {
            mac = SystemInfo.getWifiMac(context);
        }
        return mac;
    }

    @JavascriptInterface
    public String getWifiMac() {
        return SystemInfo.getWifiMac(context);
    }

    @JavascriptInterface
    public String getWireMac() {
        return SystemInfo.getWireMac(context);
    }
}
