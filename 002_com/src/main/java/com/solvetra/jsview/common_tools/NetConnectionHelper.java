/*
 * Tracks whether the device has an active network and of which kind, and runs caller-supplied
 * Runnables when connectivity allows. doInit creates one shared instance that reads the current
 * state at once, while onResume and onPause register and drop a CONNECTIVITY_CHANGE receiver whose
 * broadcasts feed updateConnectionStatus. That method refreshes mConnectStatus and mLinkTypeName,
 * runs the pending one-shot callbacks that the new link permits, then runs every status listener.
 * The static calls reach the state through sInstance, so doInit must come first;
 * registerConnectedCallback and unregisterConnectedCallbacks log and return when it is missing.
 */
package com.solvetra.jsview.common_tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

/**
 * 非线程安全
 */
public class NetConnectionHelper
{
    public final static String TAG = "NetConnectionHelper";

    /**
     * updateConnectionStatus only ever assigns STATUS_NO_CONNECTION or STATUS_CONNECTED, and
     * isConnectedInternal treats any value other than STATUS_NO_CONNECTION as connected.
     */
    public static int STATUS_NO_CONNECTION = 0;
    public static int STATUS_CONNECTED = 1;
    public static int STATUS_CONNECT_BUT_NO_INTERNET = 2;
    public final static String LINK_TYPE_NAME_WIFI = "wifi";
    public final static String LINK_TYPE_NAME_MOBILE = "mobile";
    public final static String LINK_TYPE_NAME_ETHERNET = "ethernet";
    public static final String LINK_TYPE_NAME_NONE = "none";
    public final static String CONDITION_ANY = "any";

    /**
     * Used to look up ConnectivityManager and to register the receiver, and kept for the lifetime
     * of the instance.
     */
    public Context mContext = null;
    /**
     * Non-null exactly while a receiver is registered through this helper, which lets
     * registerReceiver and unregisterReceiver skip repeated calls.
     */
    public NetworkChangeReceiver mNetworkChangeReceiver = null;

    public int mConnectStatus = STATUS_NO_CONNECTION;
    public String mLinkTypeName = LINK_TYPE_NAME_NONE;

    public static NetConnectionHelper sInstance = null;
    /**
     * Starts true, so an instance created before the first onResume waits for onResume to start
     * listening.
     */
    public static boolean sIsActivityPaused = true;

    /**
     * Field initializers have already created the empty callback and listener lists, so this first
     * update runs no callbacks or listeners and only records the current state.
     */
    public NetConnectionHelper(Context app_context)
    {
        mContext = app_context;

        updateConnectionStatus();

        //如果当前UI已经显示，可以直接监听网络
        if (!sIsActivityPaused)
        {
            registerReceiver();
        }
    }

    /**
     * 初始化网络监听，这里需要在app刚启动时调用一次就行了，之后就不需要再调用。
     */
    public static void doInit(Context app_context)
    {
        // Later calls are ignored, including ones with a different context, until destroy clears
        // sInstance.
        if(sInstance == null) {
            sInstance = new NetConnectionHelper(app_context);
        }
    }

    /**
     * UI已显示时需要调用
     */
    public static void onResume()
    {
        // Set before the instance check so that a doInit made afterwards sees the UI as shown and
        // registers the receiver at once.
        sIsActivityPaused = false;

        if(sInstance != null) {
            // Refreshes first because broadcasts sent while paused were not received;
            // registerReceiver does nothing when a receiver is already registered.
            sInstance.updateConnectionStatus();
            sInstance.registerReceiver();
        }
    }

    /**
     * UI不显示时最好也调用一下
     */
    public static void onPause()
    {
        // Pending callbacks stay queued and only run on a later update, from onResume or from a
        // broadcast.
        sIsActivityPaused = true;

        if(sInstance != null) {
            sInstance.unregisterReceiver();
        }
    }

    /**
     * 等待网络连接上后再执行callback中的工作(适用于一次性)。 </br>
     * 这时该方法不会重复执行。
     */
    public static void callWhenNetworkConnected(Runnable runner)
    {
        callWhenNetworkConnected(runner, false);
    }

    /**
     * With allowOnMobile false a callback waits for a non-mobile link; with true any connected
     * link will do.
     */
    public static void callWhenNetworkConnected(Runnable runner, boolean allowOnMobile)
    {
        if (runner == null)
        {
            Log.e(TAG, "callWhenNetworkConnected(): callback is NULL");
            return;
        }

        registerConnectedCallback(runner, allowOnMobile);
    }

    /**
     * 注册连接上时执行的回调。 </br>
     * 可通过{@link NetConnectionHelper#unregisterConnectedCallbacks}移除。
     */
    public static void registerConnectedCallback(Runnable runner)
    {
        registerConnectedCallback(runner, false);
    }

    public static void registerConnectedCallback(Runnable runner, boolean allowOnMobile)
    {
        if (sInstance == null)
        {
            Log.e(TAG, "NOT inited on register");
            return;
        }

        if (runner == null)
        {
            Log.e(TAG, "registerConnectedCallback(): callback is NULL");
            return;
        }

        sInstance.setConnectedCallback(runner, allowOnMobile);
    }

    /**
     * 在反注册后，不论之前注册了多少次连接监听，都会全部移除。
     */
    public static void unregisterConnectedCallbacks(Runnable runner)
    {
        if (sInstance == null)
        {
            Log.e(TAG, "NOT inited on unregister");
            return;
        }

        if (runner == null)
        {
            Log.e(TAG, "unregisterConnectedCallbacks(): callback is NULL");
            return;
        }

        // Only the pending list is touched, so a runner that already ran is unaffected.
        // setConnectedCallback removes any earlier entry before adding, which keeps at most one
        // entry per runner, so removing the first match clears it fully.
        sInstance.unsetConnectedCallback(runner);
    }

    /**
     * 判断连接时是推荐使用{@link NetConnectionHelper#registerConnectedCallback}
     */
    public static boolean isConnected()
    {
        // Reads the status cached by the last update rather than asking the system again.
        return sInstance.isConnectedInternal();
    }

    private boolean isConnectedInternal()
    {
        return mConnectStatus != STATUS_NO_CONNECTION;
    }

    public static String getLinkTypeName()
    {
        return sInstance.mLinkTypeName;
    }

    private void registerReceiver()
    {
        if (mNetworkChangeReceiver != null)
        {
            Log.i(TAG, "registerReceiver(): already registered");
            return;
        }

        // register network change receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        mContext.registerReceiver(mNetworkChangeReceiver, intentFilter);
    }

    private void unregisterReceiver()
    {
        if (mNetworkChangeReceiver == null)
        {
            return;
        }

        try
        {
            mContext.unregisterReceiver(mNetworkChangeReceiver);
        } catch (Exception e)
        {
            Log.e(TAG, "unregisterReceiver(): not registered", e);
        }

        // Cleared even when unregistering threw, so the next registerReceiver creates and
        // registers a fresh receiver.
        mNetworkChangeReceiver = null;

    }

    private void setConnectedCallback(Runnable runner, boolean allowOnMobile)
    {
        // Example: connected over mobile with allowOnMobile false fails this test, so the runner
        // is queued until a wifi or ethernet link is reported.
        if (isConnectedInternal() && (allowOnMobile || !mLinkTypeName.equals(LINK_TYPE_NAME_MOBILE)))
        {
            //如果 “当前已连接并且（反正不是只允许wify或者当前是非移动网络）”
            runner.run();
        } else
        {
            //尝试去移除oldRunner
            tryRemoveOldCallback(runner);

            // An earlier entry for the same runner is dropped whatever its allowOnMobile, so the
            // flag from the latest call wins.
            mConnectedCallbacks.add(new ConnectedCallback(runner, allowOnMobile));
        }
    }

    private void tryRemoveOldCallback(Runnable runner)
    {
        for (int i = 0; i < mConnectedCallbacks.size(); i++)
        {
            // Compares by identity, so an equal but distinct Runnable is not matched.
            if (mConnectedCallbacks.get(i).callback == runner)
            {
                mConnectedCallbacks.remove(i);
                break;
            }
        }
    }

    private void unsetConnectedCallback(Runnable runner)
    {
        tryRemoveOldCallback(runner);
    }

    public ArrayList<ConnectedCallback> mConnectedCallbacks = new ArrayList<ConnectedCallback>();

    public class ConnectedCallback
    {
        public Runnable callback = null;
        public boolean allowOnMobile = false;

        public ConnectedCallback(Runnable c, boolean am)
        {
            callback = c;
            allowOnMobile = am;
        }
    }

    public ArrayList<Runnable> mNetStatusListeners = new ArrayList<Runnable>();

    public static void registerNetStatusListener(Runnable runner)
    {
        sInstance.changeNetStatusListener(runner, true);
    }

    public static void unregisterNetStatusListener(Runnable runner)
    {
        sInstance.changeNetStatusListener(runner, false);
    }

    /**
     * Keeps each listener at most once by identity; registering one already present, or
     * unregistering one not present, does nothing.
     */
    private void changeNetStatusListener(Runnable runner, boolean register)
    {
        for (int i = 0; i < mNetStatusListeners.size(); i++)
        {
            if (mNetStatusListeners.get(i) == runner)
            {
                if (!register)
                {
                    mNetStatusListeners.remove(i);
                }
                return;
            }
        }

        if (register)
        {
            mNetStatusListeners.add(runner);
        }
    }

    public class NetworkChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateConnectionStatus();
        }
    }

    private void updateConnectionStatus()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        if (activeInfo == null || !activeInfo.isConnected())
        {
            mConnectStatus = STATUS_NO_CONNECTION;
            mLinkTypeName = LINK_TYPE_NAME_NONE;

        } else
        {
            mConnectStatus = STATUS_CONNECTED;
            // Type names are matched ignoring case; any connected type that is neither ethernet
            // nor mobile is recorded as wifi.
            if (activeInfo.getTypeName().equalsIgnoreCase(LINK_TYPE_NAME_ETHERNET))
            {
                mLinkTypeName = LINK_TYPE_NAME_ETHERNET;
            } else if (activeInfo.getTypeName().equalsIgnoreCase(LINK_TYPE_NAME_MOBILE))
            {
                mLinkTypeName = LINK_TYPE_NAME_MOBILE;
            } else
            {
                mLinkTypeName = LINK_TYPE_NAME_WIFI;
            }
        }

        Log.i(TAG, "current net status: connected=" + isConnectedInternal()
                + " type_name=" + mLinkTypeName
                + " ConnectedCallbackSize=" + mConnectedCallbacks.size());


        if (isConnectedInternal() && mConnectedCallbacks.size() > 0)
        {
            ArrayList<Runnable> waitList = new ArrayList<Runnable>();
            // Walks backward so that removing index i does not shift entries still to be visited.
            // Example: pending [A, B, C], all allowed, yields waitList [C, B, A].
            for (int i = mConnectedCallbacks.size() - 1; i >= 0; i--)
            {
                ConnectedCallback cbi = mConnectedCallbacks.get(i);
                if (cbi.allowOnMobile || !mLinkTypeName.equals(LINK_TYPE_NAME_MOBILE))
                {
                    Log.i(TAG, "Connect callback invoke index=" + i + " Runner=" + cbi.callback);

                    // The run loop below walks waitList backward, so in the example A, B and C run
                    // in the order they were registered.
                    waitList.add(cbi.callback);
                    mConnectedCallbacks.remove(i);
                }
            }

            // Run the collected callbacks only after the list has been updated.
            for (int i = waitList.size() - 1; i >= 0; i--)
            {
                Runnable run = waitList.get(i);
                Log.i(TAG, "Run runner=" + run);
                run.run();
            }


        }

        // Listeners run on every update, connected or not, and after any callbacks.
        for (int i = 0; i < mNetStatusListeners.size(); i++)
        {
            mNetStatusListeners.get(i).run();
        }
    }

    public static void destroy() {

        if (sInstance != null) {
            // The receiver is dropped before sInstance is cleared; queued callbacks and listeners
            // go away with the instance.
            sInstance.unregisterReceiver();
        }

        sInstance = null;
    }
}
