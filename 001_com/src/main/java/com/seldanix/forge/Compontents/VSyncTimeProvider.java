/*
 * Predicts the time of the next vsync from a measured frame interval. The constructor starts a
 * HandlerThread, gets the Choreographer bound to that thread's looper on it, and runs the refresh
 * task there. Each refresh makes FrameDriver post two consecutive frame callbacks. Their time
 * difference and the second timestamp reach onVsync through the SyncListener, and the refresh
 * reposts itself on the main thread every 60000 ms. onVsync and predictVsyncTime share the timing
 * fields under one lock.
 */
package com.seldanix.forge.Compontents;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;

public class VSyncTimeProvider {
    private Choreographer choreographer = null;
    private Handler workerHandler = null;
    private long syncTimestamp = 0;
    private long vsyncInterval = 0;
    /**
     * Cached result of the last prediction, reused until the current time passes it.
     */
    private long predictedTime = 0;
    private final Object lock = new Object();
    private FrameDriver frameDriver = new FrameDriver();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            frameDriver.start();
            // Later refreshes run from the main looper every 60 seconds. The frame callbacks
            // themselves still run on the worker thread's Choreographer.
            mainHandler.postDelayed(this, 60000);
        }
    };
    private SyncListener syncListener = new SyncListener() {
        @Override
        public void onSync(long interval, long timestamp) {
            onVsync(interval, timestamp);
        }
    };

    public VSyncTimeProvider() {
        HandlerThread workerThread = new HandlerThread("vsyncTime");
        workerThread.start();

        frameDriver.setListener(syncListener);

        workerHandler = new Handler(workerThread.getLooper());
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread because Choreographer.getInstance is per thread and
                // needs a looper. It must precede the refresh, which posts to choreographer.
                initChoreographer();
                refreshRunnable.run();
            }
        });
    }

    private void initChoreographer() {
        choreographer = Choreographer.getInstance();
    }

    private void onVsync(long interval, long timestamp) {
        Log.d("VSyncTimeProvider", "on sync " + interval + " " + timestamp);
        synchronized (lock) {
            syncTimestamp = timestamp;
            vsyncInterval = interval;
        }
    }

    public long predictVsyncTime(long nowNanos) {
        synchronized (lock) {
            // Before the first measurement no interval is known, so the current time is returned
            // unchanged.
            if (vsyncInterval == 0) {
                return nowNanos;
            }

            if (nowNanos > predictedTime) {
                // Worked example: syncTimestamp 1000, interval 16 and now 1040 give 40/16 = 2
                // whole steps, so the prediction is 1000 + 3*16 = 1048. Later calls with now up to
                // 1048 return that cached value.
                long elapsedVsyncSteps = (nowNanos - syncTimestamp) / vsyncInterval;
                predictedTime   = syncTimestamp + (elapsedVsyncSteps + 1) * vsyncInterval;
            }
            return predictedTime;
        }
    }

    interface  SyncListener {
        void onSync(long interval, long timestamp);
    }

    class FrameDriver {
        private long firstFrameTime = 0;
        private long lastFrameTime = 0;
        private long frameCount = 0;
        private SyncListener listener = null;

        // Measures the interval between two consecutive frames.
        Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // At count 0 the first frame is recorded and the next frame is requested. At count
                // 1 the gap is reported: frames at 0 and 16666667 ns give an interval of 16666667.
                // The count is then reset so the next start measures again.
                if (frameCount == 0) {
                    firstFrameTime = frameTimeNanos;
                    ++frameCount;
                    postFrameCallback();
                } else if (frameCount == 1) {
                    lastFrameTime = frameTimeNanos;
                    if (listener != null) {
                        listener.onSync(lastFrameTime - firstFrameTime, lastFrameTime);
                    }
                    frameCount = 0;
                }
            }
        };

        public FrameDriver() {

        }

        private void postFrameCallback() {
            choreographer.postFrameCallback(frameCallback);
        }

        void start() {
            postFrameCallback();

        }

        void setListener(SyncListener syncListener) {
            this.listener = syncListener;
        }
    }
}
