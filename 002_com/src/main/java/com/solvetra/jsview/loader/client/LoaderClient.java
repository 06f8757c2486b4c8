/*
 * Client side of the loader IPC. Once setIBinder supplies the service binder, it registers its own
 * Messenger under a per-instance name so the service can push events and async replies back.
 * syncCall blocks on the remote and wraps the reply, while asyncCall stores a callback under a
 * sequence token that ReplyHandler later matches to the reply. IPC failures caught by syncCall and
 * asyncCall are turned into a lost-connection ack rather than thrown.
 */
package com.solvetra.jsview.loader.client;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.solvetra.jsview.loader.intf.ILoaderInterface;
import com.solvetra.jsview.loader.intf.LoaderCommon;

import java.util.HashMap;

public class LoaderClient {
    /**
     * Reads ack_status and ack_data from a reply; a null reply keeps status FAILED and data null.
     */
    public static class AckInfo {
        public int status = LoaderCommon.ACK_INFO_STATUS_FAILED;
        public Bundle data = null;

        public AckInfo(Bundle bundle) {
            if (bundle != null) {
                status = bundle.getInt("ack_status");
                data = bundle.getBundle("ack_data");
            }
        }
    }

    public interface EventListener {
        void onEventFire(String name, Bundle args);
    }

    public ILoaderInterface mService = null;
    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper. The
     * client must therefore be created on a thread that has one, and replies are handled there.
     */
    public final Messenger mSelfMessenger = new Messenger(new ReplyHandler());
    public EventListener mEventListener = null;
    public String mClientName;

    public LoaderClient(Context ctx) {
        // Process id plus identity hash, e.g. "1234_5678", tells apart clients within one process
        // and across processes.
        mClientName = "" + android.os.Process.myPid() + "_" + System.identityHashCode(this);
    }

    public interface AsyncCallback {
        void onAck(LoaderClient.AckInfo ack);
    }

    /**
     * Static, so tokens are unique across all clients in the process.
     */
    public static int sAsyncCallToken = 0;
    public HashMap<Integer, AsyncCallback> mAsyncCallbacks = new HashMap<>();

    public void setIBinder(IBinder binder) {
        if (binder != null) {
            // Hook binder
            this.mService = ILoaderInterface.Stub.asInterface(binder);
            try {
                mService.registerEventListener(mClientName, mSelfMessenger.getBinder());
            } catch (RemoteException e) {
                Log.e(TAG, "Error:", e);
            }
        } else {
            // Unhook binder
            this.mService = null;
        }
        // Callbacks still pending when the binder changes can no longer get replies, so each is
        // acked with FAILED. The map is swapped first so that callbacks starting new calls add
        // them to the fresh map.
        if (!mAsyncCallbacks.isEmpty()) {
            HashMap<Integer, AsyncCallback> oldAsyncCallbacks = mAsyncCallbacks;
            mAsyncCallbacks = new HashMap<>();
            for (AsyncCallback cb : oldAsyncCallbacks.values()) {
                cb.onAck(new LoaderClient.AckInfo(null));
            }
            oldAsyncCallbacks.clear();
        }
    }

    public static class LostConnectAckInfo extends LoaderClient.AckInfo {
        public LostConnectAckInfo() {
            super(null);
            this.status = LoaderCommon.ACK_INFO_STATUS_LOST_CONNECT;
        }
    }

    public LoaderClient.AckInfo syncCall(String funcName, Bundle data) {
        LoaderClient.AckInfo ack = null;
        try {
            // A null mService throws NullPointerException here, which the catch also turns into a
            // lost-connection ack.
            ack = new LoaderClient.AckInfo(mService.syncCall(funcName, data));
        } catch (Exception e) {
            Log.e(TAG, "syncCall Error:", e);
            ack = new LoaderClient.LostConnectAckInfo();
        }
        return ack;
    }

    public void asyncCall(String funcName, Bundle data, AsyncCallback cb) {
        int token = (++sAsyncCallToken);
        try {
            mService.asyncCall(funcName, data, mClientName, token);
            // Stored only after the remote call returns, so a failed send never leaves a callback
            // waiting.
            mAsyncCallbacks.put(sAsyncCallToken, cb);
        } catch (Exception e) {
            Log.e(TAG, "asyncCall Error:", e);
            if (cb != null) {
                cb.onAck(new LoaderClient.LostConnectAckInfo());
            }
        }
    }

    public void setGlobalEventListener(EventListener listener) {
        this.mEventListener = listener;
    }

    private void onEventFire(String name, Bundle args) {
        if (this.mEventListener != null) {
            this.mEventListener.onEventFire(name, args);
        }
    }

    private void onAsyncReply(int seq, String funcName, Bundle data) {
        // Replies with an unknown or already used seq, such as those arriving after setIBinder
        // flushed the map, are dropped.
        AsyncCallback cb = mAsyncCallbacks.get(seq);
        if (cb != null) {
            mAsyncCallbacks.remove(seq);
            cb.onAck(new LoaderClient.AckInfo(data));
        }
    }

    public class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LoaderCommon.MESSENGER_ID_EVENT: {
                    Bundle argv = msg.peekData();
                    String eventName = argv.getString("name");
                    Bundle data = argv.getBundle("params");
                    onEventFire(eventName, data);
                    break;
                }

                case LoaderCommon.MESSENGER_ID_REPLY: {
                    Bundle argv = msg.peekData();
                    String key = argv.getString("id");
                    Bundle data = argv.getBundle("data");
                    int seq = argv.getInt("seq");
                    onAsyncReply(seq, key, data);
                    break;
                }
            }
        }
    }

    public static final String TAG = "LoaderClient";
}
