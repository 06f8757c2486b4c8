/*
 * Gives script code one-shot and repeating timers that fire on a background thread owned by this
 * object. onPlatformCreate stores the script callback and starts a HandlerThread.
 * onPlatformSetTimer gives each timer an id, stores its task in a concurrent map and posts it with
 * a delay. Each firing calls the callback with the id and the repeat flag, then either posts
 * itself again or removes itself from the map. onPlatformClearTimer removes and cancels a task,
 * and onPlatformDestroy drops the handler and stops the thread, so later set and clear calls are
 * refused.
 */
package com.solvetra.enhance;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;
import com.solvetra.jsi.JSIUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class JSIBackgroundTask extends JSIExtraAdvance {

    private volatile AbstractLayer.Extra.Function callback = null;
    private HandlerThread thread = null;
    /**
     * Volatile because the calling threads and the timer thread both read it; null before a valid
     * create and after destroy means "not ready".
     */
    private volatile Handler handler = null;
    /**
     * Ids are handed out in creation order starting at 0, so the first timer gets 0 and the next
     * gets 1.
     */
    private int nextTimerId = 0;
    /**
     * Maps an id to its live task; a repeating task posts itself again only while it is still the
     * entry stored here.
     */
    private ConcurrentMap<Integer, TimerTask> timers = new ConcurrentHashMap<>();

    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }

    public JSIBackgroundTask() {
        Log.d("JSI", JSIUtil.logPrefix());
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    @JavascriptInterface
    public void onPlatformClearTimer(int timerId) {
        Log.d("JSI", JSIUtil.logPrefix() + " id=" + timerId);
        // Before a valid create, or after destroy, clearing does nothing beyond a warning.
        if (handler == null) {
            Log.w("JSI", JSIUtil.logPrefix() + " timer is not ready.");
            return;
        }
        final TimerTask task;

        // Negative ids, such as the -12 that onPlatformSetTimer returns when not ready, are
        // rejected before the map lookup.
        if (timerId < 0) {
            Log.w("JSI", JSIUtil.logPrefix() + " bad timer id.");
            return;
        }
        // The task is removed before it is cancelled, so a repeating task that is running now
        // finds itself gone and does not post itself again.
        task = timers.remove(timerId);
        if (task != null)  {
            task.cancel();
        }
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    @Override @JavascriptInterface
    public void onPlatformCreate(Object... bundle) {
        Log.d("JSI", JSIUtil.logPrefix());

        super.onPlatformCreate(bundle);
        // The bundle must be exactly [context, Function], and the class check is exact equality.
        // When the check fails no thread is started, so handler stays null and later set and clear
        // calls only log.
        if ((bundle == null) || (bundle.length != 2) || (bundle[1].getClass() != AbstractLayer.Extra.Function.class)) {
            Log.e("JSIBackgroundTask", "", new RuntimeException("JSIExtraTimer create with invalid arguments."));
            return;
        }
        JSIEnhanceContext context = (JSIEnhanceContext)bundle[0];
        callback = (AbstractLayer.Extra.Function)bundle[1];

        // One HandlerThread per instance, so all timer callbacks of this object run one after
        // another on it.
        thread = new HandlerThread("JSIBackTask");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    @Override@JavascriptInterface
    public void onPlatformDestroy() {
        Log.d("JSI", JSIUtil.logPrefix());

        // The handler is nulled first so that set, clear and reschedule all stop. quitSafely, on
        // API 18 and later, still delivers messages that are already due but drops future delayed
        // ones; quit drops all of them.
        handler = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            thread.quitSafely();
        } else {
            thread.quit();
        }
        // A task that is still running sees a null callback and returns without calling script.
        callback = null;

        super.onPlatformDestroy();
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    @JavascriptInterface
    public int onPlatformSetTimer(int delay, boolean repeat) {
        if (handler == null) {
            Log.w("JSI", JSIUtil.logPrefix() + " timer is not ready.");
            return -12;
        }

        // The delay is in milliseconds and goes straight to postDelayed. For example, (500, true)
        // returns id 0 and fires about every 500 ms; each repost happens after the callback
        // returns.
        TimerTask task = new TimerTask(nextTimerId++, delay, repeat);

        // The task is put in the map before it is scheduled, so a task that fires after a 0 ms
        // delay still finds itself registered.
        timers.put(task.timerId, task);
        task.schedule();
        return task.timerId;
    }

    /**
     * A runnable for one timer; it reads the shared handler and callback fields at each use, so
     * destroy takes effect on it.
     */
    private class TimerTask implements Runnable {

        private int timerId;
        private boolean repeating;
        private int delayMillis;
        TimerTask(int timerId, int delayMillis, boolean repeating) {
            this.timerId = timerId;
            this.delayMillis = delayMillis;
            this.repeating = repeating;
        }
        public void cancel() {
            // The volatile handler is copied into a local once, so a concurrent destroy cannot
            // null it between the check and the call.
            Handler h = handler;
            if (h != null) {
                h.removeCallbacks(this);
            }
        }
        void schedule() {
            Handler h = handler;
            if (h != null) {
                h.postDelayed(this, delayMillis);
            }
        }

        @Override
        public void run() {
            // The script callback receives (timerId, repeating).
            Object[] args = new Object[] { timerId, repeating };
            AbstractLayer.Extra.Function cb = callback;
            if (cb == null) {
                return;
            }
            callFunction(cb, args, 3);
            if (repeating) {
                // An identity check, not just a key check, so only the task still registered under
                // this id posts itself again.
                if (timers.get(timerId) == this) {
                    schedule();
                }
            } else {
                // A one-shot timer unregisters itself after it fires, and its id then no longer
                // resolves for clear.
                timers.remove(timerId);
            }
        }
    }
}
