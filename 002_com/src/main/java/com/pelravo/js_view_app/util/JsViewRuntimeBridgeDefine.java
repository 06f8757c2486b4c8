package com.pelravo.js_view_app.util;

import com.solvetra.jsview.JsPromise;

/**
 * The calls of the "jJsvRuntimeBridge" JS bridge that JsViewRuntimeBridge implements.
 */
public interface JsViewRuntimeBridgeDefine {
    String getAndroidId();

    String getExtFeaturesSupport();

    String getDeviceInfo();

    String getMac();

    String getWireMac();

    String getSystemProperty(String key);

    String getWifiMac();

    String getDeviceUUID();

    /**
     * addFavourite and updateFavourite answer through the promise, not a return value.
     */
    void addFavourite(String url, JsPromise jsPromise);

    void closePage();

    void reloadWindow(String url, String jsvConfig);

    void onWindowResult(String resultString);

    void popupGainFocus();

    void popupResizePosition(String aligment, double maxWidth, double maxHeight, double aspectRatio);

    String getInstalledApps();

    String getStartParams();

    void notifyPageLoaded();

    String getFavourite(String appName);

    String getFavouriteAll();

    void updateFavourite(String url, JsPromise jsPromise);

    void screenWakeLockAcquire();

    void screenWakeLockRelease();

    void setPopupInitSize(String sizeMode);

    int warmUpView(int mode, String url);

    void warmLoadView(int seq, String url, boolean add2Stack, JsPromise jsPromise);

    void closeWarmedView(int seq);

    /**
     * The promise is resolved with the string the opened window passes to onWindowResult, through
     * SubWindowObserver's result file.
     */
    void openWindow(String url, String jsvConfig, JsPromise jsPromise);
}
