/*
 * Tracks the lifecycle state of one activity by registering application-wide lifecycle callbacks
 * that act only when the reported activity is the one given to the constructor. The callbacks
 * write mActivityStatus, and isForeground reads it. The registration lasts until that activity is
 * destroyed, when the callback object removes itself.
 */
package cn.seldanix.process_utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class ActivityStatusObserver {

    public final String TAG = "ActivityStatusObserver";
    public static final int ACTIVITY_CREATED = 100;
    public static final int ACTIVITY_RESUMED = 101;
    public static final int ACTIVITY_PAUSED = 102;
    public static final int ACTIVITY_STOPPED = 103;

    public final Activity mActivity;
    /**
     * Starts as CREATED because the observer is built for an activity that already exists, so its
     * own created event is not expected to arrive.
     */
    public int mActivityStatus = ACTIVITY_CREATED;

    public ActivityStatusObserver(Context context) {
        // The context must be an Activity; any other Context fails this cast with a
        // ClassCastException before anything is registered.
        mActivity = (Activity) context;
        initObserver();
    }

    private void initObserver() {
        Log.d(TAG, "initialize");
        // The callbacks are registered for the whole application and unregistered once the target
        // activity is destroyed.
        mActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity a) {
                if (a == mActivity) {
                    mActivityStatus = ACTIVITY_PAUSED;
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle bundle) {
                if (a == mActivity) {
                    mActivityStatus = ACTIVITY_CREATED;
                    // The status is still reset to CREATED, but the event is logged as an error
                    // because the observer expects to be constructed after its target activity.
                    Log.e(TAG, "ActivityStatusObserver(): shall not get target acitivity create event");
                }
            }

            @Override
            public void onActivityDestroyed(Activity arg0) {
                if (arg0 == mActivity) {
                    mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == mActivity) {
                    mActivityStatus = ACTIVITY_RESUMED;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity arg0,
                    Bundle arg1) {}

            @Override
            public void onActivityStarted(Activity arg0) {}

            @Override
            public void onActivityStopped(Activity a) {
                if (a == mActivity) {
                    mActivityStatus = ACTIVITY_STOPPED;
                }
            }
        });
    }

    /**
     * True only between a resumed event and the next paused event; started and save-instance-state
     * events leave the status unchanged.
     */
    public boolean isForeground() {
        return mActivityStatus == ACTIVITY_RESUMED;
    }
}
