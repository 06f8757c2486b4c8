/*
 * Obtains the files of a JsView core for a requested version and hands their directories to
 * listeners, taking them from a debug archive, the app's local cache, the embedded SDK or a loader
 * service in another package. Requests enter taskQueue through enqueueTask and run one at a time:
 * processQueue sets currentTask under lock and picks a source, and a wrapping listener polls the
 * queue, clears currentTask and starts the next task once the core is ready or has failed. When a
 * loader package is found, the loader service is bound as well. After the core is handled, that
 * connection either reports core access times and clears expired cached cores, or only holds the
 * service until it is idle, and then unbinds. Core info computed on other threads is posted
 * through handler.
 */
package com.solvetra.jsview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import app.sync.SyncEventListener;

import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.common_tools.LocalJscEngineDirs;
import com.solvetra.jsview.common_tools.TimeOfWorld;
import com.solvetra.jsview.common_tools.ZipUtils;
import com.solvetra.jsview.loader.client.LoaderClient;
import com.solvetra.jsview.loader.intf.LoaderCommon;
import com.solvetra.jsview.loader.intf.ParamsBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreSyncManager {

    private static final String TAG = "SdkSync";

    /**
     * Set by init; processQueue, bindLoaderService and the delivery paths read both, so init has
     * to run before them.
     */
    public Context context;
    public Handler handler;
    /**
     * Key/value flags sent to the loader with EnableDebugFlags before each remote core request;
     * null means no flags are sent.
     */
    public JSONObject debugFlags = null;

    public EmbeddedSdkProxy embeddedProvider = null;

    /**
     * Callbacks for one core request: onInfoReady or onFailed ends it, and onStatus carries
     * progress values that are passed through unchanged.
     */
    public interface CoreListener {
        void onStatus(int stepMax,    int stepNow, int downTotal,
                                             int downNow, String info);
        void onInfoReady(CoreInfo info);
        void onFailed(String errMsg);
    }

    /**
     * Directory paths of a ready core. They are filled either from LocalCoreDirs for a cached
     * version or from the fixed layout of the extracted debug archive, and then handed to
     * onInfoReady.
     */
    public static class CoreInfo {
        public String version;
        public String dexDir;
        public String odexDir;
        public String forgeLibsDir;
        public String v8LibsDir;
        public String jsDir;
    }

    /**
     * Must run before processQueue, bindLoaderService and the other instance paths, which read
     * context, handler and embeddedProvider.
     */
    public void init(Context ctx, Handler h) {
        context = ctx;
        handler = h;

        embeddedProvider = EmbeddedSdkProxy.getInstance(context);
    }

    // no usable local core, it has to be requested from the loader
    private static final int REQUEST_REMOTE = 0;
    // a local (or debug) core is ready
    private static final int LOCAL_READY = 1;
    // the core is being imported from the embedded SDK
    private static final int LOAD_EMBEDDED = 2;

    /**
     * Versions used by sync sessions. Entries are only added, in launchSyncThread. These versions
     * are exempt from expiry cleanup and get their access time refreshed instead.
     */
    public HashSet<String> pendingVersions = new HashSet<>();
    /**
     * Incremented by each launchSyncThread. Delayed steps carrying an older value stop, so only
     * the latest session syncs timestamps and cleans the cache.
     */
    public int retryToken = 0;

    /**
     * Binds the loader without any core request. Once connected, the connection is marked synced,
     * held until the service is idle and then unbound. If no acceptable loader package exists or
     * the bind fails, this only logs.
     */
    public void bindLoaderService() {

        final Context ctx = context;
        String servicePkg = findLoaderPackage(ctx);
        if (servicePkg == null) {
            Log.e(TAG, "No valid service");
            return;
        }

        if (!bindCoreService(buildServiceIntent(ctx, servicePkg), null, (connection) -> {
            markSyncedAndRequest(connection);
        })) {
            Log.e(TAG, "", new RuntimeException("Failed to start JsViewLoaderService."));
        }
    }

    /**
     * Cached local versions plus the embedded SDK's version, which is appended even if it is
     * already cached, so a version can appear twice. Returns null when there are no cached
     * versions and no embedded SDK.
     */
    public static List<String> listCoreVersions(Context context) {
        LocalCoreDirs.removeForApkChanged(context);
        ArrayList<String> ret = LocalCoreDirs.listRevisions(context);

        String version = getProviderVersion(EmbeddedSdkProxy.getInstance(context));
        if (version != null) {
            if (ret == null) {
                ret = new ArrayList<>();
            }
            ret.add(version);
        }

        return ret;
    }

    /**
     * Checks only the local cache, so a version present only in the embedded SDK gives false.
     */
    public static boolean hasCoreVersion(Context context, String version) {
        LocalCoreDirs.removeForApkChanged(context);
        return LocalCoreDirs.hasRevision(context, version);
    }

    /**
     * Same result as getProviderVersion(embeddedProvider).
     */
    public String getEmbeddedVersion() {
        if (embeddedProvider.isAvailable()) {
            boolean valid = true;
            return embeddedProvider.getVersion(valid);
        }

        return null;
    }

    // cached cores unused for longer than this are cleared
    public static long CACHE_EXPIRE_MS = (long)7 * 24 * 3600 * 1000;

    /**
     * Builds an explicit intent for the loader action, limited to pkgName so that only the chosen
     * package's service is bound; a null pkgName gives null.
     */
    private Intent buildServiceIntent(Context ctx, String pkgName) {
        if (pkgName != null) {
            Intent intent = new Intent("qcode.service.enable_jsview");
            intent.setPackage(pkgName);
            return intent;
        } else {
            return null;
        }
    }

    /**
     * Task being processed, or null when idle; guarded by lock together with taskQueue. A running
     * task stays at the head of taskQueue and is removed only when it finishes.
     */
    public PendingTask currentTask = null;

    public LinkedList<PendingTask> taskQueue = new LinkedList<>();

    /**
     * Setting synced before the request stops onServiceDisconnected from scheduling a rebind.
     */
    private void markSyncedAndRequest(CoreServiceConnection connection) {
        connection.synced = true;

        requestOrBind(connection, null);
    }

    private void processQueue() {
        final PendingTask task;
        // Only one task runs at a time: a call that finds currentTask set returns, and the
        // finishing listener calls back into this method.
        synchronized (lock) {
            if (currentTask != null) {
                // it must be called after current task has finished.
                return;
            }

            if (taskQueue.size() <=0 ) {
                return;
            }

            // peek, not poll: the task stays queued until the listener's onInfoReady or onFailed
            // polls it.
            task = taskQueue.peek();
            currentTask = task;
        }

        final String coreVersion = task.version;
        final String webUrl = task.sourceUrl;

        // Wraps the task so that finishing it frees the queue. Every path that ends this task must
        // reach one of these two calls; otherwise currentTask stays set and later calls to
        // processQueue return at once.
        CoreListener listener = new CoreListener() {
            @Override
            public void onInfoReady(CoreInfo info) {
                final PendingTask task;
                synchronized (lock) {
                    // The finished task is the head, because processQueue only peeked it. A
                    // mismatch is logged, but the head is still removed.
                    task = taskQueue.poll();
                    if (task != currentTask) {
                        Log.e(TAG, "onInfoReady: task mismatch");
                    }

                    currentTask = null;

                    if (task == null) {
                        Log.d(TAG, "onInfoReady: task queue empty");
                        return;
                    }
                }

                // Listeners run outside lock, then the next queued task starts. With a synchronous
                // failure this recurses into processQueue.
                task.onInfoReady(info);

                processQueue();
            }

            @Override
            public void onStatus(int stepMax,   int stepNow, int downTotal,
                                                int downNow, String info) {
                synchronized (lock) {
                    if (currentTask != null) {
                        currentTask.onStatus(stepMax, stepNow, downTotal, downNow, info);
                    }
                }
            }

            @Override
            public void onFailed(String errMsg) {
                final PendingTask task;
                synchronized (lock) {
                    task = taskQueue.poll();
                    if (task != currentTask) {
                        Log.e(TAG, "onFailed: task mismatch");
                    }

                    currentTask = null;

                    if (task == null) {
                        Log.d(TAG, "onFailed: no task");
                        return;
                    }
                }

                task.onFailed(errMsg);

                processQueue();
            }
        };

        int result;
        final Context ctx = context;

        String version = coreVersion;

        // A non-empty debug archive takes precedence over every other source. Its info arrives
        // from a worker thread while this method carries on.
        boolean debugCore = tryDebugCore(listener);

        // A null or empty version means the embedded SDK's version. With no embedded SDK the task
        // fails with "no version", which through the wrapper also starts the next task.
        if (!debugCore && (version == null || version.isEmpty())) {
            version = getProviderVersion(embeddedProvider);

            if (version == null) {
                reportError(listener, "no version");
                return;
            }
        }

        final String requestVersion = version;

        if (!debugCore) {
            result = resolveLocalCore(requestVersion, listener);
        } else {
            result = LOCAL_READY;
        }

        // Local and embedded cores are delivered without the loader, so only REQUEST_REMOTE needs
        // one; the other results end quietly when no loader exists.
        String loaderPkg = findLoaderPackage(ctx);
        if (loaderPkg == null) {

            if (result == REQUEST_REMOTE) {
                reportError(listener, "NoSource");
            }

            return;
        }

        // step1: try to bind the loader service
        // step2: request the engine and wait

        final int method = result;

        // The chosen method is acted on only once the service connects. A bind failure is reported
        // as an error only for a remote request.
        Intent intent = buildServiceIntent(ctx, loaderPkg);
        if (!bindCoreService(intent, listener, (connection) -> {
            dispatchRequest(method, requestVersion, webUrl, listener, connection);
        })) {
            Log.e(TAG, "", new RuntimeException("Failed to start JsViewLoaderService."));
            if (method == REQUEST_REMOTE) {
                reportError(listener, "NoSource");
            }
        }
    }

    /**
     * Decides the source of one version. Example: a cached "5" gives LOCAL_READY and starts
     * delivery at once. An uncached "5" that the embedded SDK also reports gives LOAD_EMBEDDED and
     * extraction on a worker thread. Anything else gives REQUEST_REMOTE, which leaves delivery to
     * the loader.
     */
    private int resolveLocalCore(String version, CoreListener listener) {
        LocalCoreDirs.removeForApkChanged(context);
        if (LocalCoreDirs.hasRevision(context, version)) {
            prepareCoreInfo(version, listener);
            return LOCAL_READY;
        } else if (embeddedProvider.isAvailable()) {

            String embeddedVersion = embeddedProvider.getVersion(true);
            if (embeddedVersion != null && embeddedVersion.equals(version)) {

                final String eVersion = embeddedVersion;

                new Thread(() -> {
                    loadEmbeddedCore(eVersion, listener);
                }).start();

                return LOAD_EMBEDDED;
            }
        }

        return REQUEST_REMOTE;
    }

    /**
     * Runs on connect. LOCAL_READY marks the connection synced and starts a timestamp session for
     * version. LOAD_EMBEDDED marks it synced and only holds the service. REQUEST_REMOTE leaves
     * synced false until the answer arrives, so a disconnect before then rebinds and runs this
     * again.
     */
    private void dispatchRequest(int method, String version, String webUrl,
                                      CoreListener listener, CoreServiceConnection connection) {

        if (method == LOCAL_READY) {

            connection.synced = true;

            requestOrBind(connection, version);
        }
        else if (method == REQUEST_REMOTE) {
            requestRemoteCore(connection, version, webUrl, listener);
        } else if (method == LOAD_EMBEDDED) {
            connection.synced = true;

            requestOrBind(connection, null);
        }

    }

    /**
     * Returns the proxy's version when the proxy is available, else null. Used as the default
     * request version and by listCoreVersions.
     */
    public static String getProviderVersion(EmbeddedSdkProxy proxy) {
        if (proxy.isAvailable()) {
            boolean valid = true;
            return proxy.getVersion(valid);
        } else {
            return null;
        }
    }

    /**
     * Returns true when the fixed debug archive exists and is not empty; in that case it shows a
     * warning toast and starts extraction on a new thread.
     */
    private boolean tryDebugCore(CoreListener listener) {
        File debugCore = new File("/data/local/tmp/jsview.core-embedded.full.aar");
        if (debugCore.exists() && debugCore.length() != 0) {
            Toast.makeText(context, "Warning: Using debug Core sdk from /data/local/tmp", Toast.LENGTH_LONG).show();

            new Thread(() -> {
                extractDebugCore(debugCore, listener);
            }).start();

            return true;
        }

        return false;
    }

    /**
     * Extraction is skipped while the DONE marker is newer than the archive. A missing marker has
     * lastModified 0, so the first run always extracts. The marker is written only after
     * unzipping, so an unzip cut short is redone on the next run.
     */
    private void extractDebugCore(File debugCore, CoreListener listener) {
        String rootDir = context.getFilesDir() + "/jsview-debug-core";

        final File flag = new File(rootDir, "DONE");
        if (flag.lastModified() > debugCore.lastModified()) {
            Log.d(TAG, "DebugJsViewCore: core is up to date, no need extract");
        } else {
            Log.d(TAG, "DebugJsViewCore: unzipping...");
            FileUtils.mkdir(rootDir);

            String srcZip = debugCore.getAbsolutePath();
            ZipUtils.unzip(srcZip, rootDir, null);
            FileUtils.writeToFile(flag.getAbsolutePath(), new StringBuilder("").append(System.currentTimeMillis()).toString());

            FileUtils.mkdir(rootDir + "/odex");

        }

        // The info uses the archive's fixed layout and version "999999", with one armeabi-v7a
        // directory serving as both forge and V8 library directory. It is delivered on handler's
        // thread.
        handler.post(() -> {

            try {
                String soDir = rootDir + "/jni/armeabi-v7a/";
                CoreInfo core = new CoreInfo();
                core.version = "999999";
                core.dexDir = rootDir + "/assets/jsview_core/dex/";
                core.odexDir = rootDir + "/odex/";
                core.forgeLibsDir = soDir;
                core.v8LibsDir = soDir;
                core.jsDir = rootDir + "/assets/jsview_core/js/jsviewcore/";

                Log.d(TAG, "debugCore dex=" + core.dexDir
                        + "\nforge=" + core.forgeLibsDir
                        + "\nv8=" + core.v8LibsDir
                        + "\njs=" + core.jsDir);
                listener.onInfoReady(core);
            } catch (Exception e) {
                Log.e(TAG, "DebugJsViewCore prepare error:", e);
            }
        });
    }

    /**
     * Creates the flag object on first use; a later put with the same key replaces the value.
     */
    public void putDebugFlag(String key, String value) {
        if (debugFlags == null) {
            debugFlags = new JSONObject();
        }

        try {
            debugFlags.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error:", e);
        }
    }

    public void clearDebugFlags() {
        debugFlags = null;
    }

    private void requestRemoteCore(CoreServiceConnection connection, String version,
                                   String sourceUrl, CoreListener listener) {
        Log.d(TAG, new StringBuilder("RequestSdk with core version:").append(version).toString());

        final LoaderClient client = connection.client;
        // Flags go out as one JSON string before the request, so the loader has them before it
        // handles the request.
        if (debugFlags != null) {
            client.syncCall("EnableDebugFlags", ParamsBuilder.build(debugFlags.toString()));
        }

        String cookie = null;

        // The cookie for sourceUrl is forwarded, except when running as the system uid, where no
        // cookie is read.
        if (sourceUrl != null) {
            int uid = android.os.Process.myUid();
            if (uid != android.os.Process.SYSTEM_UID) {
                cookie = CookieManager.getInstance().getCookie(sourceUrl);
            }
        }

        // Parameters are positional: version, this package, source URL and cookie. The last two
        // may be null.
        client.asyncCall("RequestRemoteJsvCoreV3", ParamsBuilder.build(version, context.getPackageName(),
                sourceUrl, cookie), (info) -> {

            int ret = info.status;
            // A lost connection neither reports nor marks synced, so the rebind from
            // onServiceDisconnected reruns the request.
            if (ret == LoaderCommon.ACK_INFO_STATUS_LOST_CONNECT) {
                Log.d(TAG, "Warning: lost connection");
                return;
            }

            if (ret != LoaderCommon.ACK_INFO_STATUS_SUCCESS) {
                Log.d(TAG, "RequestRemoteJsvCore failed");
                reportError(listener, "SyncRemoteFail");
            } else {
                Bundle data = info.data;

                // Bundle keys are numeric strings, and "0" holds the version the loader supplied.
                // A different version fails the task with NoInRemote.
                String rVersion = data.getString("0");
                if (!rVersion.equals(version)) {
                    reportError(listener,"NoInRemote");
                } else if (!syncCoreFromBundle(context, rVersion, data)) {
                    reportError(listener, "SyncCoreFailed");
                } else {
                    prepareCoreInfo(rVersion, listener);
                }
            }

            // Runs after success and after failure, so the connection stops rebinding and starts a
            // timestamp session for the requested version.
            connection.synced = true;

            requestOrBind(connection, version);

        });
    }

    /**
     * Bundle layout: "1" chooses copying over linking. "2", "4" and "6" are the dex, js and forge
     * library bases, with their file lists in "3", "5" and "7". "8" is the JSC engine version,
     * with base "9" and list "10". Returns false when a source file cannot be opened.
     */
    private boolean syncCoreFromBundle(Context ctx, String version, Bundle data) {
        boolean embedded = data.getBoolean("1");

        LocalCoreDirs coreDirs = new LocalCoreDirs(ctx, version);
        try {
            // link the loader's dirs directly, or copy the files through its provider
            if (!embedded) {
                coreDirs.linkDirs(data.getString("2"), data.getString("4"), data.getString("6"));
            } else {
                coreDirs.createDirs(false, false);
                copyFiles(coreDirs.getDexDir() + "/", data.getString("2"), data.getParcelableArrayList("3"), null);
                copyFiles(coreDirs.getJsDir() + "/", data.getString("4"), data.getParcelableArrayList("5"), null);
                copyFiles(coreDirs.getForgeLibsDir() + "/", data.getString("6"), data.getParcelableArrayList("7"), null);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error:", e);
            return false;
        }

        {
            int jscVersion = data.getInt("8");
            String jscVer = "" + jscVersion;
            LocalJscEngineDirs jscEngineDirs = new LocalJscEngineDirs(ctx, jscVer);

            // The JSC engine directory is keyed by the engine version, not the core version, and
            // is set up only when no local revision exists. Either way, the core's V8 cache dir is
            // linked to it.
            if (!LocalJscEngineDirs.hasRevision(ctx, jscVer)) {

                // link directly or delete then copy
                if (!embedded) {
                    jscEngineDirs.linkDirs(data.getString("9"));
                } else {
                    jscEngineDirs.createDirs(false);

                    try {
                        copyFiles(jscEngineDirs.getDir() + "/", data.getString("9"),
                                data.getParcelableArrayList("10"), (name) -> {

                            // only the engine libraries of this version
                            return name.startsWith("lib") && name.endsWith("." + jscVersion + ".so");
                        });
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Error:", e);
                        return false;
                    }
                }

                jscEngineDirs.createDoneFile(embedded);
            }

            coreDirs.linkV8CacheDir(jscEngineDirs);

            // Written last, after every link or copy has succeeded.
            coreDirs.createDoneFile(embedded);
        }

        return true;
    }

    /**
     * Returns true for a relative file name that copyFiles should copy.
     */
    public interface ExtractFilter {
        boolean accept(String name);
    }

    /**
     * The source URI is authBase + "/" + name and the target is dstBase + name, so dstBase must
     * end with a separator, which every caller appends. A FileNotFoundException on opening stops
     * the loop and reaches the caller; files already written stay.
     */
    private void copyFiles(String dstBase, String authBase, ArrayList<Bundle> files,
                                  ExtractFilter filter) throws FileNotFoundException {
        InputStream in = null;

        for (Bundle fi : files) {
            String relName = fi.getString("name");
            if (filter != null && !filter.accept(relName)) {
                continue;
            }

            String relSrc = authBase + "/" + relName;

            String tgt = dstBase;

            File dstFile = new File(tgt + relName);
            try {
                in = context.getContentResolver().openInputStream(Uri.parse(relSrc));
                FileUtils.writeToFile(in, dstFile, true);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error:", e);
                    }
                }
            }
        }
    }

    /**
     * Off the main thread, this posts itself through handler and returns, and loadCore re-enters
     * here. Delivery therefore happens only once it runs on the main looper. An exception from
     * building the paths or from the listener is only logged.
     */
    private void prepareCoreInfo(String version, CoreListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // deliver the core info on the main thread
            handler.post(() -> {
                loadCore(version, listener);
            });
            return;
        }

        try {
            LocalCoreDirs dirs = new LocalCoreDirs(context, version);
            CoreInfo core = new CoreInfo();
            core.version = version;
            core.dexDir = dirs.getDexDir();
            core.odexDir = dirs.getOdexDir();
            core.forgeLibsDir = dirs.getForgeLibsDir();
            core.v8LibsDir = dirs.getV8LibsDir();
            core.jsDir = dirs.getJsDir();

            Log.d(TAG, "dex=" + core.dexDir
                    + "\nforge=" + core.forgeLibsDir
                    + "\nv8=" + core.v8LibsDir
                    + "\njs=" + core.jsDir);

            listener.onInfoReady(core);

        } catch (Exception e) {
            Log.e(TAG, "JsViewCoreInfo prepare error:", e);
        }
    }

    private void loadCore(String version, CoreListener listener) {
        prepareCoreInfo(version, listener);
    }

    /**
     * Runs on a worker thread. It extracts the SDK into the root dirs of both LocalCoreDirs and
     * LocalJscEngineDirs, then checks the revision itself. Success posts delivery through
     * prepareCoreInfo; failure posts LoadEmbeddedFailed.
     */
    private void loadEmbeddedCore(String version, CoreListener listener) {

        // import the embedded SDK into the local core and JSC dirs
        embeddedProvider.extractSdk(LocalCoreDirs.getRootDirName(),
                LocalJscEngineDirs.getRootDirName());

        if (LocalCoreDirs.hasRevision(context, version)) {
            prepareCoreInfo(version, listener);
        } else {
            Log.e(TAG, "Error: load from embedded SDK failed!!");
            handler.post(() -> {
                reportError(listener, "LoadEmbeddedFailed");
            });
        }
    }

    /**
     * Guards taskQueue and currentTask; PendingTask uses its own listLock for its listener list.
     */
    public Object lock = new Object();

    /**
     * One queued request and the listeners waiting on it. As a CoreListener, it passes each call
     * on to all of them.
     */
    public class PendingTask implements CoreListener {
        public String version = null;
        public String sourceUrl = null;

        public ArrayList<CoreListener> listeners = new ArrayList<>();
        public Object listLock = new Object();

        public PendingTask(String requestVersion, String url) {
            version = requestVersion;
            sourceUrl = url;
        }

        public void addListener(CoreListener listener) {
            synchronized (listLock) {
                listeners.add(listener);
            }
        }

        @Override
        public void onInfoReady(CoreInfo info) {
            for (CoreListener listener: listeners) {
                listener.onInfoReady(info);
            }
        }

        @Override
        public void onStatus(int stepMax, int stepNow, int downTotal, int downNow, String info) {
            // With more than one listener, the list is copied under listLock and called outside
            // it; a single listener is called directly. An empty list would make get(0) throw,
            // which enqueueTask avoids because it always adds a listener.
            ArrayList<CoreListener> clones = null;
            CoreListener sole = null;

            synchronized (listLock) {
                if (listeners.size() > 1) {
                    clones = new ArrayList<>();

                    for (CoreListener listener : listeners) {
                        clones.add(listener);
                    }
                } else {
                    sole = listeners.get(0);
                }
            }

            if (sole != null) {
                sole.onStatus(stepMax, stepNow, downTotal, downNow, info);
            } else {
                for (CoreListener listener : clones) {
                    listener.onStatus(stepMax, stepNow, downTotal, downNow, info);
                }
            }
        }

        @Override
        public void onFailed(String errMsg) {
            for (CoreListener listener: listeners) {
                listener.onFailed(errMsg);
            }
        }
    }

    /**
     * Each call creates a new task, even for a version already queued, so requests for the same
     * version run one after another. When the core is cached and the call is on the main thread,
     * listener can get its result before this returns.
     */
    public void enqueueTask(String requestVersion, String referer, CoreListener listener) {

        PendingTask task;
        synchronized (lock) {
            task = new PendingTask(requestVersion, referer);
            task.addListener(listener);
            taskQueue.addLast(task);
        }

        processQueue();
    }

    /**
     * Static accessors expose this manager's fields and its queue step. setCurrentTask returns the
     * task it stored and does not take lock.
     */
    public static Context getContext(CoreSyncManager manager) {
        return manager.context;
    }

    public static LinkedList getTaskQueue(CoreSyncManager that) {
        return that.taskQueue;
    }

    public static Object getLock(CoreSyncManager that) {
        return that.lock;
    }

    public static PendingTask getCurrentTask(CoreSyncManager that) {
        return that.currentTask;
    }

    public static PendingTask setCurrentTask(CoreSyncManager that, PendingTask task) {
        that.currentTask = task;
        return task;
    }

    public static void processQueueFor(CoreSyncManager that) {
        that.processQueue();
    }

    /**
     * One binding to the loader. synced decides whether a disconnect rebinds, and retryTask
     * rebinds with the original intent. Each bindCoreService call creates a new connection.
     */
    public class CoreServiceConnection implements ServiceConnection {

        public LoaderClient client;

        public boolean synced = false;

        public CoreListener listener = null;

        public ConnectionCallback callback;
        public Handler handler;
        public Runnable retryTask;

        public CoreServiceConnection(Intent intent, CoreListener listener,
                ConnectionCallback callback) {
            this.callback = callback;
            this.listener = listener;

            // Rebinds are posted to the main looper, whatever thread handler uses.
            handler = new Handler(Looper.getMainLooper());
            retryTask = () -> {
                if (intent != null) {
                    try {
                        getContext(CoreSyncManager.this).bindService(intent, CoreServiceConnection.this, Context.BIND_AUTO_CREATE);
                    } catch (Exception e) {
                        Log.e(TAG, "Rebind task failed:", e);
                    }
                }
            };
        }

        @Override
        public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            Log.v(TAG, new StringBuilder("JsView.JsViewAcServiceConnection.onServiceConnected() timestamp=")
                    .append(System.currentTimeMillis()).toString());
            // The client is created once per connection and reused across reconnects; only its
            // binder is replaced.
            if (client == null) {
                client = new LoaderClient(getContext(CoreSyncManager.this));
                client.setGlobalEventListener(new SyncEventListener(this));
            }

            client.setIBinder(paramIBinder);

            // onBound runs on every connect, including a reconnect made by retryTask, so the
            // request it starts is repeated.
            callback.onBound(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName paramComponentName) {
            Log.v(TAG, new StringBuilder("JsView.JsViewAcServiceConnection.onServiceDisconnected() mJsViewCoreSynced=").append(synced).toString());
            // Once synced, a disconnect is ignored. Before that, any pending rebind is replaced by
            // a single one 3000 ms later.
            if (!synced) {
                try {
                    client.setIBinder(null);
                    handler.removeCallbacks(retryTask);
                    handler.postDelayed(retryTask, 3000);

                } catch (Exception ex) {
                    Log.e(TAG, "Failed to disconnect to service.", ex);
                }
            }
        }
    }

    public interface ConnectionCallback {
        void onBound(CoreServiceConnection connection);
    }

    /**
     * Returns bindService's result; the callback runs later, when the service connects.
     */
    private boolean bindCoreService(Intent intent, CoreListener listener, ConnectionCallback callback) {
        CoreServiceConnection conn = new CoreServiceConnection(intent, listener, callback);

        return getContext(CoreSyncManager.this).bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * A non-empty version starts a timestamp and cleanup session on the main thread. A null or
     * empty version only holds the service until it is idle, then unbinds.
     */
    private void requestOrBind(CoreServiceConnection connection, String version) {
        if (version != null && !version.isEmpty()) {
            ProcessStorage.INSTANCE.runOnMainThread(() -> {
                launchSyncThread(version, connection);
            });
        } else {
            bindAndHold(connection);
        }
    }

    /**
     * Example: two sessions started back to back get tokens 1 and 2. The first session's delayed
     * retryBind sees 1 != 2 and stops.
     */
    private void launchSyncThread(String ver, CoreServiceConnection connection) {
        pendingVersions.add(ver);

        retryToken++;

        final int token = retryToken;

        new Thread(() -> {
            waitForTimeAndRetry(token, connection);

        }).start();
    }

    /**
     * Blocks this worker in TimeOfWorld.waitForTimeReady(30000), then posts retryBind to handler
     * after 5000 ms.
     */
    private void waitForTimeAndRetry(int token, CoreServiceConnection connection) {
        TimeOfWorld.waitForTimeReady(30 * 1000);

        handler.postDelayed(() -> {
            retryBind(token, connection);
        }, 5 * 1000);
    }

    /**
     * Runs 20000 ms after the timestamps were sent. Cleanup happens only if no newer session
     * started in the meantime.
     */
    private void retryIfCurrent(int token) {
        if (token != retryToken) {
            return;
        }

        // clear the too old cached core after a session
        cleanExpiredRevisions(pendingVersions);
    }

    /**
     * A time of 0 means there is no usable clock, so timestamps and expiry are skipped and the
     * service is only held until idle. This check comes before the token check.
     */
    private void  retryBind(int token, CoreServiceConnection connection) {
        long now = TimeOfWorld.getTimeMs();
        if (now == 0) {
            bindAndHold(connection);
            return;
        }

        if (token != retryToken) {
            return;
        }

        syncUseTimestamps(connection, pendingVersions);

        handler.postDelayed(() -> {
            retryIfCurrent(token);
        }, 20 * 1000);
    }

    /**
     * Refreshes the access times of this session's versions. It then sends every cached version
     * with its access time as two JSON arrays matched by index, e.g. ["3","5"] with [t3,t5], and
     * unbinds once the loader reports idle.
     */
    private void syncUseTimestamps(CoreServiceConnection connection, HashSet<String> pendingVersions) {
        for (String version : pendingVersions) {
            new LocalCoreDirs(context, version).updateAccessTime();
        }

        final LoaderClient client = connection.client;

        JSONArray timestamps = new JSONArray();
        JSONArray versions = new JSONArray();

        ArrayList<String> cachedVersions = LocalCoreDirs.listRevisions(context);
        if (cachedVersions != null) {
            for (String ver : cachedVersions) {
                versions.put(ver);
                timestamps.put(LocalCoreDirs.getAccessTime(context, ver));
            }
        }

        client.asyncCall("UpdateCoreUseTimeStamp", ParamsBuilder.build(versions.toString(), timestamps.toString()), (info) -> {
            Log.d(TAG, "sync core access time done");
        });

        client.asyncCall("WaitServiceIdle", null, (info) -> {
            unbindOnIdle(connection, info);
        });

    }

    /**
     * Asks the loader to hold the service with the parameter 2000, then unbinds when
     * WaitServiceIdle answers.
     */
    private void bindAndHold(CoreServiceConnection connection) {
        LoaderClient client = connection.client;

        client.asyncCall("HoldService", ParamsBuilder.build(2000), null);

        client.asyncCall("WaitServiceIdle", null, (info) -> {
            unbindService(connection, info);
        });
    }

    /**
     * Both unbind helpers ignore the ack and unbind the given connection.
     */
    private void unbindService(CoreServiceConnection connection, LoaderClient.AckInfo info) {
        Log.d(TAG, "unbind the jsview core service");
        context.unbindService(connection);
    }

    private void unbindOnIdle(CoreServiceConnection connection, LoaderClient.AckInfo info) {
        Log.d(TAG, "unbind the jsview core service");
        context.unbindService(connection);
    }

    private void cleanExpiredRevisions(HashSet<String> pendingVersions) {
        ArrayList<String> cachedVersions = LocalCoreDirs.listRevisions(context);
        if (cachedVersions != null) {
            long now = TimeOfWorld.getTimeMs();

            for (String ver : cachedVersions) {
                // skip the version in this session
                boolean skip = false;

                for (String cur : pendingVersions) {
                    if (cur.equals(ver)) {
                        skip = true;
                        break;
                    }
                }

                // Versions used in a session are never expired; their access time is refreshed
                // instead.
                if (skip) {
                    new LocalCoreDirs(context, ver).updateAccessTime();
                    continue;
                }

                long ts = LocalCoreDirs.getAccessTime(context, ver);

                // ignore implausibly old access times
                if (ts > 1577808000000L) {
                    // Example: CACHE_EXPIRE_MS is 604,800,000 ms (7 days). A version last used 8
                    // days ago has a gap of 691,200,000 and is cleared; one used 6 days ago is
                    // kept.
                    long gap = now - ts;
                    Log.d(TAG, "Check date of version=" + ver + " with gap=" + gap);

                    if (gap > CACHE_EXPIRE_MS) {
                        Log.d(TAG, new StringBuilder("Clear expired revision:").append(ver).toString());
                        LocalCoreDirs.cleanExpireCache(context, ver);
                    }
                }
            }
        }
    }

    /**
     * Among services for the loader action, the app's own package wins over the standalone loader
     * package, which wins over the first match. An empty result gives null.
     */
    public static String findLoaderPackage(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent intent = new Intent("qcode.service.enable_jsview");
        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);

        String pkgName = null;
        ServiceInfo source = null;
        // A single match skips the preference loop but still faces the signature check below.
        if (services.size() == 1) {
            source = services.get(0).serviceInfo;
        } else {
            if (services.size() > 0) {
                source = services.get(0).serviceInfo;
            }

            // prefer the own package, then the standalone loader app
            for (ResolveInfo info : services) {
                String name = info.serviceInfo.packageName;
                if (name.equals(ctx.getPackageName())) {
                    source = info.serviceInfo;
                    break;
                } else if (name.equals("com.solvetra.jsview.loader")) {
                    source = info.serviceInfo;
                }
            }
        }

        // a package other than these two serves only if it is signed as this app is
        if (source == null || !source.packageName.equals(ctx.getPackageName())
                && !source.packageName.equals("com.solvetra.jsview.loader")
                && pm.checkSignatures(ctx.getPackageName(), source.packageName) != PackageManager.SIGNATURE_MATCH) {
            Log.e(TAG, "", new RuntimeException("No found jsview engine"));
            return null;
        }

        pkgName =  source.packageName;

        Log.v(TAG, new StringBuilder("Loader serivce package name:").append(pkgName).toString());
        return pkgName;
    }

    /**
     * Logs and, when a listener is given, calls onFailed synchronously on the current thread.
     */
    private void reportError(CoreListener listener, String errMsg) {
        Log.e(TAG, "JsViewError:No valid SDK!(errMsg " + errMsg + ")");

        if (listener != null) {
            listener.onFailed(errMsg);
        }
    }
}
