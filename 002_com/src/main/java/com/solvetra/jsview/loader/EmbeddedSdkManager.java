/*
 * Exposes the embedded SDK's version and extraction through an EmbeddedSdkProxy, returning null
 * from both when the proxy could not resolve the SDK's getVersion method.
 */
package com.solvetra.jsview.loader;

import android.content.Context;
import android.os.Bundle;

public class EmbeddedSdkManager {
    public EmbeddedSdkProxy proxy = null;

    public EmbeddedSdkManager(Context ctx) {
        proxy = new EmbeddedSdkProxy(ctx, null);
    }

    public String getVersion() {
        if (proxy.isAvailable()) {
            return proxy.invokeGetVersion();
        }
        return null;
    }

    public Bundle extractSdk() {
        if (proxy.isAvailable()) {
            proxy.invokeExtractSdk("ServerCacheJsvCore", "ServerCacheV8");
            return proxy.invokeGetPathes();
        }
        return null;
    }
}
