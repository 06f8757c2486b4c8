/*
 * Resolves static methods of an optional embedded SDK class by reflection from the app's class
 * loader, then calls them with the stored Context. A missing class or method leaves the method
 * fields null, so each invoke wrapper returns null or does nothing. Any exception thrown by a call
 * is logged instead of propagated.
 */
package com.solvetra.jsview.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public class EmbeddedSdkProxy {
    public Context context = null;
    public Method getVersionMethod = null;
    public Method extractSdkMethod = null;
    public Method getPathesMethod = null;

    public EmbeddedSdkProxy(Context ctx, Handler h) {
        context = ctx;

        try {
            // Lookups run in order, so if extractSdk or getPathes is missing, getVersionMethod has
            // already been set and is then cleared in the catch, which makes isAvailable false.
            Class<?> sdkCls = context.getClassLoader().loadClass("com.solvetra.jsview.CoreEmbedded.EmbeddedSdk");
            getVersionMethod = sdkCls.getDeclaredMethod("getVersion", Context.class);
            extractSdkMethod = sdkCls.getDeclaredMethod("extractSdk",
                    Context.class, String.class, String.class);
            getPathesMethod = sdkCls.getDeclaredMethod("getPathes", Context.class);
        } catch (ClassNotFoundException e) {
            Log.d("EmbeddedSdkProxy", "No contain EmbeddedSdk");
            getVersionMethod = null;
            extractSdkMethod = null;
        } catch (Exception e) {
            Log.e("EmbeddedSdkProxy", "load EmbeddedSdk error:", e);
            getVersionMethod = null;
            extractSdkMethod = null;
        }
    }

    public String invokeGetVersion() {
        if (getVersionMethod != null) {
            try {
                // A null receiver is passed, so the target must be static; the result is cast to
                // String.
                return (String) getVersionMethod.invoke(null, context);
            } catch (Exception e) {
                Log.e("EmbeddedSdkProxy", "Error:", e);
            }
        }
        return null;
    }

    public void invokeExtractSdk(String srcPath, String destPath) {
        if (extractSdkMethod != null) {
            try {
                extractSdkMethod.invoke(null, context, srcPath, destPath);
            } catch (Exception e) {
                Log.e("EmbeddedSdkProxy", "Error:", e);
            }
        }
    }

    public Bundle invokeGetPathes() {
        if (getPathesMethod != null) {
            try {
                return (Bundle) getPathesMethod.invoke(null, context);
            } catch (Exception e) {
                Log.e("EmbeddedSdkProxy", "Error:", e);
            }
        }
        return null;
    }

    /**
     * Only getVersionMethod is checked; the other method fields are not.
     */
    public boolean isAvailable() {
        return getVersionMethod != null;
    }
}
