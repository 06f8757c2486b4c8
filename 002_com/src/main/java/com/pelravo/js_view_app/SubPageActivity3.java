/*
 * Hosts the third sub page with the shared sub page layout, delegating all page logic and every
 * lifecycle and key event to a SubPageCommon. Its debug port is 9329, and it names
 * SubPageActivity1 as the class for new tabs, which closes the cycle of sub pages. Back and Escape
 * are swallowed unless the helper takes them first. Destroying the activity ends the whole
 * process.
 */
package com.pelravo.js_view_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class SubPageActivity3 extends Activity {
    public String TAG = "SubPageActivity3";
    public SubPageCommon mSubPageCommon;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mSubPageCommon.dispatchKeyProcess(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jsv_activity_sub_page);

        // New tabs opened from here start SubPageActivity1, so the three pages open one another in
        // a loop: 1 to 2, 2 to 3 and 3 to 1.
        mSubPageCommon = new SubPageCommon(this, getIntent(), 9329, SubPageActivity1.class);
        mSubPageCommon.onCreate();
    }

    @Override
    public void onDestroy() {
        if (mSubPageCommon != null) {
            mSubPageCommon.onDestroy();
        }
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for both keys keeps Activity's default back behaviour from finishing this
        // page.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            return true;
        }
        return super.onKeyDown(keyCode , event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mSubPageCommon != null) {
            mSubPageCommon.onNewIntent(intent);
        }
    }

    @Override
    public void onPause() {
        if (mSubPageCommon != null) {
            mSubPageCommon.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSubPageCommon != null) {
            mSubPageCommon.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mSubPageCommon != null) {
            mSubPageCommon.onStart();
        }
    }

    @Override
    public void onStop() {
        if (mSubPageCommon != null) {
            mSubPageCommon.onStop();
        }
        super.onStop();
    }
}
