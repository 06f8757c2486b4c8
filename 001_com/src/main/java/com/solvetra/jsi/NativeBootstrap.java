/*
 * Locates and loads the V8 native libraries and starts the native layer. findLibrary() searches a
 * fixed list of directories for a named .so, and on newer Android copies a hit under
 * /data/local/tmp into the app cache. initialize() uses it for the versioned engine pieces and the
 * devtools library, trims the v8 compile cache, then hands paths to the native layer and
 * JSIManager in that order. getLocalIpAddress() reports a site-local address, preferring Ethernet
 * over Wi-Fi.
 */
package com.solvetra.jsi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public abstract class NativeBootstrap {

    /**
     * Walks every interface and address, counting only site-local, non-loopback, non-link-local
     * ones. An eth* match overwrites the result, so the last one seen wins, while a wlan* match is
     * taken only if nothing is set yet. Other interface names are ignored, and null means no
     * match.
     */
    public static String getLocalIpAddress()
    {
        String ipaddr = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                String device = intf.getName();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (inetAddress.isSiteLocalAddress() && !inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        if (device.startsWith("eth")) {
                            ipaddr = inetAddress.getHostAddress();
                        } else if (device.startsWith("wlan") && ipaddr == null) {
                            ipaddr = inetAddress.getHostAddress();
                        }
                        Log.d("JSI", "get device name=" + device + " ipaddr=" + ipaddr);
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("JSI", ex.toString());
        }

        return ipaddr;
    }


    private static final String NO_LIB_NAME = null;

    private static String findJsidtLibrary(final Context context, final String priorDir, int jsVersion) {
        // Keeps the first two decimal digits of jsVersion, so 810 gives "81" and the name
        // libjsidt.81.3.so. A value with fewer than two digits makes substring() throw.
        int ver1 = Integer.parseInt(Integer.toString(jsVersion).substring(0, 2));
        final String libName1 = "libjsidt" + "." + ver1 + ".3.so";
        return findLibrary(context, priorDir, libName1);
    }

    private static String findLibrary(Context context, final String priorDir,
                               final String libName) {
        final String prior = priorDir != null ? priorDir : "";
        String found = null;

        final ApplicationInfo info = context.getApplicationInfo();
        // Search order is the caller's directory first, then the app's native library directory,
        // /system/lib and /data/local/tmp; the first existing file wins.
        String[] paths = {
                prior,
                info.nativeLibraryDir,
                "/system/lib",
                "/data/local/tmp"
        };
        for (String path : paths) {
            File file = new File(path, libName);
            if (file.exists()) {
                found = file.getAbsolutePath();
                break;
            }
        }
        if (found != null) {
            // On API 24+ libraries under /data/local/tmp are copied into the app cache before use
            if (!found.startsWith("/data/local/tmp")) {
            } else if (Build.VERSION.SDK_INT < 24) {
            } else {
                String reallyPath = context.getCacheDir().getAbsolutePath() + "/" + libName;
                // An existing file at the cache path is reused without comparing it to the source.
                if (false == FileUtils2.exists(reallyPath)) {
                    Log.i("JSI", "JSI.findLibrary() Copy library "+libName+" from "+found);
                    FileUtils2.copyDirectory(found, reallyPath);
                }
                found = reallyPath;
            }
        }
        if (found == null) {
            Log.i("JSI", "JSI.findLibrary() Failed to found library " + libName);
        } else {
            Log.i("JSI", "JSI.findLibrary() Found library " + libName + " from " + found);
        }
        return found;
    }

    private static String findVersionedLibrary(Context context, final String priorDir,
                                        String baseName, int javaVersion) {
        if (baseName == null) {
            return null;
        }
        // For example, baseName v8.snapshot with 810 gives libv8.snapshot.810.so.
        final String libName = "lib" + baseName + "." + javaVersion + ".so";
        return findLibrary(context, priorDir, libName);
    }

    public static void loadV8Library(Context context, final String priorDir) {
        String version = "810";

        Log.d("JSI", "V8Native Verson=" + version);
        String library = findLibrary(context, priorDir, "libv8." + version + ".so");
        System.load(library);
        Log.i("JSI", "JSI.loadLibrary(): load v8 library done");
    }

    public static void initialize(Context context, String jsidirPath, final String priorNativeLibDir, String reportUrl) {
        Log.i("JSI", "JSI.initialize() priorNativeLibDir="+priorNativeLibDir+" nativeLibraryDir="+context.getApplicationInfo().nativeLibraryDir+" V8NativeMainVer="+810);
        // NO_LIB_NAME is null, so findVersionedLibrary() returns null here without searching.
        String libName = findVersionedLibrary(context, priorNativeLibDir, NO_LIB_NAME, 810);

        String snapshotLib = findVersionedLibrary(context, priorNativeLibDir, "v8.snapshot", 810);

        String v8cachePath = jsidirPath + "/v8cached";

        // Runs before NativePreset, so the native layer is handed the cache path after any
        // oversized cache has been removed.
        cleanV8Cache(v8cachePath);

        AbstractLayer.Initiator.NativePreset(libName, snapshotLib, v8cachePath, "");
        JSIManager.getInstance().init(context, v8cachePath, reportUrl);

        String jsidevPath = findJsidtLibrary(context, priorNativeLibDir, 810);
        Log.i("JSI", "JSI.initialize() devtools inspector_path="+jsidevPath);
        AbstractLayer.Initiator.NativeSetInspectorInfo(jsidevPath);
    }

    // When the tip file exists, the cache folder is wiped if it has grown beyond 8 MB
    private static void cleanV8Cache(String v8cachePath) {
        long ts = System.currentTimeMillis();
        // The tip file gates the check: without it the folder is not measured at all. It is
        // deleted after each check, so later calls skip until it reappears.
        File tips = new File(v8cachePath + "/new_file_tip");
        if (tips.exists()) {
            long size = FileUtils2.getFolderSizeByPath(v8cachePath);
            // 8 * 1024 * 1024 = 8388608 bytes; a larger total removes the whole folder, tip
            // included.
            if (size > 1024 * 1024 * 8) {
                Log.d("JSI", "Cleaning v8cache for over size.");
                FileUtils2.deleteFileOrDir(v8cachePath);
            }
            tips.delete();
        }
    }

}
