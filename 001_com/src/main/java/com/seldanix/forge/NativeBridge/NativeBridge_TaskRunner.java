/*
 * Declares native task runner entry points and exposes Platform methods that create, release and
 * post to SequencedTaskRunner instances identified by long handles. A private nested helper does
 * the work. Posting looks up the runner by handle and drops the task with a warning when the
 * handle no longer resolves.
 */
package com.seldanix.forge.NativeBridge;

import android.util.Log;

import com.seldanix.forge.Base.SequencedTaskRunner;

public class NativeBridge_TaskRunner {

    public static native void NativeCleanup(long amThreadTaskRunnerHandle);
    public static native void NativeRun(long poseidonRuntimeHandle, long pluginRes, int i);
    public static native void NativeBenchmark(long poseidonRuntimeHandle);
    public static native void NativeBenchmark2(long poseidonRuntimeHandle);
    
    private static class TaskRunnerHandles {
        /**
         * Returns the long handle from SequencedTaskRunner.Factory.create, which PlatformRelease
         * and PlatformPost take back.
         */
        public static long createRunner(long nativeImpl, int priority, long taskRunner) {
            return SequencedTaskRunner.Factory.create(nativeImpl, priority, taskRunner);
        }

        public static void releaseRunner(long METHOD_NAME) {
            SequencedTaskRunner.Factory.release(METHOD_NAME);
        }

        public static void postToRunner(long taskRunnerHandle, int taskId, int noNestableTask, boolean delayMillis) {
            SequencedTaskRunner runner = HandleRegistry.getByHandleAs(taskRunnerHandle, SequencedTaskRunner.class);
            // The task is dropped with a warning when the handle no longer resolves to a
            // SequencedTaskRunner.
            if (runner == null) {
                Log.w("NativeBridge_TaskRunner", "TaskRunner is released. runnerPlatformHandle=" + taskRunnerHandle);
                return;
            }
            
            runner.postTask(taskId, noNestableTask, delayMillis);
        }
    }

    public static long PlatformCreate(long poseidonRuntimeHandle, int priority, long taskRunner) {
        return TaskRunnerHandles.createRunner(poseidonRuntimeHandle, priority, taskRunner);
    }

    public static void PlatformRelease(long runnerPlatformHandle) {
        TaskRunnerHandles.releaseRunner(runnerPlatformHandle);
    }

    /**
     * The three values are passed to postTask in the same order, whatever the parameter names
     * along the way.
     */
    public static void PlatformPost(long runnerPlatformHandle, int depth, int priority, boolean nestable) {
        TaskRunnerHandles.postToRunner(runnerPlatformHandle, depth, priority, nestable);
    }
}
