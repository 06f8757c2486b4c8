package com.pelravo.js_view_app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvetra.jsview.CoreSlot;
import com.solvetra.jsview.JsView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the JS view cores that mini apps ask for (through JsView.requestSdk and its loader) and
 * tells the registered listeners how each load goes, on the main thread.
 */
public class JSViewCoreManager {
    public static final String TAG = "JSViewCoreManager";
    public static final int IDLE_TIMEOUT = 0;

    public interface CoreLoadingStateListener {
        void onCoreFail(String coreVersionRange, String result);

        /**
         * @param readyLevel the core's ready level (3: loaded)
         * @param loadResult 1 when the core needs a new process
         */
        void onCoreReady(String coreVersionRange, int readyLevel, int loadResult);

        void onCoreStartLoad(String coreVersionRange);

        void onProgress(String coreVersionRange, int progress, int step, int total, int result, String errMsg);
    }

    /**
     * Created on first use by getInstance.
     */
    public static JSViewCoreManager sInstance;
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public final List<CoreLoadingStateListener> mListeners = new ArrayList<>();
    public final Set<String> mLoading = new HashSet<>();
    public String mLastCoreVersion;
    public int mDebugPort;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized JSViewCoreManager getInstance() {
        if (sInstance == null) {
            sInstance = new JSViewCoreManager();
        }
        return sInstance;
    }

    /** The number of a core version or range, e.g. 811086 for "811086_x". */
    public static int getIntCoreVersion(String coreVersion) {
        return CoreSlot.parseVersionNumber(coreVersion);
    }

    public boolean isCoreReady(Context context, String coreVersionRange) {
        return JsView.isVersionLoaded(context, coreVersionRange);
    }

    /**
     * mLoading is guarded by this object. mListeners uses its own lock.
     */
    public synchronized boolean isCoreLoading(String coreVersionRange) {
        return mLoading.contains(coreVersionRange);
    }

    public String getLastCoreVersion() {
        return mLastCoreVersion;
    }

    public void setDebugPort(int debugPort) {
        mDebugPort = debugPort;
    }

    /**
     * Null is ignored. A listener already registered is not added again, so it hears each event
     * once.
     */
    public void registerCoreLoadingStateListener(CoreLoadingStateListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterCoreLoadingStateListener(CoreLoadingStateListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Listeners run on the main thread. The snapshot is taken when the post runs, so a listener
     * may unregister itself during a call. A listener registered after an event is posted but
     * before it runs still receives it.
     */
    private void notifyListeners(final ListenerCall call) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CoreLoadingStateListener[] listeners;
                synchronized (mListeners) {
                    listeners = mListeners.toArray(new CoreLoadingStateListener[0]);
                }
                for (CoreLoadingStateListener listener : listeners) {
                    call.on(listener);
                }
            }
        });
    }

    private interface ListenerCall {
        void on(CoreLoadingStateListener listener);
    }

    public void loadCore(Application application, final String coreVersionRange) {
        synchronized (this) {
            // While a range is loading, a second request returns here and hears the outcome only
            // through the listeners.
            if (!mLoading.add(coreVersionRange)) {
                return;
            }
        }
        Log.d(TAG, "loadCore:" + coreVersionRange + " debugPort:" + mDebugPort);
        notifyListeners(l -> l.onCoreStartLoad(coreVersionRange));
        // Set before requestSdk so that this request uses the configured update url.
        if (JSViewApp.getInstance().hasConfig(JSViewApp.CONFIG_CORE_UPDATE_URL)) {
            JsView.changeCoreUpdateUrl((String) JSViewApp.getInstance().getConfig(JSViewApp.CONFIG_CORE_UPDATE_URL));
        }
        JsView.requestSdk(application, coreVersionRange, IDLE_TIMEOUT, new JsView.JsViewReadyCallback() {
            @Override
            public void onDownloadProgress(String version, int processId, int step, int total, int percent, String errType) {
                // total and percent carry the byte total and the bytes so far (JsViewReadyAdapter)
                int progress = total > 0 ? (int) (percent * 100L / total) : 0;
                // For example, 3,000,000 of 12,000,000 bytes gives 25. A zero total gives 0.
                // processId is passed to listeners as result and errType as errMsg.
                notifyListeners(l -> l.onProgress(coreVersionRange, progress, step, total, processId, errType));
            }

            @Override
            public void onVersionFailed(String version, String errMsg) {
                synchronized (JSViewCoreManager.this) {
                    // Removed before notifying, so a listener that retries starts a new load.
                    mLoading.remove(coreVersionRange);
                }
                notifyListeners(l -> l.onCoreFail(coreVersionRange, errMsg));
            }

            @Override
            public void onVersionReady(String version, int readyLevel, int loadResult) {
                synchronized (JSViewCoreManager.this) {
                    mLoading.remove(coreVersionRange);
                    // Keeps the version the loader reports, which may differ from the requested
                    // range text.
                    mLastCoreVersion = version;
                }
                notifyListeners(l -> l.onCoreReady(coreVersionRange, readyLevel, loadResult));
            }
        });
        // Set on every load with the current mDebugPort, which is 0 until setDebugPort is called.
        JsView.addDebugFlag("debugPort", String.valueOf(mDebugPort));
    }
}
