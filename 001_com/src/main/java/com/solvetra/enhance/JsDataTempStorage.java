/*
 * Holds strings in a map under increasing int keys so JavaScript can fetch each one once through
 * getString, which removes it. storeString works only after getInstance has created the singleton;
 * before that it logs and returns -1. Unread entries are dropped by a scavenger that runs on the
 * main looper every 33 seconds while the map is non-empty. All map and flag access holds the class
 * monitor.
 */
package com.solvetra.enhance;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class JsDataTempStorage {
    private static JsDataTempStorage instance;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Map<Integer, StringEntry> stringMap = new HashMap<>();
    /**
     * Pre-incremented, so the first key is 1 and no valid key is negative.
     */
    private int nextKey = 0;

    /**
     * True while a scavenger run is posted, so inserts schedule at most one at a time.
     */
    private boolean scavengerScheduled = false;

    private Runnable scavenger = new Runnable() {
        public void run() {
            synchronized (JsDataTempStorage.class) {
                Log.d("JsDataTempStorage", "start Scavenger map size=" + stringMap.size());
                try {
                    long now = SystemClock.elapsedRealtime();

                    // Iterates over a copy of the keys so removing from stringMap cannot disturb
                    // the iteration.
                    Set<Integer> keys = new HashSet<>(stringMap.keySet());
                    Iterator it = keys.iterator();
                    while (it.hasNext()) {
                        Integer key = (Integer) it.next();
                        StringEntry entry = stringMap.get(key);
                        // Example: a string stored 4 s after one run is 29 s old at the next run
                        // and kept, then 62 s old and removed at the one after; unread strings
                        // live from just over 30 s up to about 63 s.
                        if (now - entry.createdAt > 30 * 1000L) {
                            stringMap.remove(key);
                        }
                    }
                } catch (Exception e) {
                    Log.e("JsDataTempStorage", "scavenger error:", e);
                }

                // Reschedules itself while data remains; clearing the flag lets the next insert
                // start a new cycle.
                if (stringMap.size() != 0) {
                    handler.postDelayed(this, 33 * 1000L);
                } else {
                    scavengerScheduled = false;
                }
            }
        }
    };

    private JsDataTempStorage() {
    }

    public static int storeString(String value) {
        if (instance != null) {
            return instance.insertString(value);
        } else {
            Log.e("JsDataTempStorage", "JsStringTempStorage is not init yet");
            return -1;
        }
    }

    public static JsDataTempStorage getInstance() {
        if (instance == null) {
            instance = new JsDataTempStorage();
        }
        return instance;
    }

    private int insertString(String value) {
        synchronized (JsDataTempStorage.class) {
            int key = ++nextKey;

            stringMap.put(key, new StringEntry(value));

            if (!scavengerScheduled) {
                scavengerScheduled = true;
                handler.postDelayed(scavenger, 33 * 1000L);
            }

            Log.d("JsDataTempStorage", "putString key=" + key + " map_size=" + stringMap.size() + " data_length=" + value.length());
            return key;
        }
    }

    @JavascriptInterface
    public String getString(int key) {
        // Negative keys, such as the -1 from a failed storeString, read as an empty string.
        if (key < 0) {
            return "";
        }

        synchronized (JsDataTempStorage.class) {
            String ret = "";

            StringEntry entry = stringMap.get(key);
            if (entry == null) {
                Log.e("JsDataTempStorage", "Data not found key=" + key);
                ret = "";
            } else {
                ret = entry.getValue();
            }
            // Removed on every read, found or not, so a second getString for the same key returns
            // empty.
            stringMap.remove(key);
            return ret;
        }
    }

    private class StringEntry {
        String value;
        long createdAt;

        public StringEntry(String value) {
            // elapsedRealtime is monotonic, so wall-clock changes do not affect expiry.
            createdAt = SystemClock.elapsedRealtime();
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }
}
