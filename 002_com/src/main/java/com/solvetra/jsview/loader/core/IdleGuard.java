/*
 * Tracks in-flight work as named lockers and declares the process idle once no locker has been
 * held for idleDelayMs, which is 10 s. Creating a locker cancels the pending idle check. Releasing
 * the last locker re-arms the check and wakes threads blocked in waitForIdle. When the check fires
 * on the main thread, callbacks queued through whenIdle run, and later ones are posted directly.
 */
package com.solvetra.jsview.loader.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public class IdleGuard {

  public static IdleGuard instance;
  public Handler handler;
  public ArrayList<IdleLocker> lockers;
  public Runnable idleCheck;
  public int idleDelayMs;
  /**
   * Guards lockers and is also the monitor that waitForIdle waits on and release notifies.
   */
  public final Object lock;
  public static int idCounter = 1;
  public boolean idle;
  public final ArrayList<Runnable> idleCallbacks;

  public IdleGuard() {
    idleDelayMs = 10000;
    lock = new Object();
    lockers = new ArrayList<>();
    idleCallbacks = new ArrayList<>();
    idle = false;
    // The check is armed at construction, so if no calls arrive the process becomes idle 10 s
    // after init.
    idleCheck = () -> onIdle();
    handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(idleCheck, idleDelayMs);
  }

  private static int nextId() {
    return idCounter++;
  }

  public static void init() {
    if (instance == null) {
      instance = new IdleGuard();
    } else {
      Log.d("IdleGuard", "Warning: Already inited");
    }
  }

  public static IdleGuard getInstance() {
    if (instance == null) {
      Log.e("IdleGuard", "Error: NOT inited");
    }
    return instance;
  }

  /**
   * Runs on the main thread; idle is never cleared in this class, so later whenIdle callbacks are
   * posted straight away even while lockers are held.
   */
  private void onIdle() {
    synchronized (idleCallbacks) {
      idle = true;
      for (Runnable r : idleCallbacks) {
        r.run();
      }
    }
  }

  public void whenIdle(Runnable r) {
    synchronized (idleCallbacks) {
      if (idle) {
        handler.post(r);
      } else {
        idleCallbacks.add(r);
      }
    }
  }

  public IdleLocker createLocker(String name) {
    IdleLocker locker = new IdleLocker(name);
    synchronized (lock) {
      Log.d("IdleGuard", "Locker created:" + locker.name);
      lockers.add(locker);
      handler.removeCallbacks(idleCheck);
    }
    return locker;
  }

  /**
   * Returns at once if no locker is held; otherwise waits until a release empties the list.
   */
  public void waitForIdle() {
    synchronized (lock) {
      if (!lockers.isEmpty()) {
        try {
          lock.wait();
        } catch (InterruptedException e) {
          Log.e("IdleGuard", "Error: waitForIdle,", e);
        }
      }
    }
  }

  public class IdleLocker {

    public String name;

    public IdleLocker(String name) {
      // The counter suffix makes names unique; for example, the third locker created is
      // "AsyncApi_3" if an async call created it.
      this.name = name + "_" + IdleGuard.nextId();
    }

    public void release() {
      synchronized (lock) {
        Log.d("IdleGuard", "Locker done:" + this.name);
        lockers.remove(this);
        if (lockers.isEmpty()) {
          handler.postDelayed(idleCheck, idleDelayMs);
          lock.notifyAll();
        }
      }
    }
  }
}
