/*
 * Holds process-wide state in one instance created when the class loads: the SDK loader, the slot
 * manager, a main-thread handler, the application context and authority data. init wires these
 * together once and must run before anything that needs the handler or the context; later init
 * calls are ignored. The authority store is created lazily from data supplied beforehand through
 * setLocalAuthorityData.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.common_tools.TimeGapControl;
import com.solvetra.jsview.common_tools.TimeOfWorld;

import java.util.HashMap;
import java.util.LinkedList;

class ProcessStorage {
    static ProcessStorage INSTANCE = new ProcessStorage();

    SdkLoader getSdkLoader() {
        return sdkLoader;
    }

    SlotManager getSessionState() {
        return sessionState;
    }

    LinkedList<Runnable> getPendingTasks() {
        return pendingTasks;
    }

    /**
     * Runs inline on the main thread and otherwise posts to mainHandler, which only init assigns.
     */
    void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper())
            mainHandler.post(runnable);
        else
            runnable.run();
    }

    private SdkLoader sdkLoader = null;
    SlotManager sessionState;
    private Handler mainHandler = null;
    private Context appContext = null;
    private AuthorityChecker localAuthorityStore = null;
    private String localAuthorityData = null;
    private String appVersion = null;

    private LinkedList<Runnable> pendingTasks = new LinkedList<>();
    private HashMap<String, Object> extras = new HashMap<>();

    HashMap<String, Object> getExtras() {
        return extras;
    }

    private ProcessStorage() {
        sdkLoader = new SdkLoader();
        sessionState = new SlotManager();
    }

    /**
     * Synchronized together with the appContext check, so concurrent first calls still initialise
     * only once.
     */
    synchronized void init(Context context) {
        if (appContext != null) {
            Log.d("ProcessStorage", "ignore resetContext in second time");
            return;
        }
        // An Activity or Service is replaced by its Application, so the stored context is the
        // application-wide one and not the component that was passed in.
        if (context instanceof Activity)
            context = ((Activity)context).getApplication();
        else if (context instanceof Service) {
            context = ((Service)context).getApplication();
        }
        appContext = context;
        Log.d("ProcessStorage", "Init with JsView.AAR version=1525");

        mainHandler = new Handler(Looper.getMainLooper());

        sessionState.setHandler(mainHandler);

        NetConnectionHelper.doInit(appContext);
        NetConnectionHelper.onResume();

        TimeOfWorld.init(appContext);
        TimeGapControl.init(appContext);
        AuthorityChecker.recordStartCount(appContext);
        // The loader's init takes the stored application context and the handler created above, so
        // it has to come after both are set.
        sdkLoader.init(appContext, mainHandler);
    }

    Context getAppContext() {
        return appContext;
    }

    String getAppVersion() {
        return appVersion;
    }

    void setAppVersion(String version) {
        appVersion = version;
    }

    void setLocalAuthorityData(String data) {
        localAuthorityData = data;
    }

    AuthorityChecker getLocalAuthorityStore() {
        return localAuthorityStore;
    }

    void initLocalAuthorityStore() {
        if (localAuthorityStore == null) {
            localAuthorityStore = new AuthorityChecker(appContext, mainHandler, sdkLoader);
            // If setLocalAuthorityData was not called first, the store is still created but never
            // started, and because it is now non-null, later calls will not start it either.
            if (localAuthorityData == null)
                Log.e("ProcessStorage", "Error: setLocalAuthorityData not called!");
            else {
                localAuthorityStore.startAuthority(localAuthorityData, false);
                // The data is used once and then cleared after the store starts.
                localAuthorityData = null;
            }
        }
    }
}
