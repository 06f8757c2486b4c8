/*
 * Adapts an AckEventCallback so a JsViewCoreProxy can deliver Bundles to it for one eventType,
 * eventId and eventName. Registration happens inside the constructor, passing a reflected handle
 * to onEventFromCore. recycle unregisters with the same three fields, so they must not change in
 * between.
 */
package com.solvetra.jsview;

import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

public class AckEventListener {
    public AckEventCallback callback;
    public JsViewCoreProxy core;
    public int eventType;
    public int eventId;
    public String eventName;

    public AckEventListener(JsViewCoreProxy core, int eventType, final int eventId, String eventName,
            final AckEventCallback callback) {
        this.core = core;
        this.callback = callback;
        this.eventType = eventType;
        this.eventId = eventId;
        this.eventName = eventName;
        core.addAckEventListener(eventType, eventId, eventName, this, getCallbackMethod());
    }

    // Looked up reflectively so the core can invoke onEventFromCore
    public static Method getCallbackMethod() {
        // The Method is cached in a static field shared by every listener; if the lookup fails it
        // stays null, is passed to the core as null, and is retried on the next call.
        if (callbackMethod == null) {
            try {
                callbackMethod = AckEventListener.class.getDeclaredMethod("onEventFromCore", Bundle.class);
                callbackMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.e("EventListener", "Error: failed get method, may cause by minify");
            }
        }
        return callbackMethod;
    }

    public static Method callbackMethod = null;
    /**
     * With a null callback, deliveries from the core are silently dropped.
     */
    public void onEventFromCore(Bundle bundle) {
        if (callback != null) {
            callback.onEvent(bundle);
        }
    }

    /**
     * Matches on the fields stored at construction, so reassigning eventType, eventId or eventName
     * first would leave the registration in the core.
     */
    public void recycle() {
        core.removeAckEventListener(eventType, eventId, eventName, this);
    }

    public interface AckEventCallback {
        void onEvent(Bundle bundle);
    }
}
