/*
 * Static helpers that gather device facts: build identifiers, memory and storage sizes, MAC
 * addresses, a hashed device id, the app's version code, and hidden system properties read or
 * written through reflection on android.os.SystemProperties. getMac prefers the wired address and
 * falls back to wifi, and getNewUUID and packInfoJson are built from these helpers. Reflection and
 * package lookup failures are logged, and where a value is returned it is an empty string.
 */
package com.solvetra.jsview.common_tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在使用过程中{@link #getSystemProperty(String)}、{@link #setSystemProperty(String, String)}
 * 有必要调用<code>Build.VERSION.SDK_INT</code>，来确定是否支持对应api。
 */
public abstract class SystemInfo
{
    public final static String TAG = "SystemInfo";
    

    public static String getDeviceType() {

        // Joins brand, model and device with double underscores; for example brand X, model Y and
        // device Z give X__Y__Z.
        return Build.BRAND + "__" + Build.MODEL + "__"  + Build.DEVICE;
    }

    public static long getTotalMemory(Context ctx)
    {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        // totalMem is reported in bytes.
        final long us_byte = memInfo.totalMem;
        Log.d(TAG, "Memory total is " + us_byte + " Bytes");
        return us_byte;
    }


    public static long getTotalSpace(){
        // Stays 1 below KitKat, where no size is read.
        long blockCount = 1;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Measures the partition holding the system root directory, not user data storage.
            File path = Environment.getRootDirectory();
            StatFs stat = new StatFs(path.getPath());
            blockCount = (long)stat.getTotalBytes();
        }
        return blockCount;
    }


    public static String getMac(Context ctx) {
        String mac = getWireMac(ctx);
        // An empty wired address counts as missing, just like null.
        if(mac == null || mac.isEmpty()) {
            mac = getWifiMac(ctx);
        }
        return mac;
    }

    public static String getWireMac(Context ctx) {
        return com.solvetra.data_collector_common.SystemInfo.getMacAddress(ctx);
    }
    public static String getWifiMac(Context ctx) {
        return com.solvetra.data_collector_common.SystemInfo.getWifiMacAddress(ctx);
    }
    public static String getNewUUID(Context ctx) {
        // The result depends only on the fixed prefix, the MAC and the serial, so it stays the
        // same while those stay the same.
        String uuid = "SeldanixLauncher" + getMac(ctx) + getSerialNumber() ;
        return MD5Util.encodeByMD5(uuid);
    }

    public static String getSerialNumber()
    {
        String serial = "";
        Class<?> cls = null;
        try
        {
            cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class);
            // SystemProperties.get is static, so the object passed to invoke is ignored; any
            // failure leaves serial as the empty string.
            serial = (String) method.invoke(cls, "ro.serialno");
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "getSerialNumber(): err= " + e);
        }

        return serial;
    }
    public static String getApkVersionCode(Context ctx) {

        String version = "";
        PackageManager manager = ctx.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);

            // Appending the int to an empty string gives its decimal text; a missing package
            // leaves the empty string.
            version += info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Filled lazily on first use so later calls skip the Class and Method lookups; get and set
     * share the class cache.
     */
    public static Class<?> sClassCache_SystemProperties = null;
    public static Method sFuncCache_getProperty = null;
    public static Method sFuncCache_setProperty = null;

    public static String getSystemProperty(String name)
    {
        String value = "";

        try
        {
            if (sClassCache_SystemProperties == null)
                sClassCache_SystemProperties = Class.forName("android.os.SystemProperties");

            if (sFuncCache_getProperty == null)
                sFuncCache_getProperty = sClassCache_SystemProperties.getMethod("get", String.class);

            value = (String) sFuncCache_getProperty.invoke(sClassCache_SystemProperties, name);
        } catch (Exception e)
        {
            Log.d(TAG, "getSystemProperty() failed...(" + name + ")");
        } catch (Throwable e)
        {
            // Errors are ignored as well; the empty value is returned.
        }

        return value;
    }

    public static void setSystemProperty(String name, String value)
    {
        try
        {
            if (sClassCache_SystemProperties == null)
                sClassCache_SystemProperties = Class.forName("android.os.SystemProperties");

            if (sFuncCache_setProperty == null)
                sFuncCache_setProperty = sClassCache_SystemProperties.getMethod("set", String.class, String.class);

            // Any exception from the lookup or the invoke is only logged.
            sFuncCache_setProperty.invoke(sClassCache_SystemProperties, name, value);
        } catch (Exception e)
        {
            Log.d(TAG, "setSystemProperty() failed...(" + name + ")");
        }
    }
    public static String packInfoJson(Context ctx) {
        String infoJson = "";
        try {
            JSONObject json = new JSONObject();
            // device_type joins the model and the build product with one underscore.
            json.put("device_type", getSystemProperty("ro.product.model")
                    + "_" + getSystemProperty("ro.build.product"));
            json.put("manufacturer", getSystemProperty("ro.product.board"));
            String platform = getSystemProperty("ro.product.brand");
            // Falls back from brand to manufacturer, and to the literal "nothing" when both are
            // empty or "unknown".
            if(platform.isEmpty() || platform.equals("unknown")) {

                platform = getSystemProperty("ro.product.manufacturer");
                if (platform.isEmpty() || platform.equals("unknown")) {
                    platform = "nothing";
                }
            }
            json.put("platform", platform);

            json.put("wire_mac", getWireMac(ctx));
            json.put("wifi_mac", getWifiMac(ctx));
            infoJson = json.toString();
        } catch (JSONException e) {
            Log.d(TAG, "Warning: packInfoJson failed");
        }

        // Empty when building the JSON threw.
        return infoJson;
    }


}
