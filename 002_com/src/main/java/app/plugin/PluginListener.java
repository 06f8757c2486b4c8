package app.plugin;

import dalvik.system.DexClassLoader;

import org.json.JSONObject;

/**
 * 插件管理监听器
 */
public abstract interface PluginListener {

    /**
     * 插件加载成功回调
     */
    abstract void onPluginLoaded(String userData, boolean isPreLoad, String loadPath, DexClassLoader classLoader);

    /**
     * 插件加载失败回调
     */
    abstract void onPluginError(String userData, boolean isPreLoad, int errorCode);

    /**
     * 插件加载进度回调
     */
    abstract void onPluginProgress(String userData, boolean isPreLoad, int status, JSONObject params);
}
