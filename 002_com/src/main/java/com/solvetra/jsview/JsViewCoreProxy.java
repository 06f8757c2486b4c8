/*
 * Forwards view commands to a core view that is loaded at runtime, calling it by reflection so the
 * SDK needs no compiled link to it. Each wrapper method has its own fixed id into pendingCalls,
 * and that PendingCall keeps a method name and optional parameter types. On the first invocation
 * it resolves a public Method on rootView's runtime class, and it reuses that cached Method after
 * that. Calls go through runOnMainThread. Off the main thread they are posted to mainHandler; on
 * it they run at once if rootView is attached, or are handed to the controller slot's runWhenReady
 * if not. Synchronous calls skip this routing and are dropped when there is no rootView.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class JsViewCoreProxy {

    /**
     * Moves calls made on background threads onto the main thread.
     */
    Handler mainHandler;
    /**
     * Set by attachView. Whether it is set decides if calls run right away, and its class is where
     * the core methods are looked up.
     */
    private FrameLayout rootView = null;
    /**
     * Indexed by call id; ids that have not been used yet hold null.
     */
    private ArrayList<PendingCall> pendingCalls = new ArrayList<>();
    private CoreSlot controller = null;
    /**
     * Reflective handles for callback methods that are passed to the core; each is looked up at
     * most once if the lookup succeeds.
     */
    private Method screenShotDoneMethod = null;
    private Method appConfigResultMethod = null;

    JsViewCoreProxy(CoreSlot c, Handler m) {
        controller = c;
        mainHandler = m;
    }

    private PendingCall getOrCreateCall(int id) {
        int curSize = pendingCalls.size();
        // An id past the end grows the list to the next multiple of ten. For example, id 31 on an
        // empty list gives needSize (31/10+1)*10 = 40 and fills indices 0 to 39 with null.
        if (id > curSize - 1) {
            int needSize = (id / 10 + 1) * 10;
            pendingCalls.ensureCapacity(needSize);
            for (int a = curSize; a < needSize; a++)
                pendingCalls.add(null);
        }
        PendingCall ret = pendingCalls.get(id);
        // Each call object is created on first use and then reused, so its cached Method survives
        // from one call to the next.
        if (ret == null) {
            ret = new PendingCall();
            pendingCalls.set(id, ret);
        }
        return ret;
    }

    void setUiFixedSize(int width, int height) {
        PendingCall pc = getOrCreateCall(30);
        if (!pc.isDefined()) {
            // Explicit int types are needed because varargs boxes the ints to Integer, and a
            // lookup by runtime class would then search for Integer parameters.
            pc.paramTypes = new Class[]{int.class, int.class};
            pc.methodName = "setUiFixedSize";
        }
        pc.callMethod(width, height);
    }

    void setJsExceptionListener(JsView.JsViewOnJsException listener, Class<?> clazz) {
        PendingCall pc = getOrCreateCall(31);
        if (!pc.isDefined()) {
            // With Object.class declared, the lookup matches a core method whose first parameter
            // is Object, not the listener interface type.
            pc.paramTypes = new Class[]{Object.class, Class.class};
            pc.methodName = "setJsExceptionListener";
        }
        pc.callMethod(listener, clazz);
    }

    void setCanvasViewMode(String modeName) {
        PendingCall pc = getOrCreateCall(12);
        if (!pc.isDefined()) {
            // No parameter types are given, so the lookup uses each argument's runtime class, here
            // String.
            pc.methodName = "setCanvasViewMode";
        }
        pc.callMethod(modeName);
    }

    boolean hasRootView() {
        // True once attachView has received a view, which tells callers whether commands will run
        // now or wait.
        return rootView != null;
    }

    void setUrlParameter(String value) {
        PendingCall pc = getOrCreateCall(14);
        if (!pc.isDefined()) {
            pc.methodName = "setUrlParameter";
        }
        pc.callMethod(value);
    }

    void loadBasicJs() {
        PendingCall pc = getOrCreateCall(2);
        if (!pc.isDefined()) {
            pc.methodName = "loadBasicJs";
        }
        pc.callMethod();
    }

    void updateNetStatus(Bundle bundle) {
        PendingCall pc = getOrCreateCall(25);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{Bundle.class};
            pc.methodName = "updateNetStatus";
        }
        pc.callMethod(bundle);
    }

    void getAppConfig(Bundle bundle) {
        PendingCall pc = getOrCreateCall(21);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{Bundle.class};
            pc.methodName = "getAppConfig";
            // Marked synchronous, so callMethod runs it on the calling thread straight away, or
            // drops it with an error log if rootView is not attached.
            pc.syncCall = true;
        }
        pc.callMethod(bundle);
    }

    void toggleViewVisible(int visibility) {
        PendingCall pc = getOrCreateCall(24);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{int.class};
            pc.methodName = "toggleViewVisible";
        }
        pc.callMethod(visibility);
    }

    void attachView(FrameLayout content, Activity activity) {
        // rootView is assigned before the activity notification so that, on the main thread, that
        // call runs at once instead of being deferred.
        rootView = content;
        if (activity != null) {
            notifyActivityAttached(activity);
        }
    }

    void reload() {
        PendingCall pc = getOrCreateCall(6);
        if (!pc.isDefined()) {
            pc.methodName = "reload";
        }
        pc.callMethod();
    }

    void testProxyException() {
        PendingCall pc = getOrCreateCall(32);
        if (!pc.isDefined()) {
            pc.methodName = "testProxyException";
        }
        pc.callMethod();
    }

    boolean dispatchKeyEvent(KeyEvent event) {
        return rootView.dispatchKeyEvent(event);
    }

    void enableFpsDisplay(boolean e) {
        PendingCall pc = getOrCreateCall(13);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{boolean.class};
            pc.methodName = "enableFpsDisplay";
        }
        pc.callMethod(e);
    }

    void closeView() {
        PendingCall pc = getOrCreateCall(29);
        if (!pc.isDefined()) {
            pc.methodName = "closeView";
        }
        pc.callMethod();
    }

    void warmLoad(String url) {
        PendingCall pc = getOrCreateCall(27);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{String.class};
            pc.methodName = "warmLoad";
        }
        pc.callMethod(url);
    }

    void warmUp(String url) {
        PendingCall pc = getOrCreateCall(26);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{String.class};
            pc.methodName = "warmUp";
        }
        pc.callMethod(url);
    }

    void saveAuthorityData(int result, JSONArray errors) {
        PendingCall pc = getOrCreateCall(17);
        if (!pc.isDefined()) {
            // Declared as String because the int result is turned into a status word below.
            pc.paramTypes = new Class[]{String.class, JSONArray.class};
            pc.methodName = "saveAuthorityData";
        }
        // Only 1 maps to "success"; any other value, including 0 or a negative number, sends
        // "failed".
        pc.callMethod(result == 1 ? "success" :"failed", errors);
    }

    void addJavascriptInterface(Object o, String name) {
        Log.v("JsViewCoreProxy", "JsView.addJavascriptInterface()");
        PendingCall pc = getOrCreateCall(0);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{Object.class, String.class};
            pc.methodName = "addJavascriptInterface";
        }
        pc.callMethod(o, name);
    }

    void focusView() {
        PendingCall pc = getOrCreateCall(23);
        if (!pc.isDefined()) {
            pc.methodName = "focusView";
        }
        pc.callMethod();
    }

    void addDynamicJavascriptInterface(Object o, String name) {
        Log.v("JsViewCoreProxy", "JsView.addDynamicJavascriptInterface()");
        PendingCall pc = getOrCreateCall(16);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{Object.class, String.class};
            pc.methodName = "addDynamicJavascriptInterface";
        }
        pc.callMethod(o, name);
    }

    private void runOnMainThread(Runnable r) {
        // Off the main thread the task is posted and comes back into this method on the main
        // thread, where the rootView check is then made.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(()->postToCore(r));
        } else if (rootView != null) {
            r.run();
        } else {
            // Before a core view is attached, the task goes to the controller slot's runWhenReady
            // instead of running now.
            controller.runWhenReady(r);
        }
    }

    private void postToCore(Runnable r) {
        runOnMainThread(r);
    }

    void confirmRegisterApi() {
        PendingCall pc = getOrCreateCall(8);
        if (!pc.isDefined()) {
            pc.methodName = "confirmRegisterApi";
        }
        pc.callMethod();
    }

    void evaluateJavascript(String script) {
        PendingCall pc = getOrCreateCall(1);
        if (!pc.isDefined()) {
            pc.methodName = "evaluateJavascript";
        }
        pc.callMethod(script);
    }

    void setAppUrl(String url) {
        PendingCall pc = getOrCreateCall(4);
        if (!pc.isDefined()) {
            pc.methodName = "setAppUrl";
        }
        pc.callMethod(url);
    }

    void fulfillUrl(String url, Runnable callback) {
        PendingCall pc = getOrCreateCall(3);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{String.class, Runnable.class};
            pc.methodName = "fulfillUrl";
        }
        pc.callMethod(url, callback);
    }

    void loadUrl(String url, Runnable checkCallback) {
        // The timestamp is logged when the request is made; the core call itself may be deferred
        // until rootView is attached.
        long start = System.currentTimeMillis();
        Log.v("JsViewCoreProxy", "JsView.loadUrl() url=[" +url+"]");
        Log.v("JsViewCoreProxy", "JsView.loadUrl() start timestamp=" + start);
        PendingCall pc = getOrCreateCall(5);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{String.class, Runnable.class};
            pc.methodName = "loadUrl";
        }
        pc.callMethod(url, checkCallback);
    }

    void takeScreenShot(JsView.ScreenShotCallback cb) {
        // Wrapped so that the callback Method lookup and the call setup both happen through the
        // main-thread routing.
        runOnMainThread(()->invokeScreenShot(cb));
    }

    void emitEvent(String event, EventPack e) {
        PendingCall pc = getOrCreateCall(9);
        if (!pc.isDefined()) {
            // Declared types let the lookup succeed even when e is null and the JSON argument is
            // null.
            pc.paramTypes = new Class[]{String.class, JSONObject.class, String.class};
            pc.methodName = "emitEvent";
        }
        pc.callMethod(event, e != null ? e.toJson() : null, EventPack.version);
    }

    private void invokeScreenShot(JsView.ScreenShotCallback callback) {
        // The callback Method is resolved once. If the lookup fails, this request is dropped after
        // logging, and the next request tries the lookup again.
        if (screenShotDoneMethod == null) {
            try {
                screenShotDoneMethod = JsView.ScreenShotCallback.class.getDeclaredMethod("onScreenShotDone", int.class, int.class, IntBuffer.class);
                screenShotDoneMethod.setAccessible(true);
            } catch (Exception e) {
                Log.e("JsViewCoreProxy", "", e);
                return;
            }
        }
        PendingCall pc = getOrCreateCall(7);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{Object.class, Method.class};
            pc.methodName = "screenShot";
        }
        // The core receives the callback object together with the Method it can invoke on that
        // object.
        pc.callMethod(callback, screenShotDoneMethod);
    }

    private void notifyActivityAttached(Activity activity) {
        PendingCall pc = getOrCreateCall(11);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{Activity.class};
            pc.methodName = "attachToActivityStatus";
        }
        pc.callMethod(activity);
    }

    void enableAntiAliasing(boolean antiAliasing) {
        PendingCall pc = getOrCreateCall(22);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{boolean.class};
            pc.methodName = "enableAntiAliasing";
        }
        pc.callMethod(antiAliasing);
    }

    void changeKeyEventSyncAction(boolean enable) {
        PendingCall pc = getOrCreateCall(15);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{boolean.class};
            pc.methodName = "changeKeyEventSyncAction";
        }
        pc.callMethod(enable);
    }

    /**
     * As with the callbacks above, the listener arrives as an object plus the Method to call on
     * it, with int.class declared for the two ids.
     */
    void addAckEventListener(int vmId, int callGroupId, String event, Object callback, Method method) {
        PendingCall pc = getOrCreateCall(18);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{int.class, int.class, String.class, Object.class, Method.class};
            pc.methodName = "addAckEventListener";
        }
        pc.callMethod(vmId, callGroupId, event, callback, method);
    }

    void removeAckEventListener(int vmId, int callGroupId, String event, Object callback) {
        PendingCall pc = getOrCreateCall(19);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{int.class, int.class, String.class, Object.class};
            pc.methodName = "removeAckEventListener";
        }
        pc.callMethod(vmId, callGroupId, event, callback);
    }

    void prepareAppConfig(Runnable r) {
        PendingCall pc = getOrCreateCall(20);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{Runnable.class};
            pc.methodName = "prepareAppConfig";
        }
        pc.callMethod(r);
    }

    void loadAppConfig(String vmAddr, JsView.RemoteAppConfigCallback callback) {
        runOnMainThread(()->loadAppConfigFromUrl(vmAddr, callback));
    }

    private void loadAppConfigFromUrl(String vmAddr, JsView.RemoteAppConfigCallback callback) {
        if (appConfigResultMethod == null) {
            try {
                // As with screenshots, the core gets the callback together with its
                // onResult(Bundle) Method; a failed lookup logs the error and drops this request.
                appConfigResultMethod = JsView.RemoteAppConfigCallback.class.getDeclaredMethod("onResult", Bundle.class);
                appConfigResultMethod.setAccessible(true);
            } catch (Exception e) {
                Log.e("JsViewCoreProxy", "", e);
                return;
            }
        }
        PendingCall pc = getOrCreateCall(28);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{String.class, Object.class, Method.class};
            pc.methodName = "loadAppConfigFromUrl";
        }
        pc.callMethod(vmAddr, callback, appConfigResultMethod);
    }

    class PendingCall {
        private Method method = null;
        private Class<?>[] paramTypes = null;
        private String methodName = null;
        private boolean syncCall = false;

        /**
         * The arguments are captured in the closure, so a deferred call still receives the values
         * passed now.
         */
        void callMethod(Object... args) {
            Runnable r = ()->invokeMethod(args);
            // Synchronous calls are never queued; they need rootView to be set already.
            if (syncCall) {
                if (rootView != null)
                    r.run();
                else
                    Log.e("JsViewCoreProxy", "Error: failed sync call before core ready, method=" + methodName);
            } else
                runOnMainThread(r);
        }

        private void invokeMethod(Object[] arArgs) {
            try {
                // The lookup happens only until a Method has been resolved; after that, calls
                // reuse method directly.
                if (method == null) {
                    if (methodName == null)
                        throw new RuntimeException("Error: Method name has not set!");
                    Log.d("JsViewCoreProxy", "build function:" + methodName);
                    if (arArgs.length > 0) {
                        Class<?>[] types;
                        if (paramTypes != null)
                            types = paramTypes;
                        else {
                            types = new Class<?>[arArgs.length];
                            for (int i = 0; i < arArgs.length; i++)
                                types[i] = arArgs[i].getClass();
                        }
                        // getMethod searches the public methods, including inherited ones, of the
                        // attached view's actual class.
                        method = JsViewCoreProxy.this.rootView.getClass().getMethod(methodName, types);
                    } else {
                        method = JsViewCoreProxy.this.rootView.getClass().getMethod(methodName);
                    }
                    method.setAccessible(true);
                    // Clearing these after resolution leaves method as the only marker that
                    // isDefined checks.
                    paramTypes = null;
                    methodName = null;
                }
            } catch (NoSuchMethodException e) {
                // When the method is missing, methodName stays set and method stays null, so each
                // later call repeats the lookup and the warning and skips the invocation.
                Log.w("JsViewCoreProxy", "No found in core name=" + methodName);
            }
            if (method != null) {
                try {
                    // Exceptions thrown by the core method are logged and not passed back to the
                    // caller.
                    method.invoke(JsViewCoreProxy.this.rootView, arArgs);
                } catch (Exception e) {
                    Log.e("JsViewCoreProxy", "", e);
                }
            }
        }

        boolean isDefined() {
            // True as soon as a name is set, even before resolution, so each wrapper sets the name
            // and types only on its first call.
            return method != null || methodName != null;
        }
    }
}
