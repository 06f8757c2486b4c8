package com.pelravo.js_view_app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls the callback with the given data every intervalMs on the main thread until stopTimer().
 */
public class SeldanixTimeInterval {
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public final SeldanixTimeIntervalCallback mCallback;
    public final int mIntervalMs;
    public final Object mData;
    public boolean mStopped;

    public final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mStopped) {
                return;
            }
            // Rescheduled before the callback, so a callback that calls stopTimer() removes this
            // next tick too.
            mHandler.postDelayed(this, mIntervalMs);
            mCallback.callback(mData);
        }
    };

    public SeldanixTimeInterval(SeldanixTimeIntervalCallback callback, int intervalMs, Object data) {
        mCallback = callback;
        mIntervalMs = intervalMs;
        mData = data;
        // The first callback comes after one interval, not at once.
        mHandler.postDelayed(mTick, intervalMs);
    }

    public void stopTimer() {
        mStopped = true;
        mHandler.removeCallbacks(mTick);
    }
}
