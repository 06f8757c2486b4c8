/*
 * Wraps one native JavaScript global context behind a long handle. create builds it at most once
 * while a handle is held and remembers the calling thread's Looper; runFile, runScript, enterLoop
 * and destroy pass that Looper to JSIUtil.checkLooper before handing the handle to native code. A
 * second handle for the V8 context is fetched at creation and is what evaluate uses. destroy and
 * reset both clear the handle, so create can run again afterwards.
 */
package com.solvetra.jsi;

import android.os.Looper;
import android.util.Log;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

import java.io.File;

/***
 * The jscore context represents an independent environment that contains all state
 * of a complete Javascript global environment.
 */
public class JSCoreContext {

    private long contextHandle = 0;

    private long v8ContextHandle = 0;

    private Looper looper = null;

    /***
     * Create a jscore context.
     * @param remote_debug_port Port appended to the local address.
     * @return 0 on success, error number on failure.
     */
    public int create(int remote_debug_port, String remote_debug_query) {

        if (contextHandle != 0) {
            Log.e("JSI", "jscore global context create duplicate.");
            return -1;
        }

        String local_ip = NativeBootstrap.getLocalIpAddress();

        // The debugger address is the device's local IP joined with the port, so port 9229 gives
        // "<ip>:9229"; a result of 0 means native creation failed and the handle stays 0.
        contextHandle = AbstractLayer.JSCore.NativeCreateGlobalContext(local_ip + ":" + remote_debug_port, remote_debug_query);
        if (contextHandle == 0) {
            Log.e("JSI", "Failed to create jscore global context.");
            return -1;
        }

        v8ContextHandle = AbstractLayer.JSCore.NativeGetV8ContextHandle(contextHandle);

        // The thread that calls create becomes the one later calls are checked against;
        // Looper.myLooper() is null on a thread without a Looper.
        looper = Looper.myLooper();

        Log.w("JSI", JSIUtil.logPrefix() + " mJSCoreContextHandle=" + contextHandle);
        return 0;
    }

    public int runFile(File file) {

        JSIUtil.checkLooper(looper);

        String abspath = file.getAbsolutePath();
        return AbstractLayer.JSCore.NativeRunJavaScriptFromFile(contextHandle, abspath, "file://" + abspath);
    }

    public int runScript(String script, String url) {

        JSIUtil.checkLooper(looper);

        return AbstractLayer.JSCore.NativeRunJavaScript(contextHandle, script, url);
    }

    public void destroy() {

        JSIUtil.checkLooper(looper);

        if (contextHandle == 0) {
            return;
        }

        AbstractLayer.JSCore.NativeDestroyGlobalContext(contextHandle);
        // Clearing the handle makes a repeated destroy return early and lets create run again;
        // v8ContextHandle keeps its old value.
        contextHandle = 0;
    }

    public void evaluate(String cmd_line) {

        Log.d("JSI", "eval cmd_line=" + cmd_line);
        // Unlike the other calls, no Looper check is made here, and the V8 handle is passed
        // instead of contextHandle.
        AbstractLayer.Extra.NativeEvaluate(getV8ContextHandle(), cmd_line, null, 1);
    }

    public void enterLoop() {

        JSIUtil.checkLooper(looper);

        AbstractLayer.JSCore.NativeEnterLoop(contextHandle);
    }

    public void exitLoop() {

        AbstractLayer.JSCore.NativeExitLoop(contextHandle);
    }

    public long getContextHandle() {

        return contextHandle;
    }

    public long getV8ContextHandle() {

        return v8ContextHandle;
    }

    public void reset() {

        // Drops the handle and Looper without any native destroy call, unlike destroy.
        contextHandle = 0;
        looper = null;
    }
};
