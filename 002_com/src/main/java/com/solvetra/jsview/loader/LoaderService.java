/*
 * Android service hosting the loader. onCreate creates the shared LoaderBinder, registers the
 * embedded SDK's getVersion and extractSdk methods with its engine under fixed names, and goes
 * foreground on API 26 and up. Binding lifecycle callbacks are forwarded to the binder's engine,
 * and onBind hands out the same binder to every client.
 */
package com.solvetra.jsview.loader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class LoaderService extends Service {
    private static final String TAG = "LoaderService";
    public EmbeddedSdkManager sdkManager = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()'ed");
        super.onCreate();

        // Must come before registerMethod below, which silently does nothing while the binder
        // instance is null.
        LoaderBinder.init(this);
        sdkManager = new EmbeddedSdkManager(this);

        try {
            // getMethod finds only public methods, so both EmbeddedSdkManager methods must stay
            // public and take no arguments. If getVersion is not found, the catch is reached and
            // extractSdk is not registered either.
            Method getVersionMethod = EmbeddedSdkManager.class.getMethod("getVersion");
            getVersionMethod.setAccessible(true);
            LoaderBinder.registerMethod("EmbeddedSdkGetVersion", sdkManager, getVersionMethod);

            Method extractSdkMethod = EmbeddedSdkManager.class.getMethod("extractSdk");
            extractSdkMethod.setAccessible(true);
            LoaderBinder.registerMethod("EmbeddedSdkExtract", sdkManager, extractSdkMethod);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Error:", e);
        }

        startAsForeground();
    }

    private void startAsForeground() {
        // BootCompleteReceiver uses startForegroundService on API 26 and up, which requires this
        // service to call startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.solvetra.jsview.loader", "JsViewService", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert mNotificationManager != null;
            mNotificationManager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this, "com.solvetra.jsview.loader")
                    .setContentTitle("H5\u5f15\u64ce\u670d\u52a1")
                    .setContentText("\u8fd0\u884c\u4e2d...")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.logo_notify_min)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_notify_large))
                    .build();
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()'ed");
        LoaderBinder.notifyDestroy();
        // The process exits after the engine is destroyed and super.onDestroy runs, so no static
        // state, such as the binder instance, survives into a recreated service.
        super.onDestroy();
        // Kill process directly
        System.exit(0);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind()'ed");
        LoaderBinder.notifyRebind();
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()'ed");
        LoaderBinder.notifyUnbind();
        super.onUnbind(intent);
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()'ed");
        LoaderBinder.notifyBind();
        return LoaderBinder.obtainBinder(this);
    }
}
