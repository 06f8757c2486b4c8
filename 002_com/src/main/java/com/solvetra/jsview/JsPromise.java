/*
 * Wraps a promise object from the script engine and settles it by calling its public resolve or
 * reject method through reflection. The two Method handles are looked up from the first promise
 * wrapped and then shared by every instance. Values of unsupported types are logged and never
 * reach the promise, so it stays unsettled.
 */
package com.solvetra.jsview;

import android.util.Log;

import java.lang.reflect.Method;

public class JsPromise {
    public static final String TAG = "ViewJsPromise";

    public JsPromise(Object promiseObject) {
        ensureMethods(promiseObject);
        mInnerPromiseObject = promiseObject;
    }

    public Object mInnerPromiseObject = null;
    /**
     * Static and filled once, so every later promise object is assumed to be of the same class as
     * the first.
     */
    public static Method sResolveFunc;
    public static Method sRejectFunc;

    private void ensureMethods(Object promiseObject) {
        if (sResolveFunc == null) {
            Class cls = promiseObject.getClass();
            try {
                // getMethod finds only a public method declared with an Object parameter, not one
                // taking a narrower type.
                sResolveFunc = cls.getMethod("resolve", Object.class);
                sResolveFunc.setAccessible(true);
            } catch (Exception e) {
                Log.e(TAG, "Get resolve function failed,", e);
            }

            try {
                sRejectFunc = cls.getMethod("reject", Object.class);
                sRejectFunc.setAccessible(true);
            } catch (Exception e) {
                Log.e(TAG, "Get resolve function failed,", e);
            }
        }
    }

    /**
     * Only null, Integer and String reach the core; anything else is logged and dropped.
     */
    public <T> void reject(T value) {
        if (value != null && !(value instanceof Integer) && !(value instanceof String)) {
            Log.e(TAG, "No support type " + value.getClass());
        } else {
            try {
                // If the lookup failed, sRejectFunc is null and this call throws, which the catch
                // below logs.
                sRejectFunc.invoke(mInnerPromiseObject, value);
            } catch (Exception e) {
                Log.e(TAG, "Error: call reject failed,", e);
            }
        }
    }

    public <T> void resolve(T value) {
        // Resolve also accepts Double, unlike reject; for example resolve(3L) is a Long, so it is
        // logged and the promise stays pending.
        if (value == null || value instanceof Double || value instanceof Integer || value instanceof String) {
            try {
                sResolveFunc.invoke(mInnerPromiseObject, value);
            } catch (Exception e) {
                Log.e(TAG, "Error: call resolve failed,", e);
            }
        } else {
            Log.e(TAG, "No support type " + value.getClass());
        }
    }
}
