/*
 * Carries messages both ways between script and native code. From native to script: dispatch calls
 * the script callback on the caller's thread, postNotify first moves the call onto a private
 * HandlerThread, and sendForResult calls through an argument holder and returns its data. A
 * main-looper watchdog dispatches "watchdog" every 60 s from create until destroy. From script to
 * native: onPlatformNotify delivers the message on the main thread to the listeners whose key
 * equals the given key. onPlatformCreate must run before postNotify, because the handler is
 * created there.
 */
package com.solvetra.enhance;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.util.IdentityHashMap;
import java.util.Map;

@SuppressWarnings({ "WeakerAccess", "unused", "UnusedReturnValue" })
public class JSIMessageSubject extends JSIExtraAdvance {

    public interface MessageListener {
        void onMessage(String message);
    }

    @SuppressWarnings("unused")
    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }

    private JSIEnhanceContext enhanceContext;
    // Keys are held by identity, so two distinct String objects with the same text are separate
    // entries; onPlatformNotify matches by equals, so each of them gets the message.
    private IdentityHashMap<String, MessageListener> listeners = new IdentityHashMap<>();
    private AbstractLayer.Extra.Function callback = null;
    // lock guards callback, and watchdogLock guards watchdog.
    private Object lock = new Object();
    private Runnable watchdog = null;
    private Object watchdogLock = new Object();

    private HandlerThread thread = null;
    private Handler handler = null;

    private void startThread() {
        thread = new HandlerThread("jsiMs");
        thread.start();
        handler = new Handler(thread.getLooper());
    }
    // Created at time t, the watchdog fires at t+60s, t+120s and so on; each run reposts itself
    // while the field is non-null.
    private void scheduleWatchdog() {
        Handler h = new Handler(Looper.getMainLooper());

        watchdog = new Runnable() {
            public void run() {
                synchronized (watchdogLock) {
                    // cancelWatchdog nulls the field under the same lock, so a run that races a
                    // cancel does not repost.
                    if (watchdog != null) {
                        JSIMessageSubject.this.dispatch("watchdog", null);
                        h.postDelayed(watchdog, 60000);
                    }
                }
            }
        };

        h.postDelayed(watchdog, 60000);
    }

    private void stopThread() {
        // The handler is nulled before the thread quits. quitSafely, on API 18 and later, still
        // delivers messages that are already due.
        handler = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            thread.quitSafely();
        } else {
            thread.quit();
        }
    }

    private void cancelWatchdog() {
        synchronized (watchdogLock) {
            Handler h = new Handler(Looper.getMainLooper());

            h.removeCallbacks(watchdog);
            // With the field null, the next watchdog run returns without reposting, which ends the
            // loop.
            watchdog = null;
        }
    }

    public void dispatch(String key, String value) {
        // The null check is made under the lock, but the call below reads callback again outside
        // it.
        synchronized (lock) {
            if (callback == null) {
                Log.i("JSIHelper", "JSIMessageSubject.notify() not ready");
                return;
            }
        }

        Object[] args = new String[] {
                key,
                value
        };

        // A synchronous call on the caller's thread.
        callFunction(callback, args, 3);
    }

    public Object sendForResult(String key, String value) {
        synchronized (lock) {
            if (callback == null) {
                Log.i("JSIHelper", "JSIMessageSubject.notify() not ready");
            }
        }

        String[] args = new String[] {
                key,
                value
        };
        // The holder receives the script's reply, which is returned from its data field.
        AbstractLayer.Extra.Argument arg = new AbstractLayer.Extra.Argument();

        callFunctionWithArgument(callback, args, arg, 11);
        return arg.data;
    }

    public void postNotify(String key, String value) {
        synchronized (lock) {
            if (callback == null) {
                Log.i("JSIHelper", "JSIMessageSubject.notify() not ready");
                return;
            }
        }
        // Dispatches run on the jsiMs thread in the order they were posted.
        handler.post(() -> dispatch(key, value));
    }

    private JSIMessageSubject() {
    }

    @Override@JavascriptInterface
    public void onPlatformCreate(Object... bundle) {
        super.onPlatformCreate(bundle);
        // A failed check is only logged; setup continues.
        if ((bundle == null) || (bundle.length != 2) || (bundle[1].getClass() != AbstractLayer.Extra.Function.class)) {
            Log.e("JSIHelper", "", new RuntimeException("JSIMessageSubject create with invalid arguments."));
        }

        // The thread is started before the callback is published, so a postNotify that passes its
        // null check finds the handler already created.
        startThread();
        synchronized (lock) {
            enhanceContext = (JSIEnhanceContext) bundle[0];
            // Registers itself so other components can reach it through the enhance context's
            // getMessageSubject.
            enhanceContext.setMessageSubject(this);

            callback = (AbstractLayer.Extra.Function) bundle[1];
        }
        scheduleWatchdog();
    }

    @Override@JavascriptInterface
    public void onPlatformDestroy() {
        Log.w("JSIHelper", "JSIMessageSubject.onPlatformDestroy()");
        // Order: stop the watchdog, clear the callback so dispatch and postNotify return early,
        // then stop the thread.
        cancelWatchdog();
        synchronized (lock) {
            callback = null;
        }
        stopThread();
        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public void onPlatformNotify(String key, String message) {
        Log.w("JSIHelper", "JSIMessageSubject.onPlatformNotify() key: " + key);

        if (key == null) {
            Log.w("JSIHelper", "JSIMessageSubject.onPlatformNotify() invalid key: " + key);
            return;
        }

        // Listeners are called on the main thread, while holding the class-level lock.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (JSIMessageSubject.class) {
                    for (Map.Entry<String, MessageListener> i : listeners.entrySet()) {
                        if (i.getKey().equals(key)) {
                            i.getValue().onMessage(message);
                        }
                    }
                }
            }
        });
    }
}
