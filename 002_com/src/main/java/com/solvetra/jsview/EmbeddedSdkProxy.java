/*
 * Reaches an optional embedded SDK class in the app's class loader by reflection and exposes its
 * version query and its extraction step. If the class or either method is missing, both handles
 * stay null, so version queries return null and extraction does nothing. Lazy version lookups use
 * an in-memory value backed by a file in the files dir. That file's name carries the app's
 * versionCode and lastUpdateTime, so an app update leads to a fresh query.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solvetra.jsview.common_tools.FileUtils;

import java.io.File;
import java.lang.reflect.Method;

public class EmbeddedSdkProxy {

    public static EmbeddedSdkProxy instance;
    public Method getVersionMethod = null;
    public Method extractSdkMethod = null;
    public Context context;
    public String cachedVersion = null;

    public EmbeddedSdkProxy(Context context) {
        this.context = context;
        try {
            Class<?> emClass = context.getClassLoader().loadClass("com.solvetra.jsview.CoreEmbedded.EmbeddedSdk");
            getVersionMethod = emClass.getDeclaredMethod("getVersion", Context.class);
            extractSdkMethod = emClass.getDeclaredMethod("extractSdk", Context.class, String.class, String.class);
        } catch (Exception e) {
            Log.d("EmbeddedSdkProxy", "No contain EmbeddedSdk");
            getVersionMethod = null;
            extractSdkMethod = null;
        }
    }

    /**
     * Process-wide instance; only the first context passed is kept, and later contexts are
     * ignored.
     */
    public static synchronized EmbeddedSdkProxy getInstance(Context context) {
        if (instance == null) {
            instance = new EmbeddedSdkProxy(context);
        }
        return instance;
    }

    /**
     * The lookup order is memory, then a non-empty cache file, then a live query. For example,
     * versionCode 7 and lastUpdateTime 1000 give the file EmbeddedSdkVer_7_1000. When a new value
     * arrives, every file with the EmbeddedSdkVer_ prefix is deleted before the current one is
     * written. A null query result is not cached, so the next call queries again. Any exception is
     * logged, and the current cached value is returned even if it is null.
     */
    private String readCachedVersion() {
        if (this.cachedVersion != null) {
            return cachedVersion;
        }
        try {
            PackageManager pManager = context.getPackageManager();
            PackageInfo packageInfo = pManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            File f = new File(this.context.getFilesDir(), "EmbeddedSdkVer_" + packageInfo.versionCode + "_" + packageInfo.lastUpdateTime);
            //  use the cached version file if it exists and is not empty
            if (f.exists() && f.isFile() && f.length() != 0) {
                this.cachedVersion = FileUtils.readToString(f.getAbsolutePath());
            } else {
                Log.d("EmbeddedSdkProxy", "Need renew Embedded sdk version");
                String value = queryVersion();
                if (value != null) {
                    //  delete old files
                    FileUtils.deleteFileWithChecker(this.context.getFilesDir().getAbsolutePath(), (file) -> {
                        return file.startsWith("EmbeddedSdkVer_");
                    });
                    FileUtils.writeToFile(f.getAbsolutePath(), value);
                    this.cachedVersion = value;
                }
            }

        } catch (Exception e) {
            Log.e("EmbeddedSdkProxy", "Error: rebuildExpiredCache check failed,", e);
        }
        return this.cachedVersion;
    }

    private String queryVersion() {
        if (getVersionMethod == null) {
            return null;
        }
        try {
            String versionName = (String) getVersionMethod.invoke(null, context);
            return versionName;
        } catch (Exception e) {
            Log.e("EmbeddedSdkProxy", "Error:", e);
            return null;
        }
    }

    /**
     * True only when both reflective methods were found, because any lookup failure in the
     * constructor clears both.
     */
    public boolean isAvailable() {
        return getVersionMethod != null;
    }

    /**
     * lazy uses the cached path. Otherwise the embedded SDK is asked directly, which neither reads
     * nor updates the cache.
     */
    public String getVersion(boolean lazy) {
        if (lazy) {
            return readCachedVersion();
        } else {
            return queryVersion();
        }
    }

    /**
     * Skipped silently when the embedded SDK is absent; invocation errors are logged, not thrown.
     */
    public void extractSdk(String versionName, String dest) {
        if (extractSdkMethod == null) {
            return;
        }
        try {
            extractSdkMethod.invoke(null, context, versionName, dest);
        } catch (Exception e) {
            Log.e("EmbeddedSdkProxy", "Error:", e);
        }
    }
}
