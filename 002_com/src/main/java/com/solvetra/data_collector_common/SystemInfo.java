/*
 * Static helpers that read device and app details for callers of this library: network addresses,
 * hardware addresses, system properties, memory figures, process listing, app version and
 * installer, and a device name built from Build fields. Most methods work alone; getMacAddress
 * falls back from the eth0 sysfs file to the interface that owns getLocalIpAddress's address,
 * formatted by byte2hex. getMemoryInfo keeps the previous free-memory reading in a static field to
 * report the change between calls. Most failures are caught, logged and turned into a default such
 * as "", "0", 0 or null.
 */
package com.solvetra.data_collector_common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

public class SystemInfo {
    public static final String TAG = "SystemInfo";

    /**
     * Free memory in KB from the previous getMemoryInfo call; it starts at 0, so the first call
     * reports Inc equal to all free memory.
     */
    public static float mAvailMemSaved = (float) 0.0;

    /**
     * Each byte becomes two lowercase hex digits with no separator, e.g. {0x0A, 0xFF} gives
     * "0aff".
     */
    public static String byte2hex(byte[] buffers) {
        String tmp = null;
        StringBuffer sb = new StringBuffer(buffers.length);
        for (byte buffer : buffers) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
            // "ffffffff".
            tmp = Integer.toHexString(buffer & 0XFF);
            if (tmp.length() == 1) {

                sb.append("0");
                sb.append(tmp);
            } else {
                sb.append(tmp);
            }
        }
        return String.valueOf(sb);
    }

    public static String getLocatelanguage(Context context) {
        Locale curr_locale = context.getResources().getConfiguration().locale;
        // The result comes from the JVM default locale's language code, e.g. "en".
        String language = Locale.getDefault().getLanguage();
        Log.i(TAG, "my phone language is  " + language);
        return language;
    }

    /**
     * Returns the first non-loopback address in enumeration order, which may be IPv6, or null if
     * there is none or the lookup fails.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, "WifiPreference IpAddress" + ex.toString());
        }
        return null;
    }

    public static String getMacAddressFromLocalFile() {
        String macSerial = "";
        try {
            // Reads the eth0 address file with a single read of up to 8192 bytes.
            FileInputStream fis = new FileInputStream("sys/class/net/eth0/address");
            byte[] buffer = new byte[8192];
            int byteCount = fis.read(buffer);
            if (byteCount > 0) {
                macSerial = new String(buffer, 0, byteCount, "utf-8");
                // Colons are removed here and the trailing newline by trim, so
                // "aa:bb:cc:dd:ee:ff\n" becomes "aabbccddeeff".
                if (macSerial.contains(":"))
                    macSerial = macSerial.replaceAll(":", "");
            }
            if (macSerial.length() == 0) {
                return "";
            }

        }

        catch (Exception ex) {
            Log.e(TAG, "Error:", ex);
        }
        // After an exception this returns whatever was read so far, usually "".
        return macSerial.trim();
    }

    /**
     * Prefers the sysfs value; if the fallback lookup fails, the error is logged and the empty
     * string from the file step is returned.
     */
    public static String getMacAddress(Context context) {
        String macAddress = getMacAddressFromLocalFile();
        if (macAddress != null && !macAddress.isEmpty())
            return macAddress;

        try {
            InetAddress address = InetAddress.getByName(getLocalIpAddress());
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
            byte[] mac = networkInterface.getHardwareAddress();
            macAddress = byte2hex(mac);
        } catch (Exception e) {
            Log.e(TAG, "Error:", e);
        }
        return macAddress;
    }

    public static String getSystemProperty(String propName) {
        String value = "";
        try {
            // SystemProperties is not in the public SDK, so it is reached by reflection; get is
            // static, so the receiver passed to invoke is ignored.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            value = (String) get.invoke(c, propName);
        } catch (Exception e) {
            // Any failure leaves value at "", and Throwables that are not Exceptions are caught
            // below without logging.
            Log.d(TAG, "getSystemProperty() error:", e);
        } catch (Throwable e) {
        }
        return value;
    }


    /**
     * 获取手机内存大小，以byte为单位的
     */
    @SuppressLint("NewApi")
    public static long getTotalMemory(Context context) {
        long mTotal;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // totalMem is in bytes.
        mTotal = info.totalMem;
        Log.d(TAG, "Memory total is " + mTotal + " Bytes");
        return mTotal;
    }

    public static String getMemoryInfo(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // Converted to KB, so getMemoryInfo reports every figure in KB.
        float mAvail = (float) info.availMem / 1024;
        // A negative Inc means free memory fell since the last call; e.g. 2,048,000 KB now after
        // 2,000,000 KB before gives Inc 48,000.
        float mInc = mAvail - mAvailMemSaved;
        mAvailMemSaved = mAvail;
        return "MemInfo(KB): Total:" + (float) getTotalMemory(context) / 1024 + "   Free:" + mAvail + "   Inc:" + mInc;
    }

    public static long getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Integer division to MB truncates, e.g. 1,572,864,000 bytes gives 1500.
        long avaiSize = mi.availMem / (1024 * 1024);
        return avaiSize;
    }

    public static String getMemoryUsage(Context context) {
        String result = new String();
        try {
            String cmd = "ps";
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Keeps the ps header line, which contains "RSS", and every line mentioning this
                // app's package name; an I/O failure returns what was gathered so far.
                if (line.contains("RSS") || line.contains(context.getPackageName())) {
                    result = result + line + "\n";
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    //获取包名的版本号
    public static int getSelfVersionCode(Context context) {
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
            versionCode = pinfo.versionCode;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "Error:", e);
        }
        return versionCode;
    }

    // 包名的versionName
    public static String getSelfVersionName(Context context) {
        // Stays "0" if the package lookup fails.
        String versionName = "0";
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
            versionName = pinfo.versionName;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "Error:", e);
        }
        return versionName;
    }

    public static String getWifiMacAddressFromLocalFile() {
        String macSerial = "";
        try {
            // Same parsing as the eth0 reader, but any exception returns "" at once.
            FileInputStream fis = new FileInputStream("/sys/class/net/wlan0/address");
            byte[] buffer = new byte[8192];
            int byteCount = fis.read(buffer);
            if (byteCount > 0) {
                macSerial = new String(buffer, 0, byteCount, "utf-8");
                if (macSerial.contains(":"))
                    macSerial = macSerial.replaceAll(":", "");
            }
            if (macSerial.length() == 0) {
                return "";
            }

        }

        catch (Exception ex) {
            Log.e(TAG, "Error:", ex);
            return "";
        }
        return macSerial.trim();
    }

    public static String getWifiMacAddress(Context context) {
        // The result depends only on the wlan0 sysfs file.
        return getWifiMacAddressFromLocalFile();
    }

    /**
     * 获取安装包的方法getInstallerPackageName
     */
    public static Method func_getInstallerPackageName_;

    /**
     * The Method is looked up once and cached in a static field; any failure, including an unknown
     * package name, is logged and gives null.
     */
    public static String getAppInstallBy(PackageManager packageManager, String packageName) {
        try {
            if (func_getInstallerPackageName_ == null) {
                Class clazz = Class.forName("android.content.pm.PackageManager");
                Method method = clazz.getDeclaredMethod("getInstallerPackageName", String.class);
                func_getInstallerPackageName_ = method;
                func_getInstallerPackageName_.setAccessible(true);
            }
            return (String) func_getInstallerPackageName_.invoke(packageManager, packageName);
        } catch (Exception e) {
            Log.e(TAG, "getAppInstallBy failed:", e);
            return null;
        }
    }

    public static String getSerialNumber() {
        String serial = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // Reads the ro.serialno property by reflection; serial stays "" if the call fails.
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getSerialNumber(): err= "+e);
        }
        return serial;
    }

    public static String getSystemDeviceName() {
        // Seven Build fields joined with "-"; the fields can contain hyphens themselves, so the
        // string cannot be split back into them reliably.
        return android.os.Build.MANUFACTURER + "-" +
                android.os.Build.MODEL + "-" +
                android.os.Build.BRAND + "-" +
                android.os.Build.PRODUCT + "-" +
                android.os.Build.DEVICE + "-" +
                android.os.Build.USER + "-" +
                android.os.Build.DISPLAY;
    }

    public static void setSystemProperty(String key, String value) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method set = c.getMethod("set", String.class, String.class);
            // Reflective call to the static SystemProperties.set; any exception is logged at debug
            // level and the property is left as it was.
            set.invoke(c, key, value);
        } catch (Exception e) {
            Log.d(TAG, "setSystemProperty(): err= ", e);
        }
    }
}
