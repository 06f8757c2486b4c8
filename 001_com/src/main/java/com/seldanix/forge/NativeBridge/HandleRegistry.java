/*
 * Static facade over com.solvetra.jsi.HandleRegistry. toHandle registers an instance, getByHandle
 * delegates to release, and getByHandleAs delegates to a typed lookup.
 */
package com.seldanix.forge.NativeBridge;

public class HandleRegistry {
    public static <T> long toHandle(T instance) {
        return com.solvetra.jsi.HandleRegistry.register(instance);
    }

    public static <T> T getByHandle(long javaHandle) {
        return com.solvetra.jsi.HandleRegistry.release(javaHandle);
    }

    public static <T> T getByHandleAs(long javaHandle, Class<T> clazz) {
        return com.solvetra.jsi.HandleRegistry.lookup(javaHandle, clazz);
    }
}
