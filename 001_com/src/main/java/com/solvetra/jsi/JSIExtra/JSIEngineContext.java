/*
 * Extra object that holds an Android Context. getContext logs an error with a stack trace when
 * called before setContext, yet still returns the null field.
 */
package com.solvetra.jsi.JSIExtra;

import android.content.Context;
import android.util.Log;

public class JSIEngineContext extends JSIExtraAdvance {
    private Context context;

    public JSIEngineContext() {
        context = null;
    }

    public Context getContext() {
        if (context == null) Log.e("JSIEngineContext", "FATAL: get context too early!", new RuntimeException("Stack"));
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
