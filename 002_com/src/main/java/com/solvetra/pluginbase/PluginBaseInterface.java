package com.solvetra.pluginbase;

import android.os.Bundle;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

/**
 * What a loaded plugin may call on the page that hosts it. PluginBridge hands the host's
 * implementation to the plugin, and each declared method by its name, so no name may be
 * overloaded here.
 */
public interface PluginBaseInterface {

    void addJsvBridge(String name, Object object);

    boolean checkSignKey(String key);

    void emitEvent(String eventName, String param);

    void evaluateJsFunction(String callback, String param);

    String getEnvironment();

    String getEthMac();

    Object getExternalObject(String key);

    String getMarketCode();

    /**
     * A default body lets a host leave this out; it then answers null, as isDebugMode answers
     * false.
     */
    default Bundle getMiniAppConfig() {
        return null;
    }

    String getReferrer();

    FrameLayout getRootView(boolean isBackground);

    String getUUID();

    String getWifiMac();

    default boolean isDebugMode() {
        return false;
    }

    boolean isUseTexture();

    /**
     * Each register call is keyed by trackId, and the matching unregister call takes the same
     * trackId.
     */
    void registerHoleStyleChange(String trackId, Method method, Object obj);

    void registerMiniAppReleaseListener(String trackId, Method method, Object obj);

    void registerNetStateChange(String trackId, Method method, Object obj);

    void releaseFocus();

    void unregisterHoleStyleChange(String trackId);

    void unregisterMiniAppReleaseListener(String trackId);

    void unregisterNetStateChange(String trackId);
}
