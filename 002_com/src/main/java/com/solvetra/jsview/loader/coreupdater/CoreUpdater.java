package com.solvetra.jsview.loader.coreupdater;

import android.content.Context;
import android.util.Log;

import com.solvetra.utils.FileUtils2;
import com.solvetra.utils.NetConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

// Finds a JsView core of the requested version, locally or on the server,
// and keeps track of when each installed core was last used.
public class CoreUpdater {

    /**
     * Progress is reported as (totalSteps, step, bytes total, bytes done, step name); this class
     * only ever passes 5 steps with zero byte counts.
     */
    public interface CoreDownloadCallback {
        void onProgress(int totalSteps, int step, long byteTotal, long byteDownloaded, String stepName);
    }

    /**
     * Adds nothing to CoreConfigParser.LocalConfig; callers pass it as the custom version config.
     */
    public static class Config extends CoreConfigParser.LocalConfig {
    }

    public CoreConfigParser versionManager;  // parser of the local and remote core configurations

    public String cacheDir;
    public String dataDir;
    public Context context;
    public Object lock = new Object();

    public static CoreUpdater instance;

    public CoreUseTimeStore useTimeStore;

    // creates the config parser and loads the local config
    private int init(Context context){
        synchronized (CoreUpdater.class) {
            // Only the first context is kept, and as the application context, so a later caller's
            // activity is never held.
            if (this.context == null)
                this.context = context.getApplicationContext();
            // make sure the working directories exist
            cacheDir = this.context.getCacheDir().getAbsolutePath() + "/jsview-coreupdater/";
            FileUtils2.makeDirs(cacheDir, 755);
            dataDir = this.context.getApplicationInfo().dataDir + "/jsview-coreupdater/";
            FileUtils2.makeDirs(dataDir, 755);
            versionManager = new CoreConfigParser(this.context, dataDir, cacheDir);

            // A negative result aborts init but leaves versionManager set, so later calls skip
            // init and use the parser as is.
            int ifLocalValid = versionManager.loadLocalConfig();
            if (ifLocalValid < 0)
                return ifLocalValid;    // not valid
        }
        return 0;
    }

    /**
     * Double-checked creation; instance is not volatile, so the check outside the lock relies on
     * the JVM publishing the object.
     */
    public static CoreUpdater getInstance(){
        if (instance == null) {
            synchronized (CoreUpdater.class) {
                if (instance == null) {
                    instance = new CoreUpdater();
                }
            }
        }
        return instance;
    }

    // requestVer is the requested core version, CONST_CORE_USE_LATEST_VERSION(0.0.0) means the latest one.
    public int askRemoteCore(Context context, String serverPath, NetConfig netConfig, String requestVer, Config customVerConfig, CoreDownloadCallback cb){

        // One lock serialises init, local lookup and the whole remote download, so a second caller
        // waits for the first download to finish.
        synchronized (lock) {
            if (versionManager == null) {
                int ret = init(context);
                if (ret < 0) {
                    Log.e("JsViewCoreUpdater", "Failed to get ConfigParser.");
                    return ret;
                }
            }

            // Init reports step 1 of 5; both success paths jump straight to step 5 "readyForCopy".
            if(cb != null) cb.onProgress(5, 1, 0, 0, "Init");

            int ret;
            // check if we have the version locally
            ret = versionManager.findLocalConfig(requestVer, customVerConfig);
            if (ret >= 0) {
                Log.d("JsViewCoreUpdater", "Success to find local core for versoin " + requestVer);
                if(cb != null) cb.onProgress(5, 5, 0, 0, "readyForCopy");
                return ret;
            }

            // otherwise ask the server for it
            ret = versionManager.downloadRemoteConfig(serverPath, netConfig, requestVer, customVerConfig, cb);
            if (ret >= 0) {
                Log.d("JsViewCoreUpdater", "Success to find remote core for versoin " + requestVer);
                if(cb != null) cb.onProgress(5, 5, 0, 0, "readyForCopy");
                return ret;
            }

            // Both lookups failed; init failures return their own negative code instead.
            return -1005;   // the core was found neither locally nor remotely
        }
    }

    // removes the given core versions from local storage
    public void cleanExpireCore(ArrayList<String> localVersionList){
        // versionManager is not null-checked here; call only after askRemoteCore or getCoreVerSet
        // has initialised it.
        synchronized (lock) {
            versionManager.cleanExpireCore(localVersionList);
        }
    }

    public Set<String> getCoreVerSet(Context context){
        synchronized (lock) {
            if (versionManager == null) {
                int ret = init(context);
                if (ret < 0) {
                    Log.e("JsViewCoreUpdater", "Failed to get ConfigParser in getCoreVerSet()");
                    return new HashSet<String>();
                }
            }
            // Returns a copy, so callers can iterate it while the lock is released.
            return new HashSet<String>(versionManager.localConfigs.keySet());
        }
    }

    public void updateCoreUseTimeStamp(Context context, long uptime, String cores, String times){
        synchronized (lock) {
            if (useTimeStore == null) {
                useTimeStore = new CoreUseTimeStore();
            }
        }
        // Runs outside the lock; updateUseTimes can sleep for 20 s, which must not block core
        // requests.
        useTimeStore.updateUseTimes(context, getCoreVerSet(context), uptime, cores, times);
    }
}
