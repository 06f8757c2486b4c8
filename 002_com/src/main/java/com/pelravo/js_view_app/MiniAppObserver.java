package com.pelravo.js_view_app;

/**
 * Load callbacks; errorCode in onMiniAppLoadFail is one of the negative codes below.
 */
public interface MiniAppObserver {
    // 小程序加载开始
    void onMiniAppStartLoad(MiniApp miniapp);

    // 小程序加载进度
    void onMiniAppLoadProgress(MiniApp miniapp, int progress);

    // 小程序加载成功
    void onMiniAppLoadSuccess(MiniApp miniapp);

    // 小程序加载失败
    void onMiniAppLoadFail(MiniApp miniapp, int errorCode);

    // 小程序错误码定义
    /** 小程序加载失败 */
    int ERROR_CODE_APP_FAIL = -1;
    /** 内核加载失败 */
    int ERROR_CODE_CORE_LOAD_FAIL = -2;
    /** 获取 URL 失败 */
    int ERROR_CODE_GET_URL_ERROR = -3;
    /** 内核版本不匹配 */
    int ERROR_CODE_CORE_VERSION_MISMATCH = -4;
    /** System JS 加载超时 */
    int ERROR_CODE_SYSTEM_JS_LOAD_TIMEOUT = -5;
    /** Engine JS 下载超时 */
    int ERROR_CODE_ENGINE_JS_DOWNLOAD_TIMEOUT = -6;
    /** Engine JS 加载超时 */
    int ERROR_CODE_ENGINE_JS_LOAD_TIMEOUT = -7;
    /** Main JS 下载超时 */
    int ERROR_CODE_MAIN_JS_DOWNLOAD_TIMEOUT = -8;
    /** Main JS 加载超时 */
    int ERROR_CODE_MAIN_JS_LOAD_TIMEOUT = -9;
    /** 小程序启动失败 */
    int ERROR_CODE_APP_START_FAIL = -10;
    /** 小程序启动超时 */
    int ERROR_CODE_APP_START_TIMEOUT = -11;
}
