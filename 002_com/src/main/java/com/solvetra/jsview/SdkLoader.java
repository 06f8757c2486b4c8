/*
 * Loads a core into a slot. loadCore either rebinds the download service when the slot already has
 * its core info, or queues a download whose listener fills that info in; it then defers the dex
 * loading until the slot runs its ready tasks. doLoadCore picks the class loader and refuses a
 * custom loader that can already see the core class while the session reports a non-null
 * getAntVersion. It also times the load. downloadCore queues a download that reports only to an
 * application callback.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

class SdkLoader {
    ClassLoader coreClassLoader = null;
    private CoreSyncManager coreDownloader = new CoreSyncManager();
    private Context appContext;
    private String cacheDir;

    /**
     * A null argument is ignored, so a loader that has already been set cannot be cleared.
     */
    synchronized void setCoreClassLoader(ClassLoader coreClassLoader) {
        if (coreClassLoader != null)
            this.coreClassLoader = coreClassLoader;
    }

    void init(Context context, Handler mainHandler) {
        this.appContext = context;
        coreDownloader.init(appContext, mainHandler);
        // The cache path is the app cache directory plus "/jsviewcore"; init must run before
        // doLoadCore uses it.
        this.cacheDir = appContext.getCacheDir() + "/jsviewcore";
    }

    void loadCore(CoreSlot slot, String coreName, String coreVersion, SlotManager sm, int slotGroup, Bundle libFlags, CoreSlot.CallbackHolder cb) {
        if (slot.getCoreInfo() != null)
            coreDownloader.bindLoaderService();
        else
            coreDownloader.enqueueTask(coreName, coreVersion, new CoreLoadListener(slot, cb, coreName));
        slot.runWhenReady(()->doLoadCore(coreName, slot, sm, slotGroup, libFlags, cb));
    }

    private void doLoadCore(String coreName, CoreSlot slot, SlotManager sm, int slotGroup, Bundle libFlags, CoreSlot.CallbackHolder cb) {
        ClassLoader cl;
        if (coreClassLoader != null) {
            if (ProcessStorage.INSTANCE.getSessionState().getAntVersion() != null) {
                Class visibleCoreClass = null;
                try {
                    visibleCoreClass = coreClassLoader.loadClass("com.solvetra.jsview.core.JsViewCore");
                } catch (ClassNotFoundException e) {
                    //allow it
                }
                // If the custom loader can see the core class in this case, the slot gets
                // SUGGEST_NEW_PROCESS and loadDex is skipped. A ClassNotFoundException above means
                // the class is not visible, and loading goes on.
                if (visibleCoreClass != null) {
                    Log.e("SdkLoader", "exClassLoader should be isolateLoader(SystemLoader) for multi-core in one process core=" + coreName);
                    slot.setLoadResult(JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS);
                    return;
                }
            }
            cl = coreClassLoader;
        } else {
            // Without a custom loader, the system class loader is used.
            cl = ClassLoader.getSystemClassLoader();
        }

        long start = SystemClock.elapsedRealtime();
        slot.loadDex(appContext, cl, cacheDir, sm, slotGroup, libFlags, cb);
        long dexLoadTime = SystemClock.elapsedRealtime() - start;
        Log.d("SdkLoader", "Dex load time cost=" + dexLoadTime);
    }

    void downloadCore(String coreName, String coreVersion, JsView.JsViewReadyCallback callback) {
        coreDownloader.enqueueTask(coreName, coreVersion, new JsViewReadyAdapter(callback, coreName));
    }

    static class CoreInfo {
        String version, url, path, md5, packageName, platform;
    }

    CoreSyncManager getCoreDownloader() {
        return coreDownloader;
    }
}
