/*
 * Supplies a wall-clock time in milliseconds, using the device clock when it reads past a fixed
 * threshold and otherwise a backup clock built from a world time plus the elapsedRealtime that has
 * passed since that time was captured. The backup base is restored from SharedPreferences when it
 * was saved recently enough, or filled by a background thread that getBackupWorldTime starts at
 * most once per process. That thread first polls the device clock and then falls back to the Date
 * header of an HTTP response. The base pair and the status flags are shared statics, guarded by
 * sTimeBaseSyncLocker, and waitForTimeReady blocks on that lock until the thread calls notifyAll.
 * The context comes from init, so without it nothing is read from or saved to SharedPreferences.
 */
package com.solvetra.jsview.common_tools;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 获取网络时间的类<br/>
 * 获取网络时间在异步线程中执行，执行完成后，后续调用getTimeMs将会得到网络时间以及其缓存。<br/>
 * ！！！！注意！！！！由于网络时间可能随时被更新，长期记录过的网络时间并不会随着后续的更新而同步调整<br/>
 */
public class TimeOfWorld {
    public static final String TAG = "TimeOfWorld";
    public static final String SP_NAME = "TimeOfWorld";
    public static final String SP_KEY_BASE_WORLD_TIME = "baseWorldTime";
    public static final String SP_KEY_BASE_SYSTEM_ELAPSED = "baseSystemElapsed";
    /**
     * Limits how old a saved base may be when it is restored, and sets the delay before the second
     * background attempt.
     */
    public static final long WORLD_TIME_REGAIN_INTERVAL = TimeUnit.MINUTES.toMillis(10);
    /**
     * When true, getSystemTimeIfValid returns 0, so every read goes through the backup world time
     * path.
     */
    public static boolean DEBUG_force_system_invalid = false;

    /**
     * Backup clock base, paired with sTimeBaseOfSystemElapsed; a value of 0 means no base is known
     * yet.
     */
    public static long sTimeBaseOfWorld = 0;
    public static long sTimeBaseOfSystemElapsed = 0;
    public static final Object sTimeBaseSyncLocker = new Object();
    public static Thread sThreadOfGetTimeFromNet;
    /**
     * Set when the background thread starts and never reset, so the network request is made at
     * most once per process.
     */
    public static boolean sTimeRequestHasSend = false;
    /**
     * Set after any completed attempt, even a failed one, so that waitForTimeReady does not wait
     * for a result that has already arrived.
     */
    public static boolean sTimeResponseGot = false;
    public static Context sContext = null;

    /**
     * Activity and Service are replaced by their Application, and any other context is stored as
     * given.
     */
    public static void init(Context context) {
        if (context instanceof Activity) {
            context = ((Activity) context).getApplication();
        } else if (context instanceof Service) {
            context = ((Service) context).getApplication();
        }
        sContext = context;
    }

    /**
     * 获取时间，失败返回null
     */
    public static Date getDate() {
        // A return of 0 from getTimeMs means that neither clock is usable.
        long timeMs = getTimeMs();
        if (timeMs == 0) {
            return null;
        }
        return new Date(timeMs);
    }

    public static long getTimeMs() {
        // Device clock first and the backup clock second; the result is 0 only when both are
        // unavailable.
        long systemTime = getSystemTimeIfValid();
        if (systemTime == 0) {
            systemTime = getBackupWorldTime();
        }
        return systemTime;
    }

    public static long getSystemTimeIfValid() {
        if (DEBUG_force_system_invalid) {
            return 0;
        }
        long systemTime = System.currentTimeMillis();
        // Readings at or below this fixed threshold are treated as an unset device clock.
        if (systemTime > 1548950400000L) { //2019年2月1日 0点0分（+8时区）
            return systemTime;
        }
        return 0;
    }

    public static long getBackupWorldTime() {
        synchronized (sTimeBaseSyncLocker) {
            if (sTimeBaseOfWorld == 0) { //尚无可用时间时，尝试本地持久化的时间
                //获取SP记录的时间，如果大于一定时间，则可以认为是上次已经持久化过的新鲜时间
                if (sContext != null) {
                    SharedPreferences sp = sContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                    long worldTime = sp.getLong(SP_KEY_BASE_WORLD_TIME, 0);
                    long sysElapsed = sp.getLong(SP_KEY_BASE_SYSTEM_ELAPSED, 0);
                    Log.d(TAG, "Time from sp:" + worldTime + "(" + sysElapsed + ")");
                    if (worldTime != 0 && sysElapsed != 0) {
                        long sysElapsedNow = SystemClock.elapsedRealtime();
                        // A saved pair is restored only if the device has been up more than three
                        // minutes and the current elapsed time is after the saved one but within
                        // the regain interval. For example, saved 100000 and now 400000 passes,
                        // because 400000 is below 100000 + 600000.
                        if ((sysElapsedNow > TimeUnit.MINUTES.toMillis(3)) && (sysElapsedNow > sysElapsed && sysElapsedNow < sysElapsed + WORLD_TIME_REGAIN_INTERVAL)) {
                            sTimeBaseOfWorld = worldTime;
                            sTimeBaseOfSystemElapsed = sysElapsed;
                        }
                    }
                }

                //为了获取长期准的时间，在必要时请求网络时间，保证不完全依赖系统时间
                if (sTimeBaseOfWorld == 0 && sThreadOfGetTimeFromNet == null && !sTimeRequestHasSend) {
                    //若首次未获取成功，10分钟后会重新尝试从网络获取时间
                    Thread update = new Thread(() -> {
                        // The first attempt polls the device clock before it tries the network.
                        boolean timeGotFromNet = updateWithTimeFromNet(true);
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        // After the interval, and only if the first attempt returned false, a
                        // network-only attempt runs on a new thread; the main looper just provides
                        // the delay.
                        mainHandler.postDelayed(() -> {
                            new Thread(() -> {
                                if (!timeGotFromNet) {
                                    updateWithTimeFromNet(false);
                                }
                            }).start();
                        }, WORLD_TIME_REGAIN_INTERVAL);
                    });
                    update.start();
                    // This is set while the lock is held, so concurrent callers cannot start a
                    // second thread.
                    sTimeRequestHasSend = true;
                }
            }

            if (sTimeBaseOfWorld == 0) { //尚未获取到时间
                return 0;
            }
            long sysElapsedNow = SystemClock.elapsedRealtime();
            // The base is advanced by the elapsed time since capture; for example, base 1000000
            // taken at elapsed 50000 and read at 80000 gives 1030000.
            return sTimeBaseOfWorld + (sysElapsedNow - sTimeBaseOfSystemElapsed);
        }
    }

    /**
     * 在独立线程中调用
     */
    public static boolean updateWithTimeFromNet(boolean onlyTryActiveTime) {
        // Makes up to ten checks, one second apart; a valid device clock becomes the base, waiters
        // are woken and the method returns true without any network use.
        if (onlyTryActiveTime) {
            final int retryCount = 10;
            final int waitBetweenRetry = 1000;
            for (int i = retryCount; i > 0; --i) {
                long systemTime = getSystemTimeIfValid();
                if (systemTime != 0) {
                    sTimeBaseOfWorld = systemTime;
                    sTimeBaseOfSystemElapsed = SystemClock.elapsedRealtime();
                    sTimeResponseGot = true;
                    synchronized (sTimeBaseSyncLocker) {
                        sTimeBaseSyncLocker.notifyAll();
                    }
                    return true;
                }
                SystemClock.sleep(waitBetweenRetry);
            }
        }
        // This call runs outside the lock because it can take many seconds, through the 5 s
        // timeouts and the 15 s retry pause.
        long netTime = getWorldTimeFromNet();
        Log.d(TAG, "time_from_net=" + netTime + " time now=" + System.currentTimeMillis());
        synchronized (sTimeBaseSyncLocker) {
            if (sContext == null) {
                Log.e(TAG, "Error: context is null");
            }
            // On success the base is replaced and persisted with commit, so a later process can
            // restore it through getBackupWorldTime.
            if (netTime > 0) {
                sTimeBaseOfWorld = netTime;
                sTimeBaseOfSystemElapsed = SystemClock.elapsedRealtime();
                Log.d(TAG, "Save time to sp:" + sTimeBaseOfWorld + "(" + sTimeBaseOfSystemElapsed + ")");
                if (sContext != null) {
                    SharedPreferences sp = sContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                    sp.edit().putLong(SP_KEY_BASE_WORLD_TIME, sTimeBaseOfWorld).putLong(SP_KEY_BASE_SYSTEM_ELAPSED, sTimeBaseOfSystemElapsed).commit();
                }
            } else { //获取网络时间失败，清除缓存的时间
                Log.d(TAG, "Clear time in sp, for getting net time failed");
                if (sContext != null) {
                    SharedPreferences sp = sContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                    sp.edit().putLong(SP_KEY_BASE_WORLD_TIME, 0).putLong(SP_KEY_BASE_SYSTEM_ELAPSED, 0).commit();
                }
            }
            // Waiters are released whether the request succeeded or failed.
            sTimeResponseGot = true;
            sTimeBaseSyncLocker.notifyAll();
        }

        // The network path returns false even when netTime was stored.
        return false;
    }

    /**
     * 请求网络时间，仅在独立线程使用。<br/>
     * 1. 获取成功返回网络时间<br/>
     * 2. 无网络或获取失败返回0<br/>
     */
    public static long getWorldTimeFromNet() {
        if (!NetConnectionHelper.isConnected()) {
            return 0;
        }
        long netTime = 0;
        // Makes at most two attempts. Only an exception leads to a retry after a 15 s pause; any
        // response, including a non-200/206 status or a rejected date, ends the loop.
        for (int retryCount = 2; retryCount > 0; --retryCount) {
            try {
                URL url = new URL("http://www.163.com/favicon.ico");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // A HEAD request returns only the headers, and the Date header is all that is
                // read.
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                if (connection.getResponseCode() == 200 || connection.getResponseCode() == 206) {
                    long netTimeGot = convertTimeFormat(connection.getHeaderField("Date"));
                    DebugLog debugLog = new DebugLog("NetTime", true, sContext);
                    debugLog.put("time", "" + netTimeGot);
                    debugLog.emit();
                    // Parse failures yield 0 and fail this check, so netTime stays 0.
                    if (netTimeGot >= 1548950400000L) { //2019年2月1日 0点0分（+8时区）
                        netTime = netTimeGot;
                    }
                }
                break;
            } catch (Exception e) {
                Log.e(TAG, "get net time failed.", e);
                DebugLog debugLog = new DebugLog("NetTimeErr", true, sContext);
                debugLog.putNeedEncode("time", e.getMessage());
                debugLog.emit();
                SystemClock.sleep(15000);
            }
        }
        return netTime;
    }

    /**
     * Parses the asctime layout with the US locale and returns 0 if parsing fails.
     */
    public static long parseAsctimeDate(String timeStr) {
        long timeMs = 0;
        SimpleDateFormat asctimeParser = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
        try {
            Date date = asctimeParser.parse(timeStr);
            timeMs = date.getTime();
        } catch (ParseException e) {
            DebugLog debugLog = new DebugLog("NetTimePErr", true, sContext);
            debugLog.putNeedEncode("time", timeStr);
            debugLog.emit();
            Log.e(TAG, "Parse error.", e);
        }
        return timeMs;
    }

    public static long convertTimeFormat(String timeStr) {
        long timeMs = 0;
        // Tries the RFC 1123 layout first, because it is the usual HTTP Date form, and falls back
        // to asctime; when both fail the result is 0.
        SimpleDateFormat rfc1123Parser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        try {
            Date date = rfc1123Parser.parse(timeStr);
            timeMs = date.getTime();
        } catch (ParseException e) {
            //格式不符时，更换另一种格式再尝试
            timeMs = parseAsctimeDate(timeStr);
        }
        return timeMs;
    }

    /**
     * 等待时间就绪，最长等待maxWaitTimeMs毫秒。<br/>
     * 网络请求超时时间最大5秒，失败后15秒重试，耗时不可控，因此不无限阻塞调用线程
     */
    public static void waitForTimeReady(long maxWaitTimeMs) {
        // getTimeMs runs under the lock and may start the background thread. Calling wait releases
        // the lock so that the thread's notifyAll can wake this caller. The call returns on
        // notify, on timeout or on a spurious wake-up, and a maxWaitTimeMs of 0 waits without
        // limit, as Object.wait defines.
        synchronized (sTimeBaseSyncLocker) {
            if (getTimeMs() == 0 && !sTimeResponseGot) {
                try {
                    sTimeBaseSyncLocker.wait(maxWaitTimeMs);
                } catch (InterruptedException e) {
                    Log.e(TAG, "wait error:", e);
                }
            }
        }
    }
}
