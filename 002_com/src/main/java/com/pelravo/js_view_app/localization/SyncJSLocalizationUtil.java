/*
 * Gives code in any process one entry point for localization requests. In the main process (the
 * one named after the package), init uses JSLocalizationService's static binder directly. In other
 * processes it binds to that service and keeps the proxy once connected. A request made before a
 * proxy exists is parked in mNeedRequest and replayed from onServiceConnected. init must run
 * first, because it stores the context used for binding on demand. release either unbinds, or
 * releases the in-process JSLocalizationUtil when no connection was ever made.
 */
package com.pelravo.js_view_app.localization;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelravo.js_view_app.services.JSLocalizationService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class SyncJSLocalizationUtil {

    /**
     * Process-wide singleton; its fields outlive each init/release cycle.
     */
    public static final SyncJSLocalizationUtil INSTANCE = new SyncJSLocalizationUtil();

    public ISyncJSLocalization mLocalizationUtil;
    public ServiceConnection mServiceConnection;
    public boolean mIsBinding;
    /**
     * Holds only one pending request: a second call before connection replaces the first, so only
     * the last callback is served.
     */
    public RequestInfo mNeedRequest;
    /**
     * Set by init and used by getParamsWithLocalization to bind on demand; null until init runs.
     */
    public Context mApplicationContext;

    private void bindServices(Context context) {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mLocalizationUtil = ISyncJSLocalization.Stub.asInterface(service);
                // With the flag cleared, a request made after a disconnect finds neither a proxy
                // nor a pending bind, and so starts a new bind.
                mIsBinding = false;
                if (mNeedRequest != null) {
                    try {
                        mLocalizationUtil.getParamsWithLocalization(mNeedRequest.cfgUrl, mNeedRequest.appName, mNeedRequest.callback);
                        // Cleared only after a successful call; after a RemoteException the
                        // request stays parked and is replayed on the next connection.
                        mNeedRequest = null;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mLocalizationUtil = null;
            }
        };
        Intent intent = new Intent(context, JSLocalizationService.class);
        // bindService returns false when binding is refused, which leaves mIsBinding false so the
        // next parked request retries the bind.
        mIsBinding = context.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void init(Context context) {
        // Repeated calls do nothing while a binder is held or a bind is pending.
        if (mLocalizationUtil != null || mIsBinding) return;
        mApplicationContext = context.getApplicationContext();
        // Matching the process name against the package name picks the main process, where the
        // service binder already lives and no IPC bind is needed.
        if (getProcessName(android.os.Process.myPid()).equals(context.getPackageName())) {
            // In this branch no bind happens and the service's onCreate is not run for it, so
            // sApplication is set here; doRequest passes it on every request.
            JSLocalizationService.sApplication = (Application) context.getApplicationContext();
            JSLocalizationUtil.INSTANCE.init(context);
            mLocalizationUtil = JSLocalizationService.sBinder;
        } else {
            bindServices(context);
        }
    }

    public void release(Context context) {
        if (mServiceConnection != null) {
            // Dropping the connection, proxy and flag returns the singleton to a state where init
            // can bind again.
            context.getApplicationContext().unbindService(mServiceConnection);
            mServiceConnection = null;
            mLocalizationUtil = null;
            mIsBinding = false;
        } else if (mLocalizationUtil != null) {
            JSLocalizationUtil.INSTANCE.release(context);
        }
    }

    public void getParamsWithLocalization(String cfgUrl, String appName, ILocalizationCallback callback) {
        if (mLocalizationUtil != null) {
            try {
                mLocalizationUtil.getParamsWithLocalization(cfgUrl, appName, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // No binder yet: the request is parked and a bind is started unless one is already
            // pending, and onServiceConnected delivers it.
            mNeedRequest = new RequestInfo();
            mNeedRequest.appName = appName;
            mNeedRequest.cfgUrl = cfgUrl;
            mNeedRequest.callback = callback;
            if (!mIsBinding) {
                bindServices(mApplicationContext);
            }
        }
    }

    /**
     * Dropped when no binder is present; unlike localization requests, downloads are not parked.
     */
    public void doDownload(String appName) {
        if (mLocalizationUtil != null) {
            try {
                mLocalizationUtil.doDownload(appName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * cmdline holds NUL-separated arguments; readLine returns the whole content and trim strips
     * trailing NULs, since they sort below space, so "com.app\0" becomes "com.app". Any read
     * failure returns null.
     */
    public static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return null;
    }
}
