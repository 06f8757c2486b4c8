/*
 * Keeps one CoreSlot per core version string, along with the state that all slots in the process
 * share. Slot lookups and creation are guarded by lock, and the first slot created becomes the
 * default. CoreSlot.loadDex reads and writes the shared ant version, so cores loaded later are
 * checked against the one already loaded. Reflective Method handles to two static trampolines are
 * handed to the loaded core, which calls them to defer work until a slot's core info is ready.
 */
package com.solvetra.jsview;

import android.os.Handler;
import android.util.Log;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import java.lang.reflect.Method;
import java.util.HashMap;

public class SlotManager {

    public Object lock = new Object();
    public HashMap<String, CoreSlot> slots = new HashMap<String, CoreSlot>();
    public CoreSlot defaultSlot = null;
    public String antVersion = null;
    /**
     * Cached by getRunOnViewReadyMethod on first use.
     */
    public Method runOnViewReadyMethod = null;
    /**
     * Passed to each slot created after it is set; slots created earlier keep the handler they
     * were given.
     */
    public Handler handler = null;

    public SlotManager() {
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public CoreSlot getSlot(String coreVersion) {
        synchronized (lock) {
            return slots.get(coreVersion);
        }
    }

    public boolean hasSlot(String coreVersion) {
        synchronized (lock) {
            return slots.containsKey(coreVersion);
        }
    }

    public Method getRunOnViewReadyMethod() {
        if (runOnViewReadyMethod == null) {
            try {
                runOnViewReadyMethod = SlotManager.class.getDeclaredMethod("staticRunOnViewReady", Object.class, Runnable.class);
                runOnViewReadyMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.e("SlotManager", "Error:", e);
            }
        }
        return runOnViewReadyMethod;
    }


    /**
     * The version must start with a positive integer before any underscore: "12_beta" and "12"
     * pass, while "0", "-3", "abc" and null fail. null fails through a NullPointerException caught
     * here. Returns null on a bad format or when a slot already exists for the same string.
     */
    public CoreSlot createSlot(String coreVersion) {
        try {
            String pos = coreVersion.contains("_") ? coreVersion.substring(0, coreVersion.indexOf("_")) : coreVersion;
            int val = Integer.parseInt(pos);
            if (val <= 0) {
                Log.e("SlotManager", "failed to get version int with " + coreVersion);
                return null;
            }
        } catch (Exception e) {
            Log.e("SlotManager", "format error with " + coreVersion, e);
            return null;
        }
        synchronized (lock) {
            if (slots.containsKey(coreVersion)) {
                Log.e("SlotManager", "Error: duplicated createSlot");
                return null;
            }
            CoreSlot slot = new CoreSlot(coreVersion, this, handler);
            this.slots.put(coreVersion, slot);
            if (this.defaultSlot == null) {
                this.defaultSlot = slot;
            }
            return slot;
        }
    }

    public CoreSlot getDefaultSlot() {
        return this.defaultSlot;
    }

    /**
     * Invoked by the core through the Method from getRunOnViewReadyMethod; slot is the CoreSlot
     * that loadDex passed to preloadWithAnt.
     */
    @CalledByReflect
    public static void staticRunOnViewReady(Object slot, Runnable task) {
        ((CoreSlot)slot).runWhenReady(task);
    }

    /**
     * Used by legacy cores, which receive no slot reference; the work is routed to the default
     * slot of the session state.
     */
    @CalledByReflect
    public static void staticNoTargetOnViewReady(Runnable task) {
        ProcessStorage.INSTANCE.getSessionState().getDefaultSlot().runWhenReady(task);
    }

    /**
     * Unlike getRunOnViewReadyMethod, this looks the method up anew on every call.
     */
    public Method getNoTargetMethod() {
        try {
            Method codeEntry = SlotManager.class.getDeclaredMethod("staticNoTargetOnViewReady", Runnable.class);
            codeEntry.setAccessible(true);
            return codeEntry;
        } catch (NoSuchMethodException e) {
            Log.e("SlotManager", "Error:", e);
            return null;
        }
    }

    public void setAntVersion(String v) {
        this.antVersion = v;
    }

    public String getAntVersion() {
        return this.antVersion;
    }

}
