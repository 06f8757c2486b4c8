package app.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs timer callbacks on a dedicated background thread that each instance owns, through a Handler
 * bound to that thread's Looper. The tasks map keeps, for each timer id, the runnable that is
 * currently queued, so cancelling removes the right message. A repeating task reposts a fresh copy
 * after each tick and swaps it into the map. pause() and resume() stop and restart the thread by
 * blocking it on the pauseFlag monitor, and quit() is the final call.
 */
public class HandlerTimer {
    private HandlerThread thread = null;
    private Handler handler = null;
    private String name = null;
    private ConcurrentMap<Integer, TimerTask> tasks = null;

    private AtomicInteger idCounter = null;
    /**
     * This static counter is shared by all instances and guarded by the class lock. It only
     * numbers thread names, so the first timer's thread is "JSITimer-1".
     */
    private static int timerCount = 0;

    private TimerPause pauseFlag = new TimerPause();
    private class TimerPause {
        protected boolean running = false;
    }

    private class TimerTask implements Runnable {
        private int taskId;
        private int delay;
        private boolean repeating;
        private TimerCallback callback;

        public TimerTask(int taskId, int delay, boolean repeating, TimerCallback callback) {
            this.taskId = taskId;
            this.delay = delay;
            this.repeating = repeating;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The tick of a one-shot timer is its last.
            callback.onTick(taskId, !repeating);
            if (repeating) {
                TimerTask next = new TimerTask(taskId, delay, repeating, callback);
                handler.postDelayed(next, delay);
                // The atomic replace succeeds only if this task is still the mapped one. If
                // cancelTask removed it during the callback, the replace fails, and the copy that
                // was just posted is withdrawn so the timer stays cancelled.
                if (!tasks.replace(taskId, this, next)) {
                    handler.removeCallbacks(next);
                }
            } else {
                cancelTask(taskId);
            }
        }
    }

    private void schedule(int taskId, int delay, boolean repeating, TimerCallback callback) {
        TimerTask task = new TimerTask(taskId, delay, repeating, callback);
        tasks.put(taskId, task);
        handler.postDelayed(task, delay);
    }

    private void cancelTask(int taskId) {
        TimerTask task = tasks.remove(taskId);
        if (task == null) {
            return;
        }
        handler.removeCallbacks(task);
    }

    public HandlerTimer() {
        synchronized (HandlerTimer.class) {
            // The thread field starts out null, so every new instance starts its own
            // HandlerThread.
            if (thread == null) {
                timerCount += 1;
                idCounter = new AtomicInteger(0);
                name = "JSITimer-" + timerCount;

                thread = new HandlerThread(name);
                thread.start();
            }
            handler = new Handler(thread.getLooper());
            tasks = new ConcurrentHashMap<>();
        }
    }

    public int addTimer(int delay, boolean repeating, TimerCallback callback) {
        // Ids start at 1 for each instance and increase by one per call. The delay goes straight
        // to Handler.postDelayed, so it is in milliseconds.
        int taskId = idCounter.addAndGet(1);
        schedule(taskId, delay, repeating, callback);
        return taskId;
    }

    public void pause() {
        synchronized (HandlerTimer.class) {
            if (thread == null) {
                return;
            }
            // The flag is cleared here, so a resume() that arrives before the blocking runnable
            // runs makes that runnable skip the wait.
            pauseFlag.running = false;
            // blocks the timer thread until resume() is called
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (pauseFlag) {
                        if (!pauseFlag.running) {
                            try {
                                Log.d("JTimer", "Timer [" + name + "] paused");
                                pauseFlag.wait();
                                Log.d("JTimer", "Timer [" + name + "] resumed");
                            } catch (InterruptedException e) {
                                // If interrupted, the thread just logs the error and carries on,
                                // which ends the pause.
                                Log.e("JTimer", "error:", e);
                            }
                        }
                    }
                }
            });
        }
    }

    public void resume() {
        synchronized (pauseFlag) {
            pauseFlag.running = true;
            pauseFlag.notifyAll();
        }
    }

    public void cancelTimer(int taskId) {
        cancelTask(taskId);
    }

    public void quit() {
        for (int id : tasks.keySet()) {
            cancelTask(id);
        }
        // The thread is woken before it is asked to quit; a thread blocked in wait() could not get
        // back to its Looper.
        resume();
        thread.quit();
        thread = null;
    }

    public interface TimerCallback {
        void onTick(int timerId, boolean last);
    }
}
