package com.pelravo.js_view_app;

import com.pelravo.js_view_app.bean.MiniAppParams;

/**
 * Still invoked through JSViewAppNotifier; each true return tells the caller the event was
 * intercepted and its default handling should be skipped.
 */
@Deprecated
public interface JSViewAppObserver {


    /**
     * 通知 js 内核版本不匹配
     *
     * @param actualVersion 实际版本
     * @param params        小程序参数
     * @return 是否拦截处理
     */
    boolean onJSViewCoreMismatch(String actualVersion, MiniAppParams params);

    /**
     * 通知 JsView 加载失败
     *
     * @param manager JsViewManager
     * @param error   失败错误码
     * @return 是否拦截处理
     */
    boolean onJSViewLoadFail(JsViewManager manager, int error);

    /**
     * 通知 JsView 加载成功
     *
     * @param manager JsViewManager
     * @param loadUrl JsView 加载的url
     * @return 是否拦截处理
     */
    boolean onJSViewLoadSuccess(JsViewManager manager, String loadUrl);

    /**
     * 通知 JsView 开始加载
     *
     * @param manager JsViewManager
     * @param loadUrl JsView 加载的url
     * @return 是否拦截处理
     */
    boolean onJSViewStartLoad(JsViewManager manager, String loadUrl);


}
