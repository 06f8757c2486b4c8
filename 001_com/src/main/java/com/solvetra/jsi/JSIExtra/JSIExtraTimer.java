/*
 * Exposes timers to JavaScript through one HandlerTimer and one JS callback, both set up in
 * onPlatformCreate. onPlatformSetTimer adds a timer and returns the value of addTimer. On each
 * tick the callback receives that timer's id and a last flag. onPlatformClearTimer cancels a timer
 * by id. Every tick of every timer calls the same function, so the calls carry the Retain bit.
 */
package com.solvetra.jsi.JSIExtra;

import android.util.Log;
import android.webkit.JavascriptInterface;

import app.media.HandlerTimer;
import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIUtil;

public class JSIExtraTimer extends JSIExtraAdvance {
    private Function callback;
    private HandlerTimer timer;

    public JSIExtraTimer() {
        callback = null;
        timer = null;

        Log.d("JSI", JSIUtil.prefix());
    }

    @CalledByReflect
    public static boolean DeclareInMain() { // Query
        return true;
    }

    public HandlerTimer getTimer() {
        if (timer == null) {
            Log.e("JSI", "JSIExtraTimer: error: no timer...");
        }

        return timer;
    }

    @JavascriptInterface
    public void onPlatformClearTimer(int id) {
        // The call is ignored when no timer exists or the id is negative. Ids of 0 or more reach
        // cancelTimer.
        if (timer == null) {
            Log.w("JSI", JSIUtil.prefix() + " timer is not ready.");
            return;
        }

        if (id < 0) {
            Log.w("JSI", JSIUtil.prefix() + " bad timer id.");
            return;
        }

        timer.cancelTimer(id);
    }

    // Arguments: callback
    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object... argv) {
        Log.d("JSI", JSIUtil.prefix());

        super.onPlatformCreate(argv);

        if (argv == null || argv.length != 1 || argv[0].getClass() != Function.class) {
            Log.e("JSI", "", new RuntimeException("JSIExtraTimer create with invalid arguments."));
        }

        callback = (Function) argv[0];
        timer = new HandlerTimer();
    }

    @Override
    @JavascriptInterface
    public void onPlatformDestroy() {
        Log.d("JSI", JSIUtil.prefix());

        // The timer is used here without a null check, so this relies on onPlatformCreate having
        // run first.
        timer.quit();
        timer = null;

        callback = null;

        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public int onPlatformSetTimer(int interval, boolean repeat) {
        if (timer == null) {
            Log.w("JSI", JSIUtil.prefix() + " timer is not ready.");
            // When no timer exists, this returns ObjectNotFound (-12) instead of a value from
            // addTimer.
            return AbstractLayer.ErrCode.ObjectNotFound;
        }

        HandlerTimer.TimerCallback timerCallback = new HandlerTimer.TimerCallback() {
            @Override
            public void onTick(int id, boolean last) {
                // JS receives [id, last]. The call uses AsyncNowaitCallAndRetain (0x03), which
                // sets the Retain bit without waiting.
                Object[] args = new Object[2];
                args[0] = id;
                args[1] = last;
                callFunction(callback, args, AbstractLayer.Extra.Action.AsyncNowaitCallAndRetain);
            }
        };

        return timer.addTimer(interval, repeat, timerCallback);
    }
}
