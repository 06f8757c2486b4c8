/*
 * Owns one JSCoreContext engine and a dedicated HandlerThread, and runs most engine work as tasks
 * posted to that thread's queue. The static init methods load the native engine before any
 * instance is used. runScript registers the bridge classes and creates the engine, and runLoop
 * then enters the engine loop; both go through the same looper, so a runScript posted first runs
 * before the loop starts. While the loop task runs, later posted tasks wait until enterLoop
 * returns, after which the engine is destroyed and reset and loopRunning is cleared under runLock
 * to wake awaitLoopIdle. After shutdown the instance can no longer post work.
 */
package com.solvetra.enhance;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.solvetra.enhance.JavaInterfaces.JSIIntfManager;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;
import com.solvetra.jsi.JSCoreContext;
import com.solvetra.jsi.JSIManager;
import com.solvetra.jsi.NativeBootstrap;

import java.io.File;
import java.lang.reflect.Method;

public class JSCoreHandler {
    private HandlerThread thread;
    private Handler handler;
    /**
     * Guards loopRunning and is the monitor that awaitLoopIdle waits on and runLoop notifies.
     */
    private Object runLock = new Object();
    private boolean loopRunning = false;
    private JSCoreContext engine;

    private Method injectedMethod;

    /**
     * Shared by all instances to give each thread its own name, e.g. jsc-thread-0 and then
     * jsc-thread-1.
     */
    private static int instanceCounter;

    public static synchronized void initEngine(Context context, String objectId) {
        NativeBootstrap.loadV8Library(context, objectId);
    }

    public static synchronized void initEngineWithPaths(
            Context context,
            String objectId,
            String v8SnapshotPath,
            String natives_blob) {
        NativeBootstrap.initialize(context, objectId, v8SnapshotPath, natives_blob);
    }

    public JSCoreHandler() {
        engine = new JSCoreContext();

        String threadName = "jsc-thread-" + instanceCounter++;
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void waitForIdle() {
        // Calls exitLoop directly from the caller's thread; nothing is posted and nothing waits
        // here.
        engine.exitLoop();
    }

    public void runScript(int port, String bootstrapAssetPath) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSIManager.getInstance().registerClass(JSIEnhanceContext.class);
                JSIManager.getInstance().registerClass(JSIEngineContext.class);
                JSIManager.getInstance().registerClass(JSILocalStorage.class);
                JSIManager.getInstance().registerClass(JSIMedia.class);
                JSIManager.getInstance().registerClass(JSIMessageSubject.class);
                JSIManager.getInstance().registerClass(JSIIntfManager.class);
                JSIManager.getInstance().registerClass(JSIBackgroundTask.class);
                JSIManager.getInstance().registerClass(JSISoundPool.class);
                engine.create(port, bootstrapAssetPath);
            }
        });
    }

    public void runLoop(Runnable hook) {
        // A new Handler on the same looper shares its queue, so this task runs after anything
        // posted earlier, such as runScript's create.
        Handler jsce = new Handler(this.thread.getLooper());
        jsce.post(new Runnable() {
            @Override
            public void run() {
                synchronized (JSCoreHandler.this.runLock) {
                    // Set before the hook and the loop, so any awaitLoopIdle call from now on
                    // blocks until cleanup has finished.
                    JSCoreHandler.this.loopRunning = true;
                }

                if (hook != null) {
                    hook.run();
                }

                // a failed native link is retried once
                try {
                    engine.enterLoop();
                } catch (UnsatisfiedLinkError ex) {
                    Log.e("JSIHelper", "Failed to call loop()", ex);
                    engine.enterLoop();
                }
                // Cleanup runs on the engine thread once enterLoop returns, and before waiters are
                // released below.
                engine.destroy();
                engine.reset();

                synchronized (JSCoreHandler.this.runLock) {
                    JSCoreHandler.this.loopRunning = false;
                    JSCoreHandler.this.runLock.notifyAll();
                }
            }
        });
    }

    public void evaluate(String jsContent) {
        // Runs on the caller's thread, unlike evaluateCommand, which posts to the engine thread.
        engine.evaluate(jsContent);
    }

    public void injectMethod(Method initialize) {
        injectedMethod = initialize;
        handler.post(() -> {
            try {
                // Invoked as a static method with the engine's context handle as its only
                // argument; any failure, including an exception thrown inside it, is only logged.
                initialize.invoke(null, engine.getContextHandle());
            } catch (Exception e) {
                Log.w("JSIHelper", "JSCoreHandler Failed to inject method=" + initialize, e);
            }
        });
    }

    public void shutdown() {
        if (thread != null) {
            // From here on, methods that post through handler must not be called.
            handler = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely lets messages that are already due finish before the looper stops.
                thread.quitSafely();
            } else {
                // Older platforms only have quit, which drops pending messages, so first wait for
                // a running loop task to end.
                awaitLoopIdle();
                thread.quit();
            }
            thread = null;
            Log.d("JSIHelper", "Close JS thread completed.");
        }
    }

    public void runJsFile(final File file) {
        handler.post(() -> {
            try {
                engine.runFile(file);
            } catch (UnsatisfiedLinkError ex) {
                Log.e("JSIHelper", "Failed to call runJavaScriptFromFile() path=" + file, ex);
                // A second UnsatisfiedLinkError is not caught and propagates on the engine thread.
                engine.runFile(file);
            }
        });
    }

    public void evaluateCommand(final String command) {
        handler.post(() -> {
            try {
                engine.runScript(command, "head_cmd");
            } catch (UnsatisfiedLinkError ex) {
                Log.e("JSIHelper", "Failed to call eval(),", ex);
            }
        });
    }

    public void awaitLoopIdle() {
        synchronized (this.runLock) {
            // Returns at once when no loop task is running; otherwise waits for runLoop's
            // notifyAll, and an interrupt is logged and ends the wait.
            if (this.loopRunning) {
                try {
                    this.runLock.wait();
                } catch (InterruptedException ex) {
                    Log.e("JSIHelper", "wait error:", ex);
                }
            }
        }
    }
}
