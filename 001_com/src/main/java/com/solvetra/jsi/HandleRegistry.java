/*
 * Keeps process-wide mappings from handles to objects in a concurrent map: register stores an
 * object under the next counter value, starting at 1, lookup reads it without removing it, and
 * release removes and returns it.
 */
package com.solvetra.jsi;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HandleRegistry {

    // Mapping from handles to objects
    private static ConcurrentHashMap handles = new ConcurrentHashMap();

    // Handle counter
    private static AtomicLong handleCounter = new AtomicLong(0);

    public static <T> long register(T obj) {

        long handle = handleCounter.incrementAndGet();
        handles.put(handle, obj);

        return handle;
    }

    public static <T> T release(long handle) {

        return (T) handles.remove(handle);
    }

    public static <T> T lookup(long handle, Class<T> clazz) {

        return (T)handles.get(handle);
    }

}
