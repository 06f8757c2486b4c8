/*
 * Minimal bound service that logs its lifecycle and hands clients a bare Binder exposing no calls,
 * so binding to it only keeps the service running. On destroy it kills its own process.
 */
package com.pelravo.js_view_app.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

public class DataService extends Service {
    public static final String TAG = "DataService";
    public Binder binder;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new Binder();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Killing the process ends every component hosted in it, not only this service.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
