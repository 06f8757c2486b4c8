/*
 * Forwards SDK events to the hooks stored on the JSViewApp singleton, one static method per event.
 * Each method looks up the relevant hook, calls it only if set, and catches any Throwable so that
 * a failing listener cannot propagate into the caller. Boolean methods return the listener's
 * answer on whether it intercepted the event, or false when no listener is set or it threw. Void
 * methods forward mini app lifecycle events and drop them when no callback is registered.
 */
package com.pelravo.js_view_app;

import android.content.Intent;

import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;

/**
 * JSViewApp 通知类
 * 内部使用: 通知回调操作以及 Crash 时保护处理
 */
public class JSViewAppNotifier {

    /**
     * 通知 js 内核版本不匹配
     *
     * @param actualVersion 实际版本
     * @param params        小程序参数
     */
    public static boolean notifyJSViewCoreMismatch(String actualVersion, MiniAppParams params) {
        // && skips the call when no observer is set, giving false; anything the observer throws is
        // printed and also yields false, so the caller cannot tell declined from failed.
        try {
            return JSViewApp.getInstance().getJSViewAppObserver() != null
                    && JSViewApp.getInstance().getJSViewAppObserver().onJSViewCoreMismatch(actualVersion, params);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 通知 JsView 加载失败
     *
     * @param manager JsViewManager
     * @param error   失败错误码
     */
    public static boolean notifyJSViewLoadFail(JsViewManager manager, int error) {
        // The error code reaches the observer unchanged; a true result means the observer claims
        // handling of the failure.
        try {
            return JSViewApp.getInstance().getJSViewAppObserver() != null
                    && JSViewApp.getInstance().getJSViewAppObserver().onJSViewLoadFail(manager, error);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 通知 JsView 加载成功
     *
     * @param loadUrl JsView 加载的url
     * @param manager JsViewManager
     */
    public static boolean notifyJSViewLoadSuccess(JsViewManager manager, String loadUrl) {
        // Same guard pattern as the other observer methods: false unless an observer exists and
        // returns true.
        try {
            return JSViewApp.getInstance().getJSViewAppObserver() != null
                    && JSViewApp.getInstance().getJSViewAppObserver().onJSViewLoadSuccess(manager, loadUrl);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 通知 JsView 开始加载
     *
     * @param loadUrl JsView 加载的url
     * @param manager JsViewManager
     */
    public static boolean notifyJSViewStartLoad(JsViewManager manager, String loadUrl) {
        // Fired before loading, with the same URL the success notification later receives.
        try {
            return JSViewApp.getInstance().getJSViewAppObserver() != null
                    && JSViewApp.getInstance().getJSViewAppObserver().onJSViewStartLoad(manager, loadUrl);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 通知小程序create
     *
     * @param miniApp miniApp 对象
     */
    public static void notifyMiniAppOnCreate(MiniApp miniApp) {
        // Lifecycle notifications return nothing, so a missing callback silently drops the event.
        try {
            if (JSViewApp.getInstance().getMiniAppLifecycleCallback() != null) {
                JSViewApp.getInstance().getMiniAppLifecycleCallback().onAppCreate(miniApp);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知小程序release
     *
     * @param miniApp miniApp 对象
     */
    public static void notifyMiniAppOnRelease(MiniApp miniApp) {
        // Any Throwable from onAppRelease is caught here, so a listener failure cannot stop
        // release handling in the caller.
        try {
            if (JSViewApp.getInstance().getMiniAppLifecycleCallback() != null) {
                JSViewApp.getInstance().getMiniAppLifecycleCallback().onAppRelease(miniApp);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知小程序start
     *
     * @param miniApp miniApp 对象
     */
    public static void notifyMiniAppOnStart(MiniApp miniApp) {
        try {
            if (JSViewApp.getInstance().getMiniAppLifecycleCallback() != null) {
                JSViewApp.getInstance().getMiniAppLifecycleCallback().onAppStart(miniApp);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知小程序stop
     *
     * @param miniApp miniApp 对象
     */
    public static void notifyMiniAppOnStop(MiniApp miniApp) {
        try {
            if (JSViewApp.getInstance().getMiniAppLifecycleCallback() != null) {
                JSViewApp.getInstance().getMiniAppLifecycleCallback().onAppStop(miniApp);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes to the history handler rather than the observer; false when no handler is set, it
     * declines, or it throws.
     */
    public static boolean notifyOnHistoryAdd(MiniAppInfo miniAppInfo) {
        try {
            return JSViewApp.getInstance().getMiniAppHistoryHandler() != null
                    && JSViewApp.getInstance().getMiniAppHistoryHandler().onHistoryAdd(miniAppInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same semantics as notifyOnHistoryAdd, for removal.
     */
    public static boolean notifyOnHistoryRemove(MiniAppInfo miniAppInfo) {
        try {
            return JSViewApp.getInstance().getMiniAppHistoryHandler() != null
                    && JSViewApp.getInstance().getMiniAppHistoryHandler().onHistoryRemove(miniAppInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 通知跳转原生Activity
     *
     * @param intent 跳转的Intent
     */
    public static boolean notifyStartNativeActivity(Intent intent) {
        // True only when a StartUpHook is set and reports that it handled the intent itself.
        try {
            return JSViewApp.getInstance().getStartUpHook() != null
                    && JSViewApp.getInstance().getStartUpHook().onStartNativeActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
