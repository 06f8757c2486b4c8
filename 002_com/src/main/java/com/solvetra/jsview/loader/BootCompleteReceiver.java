/*
 * On boot, starts the loader service of whichever installed package handles the service action.
 * findLoaderPackage asks the PackageManager for services handling that action and picks one
 * package, and createServiceIntent aims the intent at it. onReceive then starts that service as a
 * foreground service on API 26 and up, or as a plain service below.
 */
package com.solvetra.jsview.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "BootCompleteReceiver";

    private static final String ACTION_QCODE_POST_SYS_BOOT = "qcode.service.enable_jsview";

    private Intent createServiceIntent(Context ctx) {
        String pkgName = findLoaderPackage(ctx);
        Intent intent = new Intent(ACTION_QCODE_POST_SYS_BOOT);
        intent.setPackage(pkgName);
        return intent;
    }

    public static String findLoaderPackage(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // Flags 0 adds no extra match filtering; an empty list leaves target null, so null is
        // returned.
        List<ResolveInfo> res = pm.queryIntentServices(new Intent(ACTION_QCODE_POST_SYS_BOOT), 0);

        ServiceInfo target = null;
        // A single match is taken whatever its package. With several, the loader package wins over
        // the caller's own package in either order, e.g. [own, loader] and [loader, own] both pick
        // loader.
        if (res.size() == 1) {
            target = res.get(0).serviceInfo;
        } else {
            for (ResolveInfo resInfo : res) {
                if (resInfo.serviceInfo.packageName.equals("com.solvetra.jsview.loader")) {
                    target = resInfo.serviceInfo;
                } else if (target == null &&
                        resInfo.serviceInfo.packageName.equals(ctx.getPackageName())) {
                    target = resInfo.serviceInfo;
                }
            }
        }

        if (target == null) {
            Log.e(TAG, "", new RuntimeException("No found jsview engine"));
            return null;
        }

        Log.d(TAG, "Loader serivce package name:" + target.packageName);
        return target.packageName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "receive boot completed.");
        Intent intentService = createServiceIntent(context);
        if (Build.VERSION.SDK_INT < 26) {
            context.startService(intentService);
        } else {
            context.startForegroundService(intentService);
        }
    }
}
