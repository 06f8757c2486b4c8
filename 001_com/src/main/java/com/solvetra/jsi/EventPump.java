/*
 * Routes Bundle events by string id to listener methods called by reflection, and keeps the latest
 * bundle per id so that a later register() gets it replayed at once. The maps and the pending
 * queue are touched only under lock, while listener methods run outside it on a copied list or a
 * fetched bundle. Dispatches that find no listener are queued with their time. A main-looper
 * callback later drops their cached bundles if they are still unclaimed after three minutes.
 */
package com.solvetra.jsi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class EventPump {

    /**
     * An id stays a key only while its list is non-empty; unregister() drops it, together with its
     * cached bundle, when the last listener leaves.
     */
    private HashMap<String, ArrayList<Listener>> listeners = new HashMap<>();
    private HashMap<String, Bundle> lastBundles = new HashMap<>();

    private Object lock = new Object();

    private boolean cleanupScheduled = false;

    /**
     * Entries are appended in dispatch order under lock, so the oldest is at the head and
     * cleanExpired() can stop at the first unexpired one.
     */
    private LinkedList<ExpiringEvent> pendingEvents = new LinkedList<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Called only with lock held; the flag keeps at most one runnable posted, and the delay of
     * 1000*60*3 = 180000 ms equals the expiry age.
     */
    private void scheduleCleanup() {
        if (!cleanupScheduled) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cleanExpired();
                }
            }, 1000 * 60 * 3);
            cleanupScheduled = true;
        }
    }

    // Drops cached bundles of events that nobody listened to within three minutes
    private void cleanExpired() {
        synchronized (lock) {
            cleanupScheduled = false;
            long now = System.currentTimeMillis();
            while (!pendingEvents.isEmpty()) {
                ExpiringEvent event = pendingEvents.peek();
                if (now - event.timestamp > 1000 * 60 * 3) {
                    Log.d("EventPump", "Deal expired no listener event for id="+event.eventId);
                    if (!listeners.containsKey(event.eventId) && lastBundles.containsKey(event.eventId)) {
                        // The bundle is removed only if it is still the one this entry recorded.
                        // Dispatching at 0 ms and again at 60000 ms leaves a cached timeStamp of
                        // 60000, so the older entry, expiring after 180000 ms, ignores it and the
                        // newer entry removes it later.
                        if (lastBundles.get(event.eventId).getLong("timeStamp") == event.timestamp) {
                            lastBundles.remove(event.eventId);
                            Log.d("EventPump", "Do remove event for id="+event.eventId);
                        } else {
                            Log.d("EventPump", "Ignore remove event for id="+event.eventId);

                        }
                    }
                    pendingEvents.poll();
                } else {
                    break;
                }
            }
            if (!pendingEvents.isEmpty()) {
                scheduleCleanup();
            }
        }
    }

    public void dispatch(String eventId, Bundle bundle) {
        ArrayList<Listener> refList = null;
        synchronized (lock) {
            long timestamp = System.currentTimeMillis();
            // Writes into the caller's bundle, which is the same object that is cached and
            // delivered.
            bundle.putLong("timeStamp", timestamp);
            if (this.listeners.containsKey(eventId)) {
                ArrayList<Listener> list = this.listeners.get(eventId);
                // The list is copied so that listeners run outside the lock and can register or
                // unregister without disturbing this iteration.
                refList = new ArrayList<>(list);
            } else {
                // No listener yet: keep the bundle for a later register() until it expires
                pendingEvents.addLast(new ExpiringEvent(eventId, timestamp));
                scheduleCleanup();
            }
            // Cached even when listeners exist, so later registrants still get this bundle
            // replayed.
            lastBundles.put(eventId, bundle);
        }
        if (refList != null) {
            for (Listener listener : refList) {
                listener.deliver(bundle);
            }
        }
    }

    public void unregister(String eventId, Object target) {
        synchronized (lock) {
            if (this.listeners.containsKey(eventId)) {
                ArrayList<Listener> list = listeners.get(eventId);
                // Only the first listener whose target is the same object is removed, and the
                // break leaves the loop straight after the list is changed.
                for (Listener listener : list) {
                    if (listener.matchesTarget(target)) {
                        list.remove(listener);
                        Log.d("EventPump", "success removed for id="+eventId+" Object="+target);
                        break;
                    }
                }
                if (list.size() == 0) {
                    listeners.remove(eventId);
                    lastBundles.remove(eventId);
                }
            } else {
                Log.e("EventPump", "Error: no found for id="+eventId);
            }
        }
    }

    public void register(String eventId, Method method, Object target) {
        Listener listener = new Listener(method, target);
        Bundle lastBundle = null;

        synchronized (lock) {
            ArrayList<Listener> list;
            if (listeners.containsKey(eventId)) {
                list = listeners.get(eventId);
            } else {
                list = new ArrayList<>();
                listeners.put(eventId, list);
            }
            list.add(listener);

            if (lastBundles.containsKey(eventId)) {
                lastBundle = lastBundles.get(eventId);
            }
        }

        if (lastBundle != null) {
            listener.deliver(lastBundle);
        }
    }

    public boolean hasListeners(String eventId) {
        synchronized (lock) {
            return listeners.containsKey(eventId);
        }
    }

    public class Listener {

        Method method;
        Object target;

        Listener(Method method, Object target) {
            this.method = method;
            this.target = target;
        }

        /**
         * The bundle is the single argument. Any failure, including an exception thrown by the
         * target method, is logged and swallowed, so the remaining listeners in dispatch() still
         * run.
         */
        void deliver(Bundle bundle) {
            try {
                method.invoke(target, bundle);
            } catch (Exception e) {
                Log.e("EventPump", "Invoke failed:", e);
            }
        }

        boolean matchesTarget(Object target) {
            return target == this.target;
        }
    }

    private class ExpiringEvent {
        String eventId;
        long timestamp;

        ExpiringEvent(String eventId, long timestamp) {
            this.eventId = eventId;
            this.timestamp = timestamp;
        }
    }
}
