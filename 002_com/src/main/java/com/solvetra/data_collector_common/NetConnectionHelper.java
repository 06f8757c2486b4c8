/*
 * Tracks whether the device has an active network and what kind of link it is, and defers
 * Runnables until a suitable connection exists. doInit creates one shared instance, which reads
 * the active NetworkInfo when built and again on every connectivity broadcast. Each read sets the
 * status and link type, then runs and drops the pending connected-callbacks whose mobile rule
 * allows the current link, then runs every status listener. onPause and onResume flip a static
 * flag and remove or add the broadcast receiver, so no updates arrive while paused. The static
 * accessors that skip the null check need doInit to have run first.
 */
package com.solvetra.data_collector_common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

public class NetConnectionHelper {
    public static final String TAG = "NetConnectionHelper";

    public static final String LINK_TYPE_NAME_NONE = "none";
    public static final String LINK_TYPE_NAME_WIFI = "wifi";
    public static final String LINK_TYPE_NAME_ETHERNET = "ethernet";
    public static final String LINK_TYPE_NAME_MOBILE = "mobile";

    public static final String CONDITION_ANY = "any";

    /**
     * isConnectedInternal treats every value except STATUS_NO_CONNECTION as connected, so
     * STATUS_CONNECT_BUT_NO_INTERNET would also count as connected.
     */
    public static int STATUS_NO_CONNECTION = 0;
    public static int STATUS_CONNECTED = 1;
    public static int STATUS_CONNECT_BUT_NO_INTERNET = 2;

    /**
     * Pairs a pending Runnable with whether it may fire on a mobile link; it is an inner class, so
     * each instance belongs to a helper.
     */
    public class ConnectedCallback {
        public Runnable callback = null;
        public boolean allowOnMobile = false;
        public ConnectedCallback(Runnable _callback, boolean _allowOnMobile) {
            callback = _callback;
            allowOnMobile = _allowOnMobile;
        }
    }

    /**
     * Set once by doInit; later doInit calls keep the first instance and its context.
     */
    public static NetConnectionHelper sInstance = null;

    public NetConnectionHelper(Context context) {
        mContext = context;
        // Field initializers have already run, so the callback lists are empty here and this first
        // read only sets status and link type.
        updateConnectionStatus();
        // sIsActivityPaused starts true, so the receiver is registered here only if onResume ran
        // before doInit; otherwise the first onResume registers it.
        if (!sIsActivityPaused)
            registerReceiver();
    }

    public static void doInit(final Context context) {
        if (sInstance == null) {
            sInstance = new NetConnectionHelper(context);
        }
    }

    public static boolean isConnected() {
        return sInstance.isConnectedInternal();
    }

    public static String getLinkTypeName() {
        return sInstance.mLinkTypeName;
    }

    /**
     * This form never fires on a mobile link; the callback waits for ethernet or wifi.
     */
    public static void callWhenNetworkConnected(final Runnable callback) {
        callWhenNetworkConnected(callback, false);
    }

    /**
     * The null check happens here; registerConnectedCallback then checks that doInit has run.
     */
    public static void callWhenNetworkConnected(final Runnable callback, boolean allow_on_mobile_network) {
        if (callback == null) {
            Log.e(TAG, "callWhenNetworkConnected(): callback is NULL");
        } else {
            registerConnectedCallback(callback, allow_on_mobile_network);
        }
    }

    public static void registerConnectedCallback(final Runnable callback) {
        registerConnectedCallback(callback, false);
    }

    public static void onPause() {
        sIsActivityPaused = true;
        if (sInstance != null)
            sInstance.unregisterReceiver();
    }

    public static void onResume() {
        sIsActivityPaused = false;
        if (sInstance != null)
            sInstance.registerReceiver();
    }

    /**
     * If the device is already connected on an allowed link, the callback runs at once on the
     * caller's thread; otherwise it is queued until a later status update.
     */
    public static void registerConnectedCallback(final Runnable callback, boolean allow_on_mobile_network) {
        if (sInstance == null) {
            Log.e(TAG, "NOT inited on register");
        } else if (callback == null) {
            Log.e(TAG, "registerConnectedCallback(): callback is NULL");
        } else {
            sInstance.setConnectedCallback(callback, allow_on_mobile_network);
        }
    }

    /**
     * setConnectedCallback drops any earlier entry before adding, so a Runnable has at most one
     * pending entry and removing the first match clears it.
     */
    public static void unregisterConnectedCallbacks(final Runnable callback) {
        if (sInstance == null) {
            Log.e(TAG, "NOT inited on unregister");
        } else if (callback == null) {
            Log.e(TAG, "unregisterConnectedCallbacks(): callback is NULL");
        } else {
            sInstance.unsetConnectedCallback(callback);
        }
    }

    /**
     * Listeners run on every status update, connected or not, and registering the same Runnable
     * twice keeps a single entry.
     */
    public static void registerNetStatusListener(final Runnable callback) {
        sInstance.changeNetStatusListener(callback, true);
    }

    public static void unregisterNetStatusListener(final Runnable callback) {
        sInstance.changeNetStatusListener(callback, false);
    }

    /**
     * Runs on construction and on each connectivity broadcast, so pending callbacks fire on the
     * first update that finds an allowed link.
     */
    private void updateConnectionStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if ((networkInfo != null) && (networkInfo.isConnected())) {
            mConnectStatus = STATUS_CONNECTED;
            // Type names are compared ignoring case, and any connected type that is neither
            // ethernet nor mobile is reported as wifi.
            if (networkInfo.getTypeName().equalsIgnoreCase(LINK_TYPE_NAME_ETHERNET)) {
                mLinkTypeName = LINK_TYPE_NAME_ETHERNET;
            }
            else if (networkInfo.getTypeName().equalsIgnoreCase(LINK_TYPE_NAME_MOBILE)) {
                mLinkTypeName = LINK_TYPE_NAME_MOBILE;
            }
            else {
                mLinkTypeName = LINK_TYPE_NAME_WIFI;
            }
        }
        else {
            mConnectStatus = STATUS_NO_CONNECTION;
            mLinkTypeName = LINK_TYPE_NAME_NONE;
        }
        Log.i(TAG, "current net status: connected=" + isConnectedInternal() +
            " type_name=" + mLinkTypeName +
            " ConnectedCallbackSize=" + mConnectedCallbacks.size());
        if (isConnectedInternal() && mConnectedCallbacks.size() > 0) {
            ArrayList<Runnable> callbacks = new ArrayList<>();
            // Walking backward keeps remove(index) from shifting entries not yet visited; e.g. on
            // a mobile link with [A(mobile allowed), B(not allowed)], B is skipped, A is collected
            // and removed, and [B] stays queued.
            for (int callback_index = mConnectedCallbacks.size() - 1; callback_index >= 0; --callback_index) {
                ConnectedCallback connect_callback = mConnectedCallbacks.get(callback_index);
                if (!connect_callback.allowOnMobile && mLinkTypeName.equals(LINK_TYPE_NAME_MOBILE))
                    continue;
                Log.i(TAG, "Connect callback invoke index=" + callback_index + " Runner=" + connect_callback.callback);
                callbacks.add(connect_callback.callback);
                // Entries are collected and removed first and run only after the loop, so no
                // callback runs while the pending list is being walked.
                mConnectedCallbacks.remove(callback_index);
            }
            // Collection went backward, so walking backward again restores registration order:
            // queued [A, B, C] is collected as [C, B, A] and run A, B, C.
            for (int runner_index = callbacks.size() - 1; runner_index >= 0; --runner_index) {
                Runnable runner = callbacks.get(runner_index);
                Log.i(TAG, "Run runner=" + runner);
                runner.run();
            }
        }
        // Listeners run after the connected-callbacks, in registration order, on every update
        // including disconnects.
        for (int index = 0; index < mNetStatusListeners.size(); ++index) {
            mNetStatusListeners.get(index).run();
        }
    }

    private boolean isConnectedInternal() {
        return mConnectStatus != STATUS_NO_CONNECTION;
    }

    private void setConnectedCallback(Runnable callback, boolean allow_on_mobile_network) {
        // A mobile link is accepted only when the caller allowed it; ethernet and wifi always
        // qualify when connected.
        if (isConnectedInternal() && (allow_on_mobile_network || !mLinkTypeName.equals(LINK_TYPE_NAME_MOBILE))) {
            callback.run();
        }
        else {
            // Dropping the earlier entry first means re-registering a Runnable replaces its mobile
            // flag instead of queueing it twice.
            tryRemoveOldCallback(callback);
            mConnectedCallbacks.add(new ConnectedCallback(callback, allow_on_mobile_network));
        }
    }

    private void changeNetStatusListener(final Runnable callback, boolean is_register) {
        for (int index = 0; index < mNetStatusListeners.size(); ++index) {
            // Matching uses identity (==), so only the same Runnable object counts as a duplicate.
            if (mNetStatusListeners.get(index) == callback) {
                if (!is_register)
                    mNetStatusListeners.remove(index);
                return;
            }
        }
        if (is_register)
            mNetStatusListeners.add(callback);
    }

    private void unsetConnectedCallback(Runnable callback) {
        tryRemoveOldCallback(callback);
    }

    private void tryRemoveOldCallback(Runnable callback) {
        for (int index = 0; index < mConnectedCallbacks.size(); ++index) {
            if (mConnectedCallbacks.get(index).callback == callback) {
                mConnectedCallbacks.remove(index);
                return;
            }
        }
    }

    private void registerReceiver() {
        // A non-null receiver field marks the receiver as registered, so repeated onResume calls
        // do not register it twice.
        if (mNetworkChangeReceiver != null) {
            Log.i(TAG, "registerReceiver(): already registered");
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        mContext.registerReceiver(mNetworkChangeReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        if (mNetworkChangeReceiver == null)
            return;
        mContext.unregisterReceiver(mNetworkChangeReceiver);
        // Clearing the field lets the next registerReceiver create and register a fresh receiver.
        mNetworkChangeReceiver = null;
    }

    /**
     * Registered without a handler, so Android delivers onReceive on the main thread, and
     * callbacks and listeners run there.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectionStatus();
        }
    }

    public Context mContext = null;
    public NetworkChangeReceiver mNetworkChangeReceiver = null;
    public int mConnectStatus = STATUS_NO_CONNECTION;
    public String mLinkTypeName = LINK_TYPE_NAME_NONE;
    public ArrayList<ConnectedCallback> mConnectedCallbacks = new ArrayList<>();
    public ArrayList<Runnable> mNetStatusListeners = new ArrayList<>();

    /**
     * Starts true, so nothing is registered until onResume is called.
     */
    public static boolean sIsActivityPaused = true;
}
