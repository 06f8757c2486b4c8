/*
 * Rate-limits named tasks: each key has a minimum gap between successful runs and a retry cap
 * within a window of that same length, with its state kept in SharedPreferences. Callers register
 * keys with init, ask ifOutGap whether a run may start now, then report through recordTime on
 * success or increaseRetryTimes on failure, and may store a result string with updateLastResult.
 * The maps are read and updated under sLock, with resetGap relying on its caller for that.
 * ifOutGap refuses while offline, and if world time is still zero after waiting it uses a one-off
 * random draw instead.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * 网络时间为0(未同步)时:
 *    1.由[1,9]中获取的随机数是否为5来决定是否通过. </br> 1.1.随机结果仅会获取一次 </br>
 * 时间得到同步之前会在这里等待(非主线程)。
 */
public class TimeGapControlBase {
    public final static String SURFIX_LAST_RESULT = "_lastResult";
    public final static String SURFIX_LATEST_FINISH = "_onFinish";
    public final static String SURFIX_FIRST_RETRY_TIME = "_onRetry";
    public final static String SURFIX_RETRY_TIMES = "_retry";


    public static String TAG = "TimeGapControlBase";
    public static Object sLock = new Object();

    /**
     * One preferences holder per group name, shared by every key that group registers.
     */
    public static HashMap<String/*GROUP*/, SharedPrefsGroup> sGapGroupList = new HashMap<String, SharedPrefsGroup>();
    /**
     * Keys are global across groups: when two groups register the same key, only the first
     * registration is kept.
     */
    public static HashMap<String/*WHOLE_KEY*/, GapStatus> sWholeGapItemList = new HashMap<String, GapStatus>();
    /**
     * 0 means not drawn yet; once drawn, the value stays fixed for the life of the process.
     */
    public static int sRandomResult = 0;
    public static class SharedPrefsGroup {
        public SharedPreferences prefs = null;
    }

    public static class GapStatus {

        public final long gap_;
        /**
         * Number of retries allowed within one gap-length window that starts at the first retry.
         */
        public final long max_retry_;

        /**
         * In-memory copies of the persisted values, loaded by init and written back by the update
         * methods.
         */
        public long latest_finished_time_ = 0;
        public long first_retry_time_ = 0;
        public long current_retry_times_ = 0;
        public String last_value_ = "";


        /**
         * Preferences of the group the key was registered in; set only when init registers the
         * key, and used by every write.
         */
        public SharedPreferences owner_group_sp_ = null;

        public GapStatus(long gap, long max_retry) {

            gap_ = gap;
            max_retry_ = max_retry;
        }
    }

    public static String getLastResult(String key) {
        synchronized (sLock) {
            GapStatus status = sWholeGapItemList.get(key);
            if(status != null) {
                return status.last_value_;
            }

            return "";
        }
    }

    public static boolean ifOutGap(String key) {
        // Checked before any waiting so an offline call returns at once.
        if (!NetConnectionHelper.isConnected()) {
            Log.d(TAG, "Net is not connected");
            return false;
        }

        waitForTimeReady();

        if (TimeOfWorld.getTimeMs() == 0) {
            return letPassByRandom();
        }

        synchronized (sLock) {
            // Unknown keys are let through rather than blocked.
            if (!sWholeGapItemList.containsKey(key)) {
                Log.e(TAG, "Error(ifOutGap): not found key=" + key);
                return true;
            }

            // The gap arithmetic uses the device clock, and it is only reached once TimeOfWorld
            // reports a nonzero time.
            long curTime = new Date().getTime();
            GapStatus status = sWholeGapItemList.get(key);
            if (status == null) {
                throw new RuntimeException("No contain key=" + key);

            }

            // Example with gap 10 min and max_retry 1: finished 12 min ago with no retries passes;
            // with one retry started 4 min ago it is refused because 1 < 1 fails; once that retry
            // is 11 min old it passes again. A finish 5 min ago is refused whatever the retries.
            if (curTime - status.latest_finished_time_ > status.gap_) {

                if (status.current_retry_times_ == 0) {
                    return true;
                } else {
                    if (curTime - status.first_retry_time_ > status.gap_) {
                        return true;
                    } else {
                        if (status.current_retry_times_ < status.max_retry_) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            } else {
                return false;
            }
        }
    }

    public static void recordTime(String key) {
        synchronized (sLock) {
            if (!sWholeGapItemList.containsKey(key)) {
                Log.e(TAG, "Error(recordTime): not found key=" + key);
                return;
            }

            long curTime = new Date().getTime();
            GapStatus status = sWholeGapItemList.get(key);
            // first_retry_time_ is left as it is; the zero count makes the next increaseRetryTimes
            // start a new window.
            status.latest_finished_time_ = curTime;
            status.current_retry_times_ = 0;

            // Memory is updated before the asynchronous apply, so readers under sLock see the new
            // values at once.
            SharedPreferences.Editor editor = status.owner_group_sp_.edit();
            editor.putLong(key + SURFIX_LATEST_FINISH, curTime)
                  .putLong(key + SURFIX_RETRY_TIMES, 0)
                  .apply();
        }

        return;
    }

    public static void updateLastResult(String key, String value) {

        synchronized (sLock) {
            if (!sWholeGapItemList.containsKey(key)) {
                Log.e(TAG, "Error(updateLastResult): not found key=" + key);
                return;
            }

            GapStatus status = sWholeGapItemList.get(key);

            status.last_value_ = value;

            SharedPreferences.Editor editor = status.owner_group_sp_.edit();
            editor.putString(key + SURFIX_LAST_RESULT, value)
                  .apply();
        }
    }

    public static void increaseRetryTimes(String key) {
        synchronized (sLock) {
            if (!sWholeGapItemList.containsKey(key)) {
                Log.e(TAG, "Error(increaseRetryTimes): not found key=" + key);
                return;
            }

            long curTime = new Date().getTime();
            GapStatus status = sWholeGapItemList.get(key);
            SharedPreferences.Editor editor = status.owner_group_sp_.edit();
            if (status.current_retry_times_ == 0) {
                //First retry
                status.first_retry_time_ = curTime;
                editor.putLong(key + SURFIX_FIRST_RETRY_TIME, status.first_retry_time_);
            } else {
                // A window older than the gap is restarted, so the count below begins again at 1.
                // Example with gap 3 min: a retry at minute 0 makes the count 1, and one at minute
                // 4 restarts the window so the count is 1 again.
                if (curTime - status.first_retry_time_ > status.gap_) {

                    status.first_retry_time_ = curTime;
                    status.current_retry_times_ = 0;
                    editor.putLong(key + SURFIX_FIRST_RETRY_TIME, status.first_retry_time_);
                }
            }

            status.current_retry_times_++;
            editor.putLong(key + SURFIX_RETRY_TIMES, status.current_retry_times_)
                    .apply();
        }
    }


    //Note: retry status always be reset.
    public static void resetAllGapControl() {
        synchronized (sLock) {
            try {
                for(String key : sWholeGapItemList.keySet()) {
                    resetGap(key);
                }
            } catch (Exception e) {
                Log.e(TAG, "FATAL:resetAllGapControl failed.", e);
            }
        }
    }

    public static void resetGap(String key) {
        // Takes no lock of its own; resetAllGapControl calls it while holding sLock.
        if (!sWholeGapItemList.containsKey(key)) {
            Log.e(TAG, "Error(recordTime): not found key=" + key);
            return;
        }

        // A finish time of 0 lets the gap test in ifOutGap pass on the next call.
        long curTime = 0;
        GapStatus status = sWholeGapItemList.get(key);
        status.latest_finished_time_ = curTime;
        status.current_retry_times_ = 0;

        SharedPreferences.Editor editor = status.owner_group_sp_.edit();
        editor.putLong(key + SURFIX_LATEST_FINISH, curTime)
                .putLong(key + SURFIX_RETRY_TIMES, 0)
                .apply();
    }

    public static void waitForTimeReady() {
        // On the main thread it returns without waiting, so ifOutGap may then see a zero time and
        // fall to the random rule.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Log.e(TAG, "Error: Can not call in main thread");
            return;
        }

        // The wait itself, bounded by the 30000 argument, is done in TimeOfWorld.
        TimeOfWorld.waitForTimeReady(30000);
    }

    public static boolean letPassByRandom()  {

        //Nobody modify this random result
        boolean letPlayStartPassByRandom = false;
        if (sRandomResult == 0) {
            Random rd = new Random();

            // nextInt(9) gives 0 to 8, so the draw is 1 to 9 and passes only on 5; zero stays free
            // as the not-drawn marker.
            sRandomResult = rd.nextInt(9) + 1;
            Log.d(TAG, "Random = " + sRandomResult);
        }

        if (sRandomResult == 5) {

            letPlayStartPassByRandom = true;
        }

        return letPlayStartPassByRandom;
    }

    public static void init(Context ctx, String groupKey, HashMap<String, GapStatus> listItems) {

        synchronized (sLock) {

            // The time source is initialised here so that ifOutGap can wait on it later.
            TimeOfWorld.init(ctx);
            SharedPrefsGroup group = null;
            if (sGapGroupList.containsKey(groupKey)) {
                group = sGapGroupList.get(groupKey);
            } else {
                group = new SharedPrefsGroup();
                sGapGroupList.put(groupKey, group);
                // The group's preferences file is the group key plus a fixed suffix, private to
                // the app.
                group.prefs = ctx.getSharedPreferences(groupKey + "_GapControl_v3", Context.MODE_PRIVATE);

            }

            Iterator<String> it = listItems.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                GapStatus status = listItems.get(key);
                // Missing entries read as 0 or empty, so a key seen for the first time has no gap
                // in force and no retries.
                status.latest_finished_time_ = group.prefs.getLong(key + SURFIX_LATEST_FINISH, 0);
                status.current_retry_times_ = group.prefs.getLong(key + SURFIX_RETRY_TIMES, 0);
                status.first_retry_time_ = group.prefs.getLong(key + SURFIX_FIRST_RETRY_TIME, 0);
                status.last_value_ = group.prefs.getString(key + SURFIX_LAST_RESULT, "");

                // The fields above are loaded even for a duplicate, but only the first registered
                // object stays in the map.
                if (!sWholeGapItemList.containsKey(key)) {

                    status.owner_group_sp_ = group.prefs;
                    sWholeGapItemList.put(key, status);
                } else {
                    Log.e(TAG, "Error: Duplicate item! will remain origin set");
                }
            }
        }
    }
}
