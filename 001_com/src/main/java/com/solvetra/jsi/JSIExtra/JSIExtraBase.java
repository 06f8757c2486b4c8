/*
 * Base class for Java objects exposed to JavaScript. It captures the constructing thread's Looper
 * and offers lenient converters for the boxed values the bridge passes in. The converters never
 * throw on a wrong type: they log an exception with a stack trace and return a default of false, 0
 * or null. Both lifecycle hooks hand the captured Looper to JSIUtil.registerLooper, so subclasses
 * that override them call super.
 */
package com.solvetra.jsi.JSIExtra;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIUtil;

import java.util.Arrays;

public abstract class JSIExtraBase {

    /**
     * Looper of the constructing thread. It is null when that thread has no Looper or when
     * registerLooper was false.
     */
    private Looper looper; // mark current thread

    protected JSIExtraBase() {
        this(true);
    }

    protected JSIExtraBase(boolean registerLooper) {
        looper = registerLooper ? Looper.myLooper() : null;
    }

    public static void initializeContext(Context context, String basePath, String dataPath) {
    }

    /**
     * Static query reached by reflection that returns true. Static methods are hidden rather than
     * overridden, so each subclass declares its own copy.
     */
    @CalledByReflect
    public static boolean DeclareInMain() { // Query
        return true;
    }

    /**
     * Any nonzero number counts as true. For example, Double 0.5 gives true and Integer 0 gives
     * false, while a String or null is logged and gives false.
     */
    protected boolean toBoolean(Object argument) {
        if (argument instanceof Double) {
            return ((Double) argument).doubleValue() == 0.f ? false : true;
        }

        if (argument instanceof Integer) {
            return ((Integer) argument).longValue() == 0 ? false : true;
        }

        if (argument instanceof Long) {
            return ((Long) argument).longValue() == 0 ? false : true;
        }

        if (argument instanceof Boolean) {
            return ((Boolean) argument).booleanValue();
        }

        Log.e("JSI", "", new RuntimeException("Can't convert " + (argument == null ? "null" : argument.getClass()) + " to boolean."));
        return false;
    }

    protected double toDouble(Object argument) {
        if (argument instanceof Double) {
            return ((Double) argument).doubleValue();
        }

        if (argument instanceof Integer) {
            return ((Integer) argument).doubleValue();
        }

        if (argument instanceof Long) {
            return ((Long) argument).doubleValue();
        }

        Log.e("JSI", "", new RuntimeException("Can't convert " + (argument == null ? "null" : argument.getClass()) + " to double."));
        return 0.f;
    }

    /**
     * Double values are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
     */
    protected long toLong(Object argument) {
        if (argument instanceof Double) {
            return ((Double) argument).longValue();
        }

        if (argument instanceof Integer) {
            return ((Integer) argument).longValue();
        }

        if (argument instanceof Long) {
            return ((Long) argument).longValue();
        }

        Log.e("JSI", "", new RuntimeException("Can't convert " + (argument == null ? "null" : argument.getClass()) + " to long."));
        return 0;
    }

    protected String toText(Object argument) {

        if (argument instanceof String) {
            return (String) argument;
        }

        Log.e("JSI", "", new RuntimeException("Can't convert " + (argument == null ? "null" : argument.getClass()) + " to String."));
        return null;
    }

    @JavascriptInterface
    public void onPlatformCreate(Object... args) {
        Log.v("JSI", JSIUtil.prefix() + " this=" + this + " args=" + Arrays.toString(args));
        JSIUtil.registerLooper(looper);
    }

    @JavascriptInterface
    public void onPlatformDestroy() {
        Log.v("JSI", JSIUtil.prefix() + " this=" + this);
        JSIUtil.registerLooper(looper);
    }
}
