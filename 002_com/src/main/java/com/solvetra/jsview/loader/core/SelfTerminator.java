/*
 * Stops the loader service and kills its process once it has been unbound for 60 s and IdleGuard
 * reports idle. Binding pauses the countdown and unbinding restarts it. When the timeout fires,
 * the work is deferred to IdleGuard.whenIdle. The paused flag is checked again at that point, so a
 * client that bound in the meantime keeps the process alive.
 */
package com.solvetra.jsview.loader.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SelfTerminator {

  private static final String TAG = "SST";
  public static SelfTerminator instance;

  public Handler handler;
  /**
   * Starts false, and the timer is not armed at construction, so the first countdown begins only
   * after a pause followed by a resume.
   */
  public boolean paused;
  public Context context;
  public int idleTimeoutMs;

  public Runnable terminate;

  public SelfTerminator(Context context) {
    this.idleTimeoutMs = 60 * 1000;
    this.paused = false;
    this.context = context;
    // Handler without a looper argument binds to the current thread's looper, hence the
    // main-thread check in init.
    this.handler = new Handler();
    this.terminate = () -> onTimeout();
  }

  public static void init(Context context) {
    if (instance != null) {
      return;
    }
    if (Looper.getMainLooper() != Looper.myLooper()) {
      Log.e(TAG, "ERROR: should int in main thread");
    }
    instance = new SelfTerminator(context);
  }

  public static SelfTerminator getInstance() {
    if (instance == null) {
      Log.e(TAG, "Need init()");
    }
    return instance;
  }

  public void resumeTimer() {
    // Guarded by paused so that repeated unbinds do not stack several pending timeouts.
    if (paused) {
      Log.d(TAG, "Resume terminator");
      paused = false;
      handler.postDelayed(terminate, idleTimeoutMs);
    }
  }

  public void pauseTimer() {
    if (!paused) {
      Log.d(TAG, "Pause terminator");
      paused = true;
      handler.removeCallbacks(terminate);
    }
  }

  private void onTimeout() {
    IdleGuard.getInstance().whenIdle(() -> terminateWhenIdle());
  }

  private void terminateWhenIdle() {
    // A bind between the timeout and the idle callback cancels termination here.
    if (paused) {
      return;
    }
    killProcess();
  }

  private void killProcess() {
    Log.d(TAG, "Stopping self...");
    Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.solvetra.jsview.loader",
        "com.solvetra.jsview.loader.LoaderService"));
    // Stops the service by its explicit component name, then kills this process's own pid.
    context.stopService(intent);
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
