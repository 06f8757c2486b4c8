/*
 * Declares the Java side of a native JavaScript engine bridge as static native entry points
 * grouped by concern, plus four callbacks that native code calls back into. JSCore creates an
 * engine and returns a long handle. Every other native method in JSCore and Extra takes that
 * handle, and Extra methods also take a per-object client handle to declare globals, evaluate
 * script and call JS functions. The callbacks marked CalledByNative forward their arguments
 * unchanged to the JSIManager singleton and return its result. Across the boundary the two sides
 * exchange only handles, strings, object arrays and int status codes.
 */
package com.solvetra.jsi.AbstractLayer;

import com.solvetra.jsi.JSIManager;

public abstract class AbstractLayer {

    /**
     * All the status codes are negative and distinct. Unknown through NetFailed run from -1 to
     * -17, and IndexEnd sits far outside that range at -999.
     */
    public static abstract class ErrCode {
        public static final int IndexEnd                = -999;

        public static final int Unknown 		    = -1;
        public static final int NotFound 		    = -2;
        public static final int BadArguments        = -3;
        public static final int ExceptionThrew      = -4;
        public static final int InstantiationFailed = -5;
        public static final int InstantiationRepeat = -6;
        public static final int FunctionNotFound    = -7;
        public static final int FunctionInvokeFailed= -8;
        public static final int ClassNotFound       = -9;
        public static final int EvaluateFailed      = -10;
        public static final int ContextNotFound     = -11;
        public static final int ObjectNotFound      = -12;
        public static final int RepetitionError     = -13;
        public static final int UserCanceled        = -14;

        public static final int IOFailed            = -15;
        public static final int BadStatus           = -16;
        public static final int NetFailed           = -17;

        static native String NativeToString(int errcode);
    }

    public static abstract class Log {
        public static native void NativeSetLevel(int level);
    }

    public static abstract class Initiator {
        public static native void NativePreset(String context, String executablePath, String resourceRoot, String flags);
        public static native void NativeSetV8Cache(boolean enableV8Cache);
        public static native void NativeSetInspectorInfo(String json);
    }

    public static abstract class JSCore {
        /**
         * The returned engine handle is the first argument of every other native call in JSCore
         * and Extra.
         */
        public static native long NativeCreateGlobalContext(String basePath, String dataPath); // return engine

        public static native void NativeDestroyGlobalContext(long engineHandle);

        public static native int NativeEnterLoop(long engineHandle);
        public static native void NativeExitLoop(long engineHandle);

        public static native int NativeRunJavaScript(long engineHandle, String source, String file);
        public static native int NativeRunJavaScriptFromFile(long engineHandle, String file, String hint);

        public static native long NativeGetV8ContextHandle(long engineHandle);
    }

    public static abstract class Extra {
        /**
         * Holder for a result. It is passed as reply to NativeCallFunction and PlatformDispatch so
         * the other side can store a value in data.
         */
        public static class Argument { public Object data = null; }

        // Describe JS function
        public static class Function {
            /**
             * Opaque handle of a JavaScript function that only the native layer interprets. Java
             * code just carries it back into NativeCallFunction.
             */
            public final long handle;
            public Function(long handle) { this.handle = handle; }
        }

        /**
         * Bit flags that are ORed together. For example, SyncCallAndRetain is 0x01|0x02|0x04 =
         * 0x07 and AsyncWaitCallAndRetain is 0x01|0x02|0x08 = 0x0B. The Release variants are
         * exactly the ones without the Retain bit.
         */
        public static class Action {
            public static final int Call            = 0x01;
            public static final int Retain          = 0x02;

            public static final int Sync            = 0x04;
            public static final int Wait            = 0x08;
            public static final int Cancel          = 0x10;
            /**
             * Zero sets no flag at all, so neither Call nor Cancel is requested.
             */
            public static final int AsyncNotcallAndRelease = 0x00;

            public static final int AsyncNowaitCallAndRelease   = Call;
            public static final int AsyncNowaitCallAndRetain    = Call | Retain;
            public static final int SyncCallAndRelease          = Call | Sync;
            public static final int SyncCallAndRetain           = Call | Retain | Sync;
            public static final int AsyncWaitCallAndRelease     = Call | Wait;
            public static final int AsyncWaitCallAndRetain      = Call | Retain | Wait;
            /**
             * The Cancel variants use Cancel in place of Call. For example, SyncCancleAndRelease
             * is 0x10|0x04 = 0x14.
             */
            public static final int SyncCancleAndRelease        = Cancel | Sync;
            public static final int SyncCancleAndRetain         = Cancel | Retain | Sync;
        }

        public static native int NativeDeclareGlobalClass(long engineHandle, String objectName, String className, String[] initArgv);
        public static native int NativeDeclareGlobalProperty(long engineHandle, String objectName, String value);
        public static native int NativeDisclaimGlobalProperty(long engineHandle, long clientHandle);

        /**
         * reply may be null, and JSIExtraAdvance.callFunction passes null there. action is a
         * combination of the Action bits.
         */
        public static native int NativeCallFunction(long engineHandle, long clientHandle, Function function, Object[] argv, Argument reply, int action);

        public static native int NativeEvaluate(long engineHandle, String source, String hint, int action);

        /**
         * Native entry point for setting up a context. It passes the engine handle and the
         * reloaded flag to JSIManager.initContext and returns its status.
         */
        @CalledByNative
        public static int PlatformInitGlobal(long engineHandle, boolean reloaded) {
            return JSIManager.getInstance().initContext(engineHandle, reloaded);
        }
        @CalledByNative
        public static int PlatformDeinitGlobal(long engineHandle) {
            return JSIManager.getInstance().destroyContext(engineHandle);
        }
        /**
         * Routes the named action and event, with its arguments, for one client handle to
         * JSIManager.dispatch. reply lets a result travel back to native.
         */
        @CalledByNative
        public static int PlatformDispatch(long engineHandle, long clientHandle, String action, String event, Object[] argvRef, Argument reply) {
            return JSIManager.getInstance().dispatch(engineHandle, clientHandle, action, event, argvRef, reply);
        }

        /**
         * Looks up the Java object that JSIManager holds for this engine and client handle pair
         * and returns it as a plain Object.
         */
        @CalledByNative
        public static Object PlatformGetJSIExtraByHandle(long engineHandle, long clientHandle) {
            return JSIManager.getInstance().getExtra(engineHandle, clientHandle);
        }
    }
}
