/*
 * Holds one mini app's params, info, load state and, once it exists, its JsView. Work that needs
 * the JsView before it is set is queued: an exception listener, one async getter, one ahead-load
 * callback and named JavaScript interfaces are stored and handed over in setJsView. The methods
 * that touch the JsView or these queues are synchronized on the instance, so a set and a queue
 * call can't interleave. Reload and finish are passed to handlers set from outside.
 */
package com.pelravo.js_view_app;

import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;

import java.util.HashMap;
import java.util.Map;

public class MiniApp {
    public static final int STATE_IDLE    = 0;// 已加入缓存、尚未被初始化加载
    public static final int STATE_LOADING = 1;// 首次初始化加载
    public static final int STATE_LOADED  = 2;// JsView首次加载完成
    public static final int STATE_FAIL    = 3;// JsView首次加载失败

    public static final String TAG = "MiniApp";
    public MiniAppParams mParams;
    public MiniAppInfo mAppInfo;
    public JsView mJsView;
    /**
     * One of the STATE_ values; within this class only setState changes it.
     */
    public int mState = STATE_IDLE;
    public long mShowTime;
    public JsView.JsViewOnJsException mJSExceptionListener;
    /**
     * Interfaces added before the JsView exists, keyed by name; a later add with the same name
     * replaces the earlier object.
     */
    public Map<String, Object> mJSBridgeCache;

    /**
     * At most one pending callback of each kind; a second call before setJsView replaces the
     * first.
     */
    public GetJsViewCallback mAheadLoadUrl;
    public GetJsViewCallback mGetJsViewAsync;

    public MiniAppParams getParams() {
        return mParams;
    }

    public MiniAppInfo getAppInfo() {
        return mAppInfo;
    }

    public void setAppInfo(MiniAppInfo appInfo) {
        // Once info is non-null, later calls are ignored.
        if (null != mAppInfo) return;
        mAppInfo = appInfo;
    }

    public void setReloadAble(ReloadAble reloadAble) {
        mReloadAble = reloadAble;
    }

    public ReloadAble getReloadAble() {
        return mReloadAble;
    }

    public void setFinishAble(FinishAble finishAble) {
        mFinishAble = finishAble;
    }

    public FinishAble getFinishAble() {
        return mFinishAble;
    }

    public synchronized void setJSExceptionListener(JsView.JsViewOnJsException listener) {
        // With a JsView present the listener goes straight to it and is not stored; otherwise it
        // waits for setJsView.
        if (null != mJsView) {
            mJsView.setJsExceptionListener(listener);
        } else {
            mJSExceptionListener = listener;
        }
    }

    public void setParams(MiniAppParams params) {
        mParams = params;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public void setShowTime(long showTime) {
        mShowTime = showTime;
    }

    public long getShowTime() {
        return mShowTime;
    }

    public synchronized JsView getJsView() {
        return mJsView;
    }

    public synchronized void setJsView(JsView jsView) {
        mJsView = jsView;
        jsView.setJsExceptionListener(mJSExceptionListener);

        // The getter callback runs before the ahead-load callback, and each is cleared so it runs
        // only once.
        if (mGetJsViewAsync != null) {
            mGetJsViewAsync.onJsViewGot(jsView);
            mGetJsViewAsync = null;
        }
        if (mAheadLoadUrl != null) {
            mAheadLoadUrl.onJsViewGot(jsView);
            mAheadLoadUrl = null;
        }
        // Interfaces queued earlier are registered on the new view, then the cache is dropped.
        if (mJSBridgeCache != null) {
            for (Map.Entry<String, Object> item : mJSBridgeCache.entrySet()) {
                jsView.addJavascriptInterface(item.getValue(), item.getKey());
            }
            mJSBridgeCache = null;
        }
    }

    public interface ReloadAble {
        void reload(MiniApp app);
    }

    public interface FinishAble {
        void finish(MiniApp app);
    }

    public ReloadAble mReloadAble;
    public FinishAble mFinishAble;
    public void reload() {
        if (null != mReloadAble) {
            mReloadAble.reload(this);
        }
    }

    public void finish() {
        if (null != mFinishAble) {
            mFinishAble.finish(this);
        }
    }

    public interface GetJsViewCallback {
        void onJsViewGot(JsView jsView);
    }

    public synchronized void aheadLoadUrl(GetJsViewCallback aheadLoadUrl) {
        // Stored only while no JsView exists; once one does, the callback is just logged about and
        // not run.
        if (getJsView() == null) {
            mAheadLoadUrl = aheadLoadUrl;
        } else {
            Log.w(TAG, "JsView.loadUrl is called.");
        }
    }

    /**
     * When the view exists, the callback runs at once on the caller's thread while this object's
     * lock is held.
     */
    public synchronized void getJsViewAsync(GetJsViewCallback getViewCb) {
        if (getJsView() == null) {
            mGetJsViewAsync = getViewCb;
        } else {
            getViewCb.onJsViewGot(getJsView());
        }
    }

    public synchronized void addJavascriptInterface(Object object, String name) {
        if (getJsView() == null) {
            if (null == mJSBridgeCache) {
                // android.util.ArrayMap exists from API 19, so older devices use a HashMap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mJSBridgeCache = new ArrayMap<>();
                } else {
                    mJSBridgeCache = new HashMap<>();
                }
            }
            mJSBridgeCache.put(name, object);
        } else {
            getJsView().addJavascriptInterface(object, name);
        }
    }
}
