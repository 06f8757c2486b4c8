package com.pelravo.js_view_app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Network state: a static check, and an instance that runs tasks once the network is connected.
 */
public class NetworkHelper {
    public final List<Runnable> mPending = new ArrayList<>();
    public BroadcastReceiver mReceiver;

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Registers at most once until stop(). Each connectivity broadcast that finds the network up
     * runs the queued tasks on the receiver's thread.
     */
    public void start(Context context) {
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (isConnected(ctx)) {
                    runPending();
                }
            }
        };
        context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop(Context context) {
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        synchronized (mPending) {
            mPending.clear();
        }
    }

    /**
     * Runs the task at once on the caller's thread when connected; otherwise it waits for a
     * broadcast after start(), and stop() drops it.
     */
    public void runWhenNetConnected(Context context, Runnable task) {
        if (isConnected(context)) {
            task.run();
            return;
        }
        synchronized (mPending) {
            mPending.add(task);
        }
    }

    private void runPending() {
        List<Runnable> tasks;
        synchronized (mPending) {
            // Copy and clear under the lock, then run outside it, so a task that queues another
            // does not touch the list being walked, and each runs once.
            tasks = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
