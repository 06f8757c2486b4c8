/*
 * Keeps a stack of full-screen mini-app views in which the last child is the visible top, hiding
 * the previous top when one is added and showing it again when the visible top is removed. Each of
 * these changes is reported to the registered lifecycle callbacks. loadParams either resumes an
 * existing named child or builds a new MiniApp; that app is added at once, or parked until the
 * core manager's listener reports its core version ready. A separate id-keyed warm-up path builds
 * an item ahead of time, and WarmUpInfo flags settle the race between async URL resolution and a
 * later warmLoadMiniApp call. Load events from the children reach the MiniAppObservers through one
 * shared item listener.
 */
package com.pelravo.js_view_app.view;

import app.plugin.PluginManager;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvetra.jsview.EventPack;
import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.JSViewController;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.JsviewStateNotify;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppLifecycleCallback;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.RuntimeBridgeCustom;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The overridden addView lets only JSViewItem children in, and the casts of getChildAt results
 * throughout this class rely on that.
 */
public class JSViewParent extends FrameLayout {
    public static final String TAG = "JSViewParent";
    /**
     * Maps caller-chosen ids to warm-up state. warmUpMiniApp adds entries; warmLoadMiniApp,
     * removeWarmed, clearJSView and a warm-up that finds a load already requested remove them.
     */
    public final SparseArray<WarmUpInfo> mWarmUpPool = new SparseArray<>();
    /**
     * Stays null until the first addJavascriptInterface call. Every entry is copied onto each
     * MiniApp created afterwards.
     */
    public Map<String, Object> mJSBridges;
    /**
     * -1 means unset. Only values above zero are passed to new items, so 0 or a negative value
     * leaves the item's own timeout.
     */
    public int mMiniAppTimeout = -1;
    public JSViewController mJsViewController;

    public PluginManager mPluginManager;

    /**
     * Holds a single pending app. A second loadParams while the core is still not ready overwrites
     * it, so only the latest app is loaded when the core becomes ready.
     */
    public MiniApp mLoadAppWhenCoreReady;

    public RuntimeBridgeCustom mRuntimeBridgeCustom;

    public JsviewStateNotify mJsviewStateNotify;

    public JSViewParent(@NonNull Context context) {
        this(context, null);
    }

    public JSViewParent(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * On M and above the callback collections are ArraySets, so registering the same object twice
     * keeps one copy. Below M they are ArrayLists, where a duplicate registration is dispatched
     * twice.
     */
    public JSViewParent(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMiniAppObservers = new ArraySet<>();
            mMiniAppLifecycleCallbacks = new ArraySet<>();
        } else {
            mMiniAppObservers = new ArrayList<>();
            mMiniAppLifecycleCallbacks = new ArrayList<>();
        }
    }

    /**
     * Throws for null params or an empty URL. The exception reaches callers of loadParams and
     * reload, but onCoreReady catches it.
     */
    private void checkParams(MiniAppParams params) {
        if (params == null) {
            throw new IllegalArgumentException("MiniAppParams is null");
        }

        if (TextUtils.isEmpty(params.getUrl())) {
            throw new IllegalArgumentException("MiniAppParams.getUrl() is null");
        }
    }

    /**
     * If the core for the app's version range is ready, the app is added now. Otherwise it becomes
     * the pending app and the core listener is registered exactly once. A load is started only if
     * none is running for that range. The cast assumes the application context is an Application.
     */
    private void loadParamsInternal(MiniApp miniApp) {
        checkParams(miniApp.getParams());

        if (JSViewCoreManager.getInstance().isCoreReady(getContext(), miniApp.getParams().getCoreVersionRangeWithDefault())) {
            addMiniApp(miniApp);
        } else {
            mLoadAppWhenCoreReady = miniApp;
            //重复注册状态监听，先删除
            JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(mCoreLoadingStateListener);
            JSViewCoreManager.getInstance().registerCoreLoadingStateListener(mCoreLoadingStateListener);
            //重复调用加载
            if (!JSViewCoreManager.getInstance().isCoreLoading(miniApp.getParams().getCoreVersionRangeWithDefault())) {
                JSViewCoreManager.getInstance().loadCore((Application) getContext().getApplicationContext(), miniApp.getParams().getCoreVersionRangeWithDefault());
            }
        }
    }

    /**
     * Creates and wires a new item, then adds it on top. The FinishAble removes the item, and that
     * removal runs onViewRemoved, which stops and releases the app and reveals the item below it.
     */
    private void addMiniApp(MiniApp miniApp) {
        Log.d(TAG, "addMiniApp:" + miniApp.getParams());
        JSViewItem jsView = new JSViewItem(getContext());
        if (mMiniAppTimeout > 0) {
            jsView.setMiniAppTimeout(mMiniAppTimeout);
        }

        jsView.setRuntimeBridgeCustom(mRuntimeBridgeCustom);
        jsView.setJsViewController(mJsViewController);
        jsView.setJsViewItemStateListener(mJsViewItemStateListener);
        jsView.setPluginManager(mPluginManager);
        miniApp.setFinishAble(new MiniApp.FinishAble() {
            @Override
            public void finish(MiniApp app) {
                app.setFinishAble(null);
                JSViewParent.this.removeView(jsView);
            }
        });

        jsView.loadMiniApp(miniApp);
        // -1 for width and height is MATCH_PARENT. The call goes through the overridden addView
        // check and then triggers onViewAdded.
        addView(jsView, -1, -1);
        if (mJsviewStateNotify != null) {
            mJsviewStateNotify.JsviewCreate(jsView.getJsView());
        }
    }

    /**
     * Copies each stored bridge onto a MiniApp that is not yet loaded. Does nothing when no bridge
     * has been registered.
     */
    private void addJavascriptInterface(MiniApp miniApp) {
        if (mJSBridges != null) {
            for (Map.Entry<String, Object> entry : mJSBridges.entrySet()) {
                miniApp.addJavascriptInterface(entry.getValue(), entry.getKey());
            }
        }
    }

    /**
     * A second call with the same name replaces the stored object. The object is also pushed to
     * every current child's MiniApp, so apps already loaded see it as well.
     */
    public synchronized void addJavascriptInterface(Object object, String name) {
        if (mJSBridges == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mJSBridges = new ArrayMap<>();
            } else {
                mJSBridges = new HashMap<>();
            }
        }
        mJSBridges.put(name, object);

        //更新已存在的MiniApp的JavascriptInterface
        for (int i = 0; i < getChildCount(); i++) {
            JSViewItem jsViewItem = (JSViewItem) getChildAt(i);
            jsViewItem.getMiniApp().addJavascriptInterface(object, name);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Rejects any child that is not a JSViewItem. ViewGroup's other addView overloads end up
        // in this three-argument form, so the check covers them too.
        if (!(child instanceof JSViewItem)) {
            throw new IllegalArgumentException("Only support add JSViewItem,child=" + child);
        }
        super.addView(child, index, params);
    }

    /**
     * Releases each warmed item, including ones never attached, before emptying the pool.
     * removeAllViews then runs onViewRemoved for each child, so stop and release callbacks fire
     * for them too.
     */
    public void clearJSView() {
        for (int i = 0; i < mWarmUpPool.size(); i++) {
            releaseWarmed(mWarmUpPool.valueAt(i));
        }
        mWarmUpPool.clear();

        removeAllViews();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent:" + event);
        Log.d(TAG, "current focus:" + getFocusedChild() + " top:" + getTopJSView());
        // If no child handled a BACK key-down and a top item exists, the event is reported as
        // consumed and does not bubble further. Closing the top app is left to goBack.
        boolean handle = super.dispatchKeyEvent(event);
        if (!handle && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getTopJSView() != null) {
                return true;
            }
        }
        return handle;
    }

    public JSViewController getJsViewController() {
        return mJsViewController;
    }

    @Nullable
    public JSViewItem getTopJSView() {
        // The last child is the top because new items are appended at index -1 and resume uses
        // bringToFront, which moves a child to the end.
        return getChildCount() > 0 ? (JSViewItem) getChildAt(getChildCount() - 1) : null;
    }

    /**
     * Calls finish on the top app's MiniApp. Returns true whenever a top item exists, whatever
     * finish then does.
     */
    public boolean goBack() {
        JSViewItem jsViewItem = getTopJSView();
        if (jsViewItem != null) {
            jsViewItem.getMiniApp().finish();
            return true;
        }
        return false;
    }

    /**
     * The resume path applies only when an app name is given and the launch mode is resume. The
     * first child with that name is reused: it is shown if hidden, its key is updated, and it
     * receives an onNewIntent event carrying the new URL, with no new app created. Without a
     * match, the normal create path below runs.
     */
    public void loadParams(MiniAppParams params) {
        // 启动单例小页面
        if (!TextUtils.isEmpty(params.getAppName()) && params.getLaunchMode() == MiniAppParams.LAUNCHER_MODE_RESUME) {
            JSViewItem miniAppView = null;
            for (int i = 0; i < getChildCount(); i++) {
                JSViewItem jsViewItem = (JSViewItem) getChildAt(i);
                if (params.getAppName().equals(jsViewItem.getMiniAppName())) {
                    miniAppView = jsViewItem;
                    break;
                }
            }
            if (miniAppView != null) {
                Log.d(TAG, "do resume!!!");
                //相当于onResume
                if (miniAppView.getVisibility() != VISIBLE) {
                    JSViewItem topJsViewItem = getTopJSView();
                    topJsViewItem.setVisibility(GONE);
                    // Callbacks run on a snapshot array. A callback can therefore unregister
                    // itself during dispatch: the lock is reentrant on the same thread, and the
                    // loop does not iterate the live collection.
                    synchronized (mMiniAppLifecycleCallbacks) {
                        for (MiniAppLifecycleCallback callback : mMiniAppLifecycleCallbacks.toArray(new MiniAppLifecycleCallback[0])) {
                            callback.onAppStop(topJsViewItem.getMiniApp());
                        }
                    }

                    // Moves the match to the last index, so getTopJSView returns it from now on.
                    miniAppView.bringToFront();
                    miniAppView.setVisibility(View.VISIBLE);
                    synchronized (mMiniAppLifecycleCallbacks) {
                        for (MiniAppLifecycleCallback callback : mMiniAppLifecycleCallbacks.toArray(new MiniAppLifecycleCallback[0])) {
                            callback.onAppStart(miniAppView.getMiniApp());
                        }
                    }
                }
                miniAppView.getMiniApp().getParams().setKey(params.getKey());
                EventPack evt = new EventPack();
                evt.put("url", params.getUrl());
                miniAppView.emitEvent("onNewIntent", evt);
                return;
            }
        }

        // Bridges are attached and onAppCreate fires before loadParamsInternal, so callbacks see
        // the creation even when the core is still loading or checkParams then throws.
        MiniApp miniApp = new MiniApp();
        miniApp.setParams(params);
        addJavascriptInterface(miniApp);

        synchronized (mMiniAppLifecycleCallbacks) {
            for (MiniAppLifecycleCallback callback : mMiniAppLifecycleCallbacks.toArray(new MiniAppLifecycleCallback[0])) {
                callback.onAppCreate(miniApp);
            }
        }
        loadParamsInternal(miniApp);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        // 隐藏并停止之前的顶部页面
        JSViewItem topJsViewItem = null;
        // With only the new child present there is nothing to hide.
        if (getChildCount() > 1) {
            topJsViewItem = (JSViewItem) getChildAt(getChildCount() - 2);
        }
        if (topJsViewItem != null) {
            topJsViewItem.setVisibility(GONE);
            synchronized (mMiniAppLifecycleCallbacks) {
                for (MiniAppLifecycleCallback callback : mMiniAppLifecycleCallbacks.toArray(new MiniAppLifecycleCallback[0])) {
                    callback.onAppStop(topJsViewItem.getMiniApp());
                }
            }
        }

        synchronized (mMiniAppLifecycleCallbacks) {
            for (MiniAppLifecycleCallback callback : mMiniAppLifecycleCallbacks.toArray(new MiniAppLifecycleCallback[0])) {
                callback.onAppStart(((JSViewItem) child).getMiniApp());
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);

        Log.e(TAG, "onViewRemoved:" + child);
        JSViewItem miniAppView = (JSViewItem) child;
        if (child.getVisibility() == View.VISIBLE) {
            synchronized (mMiniAppLifecycleCallbacks) {
                for (MiniAppLifecycleCallback callback : mMiniAppLifecycleCallbacks.toArray(new MiniAppLifecycleCallback[0])) {
                    callback.onAppStop(miniAppView.getMiniApp());
                }
            }
        }

        synchronized (mMiniAppLifecycleCallbacks) {
            for (MiniAppLifecycleCallback callback : mMiniAppLifecycleCallbacks.toArray(new MiniAppLifecycleCallback[0])) {
                callback.onAppRelease(miniAppView.getMiniApp());
            }
        }
        if (mJsviewStateNotify != null) {
            mJsviewStateNotify.JsviewRelease(miniAppView.getJsView());
        }
        miniAppView.setJsViewItemStateListener(null);

        // Removing a hidden item from below the top leaves the visible top as it is.
        if (child.getVisibility() != VISIBLE) {
            return;
        }
        // For example, with A hidden under B, removing the visible B stops and releases B, then
        // makes A visible and starts it.
        JSViewItem topJsViewItem = getTopJSView();
        if (topJsViewItem != null && topJsViewItem.getVisibility() != VISIBLE) {
            //如果有前一个，切换到前一个
            topJsViewItem.setVisibility(VISIBLE);
            synchronized (mMiniAppLifecycleCallbacks) {
                for (MiniAppLifecycleCallback callback : mMiniAppLifecycleCallbacks.toArray(new MiniAppLifecycleCallback[0])) {
                    callback.onAppStart(topJsViewItem.getMiniApp());
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        JSViewItem topJSViewItem = getTopJSView();
        if (topJSViewItem != null) {
            synchronized (mMiniAppLifecycleCallbacks) {
                for (MiniAppLifecycleCallback callback : mMiniAppLifecycleCallbacks.toArray(new MiniAppLifecycleCallback[0])) {
                    if (hasWindowFocus) {
                        if (!mWindowFocus) {
                            callback.onAppStart(topJSViewItem.getMiniApp());
                        }
                    } else {
                        callback.onAppStop(topJSViewItem.getMiniApp());
                    }
                }
            }
        }
        mWindowFocus = hasWindowFocus;
    }

    /**
     * A null callback is ignored.
     */
    public void registerMiniAppLifecycleCallback(MiniAppLifecycleCallback callback) {
        if (callback == null) return;
        synchronized (mMiniAppLifecycleCallbacks) {
            mMiniAppLifecycleCallbacks.add(callback);
        }
    }

    /**
     * Both collections are created in the constructor and serve as their own locks for
     * registration and dispatch.
     */
    public final Collection<MiniAppObserver> mMiniAppObservers;
    public final Collection<MiniAppLifecycleCallback> mMiniAppLifecycleCallbacks;

    public void registerMiniAppObserver(MiniAppObserver miniAppObserver) {
        if (miniAppObserver == null) {
            return;
        }
        synchronized (mMiniAppObservers) {
            mMiniAppObservers.add(miniAppObserver);
        }
    }

    /**
     * Sets the cancel flag first, so a warm-up still resolving its URL will not build an item. If
     * an item exists, it is released, reported as released, and its view is then closed in one of
     * two ways.
     */
    private void releaseWarmed(WarmUpInfo warmUpInfo) {
        if (warmUpInfo == null) {
            return;
        }
        warmUpInfo.setWarmUpCancel(true);
        JSViewItem jsViewItem = warmUpInfo.getJSViewItem();
        if (jsViewItem != null) {
            jsViewItem.release();

            synchronized (mMiniAppLifecycleCallbacks) {
                for (MiniAppLifecycleCallback callback : mMiniAppLifecycleCallbacks.toArray(new MiniAppLifecycleCallback[0])) {
                    callback.onAppRelease(jsViewItem.getMiniApp());
                }
            }

            if (mJsviewStateNotify != null) {
                mJsviewStateNotify.JsviewRelease(jsViewItem.getJsView());
            }

            if (jsViewItem.getJsView() != null) {
                // For core versions at or above a fixed threshold, the view is closed directly.
                // Otherwise the hidden item is briefly added to this layout's parent and removed
                // again, which happens only while this layout has a parent.
                if (JSViewCoreManager.getIntCoreVersion(warmUpInfo.getJSViewItem().getMiniApp().getParams()
                        .getCoreVersionRangeWithDefault()) >= 811149) {
                    //支持closeView
                    jsViewItem.getJsView().closeView();
                } else {
                    //低版本内核：加入父布局后立即移除
                    ViewGroup vg = (ViewGroup) getParent();
                    if (vg != null) {
                        jsViewItem.setVisibility(GONE);
                        vg.addView(jsViewItem);
                        vg.removeView(jsViewItem);
                    }
                }
            }
        }
    }

    /**
     * Releases and drops the entry for id. An unknown id does nothing, because releaseWarmed
     * ignores null.
     */
    public void removeWarmed(int id) {
        WarmUpInfo warmUpInfo = mWarmUpPool.get(id);
        releaseWarmed(warmUpInfo);
        if (warmUpInfo == null) {
            return;
        }
        mWarmUpPool.remove(id);
    }

    public void setJsViewController(JSViewController jsViewController) {
        mJsViewController = jsViewController;
    }

    @Deprecated
    public void setJsviewStateNotify(JsviewStateNotify notify) {
        mJsviewStateNotify = notify;
    }

    /**
     * Takes effect only for items created afterwards, and only when above zero.
     */
    public void setMiniAppTimeout(int timeout) {
        mMiniAppTimeout = timeout;
    }

    public void setPluginManager(PluginManager pluginManager) {
        mPluginManager = pluginManager;
    }

    @Deprecated
    public void setRuntimeBridgeCustom(RuntimeBridgeCustom custom) {
        mRuntimeBridgeCustom = custom;
    }

    /**
     * Removing a callback that was never registered is a no-op.
     */
    public void unregisterMiniAppLifecycleCallback(MiniAppLifecycleCallback callback) {
        synchronized (mMiniAppLifecycleCallbacks) {
            mMiniAppLifecycleCallbacks.remove(callback);
        }
    }

    public void unregisterMiniAppObserver(MiniAppObserver miniAppObserver) {
        synchronized (mMiniAppObservers) {
            mMiniAppObservers.remove(miniAppObserver);
        }
    }

    /**
     * One listener instance is shared by every item and forwards each event to a snapshot of the
     * observers.
     */
    public final JSViewItem.JSViewItemStateListener mJsViewItemStateListener = new JSViewItem.JSViewItemStateListener(){
        @Override
        public void onLoadFail(JSViewItem item, int reason) {
            synchronized (mMiniAppObservers) {
                for (MiniAppObserver observer : mMiniAppObservers.toArray(new MiniAppObserver[0])) {
                    observer.onMiniAppLoadFail(item.getMiniApp(), reason);
                }
            }
        }

        @Override
        public void onLoadProgress(JSViewItem item, int progress) {
            synchronized (mMiniAppObservers) {
                for (MiniAppObserver observer : mMiniAppObservers.toArray(new MiniAppObserver[0])) {
                    observer.onMiniAppLoadProgress(item.getMiniApp(), progress);
                }
            }
        }

        @Override
        public void onLoadSuccess(JSViewItem item) {
            synchronized (mMiniAppObservers) {
                for (MiniAppObserver observer : mMiniAppObservers.toArray(new MiniAppObserver[0])) {
                    observer.onMiniAppLoadSuccess(item.getMiniApp());
                }
            }

            // After any item loads successfully, core-state notifications stop. The next
            // loadParamsInternal that finds the core not ready registers the listener again.
            if (mCoreLoadingStateListener != null) {
                JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(mCoreLoadingStateListener);
            }
        }

        @Override
        public void onStartLoad(JSViewItem item) {
            synchronized (mMiniAppObservers) {
                for (MiniAppObserver observer : mMiniAppObservers.toArray(new MiniAppObserver[0])) {
                    observer.onMiniAppStartLoad(item.getMiniApp());
                }
            }
        }
    };

    public JSViewCoreManager.CoreLoadingStateListener mCoreLoadingStateListener = new JSViewCoreManager.CoreLoadingStateListener() {
        @Override
        public void onCoreFail(String coreVersionRange, String result) {
            Log.w(TAG, "onCoreFail:" + result);
            if (mLoadAppWhenCoreReady == null) {
                return;
            }

            //重新加载JSCore
            mLoadAppWhenCoreReady.setReloadAble(new MiniApp.ReloadAble() {
                @Override
                public void reload(MiniApp miniApp) {
                    loadParamsInternal(miniApp);
                }
            });

            synchronized (mMiniAppObservers) {
                for (MiniAppObserver observer : mMiniAppObservers.toArray(new MiniAppObserver[0])) {
                    observer.onMiniAppLoadFail(mLoadAppWhenCoreReady, -2);
                }
            }
        }

        @Override
        public void onCoreReady(String coreVersionRange, int readyLevel, int loadResult) {
            Log.d(TAG, "onCoreReady:" + coreVersionRange + mLoadAppWhenCoreReady);
            // A ready level of CORE_SO_LOADED means the core is ready, so the pending app is loaded
            // if its version range matches.
            if (readyLevel == JsView.JsViewReadyCallback.CORE_SO_LOADED) {
                if (mLoadAppWhenCoreReady != null && mLoadAppWhenCoreReady.getParams().getCoreVersionRangeWithDefault().equals(coreVersionRange)) {
                    try {
                        loadParamsInternal(mLoadAppWhenCoreReady);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mLoadAppWhenCoreReady = null;
                }
            } else if (loadResult == JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS) {
                if (mLoadAppWhenCoreReady != null && mLoadAppWhenCoreReady.getParams().getCoreVersionRangeWithDefault().equals(coreVersionRange)) {
                    synchronized (mMiniAppObservers) {
                        for (MiniAppObserver observer : mMiniAppObservers.toArray(new MiniAppObserver[0])) {
                            observer.onMiniAppLoadFail(mLoadAppWhenCoreReady, -4);
                        }
                    }
                    mLoadAppWhenCoreReady = null;
                }
            }
        }

        @Override
        public void onCoreStartLoad(String coreVersionRange) {

        }

        @Override
        public void onProgress(String coreVersionRange, int progress, int step, int total, int result, String errMsg) {

        }
    };

    /**
     * The entry is taken out of the pool first, so each id can be warm-loaded at most once, and an
     * unknown id is ignored. Without a URL: a failed warm-up stops here, one still warming is
     * marked loaded, and a ready one is attached as built. With a URL and a warm-up still running,
     * the item is only marked loaded and the new params are not used. Otherwise the URL is
     * resolved again before loading.
     */
    public void warmLoadMiniApp(int id, MiniAppParams params) {
        WarmUpInfo warmUpInfo = mWarmUpPool.get(id);
        mWarmUpPool.remove(id);
        if (warmUpInfo == null) {
            return;
        }

        if (params == null || TextUtils.isEmpty(params.getUrl())) {
            if (warmUpInfo.isWarmUpFail()) {
                return;
            } else if (warmUpInfo.isWarmUpping()) {
                // Marked loaded, warmUpMiniAppInternal will call loadParams with its own params
                // instead of only prewarming.
                warmUpInfo.setWarmLoaded(true);
            } else {
                warmLoadMiniAppInternal(warmUpInfo, params);
            }
        } else if (warmUpInfo.isWarmUpping() && !warmUpInfo.isWarmUpFail()) {
            warmUpInfo.setWarmLoaded(true);
        } else {
            //获取到请求url后去load
            int result = Common.getLoadUrlAndParams(params.getUrl(), new Common.CommonResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    MiniAppParams miniAppParams = (MiniAppParams) o;
                    // The caller's params are merged into the resolved ones. The work is posted so
                    // it runs on this view's message queue, where the warm-up state is checked
                    // again.
                    miniAppParams.replace(params);
                    post(() -> {
                        // A failed warm-up has no item to reuse, so the app goes through the
                        // normal loadParams path.
                        if (warmUpInfo.isWarmUpFail()) {
                            loadParams(miniAppParams);
                        } else {
                            warmLoadMiniAppInternal(warmUpInfo, miniAppParams);
                        }
                    });
                }

                @Override
                public void onFail(int code) {
                    Log.e(TAG, "Get Min App Url failed, reason:" + code);
                    post(() -> {
                        // On failure the warmed item is released and the original params go to the
                        // controller to open elsewhere. A negative synchronous result below is
                        // only logged.
                        releaseWarmed(warmUpInfo);
                        if (mJsViewController != null) {
                            mJsViewController.openMiniAppInNewTab(params);
                        }
                    });
                }
            });
            if (result < 0) {
                Log.e(TAG, "Get Warmup Min App Url failed, result:" + result);
            }
        }
    }

    /**
     * Attaches a warmed item. If the warmed app has no URL and new params are given, the new
     * params take over after absorbing the old ones; otherwise the old params absorb the new. Does
     * nothing if no item was built yet.
     */
    private void warmLoadMiniAppInternal(WarmUpInfo warmUpInfo, MiniAppParams params) {
        JSViewItem jsViewItem = warmUpInfo.getJSViewItem();
        Log.d(TAG, "warmLoadMiniAppInternal:" + params);
        if (jsViewItem == null) {
            return;
        }

        if (params != null && TextUtils.isEmpty(jsViewItem.getMiniApp().getParams().getUrl())) {
            params.replace(jsViewItem.getMiniApp().getParams());
            jsViewItem.getMiniApp().setParams(params);
        } else {
            jsViewItem.getMiniApp().getParams().replace(params);
        }
        // The controller and the shared state listener are set here, not during warm-up, so
        // observers hear from the item only once it is attached.
        jsViewItem.setJsViewController(mJsViewController);
        jsViewItem.setJsViewItemStateListener(mJsViewItemStateListener);
        jsViewItem.getMiniApp().setFinishAble(new MiniApp.FinishAble() {
            @Override
            public void finish(MiniApp app) {
                app.setFinishAble(null);
                JSViewParent.this.removeView(jsViewItem);
            }
        });
        // Adding the item hides and stops the previous top and starts this app through
        // onViewAdded. warmLoad then receives the URL, or null when no params were given.
        addView(jsViewItem, -1, -1);
        jsViewItem.getJsView().warmLoad(params == null ? null : params.getUrl());
    }

    /**
     * Last focus state seen by onWindowFocusChanged. It begins true.
     */
    public boolean mWindowFocus = true;

    /**
     * Stores a new entry flagged as warming under id, replacing any earlier entry. With an empty
     * URL the item is built immediately. Otherwise the URL is resolved first and the build is
     * posted on success.
     */
    public void warmUpMiniApp(int id, MiniAppParams params) {
        WarmUpInfo warmUpInfo = new WarmUpInfo();
        warmUpInfo.setWarmUpping(true);
        mWarmUpPool.put(id, warmUpInfo);
        if (TextUtils.isEmpty(params.getUrl())) {
            warmUpMiniAppInternal(id, warmUpInfo, params);
        } else {
            //获取到请求url后去load
            int result = Common.getLoadUrlAndParams(params.getUrl(), new Common.CommonResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    MiniAppParams miniAppParams = (MiniAppParams) o;
                    miniAppParams.replace(params);
                    post(() -> warmUpMiniAppInternal(id, warmUpInfo, miniAppParams));
                }

                @Override
                public void onFail(int code) {
                    Log.e(TAG, "Get Min App Url failed, reason:" + code);
                    // A failed resolution is flagged so a later warmLoadMiniApp will not wait for
                    // this entry. If a load was already requested, the params go to the controller
                    // instead.
                    warmUpInfo.setWarmUpFail(true);
                    if (warmUpInfo.isWarmLoaded()) {
                        if (mJsViewController != null) {
                            mJsViewController.openMiniAppInNewTab(params);
                        }
                    }
                }
            });
            // A negative synchronous result is treated the same as an asynchronous failure.
            if (result < 0) {
                Log.e(TAG, "Get Warmup Min App Url failed, result:" + result);
                warmUpInfo.setWarmUpFail(true);
                if (warmUpInfo.isWarmLoaded()) {
                    if (mJsViewController != null) {
                        mJsViewController.openMiniAppInNewTab(params);
                    }
                }
            }
        }
    }

    /**
     * Overwrites the version range with the core manager's last core version. If a load was
     * requested meanwhile, this becomes a normal loadParams and the pool entry is dropped. Unless
     * cancelled, an app and item are built and loaded in warm mode but not added as a child;
     * warmLoadMiniAppInternal attaches them later. A cancelled entry builds nothing.
     */
    private void warmUpMiniAppInternal(int id, WarmUpInfo warmUpInfo, MiniAppParams params) {
        params.setCoreVersionRange(JSViewCoreManager.getInstance().getLastCoreVersion());
        if (warmUpInfo.isWarmLoaded()) {
            loadParams(params);
            mWarmUpPool.remove(id);
        } else if (!warmUpInfo.isWarmUpCancel()) {
            MiniApp miniApp = new MiniApp();
            miniApp.setParams(params);

            JSViewItem jsViewItem = new JSViewItem(getContext());
            if (mMiniAppTimeout > 0) {
                jsViewItem.setMiniAppTimeout(mMiniAppTimeout);
            }
            jsViewItem.setRuntimeBridgeCustom(mRuntimeBridgeCustom);
            jsViewItem.setPluginManager(mPluginManager);
            warmUpInfo.setJSViewItem(jsViewItem);
            // The item is stored before the warming flag is cleared. From this point
            // warmLoadMiniApp attaches the item instead of marking it as loaded.
            warmUpInfo.setWarmUpping(false);
            addJavascriptInterface(miniApp);
            synchronized (mMiniAppLifecycleCallbacks) {
                for (MiniAppLifecycleCallback callback : mMiniAppLifecycleCallbacks.toArray(new MiniAppLifecycleCallback[0])) {
                    callback.onAppCreate(miniApp);
                }
            }
            jsViewItem.loadMiniApp(miniApp, true);
            if (mJsviewStateNotify != null) {
                mJsviewStateNotify.JsviewCreate(jsViewItem.getJsView());
            }
        }
    }
}
