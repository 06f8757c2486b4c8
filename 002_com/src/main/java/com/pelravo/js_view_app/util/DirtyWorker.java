/*
 * Runs posted tasks one at a time, in order, on one background thread behind the shared INSTANCE.
 */
package com.pelravo.js_view_app.util;

import android.os.Handler;
import android.os.HandlerThread;

public class DirtyWorker {
    public static final DirtyWorker INSTANCE = new DirtyWorker();
    public HandlerThread mHandlerThread;
    public Handler       mHandler;

    public synchronized void work(Runnable r) {
        // Created lazily; synchronization keeps concurrent first calls from starting two threads.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("DirtyWorker");
            mHandlerThread.start();
            mHandler       = new Handler(mHandlerThread.getLooper());
        }
        mHandler.post(r);
    }
}
