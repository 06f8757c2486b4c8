/*
 * Holds process-wide configuration and callback hooks in one lazily created singleton. Config
 * entries live in a string-keyed map of plain Objects, keyed by the CONFIG_* constants. Typed
 * getters read them back by casting, and fall back to false or 0 when the value is missing or has
 * the wrong type. External objects sit in a separate map, and each observer or handler is a single
 * field set and read through accessors, which JSViewAppNotifier reads when dispatching events.
 */
package com.pelravo.js_view_app;

import android.content.Context;

import com.pelravo.js_view_app.util.JSViewSDKInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * JSView应用的全局配置与回调
 */
public class JSViewApp {

    /**
     * 默认应用地址                                      ==>                     String
     */
    public static final String CONFIG_DEFAULT_APP_URL = "defaultAppUrl";
    /**
     * 禁用BI日志上报开关                                                        ==>           boolean
     */
    public static final String CONFIG_DISABLE_BI_LOG = "disableBILOG";

    /**
     * 域名                                                             ==>     String
     */
    public static final String CONFIG_DOMAIN = "domain";

    /**
     * 启动的图片id (R.mipmap.xxxx)              ==>     int
     */
    @Deprecated
    public static final String CONFIG_START_IMG_RES = "startImgRes";
    /**
     * 小程序是否需要隐藏启动图
     */
    @Deprecated
    public static final String CONFIG_HIDE_MINI_APP_START_IMG = "hideMiniAppStartImg";
    /**
     * 小程序是否需要隐藏加载图
     */
    @Deprecated
    public static final String CONFIG_HIDE_MINI_APP_LOAD_VIEW = "hideMiniAppLoadView";

    /**
     * 是否忽略网络状态
     */
    public static final String CONFIG_IGNORE_NET_STATE = "ignoreNetState";

    /**
     * JSView内核版本更新的链接
     */
    public static final String CONFIG_CORE_UPDATE_URL = "coreUpdateUrl";

    /**
     * 对画布视图的处理模式
     * @see #CANVAS_VIEW_MODE_DEFAULT
     * @see #CANVAS_VIEW_MODE_TEXTURE
     * int类型
     */
    public static final String CONFIG_CANVAS_VIEW_MODE = "canvasViewMode";

    /**
     * JSView磁盘解压缓存最大大小 int类型
     */
    public static final String CONFIG_JS_VIEW_DISK_CACHE_MAX_SIZE = "jsViewDiskCacheMaxSize";

    /**
     * 启动小程序加载超时
     */
    public static final int ERROR_CODE_TIMEOUT = -1;

    /**
     * 内核错误
     */
    public static final int ERROR_CODE_CORE_ERROR = -2;

    /**
     * 获取Url错误
     */
    public static final int ERROR_CODE_GET_URL_ERROR = -3;


    /**
     * 画布视图处理模式:使用默认处理
     */
    public static final int CANVAS_VIEW_MODE_DEFAULT = 0;

    /**
     * 画布视图处理模式:使用TextureView显示
     */
    public static final int CANVAS_VIEW_MODE_TEXTURE = 1;

    /**
     * Null until the first getInstance call creates it.
     */
    public static JSViewApp sInstance;

    /**
     * Null until a setConfig call; setConfig(Map) stores the caller's map reference itself, so
     * later changes the caller makes to that map show up here.
     */
    public Map<String, Object> mConfig;

    /**
     * Created on the first setExternalObject call and kept apart from the config map.
     */
    public Map<String, Object> mExternalObjects;
    /**
     * Each hook field holds at most one listener, and a setter replaces the previous one; null
     * means no listener, which the notifier reports as not handled.
     */
    public JSViewAppObserver mJSViewAppObserver;
    public MiniAppObserver mMiniAppObserver;
    public MiniAppLifecycleCallback mMiniAppLifecycleCallback;
    public MiniAppHistoryHandler mMiniAppHistoryHandler;
    public StartUpHook mStartUpHook;


    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized JSViewApp getInstance() {
        if (sInstance == null) {
            sInstance = new JSViewApp();
        }
        return sInstance;
    }

    /**
     * hasConfig short-circuits first, so a missing key gives false without casting; a null value
     * fails on unboxing and a non-Boolean fails the cast, and both exceptions become false. For
     * example, a key mapped to the String "true" reads as false.
     */
    public boolean getBooleanConfig(String key) {
        try {
            return hasConfig(key) && (Boolean) getConfig(key);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null both when no map exists and when the key is absent or mapped to null; use
     * hasConfig to tell these apart.
     */
    public Object getConfig(String key) {
        if (mConfig == null) {
            return null;
        }
        return mConfig.get(key);
    }

    public Object getExternalObject(String key) {
        if (mExternalObjects == null) {
            return null;
        }
        return mExternalObjects.get(key);
    }

    /**
     * The cast unboxes through Integer, so a missing key (null) or a Long or String value throws
     * and yields 0; a stored 0 looks the same. An unset CONFIG_CANVAS_VIEW_MODE therefore reads as
     * 0, which is CANVAS_VIEW_MODE_DEFAULT.
     */
    public int getIntConfig(String key) {
        try {
            return (int) getConfig(key);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public JSViewAppObserver getJSViewAppObserver() {
        return mJSViewAppObserver;
    }

    public MiniAppLifecycleCallback getMiniAppLifecycleCallback() {
        return mMiniAppLifecycleCallback;
    }

    public MiniAppHistoryHandler getMiniAppHistoryHandler() {
        return mMiniAppHistoryHandler;
    }

    public MiniAppObserver getMiniAppObserver() {
        return mMiniAppObserver;
    }

    public StartUpHook getStartUpHook() {
        return mStartUpHook;
    }

    /**
     * True even when the key is mapped to null.
     */
    public boolean hasConfig(String key) {
        return mConfig != null && mConfig.containsKey(key);
    }

    /**
     * Only forwards the Context to JSViewSDKInfo; config and hooks are left untouched.
     */
    public void init(Context context) {
        JSViewSDKInfo.getInstance().init(context);
    }

    /**
     * Replaces the whole map, dropping entries added earlier through setConfig(key, value);
     * passing null clears all config.
     */
    public void setConfig(Map<String, Object> config) {
        this.mConfig = config;
    }

    /**
     * Writes into whatever map is current, including one supplied through setConfig(Map).
     */
    public void setConfig(String key, Object value) {
        if (mConfig == null) {
            mConfig = new HashMap<>();
        }
        mConfig.put(key, value);
    }

    public void setExternalObject(String key, Object value) {
        if (mExternalObjects == null) {
            mExternalObjects = new HashMap<>();
        }
        mExternalObjects.put(key, value);
    }

    /**
     * Still read by the notifier's four JSView load and core-mismatch methods.
     */
    @Deprecated
    public void setJSViewAppObserver(JSViewAppObserver jsViewAppObserver) {
        this.mJSViewAppObserver = jsViewAppObserver;
    }

    public void setMiniAppLifecycleCallback(MiniAppLifecycleCallback miniAppLifecycleCallback) {
        this.mMiniAppLifecycleCallback = miniAppLifecycleCallback;
    }

    public void setMiniAppHistoryHandler(MiniAppHistoryHandler miniAppHistoryHandler) {
        this.mMiniAppHistoryHandler = miniAppHistoryHandler;
    }

    public void setMiniAppObserver(MiniAppObserver miniAppObserver) {
        this.mMiniAppObserver = miniAppObserver;
    }

    public void setStartUpHook(StartUpHook startUpHook) {
        this.mStartUpHook = startUpHook;
    }
}
