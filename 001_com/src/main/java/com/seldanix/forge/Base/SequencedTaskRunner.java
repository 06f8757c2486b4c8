/*
 * Runs native tasks one after another on a chosen thread: the main looper, the GL thread of a
 * ForgeCanvas, the creating thread's looper, or a private HandlerThread. Native code makes a
 * runner through Factory.create, which registers it in HandleRegistry and returns that handle. It
 * then calls postTask with task ids, and each posted Runnable calls back into NativeRun with both
 * handles. A blocking post parks the caller on ExecutionGate until its task has run.
 * Factory.release queues cleanup on the same thread, after which any task that still runs finds
 * nativeRunner zero and only logs.
 */
package com.seldanix.forge.Base;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.HandleRegistry;
import com.seldanix.forge.NativeBridge.NativeBridge_TaskRunner;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class SequencedTaskRunner {
    private static final String TAG = "SequencedTaskRunner";

    /**
     * Native runner pointer; zero marks the runner as released, which each task checks before
     * calling into native code.
     */
    private long nativeRunner;
    /**
     * HandleRegistry handle of this runner, set by Factory.create right after construction and
     * zeroed during release.
     */
    private long platformHandle;

    private Handler handler;
    private HandlerThread handlerThread;

    private ForgeCanvas glView;
    /**
     * Chosen once in the constructor; postRunnable uses it to pick glView or handler as the route
     * for every runnable.
     */
    private int threadMode;
    private static final int MODE_OWN_THREAD = 0;
    private static final int MODE_UI_THREAD = 1;
    private static final int MODE_GL_THREAD = 2;
    private static final int MODE_CUSTOM_THREAD = 3;

    /**
     * One-shot handshake between a blocking poster and the task thread. The poster locks in
     * beginWait, and awaitDone gives up the lock while waiting. The task thread's beginWait then
     * acquires it, and signalDone sets done and unlocks. The poster wakes, sees done and unlocks.
     * Because ReentrantLock is owned per thread, beginWait and signalDone must run on the same
     * thread.
     */
    private class ExecutionGate {
        private ReentrantLock mutex = new ReentrantLock();
        private Condition waitDone = mutex.newCondition();
        private boolean done = false;

        public void beginWait(){
            mutex.lock();
            done = false;
        }

        public void signalDone(){
            done = true;
            waitDone.signal();
            mutex.unlock();
        }

        /**
         * The loop guards against spurious wakeups; an interrupt is printed and the lock is still
         * released.
         */
        public void awaitDone(){
            try {
                while(!done){
                    waitDone.await();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mutex.unlock();
        }
    }

    private ExecutionGate gate;
    /**
     * Serialises blocking posts so only one caller at a time uses the shared gate and its done
     * flag.
     */
    private final Object blockingPostLock = new Object();

    public static class Factory {
        /**
         * mode 1 is the UI thread, 2 the GL thread of the canvas behind glViewPlatformHandle, 3
         * the calling thread's looper, and any other value a new HandlerThread;
         * glViewPlatformHandle is read only for mode 2.
         */
        public static long create(final long nativeRunner, int mode, final long glViewPlatformHandle) {
            SequencedTaskRunner runner = new SequencedTaskRunner(nativeRunner, mode, glViewPlatformHandle);
            long runnerPlatformHandle = HandleRegistry.toHandle(runner);
            runner.setPlatformHandle(runnerPlatformHandle);
            Log.i(TAG, "SequencedTaskRunner.Factory.Create() runnerPlatformHandle=" + runnerPlatformHandle + " runner=" + runner);
            return runnerPlatformHandle;
        }

        public static void release(long runnerPlatformHandle) {
            // The handle must be one returned by create, since the lookup result is cast and used
            // directly.
            SequencedTaskRunner runner = (SequencedTaskRunner) HandleRegistry.getByHandle(runnerPlatformHandle);
            Log.i(TAG, "SequencedTaskRunner.Factory.Release() runnerPlatformHandle=" + runnerPlatformHandle + " runner=" + runner);
            runner.release();
        }
    }

    private SequencedTaskRunner(final long nativeRunner, int mode, long glViewPlatformHandle) {
        this.nativeRunner = nativeRunner;
        if(mode == 1 /* THREAD_MODE_UI */) {
            threadMode = MODE_UI_THREAD;
            this.glView = null;
            this.handlerThread = null;
            this.handler = new Handler(Looper.getMainLooper());
        } else if(mode == 2 /*THREAD_MODE_GL*/){
            threadMode = MODE_GL_THREAD;
            // GL mode has no Handler; tasks reach the GL thread through
            // ForgeCanvas.onEmptyCallback.
            this.glView = HandleRegistry.getByHandleAs(glViewPlatformHandle, ForgeCanvas.class);
            this.handlerThread = null;
            this.handler = null;
        } else if(mode == 3 /* current thread's looper */){
            threadMode = MODE_CUSTOM_THREAD;
            this.glView = null;
            this.handlerThread = null;
            // Uses the looper of the thread running the constructor, so tasks later run on that
            // same thread.
            this.handler = new Handler(Looper.myLooper());
        } else {
            threadMode = MODE_OWN_THREAD;
            this.glView = null;
            // Covers mode 0 and any unknown value: the runner gets a thread of its own, named
            // after this object.
            this.handlerThread = new HandlerThread(this.toString());
            this.handlerThread.start();
            this.handler = new Handler(this.handlerThread.getLooper());
        }
        gate = new ExecutionGate();
    }

    private Runnable createTask(final int nativeTaskId, final boolean blocking){
        return new Runnable() {
            @Override
            public void run() {
                // Released runner: the gate handshake is still completed so a blocking caller is
                // woken instead of waiting forever.
                if(nativeRunner == 0){
                    Log.e(TAG, "SequencedTaskRunner.RunTask() thread=" + Thread.currentThread().toString() + " has been released.");
                    if (blocking) {
                        gate.beginWait();
                        gate.signalDone();
                    }
                    return;
                }
                if (blocking) {
                    gate.beginWait();
                }
                NativeBridge_TaskRunner.NativeRun(platformHandle, nativeRunner, nativeTaskId);
                if (blocking) {
                    gate.signalDone();
                }
            }
        };
    }

    private void release() {
        // Cleanup is posted like a task, so it runs after runnables already queued ahead of it on
        // the same thread.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                // Copied before zeroing so later tasks see 0 while NativeCleanup still receives
                // the real pointer.
                long runnerNativeHandle = nativeRunner;
                nativeRunner = 0;
                platformHandle = 0;
                NativeBridge_TaskRunner.NativeCleanup(runnerNativeHandle);
                glView = null;
                if (handler != null){
                    // Removes every runnable still queued, delayed ones included, and nulls the
                    // handler so later posts are dropped.
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }
                if(handlerThread != null){
                    // quitSafely (API 18+) lets messages already due finish; on older versions
                    // quit is the only option.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                        handlerThread.quitSafely();
                    } else {
                        handlerThread.quit();
                    }
                    handlerThread = null;
                }
                // A blocking post whose task was dropped above is let go.
                gate.beginWait();
                gate.signalDone();
            }
        }, 0);
    }

    private void setPlatformHandle(long platformHandle){
        this.platformHandle = platformHandle;
    }

    private void postRunnable(Runnable runnable, int delayMs){
        // On the GL thread a delayed post is logged and never posted; after release glView is null
        // and posts are dropped.
        if(threadMode == MODE_GL_THREAD){
            if(glView == null){
                return;
            }
            if(delayMs > 0){
                Log.e(TAG, "", new RuntimeException("SequencedTaskRunner can't be post delay on GLThread"));
            } else {
                glView.onEmptyCallback(runnable);
            }
        } else {
            if(handler == null){
                return;
            }
            if(delayMs > 0){
                handler.postDelayed(runnable, delayMs);
            } else {
                handler.post(runnable);
            }
        }
    }

    /**
     * A blocking post ignores delayMs and waits for the task to run. A non-blocking post with a
     * negative delay runs at once, because postRunnable delays only when the delay is above zero.
     */
    public void postTask(final int nativeTaskId, int delayMs, boolean blocking) {
        Runnable runnable = createTask(nativeTaskId, blocking);
        if(blocking){
            synchronized (blockingPostLock) {
                // The gate is locked before posting so the task's signal cannot fire before this
                // caller starts waiting.
                gate.beginWait();
                postRunnable(runnable, 0);
                gate.awaitDone();
            }
        }else {
            if (delayMs != 0) {
                postRunnable(runnable, delayMs);
            } else {
                postRunnable(runnable, 0);
            }
        }
    }

}
