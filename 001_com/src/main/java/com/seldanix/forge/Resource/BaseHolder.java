/*
 * Base for a resource that a pool worker loads asynchronously and a consumer later claims. A
 * subclass creates a HolderStatus in start(). Worker code writes the outcome into it while holding
 * its monitor, and claimState() copies a ready result into the holder through applyState at most
 * once. A WorkerPool pairs a HandlerThread with a two-thread executor: postTask goes through the
 * handler and then to the executor, and setPaused gates workers that call awaitPool. HolderShare
 * holds the counters and waiting list that decoders use to take turns.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.solvetra.enhance.SynchronizedInt;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract public class BaseHolder {

    /**
     * Must return the object that every later synchronized block locks on. state stays null until
     * start() sets it from this, so cancel, isCancelled, claimState and fillInfo require start()
     * to have run first.
     */
    abstract protected HolderStatus createState();

    /**
     * Called from claimState, holding the state lock, only while status is 1 and the holder is not
     * yet released; it moves the worker's finished result into fields the consumer reads.
     */
    abstract protected void applyState(HolderStatus state2);

    abstract public int getByteSize();

    abstract public void start();


    protected AsyncResourceManager manager;

    protected String resolveUrl(String url)
    {
        if (!url.contains("://"))
        {
            if (url.indexOf("./") == 0)
                url = manager.getRelativePath() + "/" + url.substring(2);
            else
                url = manager.getRelativePath() + "/" + url;

            if (manager.IsBaseUrlLocal())
                url = "file://" + url;
        }
        return url;
    }


    public int slot = 0;

    /**
     * The priority argument seeds budget, not the priority field, which stays 0 until setPriority
     * is called. The pool comes from the manager; awaitPool and postTask dereference it.
     */
    public BaseHolder(AsyncResourceManager manager, int slot, int priority, AsyncResourceManager.WaterLineCounter tracker)
    {
        this.manager = manager;
        this.pool = manager.getHolderShare();
        manager.getContext();
        this.slot = slot;

        budget.setValue(priority);

        this.tracker = tracker;
    }

    /**
     * Read on worker threads through getBudget while setBudget may change it from another thread.
     */
    protected SynchronizedInt budget = new SynchronizedInt(0);
    protected int priority = 0;

    public void setPriority(int value) { priority = value; }

    private boolean released = false;

    AsyncResourceManager.WaterLineCounter tracker;

    protected abstract class DecodeResult
    {
        boolean succeeded = false;
        DecodeResult(boolean successful)
        {
            succeeded = successful;
        }

        public abstract void release();
    }

    class HolderStatus
    {
        public boolean cancelled = false;
        // 1 = decoded and ready to swap, 2 = failed, 3 = cancelled
        public int status = 0;
    }

    private WorkerPool pool = null;

    // Blocks while the shared pool is paused
    protected void awaitPool()
    {
        synchronized (pool.lock)
        {
            if (pool.paused)
            {
                try {
                    // setPaused(false) wakes this wait by calling notifyAll on the same lock. An
                    // interrupt is logged, and the method then returns without waiting further.
                    pool.lock.wait();
                } catch (InterruptedException e) {
                    Log.e("BaseHolder", "quick mode error," , e);
                }
            }
        }
    }

    /**
     * Takes two hops: the task is queued on the handler thread, which then hands it to the
     * executor. createPool creates the executor from a task posted to the same handler earlier, so
     * this runs after the executor exists. If destroyPool has cleared the handler or the executor,
     * the task is silently dropped.
     */
    public void postTask(Runnable task) {
        Handler h = pool.handler;
        if (h != null) {
            h.post(() -> {
                ExecutorService e = pool.executor;
                if (e != null)
                    e.execute(task);
            });
        }
    }


    public void setBudget(int budget) {
        this.budget.setValue(budget);
    }

    /**
     * The cancelled flag and status 3 are set together under the state lock, so a decode worker
     * checking state.cancelled in its own synchronized block sees both or neither. clearBusy runs
     * inside that lock, so subclass overrides of it also run while holding it.
     */
    public void cancel()
    {
        busy = false;
        synchronized (state)
        {
            state.cancelled = true;
            clearBusy();
            state.status = 3;
        }
    }

    public boolean isActive()
    {
        return !released;
    }


    boolean busy = false;

    public void markBusy() { busy = true; }
    protected void clearBusy() { busy = false;}
    protected boolean isCancelled() {
        synchronized (state)
        {
            return state.cancelled;
        }
    }

    protected HolderStatus state = null;


    public int getPriority() { return priority; }
    /**
     * Returns the current status on every call. Only the first call that sees status 1 runs
     * applyState. Later calls return 1 without copying again, because released is now true, which
     * also makes the base isActive report false.
     */
    public int claimState()
    {
        synchronized (state)
        {
            int s = state.status;
            if (s == 1 && !released)
            {
                applyState(state);
                released = true;
            }
            return s;
        }
    }
    public String getKey()
    {
        return "";
    }
    public int getBudget() {
        return budget.getValue();
    }
    /**
     * Writes only the status into content[0] and returns the number of ints written. The offset
     * argument is ignored.
     */
    public int fillInfo(int offset, int[] content)
    {
        synchronized (state)
        {
            if (content.length > 0)
            {
                content[0] = (int)state.status;
            }
            return 1;
        }
    }



    /**
     * Shared through the manager. paused and lock gate workers, and executor is set only once the
     * handler thread runs the task posted in createPool.
     */
    public static class WorkerPool {
        public HolderShare getShare() {
            return share;
        }

        ExecutorService executor;
        HandlerThread thread = null;
        Handler handler = null;
        HolderShare share = new HolderShare();
        Object lock = new Object();
        boolean paused = false;

        /**
         * The early comparison skips work when nothing changes. notifyAll is sent only on
         * unpausing, and it wakes every thread parked in awaitPool.
         */
        public void setPaused(boolean value) {
            if (value != paused) {
                synchronized (lock) {
                    paused = value;
                    if (!paused)
                    {
                        lock.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Turn-taking state guarded by its own monitor. available counts free decode slots and starts
     * at 2, the same as the executor's thread count. waiters lists decoders blocked in
     * acquireSlot. dirty and swapCount tell selectNext when to re-rank, and current is the waiter
     * it chose.
     */
    public static class HolderShare {
        public int available = 2;
        public ArrayList<DecoderHolder> waiters = new ArrayList<>();
        public boolean dirty = false;
        public BaseHolder current = null;
        public int swapCount = 0;

    }

    public static WorkerPool createPool() {

        WorkerPool ret = new WorkerPool();
        ret.thread = new HandlerThread("DecodeThreadPool");
        ret.thread.start();
        ret.handler = new Handler(ret.thread.getLooper());

        ret.handler.post(() -> {
            ret.executor = Executors.newFixedThreadPool(2);
        });

        return ret;
    }
    /**
     * The executor shutdown is queued on the handler thread before the thread is told to quit.
     * quitSafely still runs messages already due, including that shutdown, while plain quit on
     * older releases discards pending messages.
     */
    public static void destroyPool(WorkerPool pool)
    {
        pool.handler.post(()-> {
            pool.executor.shutdown();
            pool.executor = null;
        });
        pool.handler = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pool.thread.quitSafely();
        } else {
            pool.thread.quit();
        }
    }

    /**
     * Any id other than 1 falls back to ARGB_8888, the same as id 0.
     */
    public static Bitmap.Config toBitmapConfig(int configId) {
        switch (configId) {
            case 0 :
                return Bitmap.Config.ARGB_8888;
            case 1:
                return Bitmap.Config.RGB_565;
            default:
                return Bitmap.Config.ARGB_8888;
        }
    }
}
