package com.solvetra.jsview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import common.util.log.helper.ErrorLogger;

import com.solvetra.jsview.common_tools.NetConnectionHelper;

import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.List;

public class JsView extends FrameLayout {
    public static final String TAG = "JsView";

    public static final String JSVIEW_CODEREVISION = "1525";

    public static final int INVALID_CORE_REVISION = -1;

    public static String sRequestedCoreRevisionWithBranch = null;

    public static Bundle sGlobalConfig = new Bundle();

    public Runnable mNetChangeCallback = null;

    public JsViewCoreProxy mJsViewCoreProxy = null;

    public CoreSlot mCoreSlot = null;

    /**
     * @deprecated does nothing
     */
    @Deprecated
    public static void disableBiLog() {
    }

    /**
     * @deprecated does nothing
     */
    @Deprecated
    public static synchronized void setChannel(String name) {
    }

    /**
     * Set the requested core revision used by later calls, invalid revisions are ignored
     * @param engineVer revision number, optionally followed by '_' and a branch
     */
    @Deprecated
    public static boolean configEngineVersion(String engineVer, String workingDir) {
        // Stays -1 when parsing fails, so the requested revision is left unchanged; the method
        // returns true either way.
        int revision = -1;
        try {
            // Only the part before the first '_' is parsed, e.g. "1525_beta" gives 1525 while
            // "1525" is parsed whole. A null engineVer throws here and ends up in the catch.
            revision = Integer.parseInt((engineVer.contains("_")) ? (engineVer.substring(0, engineVer.indexOf("_"))) : engineVer);
            // Zero and negative revisions are dropped without a log line, unlike unparsable ones.
            if (revision > 0) {
                // The full string, branch suffix included, is kept and later used as the default
                // by requestSdk(context, idleTimeout, cb) and by JsView(Context).
                sRequestedCoreRevisionWithBranch = engineVer;
                Log.d(TAG, "Request core revision change to " + sRequestedCoreRevisionWithBranch);
            }
        } catch (Exception e) {
            Log.e(TAG, "invalid core revision:" + engineVer);
        }
        return true;
    }

    /**
     * Get default core revision, must call after requestSdk
     * @return default core revision, or null if called before requestSdk
     */
    public static synchronized String getDefaultRevision() {
        Context context = ProcessStorage.INSTANCE.getAppContext();
        if (context == null) {
            Log.e(TAG, "Error: must call after requestSdk");
            return null;
        }
        // Non-null app context means requestSdk already ran init, so the sdk loader is expected to
        // exist.
        return ProcessStorage.INSTANCE.getSdkLoader().getCoreDownloader().getEmbeddedVersion();
    }

    /**
     * Store the disk cache max size in the global config handed to the core
     * @param used max size
     */
    public static void configDiskCacheMaxSize(long used) {
        // Only written into the bundle; the core sees it because requestSdk passes sGlobalConfig
        // to CoreSlot.load, so set it before requestSdk.
        sGlobalConfig.putLong("LruCacheSize", used);
    }

    /**
     * Check if specified core revision is ready now. can only called after requestSdk
     * @param version specify a engine version
     * @return true if already downloaded and ready
     */
    public static synchronized boolean isRevisionReady(String version) {
        // A null app context means ProcessStorage.init has not run yet.
        Context context = ProcessStorage.INSTANCE.getAppContext();
        if (context == null) {
            Log.e(TAG, "Error: must call after requestSdk");
            return false;
        }

        return CoreSyncManager.hasCoreVersion(context, version);
    }

    /**
     * List downloaded core revisions
     * @param context any context to search
     * @return list with each revision, or null
     */
    @Deprecated
    public static synchronized List<String> listValidRevisions(Context context) {
        List<String> list = null;
        if (context != null) {
            list = CoreSyncManager.listCoreVersions(context);
        }
        return list;
    }

    /**
     * Add a debug flag to the core loader config
     * @param prefName debug flag name
     * @param value value of the flag
     */
    public static void addDebugFlag(String prefName, String value) {
        ProcessStorage.INSTANCE.getSdkLoader().getCoreDownloader().putDebugFlag(prefName, value);
    }

    /**
     * Clear all debug flags
     */
    public static void clearDebugFlags() {
        ProcessStorage.INSTANCE.getSdkLoader().getCoreDownloader().clearDebugFlags();
    }

    public static void changeCoreUpdateUrl(String mainHost) {
        // A set app context means requestSdk or another init call already ran, so the new value
        // may not reach loads that started earlier. It is still stored.
        if (ProcessStorage.INSTANCE.getAppContext() != null) {
            Log.w(TAG, "Warning: make sure call before requestSdk()");
        }
        ProcessStorage.INSTANCE.setAppVersion(mainHost);
    }

    /**
     * Record core info for a version, applied when requestSdk() runs the pending tasks
     * @param version core version
     */
    public static void specificJsViewCoreInfo(final String version, final String size, final String md5, final String url, final String appKey, final String userKey) {
        // Queued rather than run, so it can be called before requestSdk. The queue is drained in
        // FIFO order at the start of the next requestSdk.
        ProcessStorage.INSTANCE.getPendingTasks().addLast(new Runnable() {
            @Override
            public void run() {
                SlotManager slotManager = ProcessStorage.INSTANCE.getSessionState();
                // The first info registered for a version wins; later calls for the same version
                // are only logged. A slot created here is reused by requestSdk instead of creating
                // a new one.
                if (slotManager.hasSlot(version) == false) {
                    CoreSlot coreSlot = slotManager.createSlot(version);
                    coreSlot.specifyCoreInfo(version, size, md5, url, appKey, userKey);
                } else {
                    ErrorLogger.log("already set this version=", version, TAG);
                }
            }
        });
    }

    @Deprecated
    public static void manualSetJsViewCoreInfo(Context context, long size, int number, String coreMd5, String signature, String signatureMd5) {
        throw new RuntimeException("Error: manualSetJsViewCoreInfo is deprecated, use specificJsViewCoreInfo() instead");
    }

    /**
     * @param classLoader external ClassLoader handed to the sdk loader
     */
    public static synchronized void setExternalClassLoader(ClassLoader classLoader) {
        ProcessStorage.INSTANCE.getSdkLoader().setCoreClassLoader(classLoader);
    }

    /**
     * @return extra info of the local authority store, or null if there is none
     */
    public static String getPackageAuthExtraInfo() {
        AuthorityChecker checker = ProcessStorage.INSTANCE.getLocalAuthorityStore();
        if (checker != null) {
            return checker.getLocalInfo();
        }
        return null;
    }

    /**
     * @param info local authority data
     */
    public static void setLocalAuthorityData(String info) {
        ProcessStorage.INSTANCE.setLocalAuthorityData(info);
    }

    /**
     * @param funName key of the internal class
     * @return the internal class, or null for an unknown key
     */
    public static Class<?> getInternalClass(String funName) {
        // A null funName throws NullPointerException here.
        if (funName.equals("IC")) {
            return InternalCommandHandler.class;
        } else {
            return null;
        }
    }

    /**
     * @deprecated use JsViewReadyCallback instead.
     * @param context
     * @param idleTimeout
     */
    @Deprecated
    public static synchronized void requestSdk(Context context, String channel, int idleTimeout) {
        requestSdk(context, idleTimeout);
    }

    /**
     * @deprecated Use specific core version requestSdk instead.
     * @param context
     * @param idleTimeout
     */
    @Deprecated
    public static synchronized void requestSdk(Context context, int idleTimeout) {
        requestSdk(context, idleTimeout, null);
    }

    public int getCoreVersionInt() {
        // mCoreSlot is set in every constructor or the constructor throws, so it is non-null on
        // any built view.
        return mCoreSlot.getVersionNumber();
    }

    public static synchronized boolean isVersionLoaded(Context context, String version) {
        if (version == null) {
            Log.e(TAG, "IsVersionLoaded() got null");
            return false;
        }
        // init runs before the lookup so this works even before requestSdk. It only reports slots
        // that exist in this session.
        ProcessStorage.INSTANCE.init(context);
        CoreSlot coreSlot = ProcessStorage.INSTANCE.getSessionState().getSlot(version);
        if (coreSlot != null) {
            return coreSlot.isLoaded();
        }
        return false;
    }

    public static synchronized boolean isVersionDownloaded(Context context, String version) {
        boolean b = false;
        if (version == null) {
            Log.e(TAG, "IsVersionDownloaded() got null");
            return b;
        }
        ProcessStorage.INSTANCE.init(context);
        // Checks the downloaded list on disk, not the slots of this session, so a version can be
        // downloaded but not loaded.
        List<String> versions = CoreSyncManager.listCoreVersions(context);
        if (versions != null) {
            for (String item : versions) {
                if (version.equals(item)) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    public static synchronized void preDownloadSdk(Context context, String appVersion, JsViewReadyCallback onCoreReady) {
        ProcessStorage.INSTANCE.init(context);
        // The appVersion argument and the stored app version (set by changeCoreUpdateUrl) are both
        // passed to preDownload.
        ProcessStorage.INSTANCE.getSdkLoader().downloadCore(appVersion, ProcessStorage.INSTANCE.getAppVersion(), onCoreReady);
    }


    /**
     * Init JsView in current process with the requested core revision.
     * @param context
     * @param idleTimeout
     * @param onCoreReady
     */
    @Deprecated
    public static synchronized void requestSdk(Context context, int idleTimeout, JsViewReadyCallback onCoreReady) {
        requestSdk(context, sRequestedCoreRevisionWithBranch, idleTimeout, onCoreReady);
    }

    /**
     * Init JsView in current process and start loading the core.
     * @param context
     * @param coreVersion specify core version string, null to use the default core
     * @param idleTimeout
     * @param onCoreReady
     */
    public static synchronized void requestSdk(Context context, String coreVersion, int idleTimeout, JsViewReadyCallback onCoreReady) {
        // init must come first because the pending tasks and the slot manager below depend on the
        // stored context.
        ProcessStorage.INSTANCE.init(context);
        ProcessStorage.INSTANCE.initLocalAuthorityStore();

        LinkedList<Runnable> tasks = ProcessStorage.INSTANCE.getPendingTasks();
        // Drains every task queued by specificJsViewCoreInfo before slots are looked up, so slots
        // they create are found below.
        while (tasks.isEmpty() == false) {
            tasks.poll().run();
        }

        CoreSlot coreSlot = null;
        SlotManager slotManager = ProcessStorage.INSTANCE.getSessionState();
        String coreVer = coreVersion;
        // When no version is given, the default slot comes first, then the embedded version. If
        // neither exists, onVersionFailed gets the original null version.
        if (coreVer == null) {
            coreSlot = slotManager.getDefaultSlot();
            if (coreSlot != null) {
                // coreSlot stays set here, so the lookup below is skipped and this slot is loaded.
                coreVer = coreSlot.getVersion();
                Log.d(TAG, "use default debug core");
            } else {
                coreVer = ProcessStorage.INSTANCE.getSdkLoader().getCoreDownloader().getEmbeddedVersion();
                if (coreVer != null) {
                    Log.d(TAG, "use default embedded core");
                } else {
                    Log.e(TAG, "no default core");
                    if (onCoreReady != null) {
                        onCoreReady.onVersionFailed(coreVersion, "No SetVersion & No DefaultCore");
                    }
                    return;
                }
            }
        }
        // Reuses an existing slot for the version, else creates one. A failed creation is reported
        // through onCoreReady and ends the call.
        if (coreSlot == null) {
            if (slotManager.hasSlot(coreVer)) {
                coreSlot = slotManager.getSlot(coreVer);
            } else {
                coreSlot = slotManager.createSlot(coreVer);
                if (coreSlot == null) {
                    if (onCoreReady != null) {
                        onCoreReady.onVersionFailed(coreVer, "core slot created failed");
                    }
                    return;
                }
            }
        }
        Log.d(TAG, "Start to load core " + coreVer);
        // sGlobalConfig is passed as it is at this moment, so config set after this call does not
        // reach this load.
        coreSlot.load(coreVer, ProcessStorage.INSTANCE.getAppVersion(), idleTimeout, sGlobalConfig, onCoreReady);
    }

    @Deprecated
    public JsView (Context context) {
        this(context, sRequestedCoreRevisionWithBranch);
    }
    public JsView (Context context, String coreVersion) {
        this(context, coreVersion, null);
    }
    public JsView (Context context, String coreVersion, AttributeSet attrs) {
        this(context, coreVersion, attrs, null);
    }
    public JsView (Context context, String coreVersion, AttributeSet attrs, Activity mainActivity) {
        super(context, attrs);
        // Children get focus first, and this view takes focus only when none of them does.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        setClickable(true);

        String coreVer = coreVersion;

        // An explicitly passed activity is kept; the context is used only as a fallback.
        if (mainActivity == null && context instanceof Activity) {
            mainActivity = (Activity)context;
        }

        if (coreVer == null) {
            // getDefaultSlot() is dereferenced without a check here, unlike in requestSdk.
            coreVer = ProcessStorage.INSTANCE.getSessionState().getDefaultSlot().getLoadedVersion();
            ErrorLogger.log("found coreVersion not set, use first managed core=", coreVer, TAG);
        }

        // Slots are only created by requestSdk or the specificJsViewCoreInfo task, so constructing
        // before requestSdk throws.
        mCoreSlot = ProcessStorage.INSTANCE.getSessionState().getSlot(coreVer);
        if (mCoreSlot == null) {
            String errDesc = ErrorLogger.concat("Need request SDK before new JsView() of core=", coreVer);
            throw new RuntimeException(errDesc);
        }

        mJsViewCoreProxy = mCoreSlot.createView(context, this, attrs, mainActivity);
        mJsViewCoreProxy.addJavascriptInterface(new DeviceInfoInterface(context), "jDeviceInfo");
        // Pushes the current network state once at construction; later changes arrive through the
        // listener registered when the view is attached.
        updateNetStatus();
    }

    public String mAppUrl = "";
    public String mEngineUrl = "";

    public String getAppUrl() {
        return mAppUrl;
    }

    public String getEngineUrl() {
        return mEngineUrl;
    }

    @Override
    /**
     * Called when the view is attached to a window.
     */
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        // A new callback is made on every attach, and detach unregisters that same instance, so
        // attach and detach must stay paired.
        mNetChangeCallback = new Runnable() {
            @Override
            public void run() {
                refreshNetStatus();
            }
        };
        NetConnectionHelper.registerNetStatusListener(mNetChangeCallback);
        // Assumes initLocalAuthorityStore ran, which requestSdk does before any slot exists.
        ProcessStorage.INSTANCE.getLocalAuthorityStore().registerView(this, mJsViewCoreProxy);
    }

    @Override
    /**
     * Called when the view is detached from a window.
     */
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        NetConnectionHelper.unregisterNetStatusListener(mNetChangeCallback);
        mNetChangeCallback = null;
        ProcessStorage.INSTANCE.getLocalAuthorityStore().unregisterView(this);
    }

    /**
     * Preload engine js, and set the app url if given.
     *
     * @param engineUrl
     * @param appUrl
     */
    public void warmUp(String engineUrl, String appUrl) {
        // A null or empty engineUrl keeps the earlier mEngineUrl, which may still be "" here.
        if (engineUrl != null && engineUrl.isEmpty() == false) {
            mEngineUrl = engineUrl;
        }

        if (appUrl != null && appUrl.isEmpty() == false) {
            mAppUrl = appUrl;
            mJsViewCoreProxy.setAppUrl(appUrl);
        } else {
            Log.d(TAG, "Warm up engine js only");
        }
        mJsViewCoreProxy.warmUp(mEngineUrl);
    }

    /**
     * Load the app. If the app url is already set, only the hash part of appUrl is used.
     * @param appUrl
     */
    public void warmLoad(String appUrl) {
        String hash = null;
        if (appUrl != null && appUrl.isEmpty() == false) {
            // mAppUrl starts as "", so the first non-empty appUrl is stored. Later calls only pass
            // the part from '#' on, e.g. "a.html#p" gives "#p". A leading '#' or no '#' gives a
            // null hash.
            if (mAppUrl != null && mAppUrl.isEmpty() == false) {
                Log.d(TAG, "AppUrl already set in warmUp, only use hash part");
                int hashAt = appUrl.indexOf("#");
                if (hashAt > 0) {
                    hash = appUrl.substring(hashAt);
                }
            } else {
                mAppUrl = appUrl;
                mJsViewCoreProxy.setAppUrl(appUrl);
            }
        }

        mJsViewCoreProxy.warmLoad(hash);
    }

    /**
     * Load the app with the app url already set
     */
    public void warmLoad() {
        // mAppUrl only becomes null through loadUrl or loadUrl2 with a null url. The initial ""
        // passes this check.
        if (mAppUrl == null) {
            Log.e(TAG, "Error: need App url");
            return;
        }

        mJsViewCoreProxy.warmLoad(null);
    }

    public void loadUrl(String appUrl) {
        loadUrl(appUrl, null);
    }

    /**
     * loadUrl() with a callback.
     * @param appUrl url to load
     * @param onStart callback handed to the core
     */
    public void loadUrl(final String appUrl, final Runnable onStart) {
        // Unlike warmLoad, this always replaces mAppUrl, even with null or an empty url.
        mAppUrl = appUrl;
        mJsViewCoreProxy.loadUrl(mAppUrl, onStart);
    }


    public void loadUrl2(String engineUrl, String appUrl) {
        loadUrl2(engineUrl, appUrl, null);
    }

    /**
     * loadUrl() with separate engine url and app url.
     * @param engineUrl url loaded first, if empty only appUrl is loaded
     * @param appUrl app url
     * @param onStart callback handed to the core
     */
    public void loadUrl2(String engineUrl, final String appUrl, final Runnable onStart) {
        mAppUrl = appUrl;
        // With an engine url, the app url is handed over first and the engine url is loaded.
        // Without one, the app url is loaded directly and mEngineUrl is left unchanged.
        if (engineUrl != null && engineUrl.isEmpty() == false) {
            mEngineUrl = engineUrl;
            mJsViewCoreProxy.setAppUrl(appUrl);
            mJsViewCoreProxy.loadUrl(mEngineUrl, onStart);
        } else {
            mJsViewCoreProxy.loadUrl(appUrl, onStart);
        }
    }

    public void loadBasicJs() {
        mJsViewCoreProxy.loadBasicJs();
    }

    public void reload() {
        mJsViewCoreProxy.reload();
    }

    public void fulfillUrl(String url, Runnable onDone) {
        mJsViewCoreProxy.fulfillUrl(url, onDone);
    }

    /**
     * Run the runnable once the core slot is synced.
     */
    public void runOnCoreSynced(Runnable onSynced) {
        // The runnable is held by the slot until it is synced, not run on the caller's thread
        // right away.
        mCoreSlot.runWhenReady(onSynced);
    }

    public void setUiFixedSize(int width, int height) {
        mJsViewCoreProxy.setUiFixedSize(width, height);
    }

    public void toggleViewVisible(int visibility) {
        mJsViewCoreProxy.toggleViewVisible(visibility);
    }

    /*
     * Move focus to the core's root view if there is one, else to this view
     */
    public void focusView() {
        if (mJsViewCoreProxy.hasRootView()) {
            mJsViewCoreProxy.focusView();
        } else {
            requestFocus();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // hand key events to the core when it has a root view
        if (mJsViewCoreProxy != null && mJsViewCoreProxy.hasRootView()) {
            return mJsViewCoreProxy.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Emit event to Javascript
     * @param eventSeg event name
     */
    public void emitEvent(String eventSeg, EventPack pack) {
        mJsViewCoreProxy.emitEvent(eventSeg, pack);
    }

    /**
     * Controls whether key events are handled synchronously by the core.
     * @param isSync .
     */
    public void changeKeyEventSyncAction(boolean isSync) {
        mJsViewCoreProxy.changeKeyEventSyncAction(isSync);
    }

    public void enableAntiAliasing(boolean enable) {
        mJsViewCoreProxy.enableAntiAliasing(enable);
    }

    public void enableFpsDisplay(boolean show) {
        mJsViewCoreProxy.enableFpsDisplay(show);
    }

    public void closeView() {
        mJsViewCoreProxy.closeView();
    }

    /**
     * Register a Java object to be accessible from javascript.
     *
     * @param obj Java object
     * @param interfaceName javascript name to access the java object
     */
    public void addJavascriptInterface(Object obj, String interfaceName) {
        mJsViewCoreProxy.addJavascriptInterface(obj, interfaceName);
    }

    /**
     * Confirm that all javascript interfaces have been registered.
     */
    public void confirmRegisterApi() {
        mJsViewCoreProxy.confirmRegisterApi();
    }

    /**
     * Dynamically register a Java object to be accessible from javascript.
     * @param obj Java object
     * @param interfaceName javascript name to access the java object
     */
    public void addDynamicJavascriptInterface(Object obj, String interfaceName) {
        mJsViewCoreProxy.addDynamicJavascriptInterface(obj,interfaceName);
    }

    /**
     * Run javascript code in the core.
     *
     * @param js_code
     */
    public void evaluateJavascript(String js_code) {
        mJsViewCoreProxy.evaluateJavascript(js_code);
    }

    public void testProxyException() {
        mJsViewCoreProxy.testProxyException();
    }

    public interface ScreenShotCallback {
        void onScreenShotDone(int width, int height, IntBuffer chars);
    }

    /**
     * Take Screenshot
     *
     * @param cb . callback receiving the screenshot
     */
    public void screenShot(ScreenShotCallback cb) {
        mJsViewCoreProxy.takeScreenShot(cb);
    }

    /**
     * add specified font with Typeface to css select
     * @param fontSign css name
     * @param face .
     */
    public void addFont(final String fontSign, final Typeface face) {
        // Fonts are applied through the slot, so the call is deferred until the core is synced.
        runOnCoreSynced(new Runnable() {
            @Override
            public void run() {
                applyFont(fontSign, face);
            }
        });
    }

    private void applyFont(String fontSign, Typeface face) {
        mCoreSlot.applyTypeface(fontSign, face);
    }

    /**
     * Retrieve app config info from core
     * @param back receives the config values
     */
    public void getAppConfig(Bundle back) {
       mJsViewCoreProxy.getAppConfig(back);
    }

    /**
     * Load AppConfig info from the given url.
     * @param callback receives the result
     */
    public void loadAppConfigFromUrl(final String appUrl, final RemoteAppConfigCallback callback) {
        mJsViewCoreProxy.loadAppConfig(appUrl, callback);
    }

    /**
     * @param postStartUp callback run when the app config is prepared
     */
    public void prepareAppConfig(Runnable postStartUp) {
        mJsViewCoreProxy.prepareAppConfig(postStartUp);
    }

    /**
     * Receives javascript exceptions reported by JsView
     */
    public interface JsViewOnJsException {
        /**
         * called on exception caught in JsView
         * @param param bundle of all params of exception
         */
        void onException(Bundle param);
    }

    public void setJsExceptionListener(JsViewOnJsException listener) {
        // The interface class is passed along with the listener, so the core side can look it up
        // by that type.
        mJsViewCoreProxy.setJsExceptionListener(listener, JsViewOnJsException.class);
    }

    public interface RemoteAppConfigCallback {
        /**
         * get result
         * @param result app config values
         */
        void onResult(Bundle result);
    }

    public AckEventListener listenerToAckEvent(final int callbackId, final int rstCode, final String ackEventName, AckEventListener.AckEventCallback cb) {
        return new AckEventListener(mJsViewCoreProxy, callbackId, rstCode, ackEventName, cb);
    }

	/**
     * set the url parameters
     * @param paramsToString parameter string, must start with "?"
     */
    public void setUrlParameter(String paramsToString) {
        // A null string throws NullPointerException. A string without a leading '?' is logged and
        // ignored.
        if (!paramsToString.startsWith("?")) {
            Log.e(TAG, "setUrlParameter() parameter should start with '?'");
            return;
        }
        mJsViewCoreProxy.setUrlParameter(paramsToString);
    }

    /**
     * set core canvas view mode
     * @param param mode name
     */
    public void setCanvasViewMode(String param) {
        mJsViewCoreProxy.setCanvasViewMode(param);
    }

    private void updateNetStatus() {
        Bundle param = new Bundle();
        param.putString("NetType", NetConnectionHelper.getLinkTypeName());
        param.putBoolean("Connected", NetConnectionHelper.isConnected());
        mJsViewCoreProxy.updateNetStatus(param);
    }

    private void refreshNetStatus() {
        updateNetStatus();
    }

    public static class AppConfig {
        public static final String APP_NAME = "AppName";
        public static final String APP_TITLE = "AppTitle";
        public static final String SIGNATURE = "Signature";
        public static final String SIGNATURE_MD5 = "SignatureMd5";
        public static final String APP_VERSION = "AppVersion";
    }

    public static class JsViewReadyCallback {
        /**
         * Values are plain ints; the 0-based ready levels rise as the core moves from synced to
         * dex loaded to so loaded.
         */
        public static final int SUGGEST_NOTHING = 0;
        public static final int SUGGEST_NEW_PROCESS = 1;

        public static final int CORE_NO_READY = 0;
        public static final int CORE_SYNCED = 1;
        public static final int CORE_DEX_LOADED = 2;
        public static final int CORE_SO_LOADED = 3;

        /**
         * called when core download progresses
         * @param version loading core version
         */
        public void onDownloadProgress(String version, int processId, int step, int total, int percent, String errType){

        }

        /**
         * called when a core version failed
         * @param version core version
         * @param errMsg error message
         */
        public void onVersionFailed(String version, String errMsg){

        }

        /**
         * called when a core version is ready
         * @param version ready core version
         */
        public void onVersionReady(String version, int processId, int readyLevel){

        }
    }

}
