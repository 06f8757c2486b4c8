/*
 * Base activity that hands its key events and lifecycle calls to a MainPageProxy it builds in
 * onCreate. Subclasses set up that proxy in onMainPageProxyCreate, which always runs before the
 * proxy's own onCreate. Destroying the activity ends the whole process.
 */
package com.pelravo.js_view_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public abstract class SubPageActivity extends Activity {

    public MainPageProxy mMainPageProxy = null;

    /**
     * The proxy sees each key event first; if it returns true the event is consumed, otherwise
     * normal activity dispatch runs.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {

        if ((mMainPageProxy != null) && mMainPageProxy.dispatchKeyEvent(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainPageProxy = new MainPageProxy(this);
        // The subclass hook must come between construction and the proxy's onCreate so its setup
        // is in place when the proxy starts.
        onMainPageProxyCreate(mMainPageProxy);
        mMainPageProxy.onCreate(savedInstanceState);
    }

    public abstract void onMainPageProxyCreate(MainPageProxy mainPageProxy);

    @Override
    public void onDestroy()
    {
        if(mMainPageProxy != null) {
            mMainPageProxy.onDestroy();
        }
        super.onDestroy();
        // Killing our own pid after super.onDestroy ends every component running in this process,
        // not just this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }  

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(mMainPageProxy != null) {
            mMainPageProxy.onNewIntent(intent);
        }
    }

    @Override
    public void onPause() {
        // Pause and stop reach the proxy before super, while start and resume reach it after
        // super, so the proxy works inside the activity's active span.
        if(mMainPageProxy != null) {
            mMainPageProxy.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mMainPageProxy != null) {
            mMainPageProxy.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mMainPageProxy != null) {
            mMainPageProxy.onStart();
        }
    }

    @Override
    public void onStop() {
        if(mMainPageProxy != null) {
            mMainPageProxy.onStop();
        }
        super.onStop();
    }
}
