/*
 * Tracks one versioned core through loading and hands out views backed by it. Load requests run
 * one at a time: the busy flag and the pendingRequests queue hold later requests until a
 * CallbackHolder reports ready or failure, and then doSchedule starts the next one. Work that
 * needs the core's paths is deferred through runWhenReady into pendingTasks, which are released
 * once fulfillCoreInfo or specifyCoreInfo sets coreInfo. loadDex then builds a class loader,
 * drives the core's static entry points by reflection and advances state. createView returns a
 * proxy at once and fills it with the real view later.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CoreSlot {

    public static String TAG = "CoreSlot";

    //  key properties of this version
    public String version = null;
    /**
     * Set once, by fulfillCoreInfo or specifyCoreInfo, and a non-null value is what runWhenReady
     * waits for. Its fields hold directories: path is the v8 library dir, url the forge library
     * dir, md5 the dex dir, platform the odex dir and packageName the system js dir.
     */
    public SdkLoader.CoreInfo coreInfo = null;
    /**
     * True when specifyCoreInfo received no dex path; loadDex then uses the context's own class
     * loader instead of building a DexClassLoader.
     */
    public boolean embedded = false;

    //  pending tasks, waiting for the CoreInfo to be ready
    public List<Runnable> pendingTasks = new ArrayList<Runnable>();
    /**
     * Used by runWhenReady to move calls made off the main looper, and passed to every
     * JsViewCoreProxy this slot creates.
     */
    public Handler handler = null;

    public int state = JsView.JsViewReadyCallback.CORE_NO_READY;  //  0: not ready, 1: info ready, 2: dex loaded, 3: so loaded
    public boolean loaded = false;     //  any load is done
    /**
     * loadDex sets it to SUGGEST_NEW_PROCESS when this core cannot join the ant library already
     * loaded in the process; setLoadResult can also change it. Callbacks receive it together with
     * state.
     */
    public int loadResult = JsView.JsViewReadyCallback.SUGGEST_NOTHING;

    /**
     * Found by loadDex with a (Context, AttributeSet) signature; instantiateView calls it once per
     * view.
     */
    public Constructor<?> coreConstructor;

    //  request loading
    public boolean busy = false;

    /**
     * FIFO of requests that arrived while busy; doSchedule polls one each time the previous
     * request finishes.
     */
    public LinkedList<PendingRequest> pendingRequests = new LinkedList<PendingRequest>();
    public SlotManager manager = null;
    /**
     * Created only when loadDex finds the JsViewStaticSetting class; applyTypeface does nothing
     * while it is null.
     */
    public StaticSettingProxy staticSetting = null;

    /**
     * Snapshot of a load call's arguments, so doSchedule can replay the request later through
     * load.
     */
    public class PendingRequest {
        public String version;
        public String mode;
        public int type;
        public Bundle options;
        public JsView.JsViewReadyCallback callback;

        public PendingRequest(String version, String mode, int type, Bundle options, JsView.JsViewReadyCallback callback) {
            this.version = version;
            this.mode = mode;
            this.type = type;
            this.options = options;
            this.callback = callback;
        }
    }

    public CoreSlot(String coreVersion, SlotManager m, Handler h) {
        Log.d(TAG, "new CoreSlot version=" + coreVersion);
        this.version = coreVersion;
        this.handler = h;
        this.manager = m;
    }

    public String getVersion() {
        return this.version;
    }

    public boolean isLoaded() {
        return this.state == JsView.JsViewReadyCallback.CORE_SO_LOADED;
    }

    /**
     * Called once for each finished request by CallbackHolder; it hands doSchedule to
     * ProcessStorage.INSTANCE.runOnMainThread.
     */
    private void scheduleNext() {
        ProcessStorage.INSTANCE.runOnMainThread(() -> {
            doSchedule();
        });
    }

    /**
     * Wraps one request's callback so that at most one of onVersionReady or onVersionFailed fires.
     * The first of them to run sets notified under lock, and later calls, progress included, are
     * dropped. Each final notification also schedules the next pending request.
     */
    public class CallbackHolder {
        public boolean notified = false;
        public Object lock = new Object();
        public JsView.JsViewReadyCallback callback = null;
        public CoreSlot owner = null;

        public CallbackHolder(CoreSlot owner, JsView.JsViewReadyCallback callback) {
            this.callback = callback;
            this.owner = owner;
        }

        public void notifyVersionReady(String version) {
            synchronized (lock) {
                if (!notified) {
                    notified = true;
                    if (callback != null) {
                        callback.onVersionReady(version, owner.state, owner.loadResult);
                    }
                    scheduleNext();
                }
            }
        }

        public void notifyProgress(String version, int stepMax, int stepNow, int downTotal, int downNow, String info) {
            synchronized (lock) {
                if (callback != null && !notified) {
                    callback.onDownloadProgress(version, stepMax, stepNow, downTotal, downNow, info);
                }
            }
        }

        public void notifyFailed(String version, String error) {
            synchronized (lock) {
                if (!notified) {
                    notified = true;
                    if (callback != null) {
                        callback.onVersionFailed(version, error);
                    }
                    scheduleNext();
                }
            }
        }
    }

    /**
     * busy is cleared before polling, so the replayed load can claim the slot again. With an empty
     * queue the slot simply stays idle.
     */
    private void doSchedule() {
        if (!busy) {
            Log.e(TAG, "ASSERT: no task running?");
        }
        busy = false;
        if (!pendingRequests.isEmpty()) {
            PendingRequest task = pendingRequests.poll();
            Log.d(getTag(), "doSchedule with core=" + task.version);
            load(task.version, task.mode, task.type, task.options, task.callback);
        }
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Callable from any thread; the real work happens in loadVersion, run through
     * ProcessStorage.INSTANCE.runOnMainThread.
     */
    public void load(String version, String mode, int type, Bundle options, JsView.JsViewReadyCallback callback) {
        ProcessStorage.INSTANCE.runOnMainThread(() -> {
            loadVersion(version, callback, mode, type, options);
        });
    }

    /**
     * There are three outcomes. A slot with loaded set answers the callback at once, and a busy
     * slot queues the request. Otherwise the slot marks itself busy and asks SdkLoader to load the
     * core. The ready notification goes through runWhenReady, so it fires only once coreInfo is
     * set, and the holder drops it if a failure was already reported.
     */
    private void loadVersion(String version, JsView.JsViewReadyCallback cb, String mode, int type, Bundle options) {
        if (this.loaded) {
            //  already loaded, no need to reload again
            Log.d(TAG, "core version " + version + " is already loaded");
            if (cb != null) {
                cb.onVersionReady(this.version, state, loadResult);
            }
            return;
        }
        if (busy) {
            pendingRequests.addLast(new PendingRequest(version, mode, type, options, cb));
            Log.d(TAG, "pending new request of " + version);
            return;
        }
        this.busy = true;
        CallbackHolder holder = createCallbackHolder(cb);
        ProcessStorage.INSTANCE.getSdkLoader().loadCore(this, version, mode, manager, type, options, holder);
        runWhenReady(() -> {
            notifyReady(holder);
        });
    }

    private void notifyReady(CallbackHolder holder) {
        holder.notifyVersionReady(this.version);
    }

    /**
     * Off the main looper, the task is posted through handler and this method is entered again on
     * the handler's thread. On the main looper, the task runs immediately if coreInfo is set;
     * otherwise it waits in pendingTasks until core info arrives.
     */
    public void runWhenReady(Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            //  use handler to trigger task
            handler.post(() -> {
                dispatchRunnable(task);
            });
        } else {
            if (this.coreInfo != null) {
                task.run();
            } else {
                pendingTasks.add(task);
            }
        }
    }

    private void dispatchRunnable(Runnable task) {
        runWhenReady(task);
    }

    public SdkLoader.CoreInfo getCoreInfo() {
        return coreInfo;
    }

    /**
     * Returns 0 until state reaches CORE_SO_LOADED. After that it returns the numeric prefix of
     * version, for example 35 for "35_rc".
     */
    public int getVersionNumber() {
        if (this.version != null && isLoaded()) {
            return parseVersionNumber(this.version);
        }
        return 0;
    }

    /**
     * Only the first call has any effect. It copies the synced directories into coreInfo, marks
     * the slot CORE_SYNCED and runs the queued tasks in order before clearing the list.
     */
    public void fulfillCoreInfo(CoreSyncManager.CoreInfo coreInfo) {
        if (this.coreInfo == null) {
            Log.d(TAG, "CoreSlot fulfillCoreInfo version=" + this.version);
            this.coreInfo = new SdkLoader.CoreInfo();
            this.coreInfo.version = coreInfo.version;
            this.coreInfo.path = coreInfo.v8LibsDir;
            this.coreInfo.url = coreInfo.forgeLibsDir;
            this.coreInfo.md5 = coreInfo.dexDir;
            this.coreInfo.platform = coreInfo.odexDir;
            this.coreInfo.packageName = coreInfo.jsDir;
            this.state = JsView.JsViewReadyCallback.CORE_SYNCED;
            //  run pending tasks here
            for (int i = 0; i < pendingTasks.size(); i++) {
                pendingTasks.get(i).run();
            }
            pendingTasks.clear();
        } else {
            Log.d(TAG, "fulfillCoreInfo already processed");
        }
    }

    public String getLoadedVersion() {
        if (!isLoaded()) {
            return null;
        }
        return version;
    }

    //  specify core directly by specs
    public void specifyCoreInfo(String version, String dex_path, String odex, String forge_dir, String v8_dir, String sysjs_dir) {
        // The lock is the CoreInfo class object, so it is shared by every slot. An existing
        // coreInfo is left untouched and only logged. Pending tasks are drained the same way as in
        // fulfillCoreInfo.
        synchronized (SdkLoader.CoreInfo.class) {
            if (coreInfo == null) {
                coreInfo = new SdkLoader.CoreInfo();
                coreInfo.version = version;
                coreInfo.md5 = dex_path;
                coreInfo.platform = odex;
                coreInfo.url = forge_dir;
                coreInfo.path = v8_dir;
                coreInfo.packageName = sysjs_dir;
                if (dex_path == null) {
                    //  no dex path means it's a builtin jar
                    embedded = true;
                }
                state = JsView.JsViewReadyCallback.CORE_SYNCED;
                Log.d(TAG, "specify v=" + version + " forge_lib=" + coreInfo.url + " v8_lib=" + coreInfo.path + " sysjs=" + coreInfo.packageName);
                //  run pending tasks here
                for (int i = 0; i < pendingTasks.size(); i++) {
                    pendingTasks.get(i).run();
                }
                pendingTasks.clear();
            } else {
                Log.e(TAG, "ERROR: specify failed, core info is already set.");
            }
        }
    }

    /**
     * Requires coreInfo to be set and options to be non-null. It returns at once when state is
     * already CORE_DEX_LOADED or higher; otherwise it resets to CORE_SYNCED, picks a class loader
     * and, on success, ends at CORE_SO_LOADED. Early returns for an ant mismatch leave loadResult
     * at SUGGEST_NEW_PROCESS and skip the static setting and plugin setup. Exceptions in the
     * reflective steps are only logged.
     */
    public void loadDex(Context context, ClassLoader hostClassLoader, String version, SlotManager m, int multiVersion, Bundle options, CallbackHolder holder) {
        ClassLoader classLoader = null;
        if (state >= JsView.JsViewReadyCallback.CORE_DEX_LOADED) {
            Log.d(TAG, "loadDex(): dex already loaded core=" + this.version);
            return;
        }

        state = JsView.JsViewReadyCallback.CORE_SYNCED;
        // The ant version already chosen by an earlier slot in this process, or null if none has
        // been chosen; "x.x" means a core without ant support was loaded.
        String loadedAntVersion = manager.getAntVersion();
        //  load file if not builtin jar
        if (!embedded) {
            // A non-embedded core can join only if its forge library dir holds libant.<version>.so
            // for exactly that version.
            if (loadedAntVersion != null && !hasAntLibrary(coreInfo.url, loadedAntVersion)) {
                //  request ant mismatch, need a new process
                Log.d(TAG, "need new process(ant mismatch) for core=" + this.version);
                loadResult = JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS;
                return;
            }
            // The dex file name is fixed. Optimized output goes to coreInfo.platform, and native
            // libraries are searched in coreInfo.url.
            classLoader = new DexClassLoader(coreInfo.md5 + "/jsviewcore.dex", coreInfo.platform, coreInfo.url, hostClassLoader);
        } else {
            classLoader = context.getClassLoader();
        }
        state = JsView.JsViewReadyCallback.CORE_DEX_LOADED;
        try {
            // Registers the host's JsPromise class with the core's promise manager before the core
            // class itself is looked up.
            Class<?> promiseClass = classLoader.loadClass("com.solvetra.enhance.JavaInterfaces.JsPromiseManager");
            Method setPromiseClassMethod = promiseClass.getDeclaredMethod("setPromiseClass", Class.class);
            setPromiseClassMethod.invoke(null, JsPromise.class);
            Class<?> klass = classLoader.loadClass("com.solvetra.jsview.core.JsViewCore");
            this.coreConstructor = klass.getConstructor(Context.class, AttributeSet.class);
            // Optional hook: a core that lacks setGlobalConfig, or fails inside it, is tolerated.
            if (!options.isEmpty()) {
                try {
                    Method codeEntry = klass.getMethod("setGlobalConfig", Bundle.class);
                    codeEntry.invoke(null, options);
                } catch (Exception e) {
                    Log.d(TAG, "Warning: No support setGlobalConfig");
                }
            }
            boolean done = false;
            // The body runs at most once, because both exits break. A core lacking preloadWithAnt
            // falls through to the legacy preload below with done false. Other reflective failures
            // go to the outer catch.
            while (true) {
                try {
                    Method codeEntry = m.getRunOnViewReadyMethod();
                    Method method = klass.getMethod("preloadWithAnt", Context.class, Method.class, Object.class, String.class, String.class, String.class,
                            String.class, int.class, String.class);
                    done = (Boolean) method.invoke(null, context, codeEntry, this, version,
                            coreInfo.path, coreInfo.url, coreInfo.packageName, multiVersion, loadedAntVersion);
                    // A false result from preloadWithAnt means this core cannot share the
                    // process's ant library.
                    if (!done) {
                        loadResult = JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS;
                        return;
                    }
                    // The first core to load ant records its version in the manager, so later
                    // slots are checked against it by hasAntLibrary.
                    if (loadedAntVersion == null) {
                        //  get the ant version and apply to others
                        Method getAntMethod = klass.getMethod("getAntVersion");
                        loadedAntVersion = (String) getAntMethod.invoke(null);
                        manager.setAntVersion(loadedAntVersion);
                        Log.d(TAG, "Ant loaded success with version=" + loadedAntVersion);
                    }
                    // Only a missing method is tolerated here; any other failure propagates to the
                    // outer catch.
                    try {
                        Method setSharedObjectMapMethod = klass.getMethod("setSharedObjectMap", Map.class);
                        setSharedObjectMapMethod.invoke(null, ProcessStorage.INSTANCE.getExtras());
                        Log.d(TAG, "setSharedObjectMap success");
                    } catch (NoSuchMethodException e) {
                        Log.d(TAG, "Warning: No support setSharedObjectMap");
                    }
                    break;
                } catch (NoSuchMethodException ne) {
                    //  fall back to the legacy preload entry
                    done = false;
                    Log.d(TAG, "found old version core");
                }
                break;
            }
            // Reached only for a core without preloadWithAnt. Such a core cannot coexist with an
            // ant that is already loaded. Otherwise it is preloaded the legacy way and "x.x" is
            // recorded, which makes hasAntLibrary fail for every later non-embedded slot.
            if (!done) {
                if (loadedAntVersion != null) {
                    loadResult = JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS;
                    return;
                }
                Method codeEntry = m.getNoTargetMethod();
                Method method = klass.getMethod("preload", Context.class, Method.class, String.class, String.class, String.class,
                        String.class, int.class);
                method.invoke(null, context, codeEntry, version, coreInfo.path, coreInfo.url, coreInfo.packageName,
                        multiVersion);
                if (loadedAntVersion == null) {
                    //  apply no-ant status to all
                    manager.setAntVersion("x.x");
                }
            }

            Method getVersionMethod = klass.getMethod("getCoreVersion");
            String coreVersion = (String) getVersionMethod.invoke(null);
            // A different reported version is only logged; the slot still advances to
            // CORE_SO_LOADED.
            if (coreVersion != null && !coreVersion.equals(this.version)) {
                Log.e(TAG, "load core mismatch request=" + this.version + " loaded=" + coreVersion + " ++");
            }
            this.state = JsView.JsViewReadyCallback.CORE_SO_LOADED;
            BiReporter.reportLaunch(context, coreVersion, this.coreInfo.version);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load class com.solvetra.jsview.core.JsViewCore", e);
        }
        // Attempted even when the core setup above failed, as long as a class loader was chosen.
        try {
            Class<?> staticSettingClass = classLoader.loadClass("com.solvetra.jsview.core.JsViewStaticSetting");
            this.staticSetting = new StaticSettingProxy();
            this.staticSetting.setStaticSettingClass(staticSettingClass);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load class com.solvetra.jsview.core.JsViewStaticSetting", e);
        }
        JsViewPlugin.initial(classLoader);
    }

    /**
     * Returns the proxy immediately. The real view is built and attached when runWhenReady lets
     * the task through.
     */
    public JsViewCoreProxy createView(Context activity, JsView jsViewWidget, AttributeSet attrs, Activity hostActivity) {
        JsViewCoreProxy ret = new JsViewCoreProxy(this, this.handler);
        runWhenReady(() -> {
            instantiateView(activity, attrs, ret, hostActivity, jsViewWidget);
        });
        return ret;
    }

    /**
     * The core's view must be a FrameLayout. It is attached to the proxy first and then added to
     * the host widget, filling it in both dimensions. Failures are only logged.
     */
    private void instantiateView(Context activity, AttributeSet attrs, JsViewCoreProxy ret, Activity hostActivity, JsView jsViewWidget) {
        try {
            FrameLayout view = (FrameLayout) coreConstructor.newInstance(activity, attrs);
            ret.attachView(view, hostActivity);
            jsViewWidget.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            Log.e(TAG, "Failed to new instance com.solvetra.jsview.core.JsViewCore", e);
        }
    }


    private CallbackHolder createCallbackHolder(JsView.JsViewReadyCallback cb) {
        return new CallbackHolder(this, cb);
    }

    /**
     * Reads the digits before the first underscore: "42_beta" and "42" both give 42. null, empty
     * or "beta_1" give 0, and the last case logs the parse error.
     */
    public static int parseVersionNumber(String version) {
        if (version == null || version.isEmpty()) {
            return 0;
        }
        String pos = version;
        try {
            pos = version.contains("_") ? version.substring(0, version.indexOf("_")) : version;
            int ver = Integer.parseInt(pos);
            return ver;
        } catch (NumberFormatException e) {
            Log.e(TAG, "parseInt error of " + pos, e);
            return 0;
        }
    }

    /**
     * Ignored until loadDex has set staticSetting.
     */
    public void applyTypeface(String id, Typeface typeface) {
        if (this.staticSetting != null) {
            this.staticSetting.addFont(id, typeface);
        }
    }

    public void setLoadResult(int result) {
        loadResult = result;
    }

    /**
     * Scans the plain files in the directory for libant.<v>.so and compares <v>; for
     * "libant.2.1.so", the substring from index 7 to length-3 is "2.1". "x.x" never matches, and a
     * path that is not a directory returns false.
     */
    private boolean hasAntLibrary(String libraryDir, String antVersion) {
        if (antVersion.equals("x.x")) {
            return false;
        }
        File dir = new File(libraryDir);
        if (dir.isDirectory()) {
            File[] subs = dir.listFiles();
            for (File file : subs) {
                String name = file.getName();
                if (file.isFile() && name.startsWith("libant.") && name.endsWith(".so")) {
                    String basicVersion = name.substring(7, name.length() - 3);
                    if (basicVersion.equals(antVersion)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
