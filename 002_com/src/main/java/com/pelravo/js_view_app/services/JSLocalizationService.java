/*
 * Serializes localization requests from every client through JSLocalizationUtil, one at a time.
 * sBinder queues each request and starts it only when none is in flight. mCallback sends the
 * result to that request's remote callback and then takes the next one, so the queue drains in
 * arrival order. The same static binder is returned by onBind and used directly by
 * SyncJSLocalizationUtil in the main process, so both paths share one queue.
 */
package com.pelravo.js_view_app.services;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.localization.ILocalizationCallback;
import com.pelravo.js_view_app.localization.ISyncJSLocalization;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;
import com.pelravo.js_view_app.localization.RequestInfo;

import java.util.LinkedList;
import java.util.List;

public class JSLocalizationService extends Service {

    /**
     * Shared by binder threads and the callback; the pool and sRequesting are guarded by the pool's
     * monitor.
     */
    public static final List<RequestInfo> sRequestPool = new LinkedList<>();
    public static final ISyncJSLocalization sBinder = new ISyncJSLocalization.Stub() {

        @Override
        public void getParamsWithLocalization(String cfgUrl, String appName, ILocalizationCallback callback) {
            RequestInfo requestInfo = new RequestInfo();
            requestInfo.cfgUrl = cfgUrl;
            requestInfo.appName = appName;
            requestInfo.callback = callback;
            // start is decided inside the lock but doRequest runs outside it, so
            // JSLocalizationUtil is never called while the pool's monitor is held.
            boolean start = false;
            synchronized (sRequestPool) {
                sRequestPool.add(requestInfo);
                // Example: with two calls arriving together, the first finds sRequesting null,
                // takes itself off the pool and starts; the second only waits in the pool until
                // mCallback picks it up.
                if (sRequesting == null) {
                    sRequesting = sRequestPool.remove(0);
                    start = true;
                }
            }
            if (start) {
                doRequest();
            }
        }

        @Override
        public void doDownload(String appName) {
            // Forwarded straight to JSLocalizationUtil, bypassing the request queue.
            JSLocalizationUtil.INSTANCE.onMiniAppLoaded(sApplication, appName);
        }
    };
    /**
     * Set by onCreate or, in the main process, by SyncJSLocalizationUtil.init.
     */
    public static Application sApplication;
    /**
     * Volatile because it is written under the lock but read by doRequest and mCallback outside
     * it.
     */
    public static volatile RequestInfo sRequesting;
    public static final JSLocalizationUtil.LocalizationCallback mCallback = (MiniAppParams miniAppParams) -> {
        try {
            // A null result reaches the caller as a null Bundle.
            sRequesting.callback.onResult(miniAppParams == null ? null : miniAppParams.toBundle());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Move on to the next queued request even if the caller could not be reached
        boolean next = false;
        synchronized (sRequestPool) {
            if (sRequestPool.size() > 0) {
                sRequesting = sRequestPool.remove(0);
                next = true;
            } else {
                sRequesting = null;
            }
        }
        if (next) {
            doRequest();
        }
    };

    public static void doRequest() {
        // Reads sRequesting without the lock; both callers invoke it only right after setting it
        // to the request they dequeued.
        JSLocalizationUtil.INSTANCE.getParamsWithLocalization(sApplication, sRequesting.cfgUrl, sRequesting.appName, mCallback);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return (IBinder) sBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = getApplication();
        JSLocalizationUtil.INSTANCE.init(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JSLocalizationUtil.INSTANCE.release(getApplicationContext());
    }
}
