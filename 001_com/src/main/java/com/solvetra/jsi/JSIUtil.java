package com.solvetra.jsi;

import android.os.Looper;
import android.util.Log;

/**
 * Log prefixes naming the calling method, and the check that JS objects are used on the looper
 * of the thread that made them.
 */
public class JSIUtil {

    /**
     * "Class.method(File:line)" of the caller.
     */
    public static String prefix() {
        // The depth counts frames from the top of getStackTrace; adding a frame between the caller
        // and caller() needs it changed.
        return caller(3);
    }

    public static String logPrefix() {
        return caller(3);
    }

    private static String caller(int depth) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Too shallow a stack yields an empty prefix rather than an exception.
        if (stack.length <= depth) {
            return "";
        }

        StackTraceElement e = stack[depth];
        String cls = e.getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName()
                + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
    }

    /**
     * Called as a JS object is created or destroyed with the looper it was made on: that must be
     * the current one.
     */
    public static void registerLooper(Looper looper) {
        warnOffLooper(looper);
    }

    public static void checkLooper(Looper looper) {
        warnOffLooper(looper);
    }

    /**
     * Warns with the call stack when the current thread is not the given looper's. A null looper
     * (an object made on a thread without one) is not checked.
     */
    private static void warnOffLooper(Looper looper) {
        if (looper != null && Looper.myLooper() != looper) {
            // Depth 4, one more than prefix, because warnOffLooper sits between the public method
            // and caller. The Throwable only supplies the stack to the log and is never thrown.
            Log.w("JSI", caller(4) + " called on thread " + Thread.currentThread().getName()
                    + " instead of " + looper.getThread().getName(), new Throwable());
        }
    }
}
