/*
 * Runs callbacks when given packages are installed or replaced. Callers queue a callback for a
 * package name through the static setLogger, which reaches the first live instance. On that
 * instance's handler thread, the callback is filed under a PackageWaiter keyed by the name, and a
 * delayed task is posted that only logs a warning if the install has not been seen by then. The
 * instance's receiver listens for package added and replaced broadcasts. When one names a waited
 * package, it removes the waiter, cancels the pending warnings and runs each queued callback once.
 * onTearDown unregisters the receiver and releases the static instance.
 */
package cn.seldanix.process_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ApkInstallStatusLogger {
    public final static String TAG = "ApkInstallStatusLogger";

    /**
     * Holds the callbacks waiting on one package; each PendingCallback pairs a caller's Runnable
     * with the timeout task posted for it on handler.
     */
    public static class PackageWaiter {
        public String packageName = null;
        public Handler handler = null;
        public class PendingCallback{
            public int delayMillis;
            public Runnable task;
            public Runnable callback;
        }
        public ArrayList<PendingCallback> callbacks = new ArrayList<PendingCallback>();
        public PackageWaiter(String packageName,Handler handler)
        {
            this.packageName = packageName;
            this.handler = handler;
        }
    }

    public Context mContext = null;
    public ApkChangeReceiver mApkChangeReceiver = null;
    /**
     * Keyed by package name, so there is at most one waiter per name; entries are added on
     * mMainThreadHandler's thread and removed in onReceive.
     */
    public HashMap<String,PackageWaiter> mLoggers = new HashMap<String,PackageWaiter>();
    public Handler mMainThreadHandler = null;
    public PackageManager mPackageManager = null;
    public static ApkInstallStatusLogger mInstance = null;

    public ApkInstallStatusLogger(Context context)
    {
        mContext = context;
        // Bound to the looper of the thread running the constructor, so that thread needs a
        // looper; all waiter bookkeeping from setLogger runs there.
        mMainThreadHandler = new Handler();
        mPackageManager = mContext.getPackageManager();
        registerReceiver();
        // Only the first live instance serves the static setLogger; later ones still register their own
        // receivers.
        if(mInstance == null)
            mInstance = this;
        else
            Log.e(TAG, "ApkInstallStatusLogger(): initial twice");
        Log.i(TAG, "ApkInstallStatusLogger(): created");
    }

    public static void setLogger(String name,int delayMillis,Runnable callback)
    {
        Log.d(TAG, "setLogger(): package name=" + name);

        if(mInstance != null){
            mInstance.setLoggerInternal(name,delayMillis,callback);
        } else {
            Log.e(TAG, "setLogger(): not initialized...");
        }
    }

    private void setLoggerInternal(final String name,final int delayMillis,final Runnable callback)
    {
        // A null callback is dropped silently and a null name is logged; neither reaches the
        // handler.
        if(callback == null) return;
        if (name == null) {
            Log.e(TAG, "setLoggerInternal(): package name is NULL");
            return;
        }

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                PackageWaiter waiter = mLoggers.get(name);
                if (waiter == null) {
                    waiter = new PackageWaiter(name,mMainThreadHandler);
                    mLoggers.put(name, waiter);
                }

                // duplicate check
                Runnable run = callback;
                int delay =  delayMillis;
                for(Iterator<PackageWaiter.PendingCallback> itor = waiter.callbacks.iterator(); itor.hasNext();){
                    PackageWaiter.PendingCallback pc = itor.next();
                    // Callbacks are matched by identity. Calling setLogger(name, 5000, r) twice
                    // with the same r cancels the first timeout and queues r once, with the
                    // warning due 5000 ms after the second call. A different Runnable is kept
                    // alongside.
                    if (pc.callback == run){
                        waiter.handler.removeCallbacks(pc.task);
                        // Removing through the list is allowed here only because the loop breaks
                        // right after, before the iterator is used again.
                        waiter.callbacks.remove(pc);
                        break;
                    }
                }

                final PackageWaiter targetWaiter = waiter;
                final PackageWaiter.PendingCallback pc = waiter.new PendingCallback();
                pc.callback = run;
                // fires when the package has not been installed within the delay
                pc.task = new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "setLoggerInternal(): no install detected for package "
                                + targetWaiter.packageName + " after " + pc.delayMillis + "ms");
                    }
                };
                pc.delayMillis = delay;

                // The warning does not remove the entry, so the callback still runs if the package
                // is installed later.
                waiter.handler.postDelayed(pc.task, pc.delayMillis);
                waiter.callbacks.add(pc);
            }
        });
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        mApkChangeReceiver = new ApkChangeReceiver();
        mContext.registerReceiver(mApkChangeReceiver, filter);
    }

    private void unregisterReceiver()
    {
        if(mApkChangeReceiver != null){
            mContext.unregisterReceiver(mApkChangeReceiver);
            mApkChangeReceiver = null;
        }
    }

    public void onTearDown()
    {
        unregisterReceiver();
        if(mInstance == this)
            mInstance = null;
    }

    public class ApkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With nothing waited for, the broadcast is ignored before its action is read.
            if(mLoggers.isEmpty()) return;

            Log.i(TAG, "ApkChangeReceiver(): detect apk changed action=" + intent.getAction());

            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                // For the package scheme, the scheme-specific part is the bare package name, which
                // is the key setLogger used.
                String packageName = intent.getData().getSchemeSpecificPart();

                if (packageName == null) {
                    Log.e(TAG, "ApkChangeReceiver getSchemeSpecificPart package name is NULL");
                    return;
                }

                // Keys are copied to an array so the map can be changed during the scan; since
                // keys are unique, at most one matches.
                Object[] keyArrays = mLoggers.keySet().toArray();
                for (int i = keyArrays.length - 1; i >= 0; i--) {
                    if(keyArrays[i].equals(packageName)) {
                        Log.i(TAG, "ApkChangeReceiver(): found waiting item, package name=" + keyArrays[i]);
                        PackageWaiter waiter = mLoggers.remove(keyArrays[i]);
                        for(Iterator<PackageWaiter.PendingCallback> itor = waiter.callbacks.iterator();itor.hasNext();){
                            PackageWaiter.PendingCallback pc = itor.next();
                            waiter.handler.removeCallbacks(pc.task);
                            pc.task = null;
                            // Callbacks run in registration order, on the thread delivering the
                            // broadcast, after their timeouts are removed.
                            pc.callback.run();
                            pc.callback = null;
                        }
                        waiter.callbacks.clear();
                    }
                }
            }
        }
    }

}
