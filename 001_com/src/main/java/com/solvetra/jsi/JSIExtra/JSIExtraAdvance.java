/*
 * Adds JS function calling to extra objects. setHandles stores the engine and client handles, and
 * every call then passes both to AbstractLayer.Extra.NativeCallFunction. Until setHandles runs,
 * both handles stay zero.
 */
package com.solvetra.jsi.JSIExtra;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Argument;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;

/**
 * To call js functions passed in, use callFunction or
 * invokeFunction.
 */

abstract public class JSIExtraAdvance extends JSIExtraBase {

    private long engineHandle;
    private long contextHandle;

    public JSIExtraAdvance() {
        engineHandle = 0;
        contextHandle = 0;
    }

    protected int callFunction(Function function, Object[] argv /* maybe null */, int action) {
        return AbstractLayer.Extra.NativeCallFunction(engineHandle, contextHandle, function, argv, null, action);
    }

    /**
     * Always ORs in Wait, so the reply is requested on a waiting call. For example,
     * AsyncNowaitCallAndRelease (0x01) becomes 0x09, which is AsyncWaitCallAndRelease.
     */
    protected int callFunctionWithArgument(Function function, Object[] argv /* maybe null */, Argument reply, int action) {
        return AbstractLayer.Extra.NativeCallFunction(engineHandle, contextHandle, function, argv, reply, action | AbstractLayer.Extra.Action.Wait);
    }

    public int invokeFunction(boolean async, Function function, Object... args) {
        return callFunction(function, args, async ? AbstractLayer.Extra.Action.AsyncNowaitCallAndRelease : AbstractLayer.Extra.Action.SyncCallAndRelease);
    }

    public final void setHandles(long engineHandle, long pointerHandle) {
        this.engineHandle = engineHandle;
        this.contextHandle = pointerHandle;
    }

}
