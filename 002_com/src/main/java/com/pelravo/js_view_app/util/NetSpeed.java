package com.pelravo.js_view_app.util;

import android.net.TrafficStats;
import android.os.SystemClock;

/**
 * Download speed of the device in KB/s, measured between two calls.
 */
public class NetSpeed {
    public static NetSpeed sInstance;
    public long mLastBytes = TrafficStats.getTotalRxBytes();
    public long mLastTime = SystemClock.elapsedRealtime();

    public static synchronized NetSpeed getInstance() {
        if (sInstance == null) {
            sInstance = new NetSpeed();
        }
        return sInstance;
    }

    public synchronized long getNetSpeedValue() {
        long bytes = TrafficStats.getTotalRxBytes();
        long now = SystemClock.elapsedRealtime();
        // Bytes*1000/1024 per ms gives KB/s, e.g. 2,048,000 bytes in 2000 ms is 1000. A counter
        // that went down, or no elapsed time, gives 0.
        long speed = (now > mLastTime && bytes >= mLastBytes) ? (bytes - mLastBytes) * 1000 / 1024 / (now - mLastTime) : 0;
        mLastBytes = bytes;
        mLastTime = now;
        return speed;
    }
}
