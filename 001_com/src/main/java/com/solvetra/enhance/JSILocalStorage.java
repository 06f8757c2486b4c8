/*
 * Gives script code key-value storage split by domain and backed by PackageSqlDatabase.
 * nativeSetDomain only records a name; each read or write first calls syncDomain, which opens a
 * new database when the name differs from the one that is open. The choice between single-process
 * mode and provider mode is made per process: the app's declared content providers are scanned for
 * one class name, and the result is cached in a static field. onPlatformCreate must come before
 * any storage call, because syncDomain takes its Context from the enhance context.
 */
package com.solvetra.enhance;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.util.Iterator;

import app.media.PackageSqlDatabase;
import app.media.StoreItem;
import app.media.ValueNotFoundException;

import org.json.JSONArray;

public class JSILocalStorage extends JSIExtraAdvance {

    @SuppressWarnings("unused")
    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }

    /**
     * A cache shared by all instances. If getPackageInfo throws it stays 0, so the next open
     * checks again.
     */
    private static Integer providerMode = 0;//0:init 1:true 2: false

    private static PackageSqlDatabase openStorage(Context context, String domain) {
        PackageSqlDatabase db;
        // The class lock serializes the provider check with opening, so concurrent instances do
        // not race on providerMode.
        synchronized (JSILocalStorage.class) {
            db = new PackageSqlDatabase(context, domain);
            if (!JSILocalStorage.isProviderMode(context)) {
                // Without the provider registered, the database is put in single-process mode.
                db.setSingleProcessMode(true);
                Log.d("JSILocalStorage", "use singleProcess mode");
            } else {
                Log.d("JSILocalStorage", "use contentProvider mode");
            }
        }
        return db;
    }

    private JSIEnhanceContext enhanceContext;
    private PackageSqlDatabase storage;
    private String domain = "_Default_";
    /**
     * Null at first, so the first storage call always opens storage, with "_Default_" unless
     * another domain was set.
     */
    private String currentDomain = null;

    private void syncDomain() {
        // A null domain leaves whatever storage is currently open in place.
        if ((this.domain != null) && (this.domain.equals(this.currentDomain) == false)) {
            this.currentDomain = this.domain;
            Log.d("JSILocalStorage", "Load with domain[" + this.currentDomain + "]");
            Context context;
            context = this.enhanceContext.getContext();
            String domain = null;
            // "_Default_" is passed to PackageSqlDatabase as null; other names pass through.
            // nativeSetDomain("shop") followed by any get or set opens PackageSqlDatabase(context,
            // "shop").
            if (!this.currentDomain.equals("_Default_")) {
                domain = this.currentDomain;
            }
            storage = JSILocalStorage.openStorage(context, domain);
        }
    }

    private static boolean isProviderMode(Context context) {
        if (JSILocalStorage.providerMode == 0) {
            // Used only to log how long the package scan took, in nanoseconds.
            long start = SystemClock.elapsedRealtimeNanos();
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
                // Set to 2 once package info is read, then raised to 1 by a match. The loop does
                // not break, so any matching entry gives 1.
                JSILocalStorage.providerMode = 2;
                if (packageInfo.providers != null)
                    for (ProviderInfo item : packageInfo.providers) {
                        if ((item.name != null) && (item.name.equals("net.grandcentrix.tray.provider.TrayContentProvider"))) {
                            JSILocalStorage.providerMode = 1;
                            Log.d("JSILocalStorage", "found provider...");
                        }
                    }

                Log.d("JSILocalStorage", "time cost=" + (SystemClock.elapsedRealtimeNanos() - start));
            } catch (Exception e) {
                Log.e("JSILocalStorage", "e=", e);
            }
        }

        return (JSILocalStorage.providerMode == 1);
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    @Override@JavascriptInterface
    public void onPlatformCreate(Object... bundle) {
        super.onPlatformCreate(bundle);
        enhanceContext = (JSIEnhanceContext)bundle[0];
    }

    @SuppressWarnings({ "unused", "UnusedReturnValue" })
    @Override@JavascriptInterface
    public void onPlatformDestroy() {
        super.onPlatformDestroy();
    }

    @SuppressWarnings({ "unused", "UnusedReturnValue" })
    @JavascriptInterface
    public void nativeClear() {
        syncDomain();
        storage.clear();
    }

    @SuppressWarnings({ "unused", "UnusedReturnValue" })
    @JavascriptInterface
    public String nativeGetItem(String key) {
        syncDomain();
        // A marker string returned when getValue throws ValueNotFoundException for a missing key.
        String value = "---NO-FOUND---";

        try {
            value = storage.getValue(key);
        } catch (ValueNotFoundException e) {
            //ignore exception
        }

        return value;
    }

    @SuppressWarnings({ "unused", "UnusedReturnValue" })
    @JavascriptInterface
    public boolean nativeRemoveItem(String key) {
        syncDomain();
        storage.removeValue(key);
        // Returns true no matter what the removal did; nativeSetItem does the same.
        return true;
    }

    @SuppressWarnings({ "unused", "UnusedReturnValue" })
    @JavascriptInterface
    public void nativeSetDomain(String domain) {
        // Only recorded; the switch happens at the next storage call through syncDomain.
        this.domain = domain;
    }

    @SuppressWarnings({ "unused", "UnusedReturnValue" })
    @JavascriptInterface
    public boolean nativeSetItem(String key, String data) {
        syncDomain();
        storage.setValue(key, data);
        return true;
    }

    @SuppressWarnings({ "unused", "UnusedReturnValue" })
    @JavascriptInterface
    public String nativeSyncProperty() {
        syncDomain();
        // Each stored item is turned into JSON with toJson and added to an array, so empty storage
        // gives "[]".
        Iterator<StoreItem> list = storage.listItems().iterator();
        JSONArray array = new JSONArray();

        while (list.hasNext() == true) {
            array.put(list.next().toJson());
        }

        return array.toString();
    }
}
