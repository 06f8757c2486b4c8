package com.pelravo.js_view_app.util;

import android.content.Context;

import com.solvetra.data_collector_common.SystemInfo;

/**
 * The device's wired (eth0) and wifi (wlan0) MAC addresses, read by data_collector_common's
 * SystemInfo.
 */
public class Mac {

    /**
     * SystemInfoManager.getMac tries this first and falls back to getWifiMac when it is empty.
     */
    public static String getWireMac(Context context) {
        return SystemInfo.getMacAddress(context);
    }

    public static String getWifiMac(Context context) {
        return SystemInfo.getWifiMacAddress(context);
    }
}
