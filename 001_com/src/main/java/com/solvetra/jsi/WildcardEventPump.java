/*
 * Collapses every registration and removal onto the single id "*", ignoring the given id;
 * dispatch() is inherited unchanged.
 */
package com.solvetra.jsi;

import java.lang.reflect.Method;

public class WildcardEventPump extends EventPump {

    @Override
    public void register(String eventId, Method method, Object target) {
        super.register("*", method, target);
    }

    @Override
    public void unregister(String scriptId, Object target) {
        super.unregister("*", target);
    }

}
