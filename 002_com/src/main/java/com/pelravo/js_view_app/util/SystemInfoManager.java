package com.pelravo.js_view_app.util;

import android.content.Context;
import android.text.TextUtils;

import cn.seldanix.process_utils.SeldaNixPackageInfo;

import com.solvetra.data_collector_common.SystemInfo;

/**
 * App meta-data, system properties and device ids for the bridges and BiLog.
 */
public class SystemInfoManager {

    /**
     * Any exception from the lookup gives defaultValue, as in the String overload.
     */
    public static int getMetaData(Context context, String key, int defaultValue) {
        try {
            return SeldaNixPackageInfo.getSelfApplicationMetaData(context, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String getMetaData(Context context, String key, String defaultValue) {
        try {
            return SeldaNixPackageInfo.getSelfApplicationMetaData(context, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A null or empty property gives defaultValue.
     */
    public static String getProperty(String key, String defaultValue) {
        String value = SystemInfo.getSystemProperty(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public static String getSerialNumber() {
        return SystemInfo.getSerialNumber();
    }

    /** The wired MAC, or the wifi MAC when there is no wired one. */
    public static String getMac(Context context) {
        String mac = Mac.getWireMac(context);
        if (TextUtils.isEmpty(mac)) {
            mac = Mac.getWifiMac(context);
        }
        return mac;
    }

    public static String getSeldaNixUUID(Context context) {
        // MD5 of a fixed prefix, the MAC and the serial, so the id changes whenever the chosen MAC
        // or the serial does.
        return MD5Util.getStringMd5("SeldanixLauncher" + getMac(context) + getSerialNumber());
    }
}
