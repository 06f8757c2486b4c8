/*
 * Hosts one mini app inside a FrameLayout. loadMiniApp creates a JsView and places it between a
 * background and a foreground container, then enables the JavaScript bridges, starts loading and
 * subscribes to context-lifecycle ack events that advance mLoadState. Completion arrives through
 * mPageStateListener and, on newer cores, through mOnAppConfigReady; both lead to onLoadSuccess,
 * which reports to the JSViewItemStateListener and flushes events queued in mMessage. Attaching to
 * a window registers network, package-install and activity-lifecycle listeners and arms
 * mTimeoutRunnable; detaching removes them and calls release. PluginHost gives plugins access to
 * this state, and the reflective listeners they register are invoked on network change, context
 * reset and release.
 */
package com.pelravo.js_view_app.view;

import app.plugin.PluginBridge;
import app.plugin.PluginManager;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.seldanix.process_utils.NetConnectionHelper;

import com.solvetra.jsview.AckEventListener;
import com.solvetra.jsview.EventPack;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.shared_defined.AckEventDefine;
import com.solvetra.pluginbase.PluginBaseInterface;
import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.JSViewController;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.RuntimeBridgeCustom;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.jContentShellJBridge;
import com.pelravo.js_view_app.jDownloadManager;
import com.pelravo.js_view_app.util.DebugDevOption;
import com.pelravo.js_view_app.util.JSViewSDKInfo;
import com.pelravo.js_view_app.util.JsViewRuntimeBridge;
import com.pelravo.js_view_app.util.JsViewSystemInfoBridge;
import com.pelravo.js_view_app.util.MD5Util;
import com.pelravo.js_view_app.util.PageStatusListener;
import com.pelravo.js_view_app.util.SystemInfoManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * view 类，负责与小应用 js 的交互，通过 JsView 展示小应用
 */
public class JSViewItem extends FrameLayout {
    public static final String TAG = "JSViewItem";
    /**
     * Load stages set by setLoadState from the "act" values of the lifecycle ack event. On newer
     * cores mTimeoutRunnable maps them to fail codes: NONE gives -5, and each later stage gives
     * one less, down to -11 for APP_JS_START.
     */
    public static final int LOAD_STATE_NONE = 0;
    public static final int LOAD_STATE_SYSTEM_JS_LOADED = 1;
    public static final int LOAD_STATE_ENGINE_JS_DOWNLOADED = 2;
    public static final int LOAD_STATE_ENGINE_JS_LOADED = 3;
    public static final int LOAD_STATE_MAIN_JS_DOWNLOADED = 4;
    public static final int LOAD_STATE_MAIN_JS_LOADED = 5;
    public static final int LOAD_STATE_APP_JS_START = 6;
    /**
     * 系统小应用签名 md5 值
     */
    public static final String SYSTEM_MINI_APP_SIGN_MD5 = "617a4e5ebebcb031206b8885c723290b";
    /**
     * Set when loadMiniApp switches the canvas to texture mode, and reported to plugins through
     * PluginHost.isUseTexture.
     */
    public boolean mUseTexture;
    /**
     * Context-lifecycle ack listener from loadMiniApp; recycled in release.
     */
    public AckEventListener mAck1;
    /**
     * Unhandled-exit ack listener from loadMiniApp; recycled in release.
     */
    public AckEventListener mAck2;
    /**
     * Topmost layer above the JsView, added hidden; plugins get it from getRootView(false).
     */
    public FrameLayout mFrontContainer;
    /**
     * Bottom layer below the JsView, added hidden; plugins get it from getRootView(true).
     */
    public FrameLayout mBackgroundContainer;
    public MiniApp mMiniApp;
    public PluginManager mPluginManager;
    public PluginBridge mPluginBridge;
    public jContentShellJBridge mJContentShellJBridge;
    public JsViewRuntimeBridge mJsvRuntimeBridge;
    public RuntimeBridgeCustom mRuntimeBridgeCustom;
    /**
     * Milliseconds before mTimeoutRunnable reports failure. It is read whenever the timeout is
     * armed: on attach and in both reload methods.
     */
    public int mMiniAppTimeout = 40 * 1000;
    /**
     * Bound to the main looper, so the timeout, success and resize runnables all run on the UI
     * thread.
     */
    public final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Becomes true on the first page-loaded notification and is cleared by reload. While false,
     * emitEvent queues events and attaching arms the timeout.
     */
    public boolean mLoaded;
    public Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    /**
     * Last stage reported by the lifecycle ack event. It is read only when the timeout fires.
     */
    public int mLoadState = LOAD_STATE_NONE;
    public JSViewItemStateListener mJsViewItemStateListener;
    /**
     * Set when any signature MD5 in the app config equals SYSTEM_MINI_APP_SIGN_MD5; nothing here
     * resets it.
     */
    public boolean mIsSystemTvMiniAPP;
    /**
     * Keyed by the id the plugin passes. Each value holds the Method under "listener" and its
     * receiver under "object".
     */
    public final Map<String, Map<String, Object>> mNetStateListenerMap = new HashMap<>();
    /**
     * Same layout as mNetStateListenerMap. The listeners are invoked with 1 on a "reset" context
     * event and with 2 in release.
     */
    public final Map<String, Map<String, Object>> mMiniAppReleaseListenerMap = new HashMap<>();
    /**
     * Hole-style ack listeners keyed by track id, so one id never holds two live listeners.
     */
    public final Map<String, AckEventListener> mAckEventMap = new HashMap<>();
    public JSViewController mJsViewController;
    /**
     * True between a warm-up loadMiniApp and the next attach. While true, success reporting and
     * direct event delivery are held back.
     */
    public boolean mIsWarmUp;
    /**
     * Set when the timeout fired without window focus, so the failure is re-armed once focus
     * returns.
     */
    public boolean mNeedCallFail;
    /**
     * Config bundle read from the JsView in mOnAppConfigReady. It stays null until then and is
     * handed to plugins by getMiniAppConfig.
     */
    public Bundle mAppConfig;

    /**
     * 监听应用安装、卸载及安装失败
     */
    public final BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data string has the form "package:com.example.app", so splitting on ':' gives
            // the package name at index 1.
            String data = intent.getDataString();
            String pkgName = data.split(":")[1];
            String action = intent.getAction();
            Log.d(TAG, "action:" + action + ", data:" + data);
            if ("android.intent.action.PACKAGE_ADDED".equals(action)) { // 安装
                Log.d(TAG, pkgName + "应用程序安装了，需要进行该应用安全扫描吗");
                // Install events carry empty name and icon fields along with the package name.
                HashMap<String, Object> map = new HashMap<>();
                map.put("appName", "");
                map.put("appIcon", "");
                map.put("packageName", pkgName);
                map.put("action", "install");

                if (null != mJContentShellJBridge) {
                    mJContentShellJBridge.evaluateInstallUninstall(map);
                }
            } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)) { // 卸载
                Log.d(TAG, pkgName + "应用程序卸载了，需要清理垃圾有缓存吗");
                HashMap<String, Object> map = new HashMap<>();
                map.put("packageName", pkgName);
                map.put("action", "uninstall");

                if (null != mJContentShellJBridge) {
                    mJContentShellJBridge.evaluateInstallUninstall(map);
                }
            } else if ("android.intent.action.INSTALL_FAILURE".equals(action)) { // 安装失败
                Log.d(TAG, pkgName + "应用程序出错了");

                // Install-failure events carry no package name, only a fixed error message.
                HashMap<String, Object> map = new HashMap<>();
                map.put("error_msg", "failed");
                map.put("action", "installfail");

                if (null != mJContentShellJBridge) {
                    mJContentShellJBridge.evaluateInstallUninstall(map);
                }
            }
        }
    };
    public final PageStatusListener mPageStateListener = new PageStatusListener() {
        @Override
        public void notifyPageLoaded() {
            // Only the first notification after a load or reload counts, because mLoaded stays
            // true until reload clears it.
            if (!mLoaded) {
                // Cancels the pending timeout so a late failure can't follow the success.
                mMainHandler.removeCallbacks(mTimeoutRunnable);
                mLoaded = true;
                // Posted to the main handler. During warm-up nothing is reported here;
                // onAttachedToWindow reports the success later.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!mIsWarmUp) {
                            onLoadSuccess();
                        }
                    }
                });
            }
        }
    };
    public final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Without window focus the failure is deferred: onWindowFocusChanged re-posts this
            // runnable 10 s after focus returns.
            if (hasWindowFocus()) {
                mMiniApp.setState(MiniApp.STATE_FAIL);
                if (null != mJsViewItemStateListener) {
                    // -1 stays the code for cores below the threshold. For example, a core at or
                    // above 811186 with mLoadState 4 (MAIN_JS_DOWNLOADED) reports -9.
                    int failErrorCode = -1;
                    if (JSViewCoreManager.getIntCoreVersion(getMiniApp().getParams().getCoreVersionRangeWithDefault()) >= 811186) {
                        switch (mLoadState) {
                            case LOAD_STATE_NONE:
                                failErrorCode = -5;
                                break;
                            case LOAD_STATE_SYSTEM_JS_LOADED:
                                failErrorCode = -6;
                                break;
                            case LOAD_STATE_ENGINE_JS_DOWNLOADED:
                                failErrorCode = -7;
                                break;
                            case LOAD_STATE_ENGINE_JS_LOADED:
                                failErrorCode = -8;
                                break;
                            case LOAD_STATE_MAIN_JS_DOWNLOADED:
                                failErrorCode = -9;
                                break;
                            case LOAD_STATE_MAIN_JS_LOADED:
                                failErrorCode = -10;
                                break;
                            case LOAD_STATE_APP_JS_START:
                                failErrorCode = -11;
                                break;
                        }
                    }
                    mJsViewItemStateListener.onLoadFail(JSViewItem.this, failErrorCode);

                }
            } else {
                mNeedCallFail = true;
            }
        }
    };
    public final Runnable mNetChangeCallback = new Runnable() {
        @Override
        public void run() {
            // Reads the connection state once, so every listener and bridge sees the same value.
            boolean conn = NetConnectionHelper.isConnected();
            Log.d(TAG, "net change:" + conn);

            //通知已注册的网络状态监听
            for (Map<String, Object> map : mNetStateListenerMap.values()) {
                try {
                    ((Method) map.get("listener")).setAccessible(true);
                    ((Method) map.get("listener")).invoke(map.get("object"), conn ? 1 : 0);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            //通知各 bridge
            if (null != mJsvRuntimeBridge) {
                mJsvRuntimeBridge.netStateChange(conn);
            }
            if (null != mJContentShellJBridge) {
                mJContentShellJBridge.netStateChange(conn);
            }
        }
    };
    public final Runnable mOnAppConfigReady = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "App config is ready");
            // The JsView fills the empty bundle. The same bundle is kept as mAppConfig and
            // converted to MiniAppInfo.
            Bundle appConfig = new Bundle();
            mMiniApp.getJsView().getAppConfig(appConfig);
            Log.d(TAG, appConfig.toString());

            mAppConfig = appConfig;
            MiniAppInfo info = MiniAppInfo.bundleToMiniAppInfo(appConfig);
            if (appConfig.containsKey("SignatureMd5")) {
                // check is system mini app
                info.setAppSignatureMd5(appConfig.getStringArrayList("SignatureMd5"));
                // Checks every listed MD5, so a match in any position marks the app as a system
                // mini app.
                for (int i = 0; i < info.getAppSignatureMd5().size(); i++) {
                    if (SYSTEM_MINI_APP_SIGN_MD5.equals(info.getAppSignatureMd5().get(i))) {
                        mIsSystemTvMiniAPP = true;
                    }
                }
            }

            if (appConfig.containsKey("Signature")) {
                info.setAppSignature(appConfig.getStringArrayList("Signature"));
            }

            // On cores at or above 811136, onLoadSuccess returns early until this app info is set.
            mMiniApp.setAppInfo(info);

            // On these cores, success needs both the page-loaded notification and this config.
            // Whichever arrives second triggers onLoadSuccess. If the page loads first, the
            // earlier onLoadSuccess call returns because the app info is null, and this posted
            // check then sees mLoaded true and reports. If the config comes first, this check
            // finds mLoaded false and notifyPageLoaded reports later.
            if (JSViewCoreManager.getIntCoreVersion(getMiniApp().getParams().getCoreVersionRangeWithDefault()) >= 811136) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!mIsWarmUp && mLoaded) {
                            onLoadSuccess();
                        }
                    }
                });

            }
        }
    };

    /**
     * Events emitted before the app is ready. Keys are event names, so a second event with the
     * same name replaces the first. The map is flushed and cleared in onLoadSuccess.
     */
    public final Map<String, EventPack> mMessage = new HashMap<>();


    public JSViewItem(@NonNull Context context) {
        super(context);
    }

    public JSViewItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public JSViewItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 加载小程序资源并开启新生命周期
     *
     * @param miniApp 加载资源实例
     */
    public void loadMiniApp(MiniApp miniApp) {
        // Normal, non-warm-up load.
        loadMiniApp(miniApp, false);
    }
    private void onLoadSuccess(){
        // On newer cores, missing app info means the config is not ready yet; mOnAppConfigReady
        // calls again once it is.
        if(JSViewCoreManager.getIntCoreVersion(getMiniApp().getParams().getCoreVersionRangeWithDefault()) >= 811136 && mMiniApp.getAppInfo() == null ){
            return;
        }
        // Cleared so that a focus gain after success does not re-arm the timeout.
        mNeedCallFail = false;
        getMiniApp().setShowTime(System.currentTimeMillis());
        mMiniApp.setState(MiniApp.STATE_LOADED);
        if (null != mJsViewItemStateListener) {
            mJsViewItemStateListener.onLoadSuccess(JSViewItem.this);
        }
        // The history entry uses the main URL together with the app info from the config.
        if (getMiniApp().getParams().isAddToHistory()) {
            mJsvRuntimeBridge.addHistory(getMiniApp().getParams().getMainUrl(), getMiniApp().getAppInfo());
        }
        // Every caller reaches this point with mLoaded true and mIsWarmUp false. Each queued event
        // therefore goes straight to the JsView, and mMessage is not changed during iteration.
        for (String key : mMessage.keySet()) {
            emitEvent(key, mMessage.get(key));
        }
        mMessage.clear();
        // The launch message from the params is sent last, after the queued events.
        if (!TextUtils.isEmpty(getMiniApp().getParams().getMessage())) {
            emitEvent("MiniAppMessage", getMiniApp().getParams().getMessage());
        }
    }

    private void setLoadState(int state){
        mLoadState = state;
        // Each stage change is forwarded as progress, with the new LOAD_STATE_* value.
        if (null != mJsViewItemStateListener) {
            mJsViewItemStateListener.onLoadProgress(JSViewItem.this, mLoadState);
        }
    }

    private void viewContainerInit(JsView jsView) {
        // The containers are added in z-order. The background goes first at index 0, then the
        // JsView, then the foreground on top. Both containers stay GONE until a plugin shows them.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // for background container
        mBackgroundContainer = new FrameLayout(getContext());
        addView(mBackgroundContainer, lp);
        mBackgroundContainer.setVisibility(GONE);

        if ("mini".equals(getMiniApp().getParams().getSizeMode())) {
            // In "mini" size mode the JsView is added at 1×1 pixels instead of filling the item.
            addView(jsView, 1, 1);
        } else {
            addView(jsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // for foreground container
        mFrontContainer = new FrameLayout(getContext());
        addView(mFrontContainer, lp);
        mFrontContainer.setVisibility(GONE);
    }

    public void emitEvent(String key, String value) {
        // Null or empty keys are ignored. The value is wrapped in an EventPack under "param" and
        // then queued or delivered like any other event.
        if (key != null && !key.isEmpty()) {
            EventPack pack = new EventPack();
            pack.put("param", value);
            emitEvent(key, pack);
        }
    }

    /**
     * 获取 JsView 实例
     *
     * @return 获取 JsView 实例
     */
    public @Nullable
    JsView getJsView() {
        // Null before loadMiniApp runs.
        return mMiniApp != null ? mMiniApp.getJsView() : null;
    }

    public JSViewController getJsViewController() {
        return mJsViewController;
    }

    /**
     * 获取小应用加载资源实例
     *
     * @return 小应用加载资源实例
     */
    public @Nullable
    MiniApp getMiniApp() {
        return mMiniApp;
    }

    /**
     * 获取小应用图标
     *
     * @return 小应用图标
     */
    public @Nullable
    String getMiniAppIcon() {
        // Needs loadMiniApp to have run. Returns null until mOnAppConfigReady has set the app
        // info.
        return mMiniApp.getAppInfo() != null ? mMiniApp.getAppInfo().getAppIcon() : null;
    }

    /**
     * 获取小应用名称
     *
     * @return 小应用名称
     */
    public @Nullable
    String getMiniAppName() {
        // Falls back to the name in the load params when the config has no app info yet or its
        // name is empty.
        if (null == mMiniApp.getAppInfo() || TextUtils.isEmpty(mMiniApp.getAppInfo().getAppName())) {
            return mMiniApp.getParams().getAppName();
        } else {
            return mMiniApp.getAppInfo().getAppName();
        }
    }

    /**
     * 获取小应用签名信息
     *
     * @return 小应用签名信息
     */
    public ArrayList<String> getMiniAppSignature() {
        // Null until the config is ready. PluginHost.checkSignKey compares keys against this list.
        return mMiniApp.getAppInfo() != null ? mMiniApp.getAppInfo().getAppSignature() : null;
    }

    /**
     * 获取小应用签名信息 md5 值
     *
     * @return 小应用签名信息 md5 值
     */
    public @Nullable
    ArrayList<String> getMiniAppSignatureMD5() {
        // Null until the config is ready, and also when the config had no "SignatureMd5" entry.
        return mMiniApp.getAppInfo() != null ? mMiniApp.getAppInfo().getAppSignatureMd5() : null;
    }

    /**
     * 获取小应用标题
     *
     * @return 小应用标题
     */
    public @Nullable
    String getMiniAppTitle() {
        // Null until mOnAppConfigReady has set the app info.
        return mMiniApp.getAppInfo() != null ? mMiniApp.getAppInfo().getAppTitle() : null;
    }

    /**
     * 获取小应用版本
     *
     * @return 小应用版本
     */
    public @Nullable
    String getMiniAppVersion() {
        // Null until mOnAppConfigReady has set the app info.
        return mMiniApp.getAppInfo() != null ? mMiniApp.getAppInfo().getAppVersion() : null;
    }

    /**
     * 小应用是否加载完成
     *
     * @return 小应用加载完成情况，true 为加载完成，false 为未完成
     */
    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * 小应用为系统小应用
     *
     * @return true 为系统小应用，false 为非系统小应用
     */
    public boolean isSystemTvMiniAPP() {
        return mIsSystemTvMiniAPP;
    }

    /**
     * 加载小应用（一个 JSViewItem 只能用于加载一个小应用）
     *
     * @param miniApp   要加载的小应用实例
     * @param isWarmUp  是否以预热方式加载，预热时加载回调推迟到 attach 到窗口之后
     */
    public void loadMiniApp(MiniApp miniApp, boolean isWarmUp) {
        // One item holds one mini app for its whole life. Later apps are switched in with
        // reload(MiniAppParams).
        if (mMiniApp != null) {
            throw new IllegalStateException("loadMiniApp() can only be called once");
        }
        mIsWarmUp = isWarmUp;

        mMiniApp = miniApp;
        // The JsView is created for the params' core-version range, and the same range is used for
        // every version check in this class.
        JsView jsView = new JsView(getContext(), miniApp.getParams().getCoreVersionRangeWithDefault());
        mMiniApp.setJsView(jsView);

        if (mMiniApp.getParams().isEnableAntiAliasing()) {
            Log.d(TAG, "enable anti aliasing");
            getJsView().enableAntiAliasing(true);
        }

        // Reads the "MarketCode" meta-data from the application, with 1 as the default.
        int marketCode = SystemInfoManager.getMetaData(getContext().getApplicationContext(), "MarketCode",
                1);
        String board = SystemInfoManager.getProperty("ro.product.board", "");
        // A null property is treated as empty so toLowerCase can't throw.
        if (board == null) {
            board = "";
        }
        board = board.toLowerCase();
        Log.d(TAG, "market code:" + marketCode);
        Log.d(TAG, "board:" + board);
        // Texture mode is forced for one specific market code and board pair, or whenever the
        // context is a Service. Otherwise the app-wide "canvasViewMode" config turns it on when it
        // equals 1.
        if ((marketCode == 103 && "mst638".equals(board)) || (getContext() instanceof Service)) {
            Log.d(TAG, "setCanvasViewMode:texture");
            mUseTexture = true;
            getJsView().setCanvasViewMode("texture");
        } else if (JSViewApp.getInstance().hasConfig("canvasViewMode") && JSViewApp.getInstance().getIntConfig("canvasViewMode") == 1) {
            Log.d(TAG, "setCanvasViewMode:texture");
            mUseTexture = true;
            getJsView().setCanvasViewMode("texture");
        }

        if (!TextUtils.isEmpty(mMiniApp.getParams().getUIFixedSize())) {
            try {
                // Expects "WIDTHxHEIGHT". For example, "1280x720" gives setUiFixedSize(1280, 720).
                // Malformed text throws, the exception is printed, and no fixed size is set.
                String[] strings = mMiniApp.getParams().getUIFixedSize().split("x");
                jsView.setUiFixedSize(Integer.parseInt(strings[0]), Integer.parseInt(strings[1]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        jsView.enableFpsDisplay(miniApp.getParams().isShowFPS());
        // The containers and the JsView must be in the view tree before the bridges are enabled
        // and loading starts.
        viewContainerInit(jsView);
        jsView.requestFocus();

        // Both bridges receive mPageStateListener, so either can report the page as loaded.
        mJContentShellJBridge = jContentShellJBridge.enableBridge(getContext(), JSViewItem.this, mPageStateListener);
        jDownloadManager.enableBridge(getContext(), getJsView());
        mJsvRuntimeBridge = JsViewRuntimeBridge.enableBridge(getContext(), JSViewItem.this, mPageStateListener);
        if (null != mJsvRuntimeBridge) {
            // Uses whatever setRuntimeBridgeCustom stored before this call.
            mJsvRuntimeBridge.setRuntimeBridgeCustom(mRuntimeBridgeCustom);
        }
        JsViewSystemInfoBridge.enableBridge(getContext(), getJsView());

        // setPluginManager must run before loadMiniApp. PluginHost becomes the manager's jsBridge,
        // and the PluginBridge is exposed to JavaScript as "jPluginManagerBridge".
        if (null != mPluginManager) {
            PluginHost pluginHost = new PluginHost();
            mPluginManager.jsBridge = pluginHost;
            mPluginBridge = new PluginBridge(mPluginManager.context, mPluginManager.activity, pluginHost, mPluginManager);
            getJsView().addJavascriptInterface(mPluginBridge, "jPluginManagerBridge");
        }

        // Warm-up loads through warmUp. A normal load uses loadUrl2 when an engine URL is given,
        // or loadUrl with just the app URL otherwise.
        if(isWarmUp) {
            mMiniApp.getJsView().warmUp(miniApp.getParams().getEngineUrl(), miniApp.getParams().getUrl());
        } else {
            if (TextUtils.isEmpty(miniApp.getParams().getEngineUrl())) {
                Log.d(TAG, "mEngineUrl is empty");
                mMiniApp.getJsView().loadUrl(miniApp.getParams().getUrl());
            } else {
                mMiniApp.getJsView().loadUrl2(miniApp.getParams().getEngineUrl(), miniApp.getParams().getUrl());
            }
        }
        mAck1 = getJsView().listenerToAckEvent(AckEventDefine.CATEGORY_JSC, AckEventDefine.TYPE_JS_CONTEXT_LIFECYCLE, "", bundle -> {
            Log.d(TAG, bundle.toString());
            String act = bundle.getString("act");
            Log.d(TAG, "act:" + act);

            // "reset" invokes every release listener with 1. The other acts only advance
            // mLoadState; unknown acts are ignored.
            switch (act) {
                case "reset":
                    Log.d(TAG, "listenerToAckEvent 1");
                    for (Map<String, Object> map : mMiniAppReleaseListenerMap.values()) {
                        try {
                            Log.d(TAG, "listenerToAckEvent 2");
                            ((Method) map.get("listener")).setAccessible(true);
                            ((Method) map.get("listener")).invoke(map.get("object"), 1);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "systemJsLoaded":
                    setLoadState(LOAD_STATE_SYSTEM_JS_LOADED);
                    break;
                case "engineJsRead":
                    setLoadState(LOAD_STATE_ENGINE_JS_DOWNLOADED);
                    break;
                case "engineJsLoaded":
                    setLoadState(LOAD_STATE_ENGINE_JS_LOADED);
                    break;
                case "mainJsRead":
                    setLoadState(LOAD_STATE_MAIN_JS_DOWNLOADED);
                    break;
                case "mainJsLoaded":
                    setLoadState(LOAD_STATE_MAIN_JS_LOADED);
                    break;
                case "appJsStart":
                    setLoadState(LOAD_STATE_APP_JS_START);
                    break;
            }
        });
        mAck2 = getJsView().listenerToAckEvent(AckEventDefine.CATEGORY_EXCEPTION, AckEventDefine.TYPE_EXCEPTION_UNHANDLED_EXIT_ACTION, "*", bundle -> {
            Log.d(TAG, "Found unhandled exit action reason=" + bundle.getString("reason") + ",comment=" + bundle.getString("comment"));
            // Only a back key that JavaScript did not handle on key-down finishes the mini app.
            if (bundle.getString("reason").equals("backKey") && bundle.getString("comment").equals("keyDown")) {
                getMiniApp().finish();
            }
        });
        // Asks the JsView to run mOnAppConfigReady once the app config is available.
        mMiniApp.getJsView().prepareAppConfig(mOnAppConfigReady);
        // Routes MiniApp reload requests to reload() on this item.
        mMiniApp.setReloadAble(new MiniApp.ReloadAble() {
            @Override
            public void reload(MiniApp miniApp) {
                JSViewItem.this.reload();
            }
        });

        mMiniApp.setState(MiniApp.STATE_LOADING);
        // Warm-up loads do not report a start. Success for them is reported on attach.
        if (null != mJsViewItemStateListener && !isWarmUp) {
            mJsViewItemStateListener.onStartLoad(JSViewItem.this);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The helper is initialized with the application context before the network callback is
        // registered.
        NetConnectionHelper.doInit(getContext().getApplicationContext());
        NetConnectionHelper.registerNetStatusListener(mNetChangeCallback);

        IntentFilter intentFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.INSTALL_FAILURE");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry "package:" data, so the filter needs this scheme to match them.
        intentFilter.addDataScheme("package");
        getContext().registerReceiver(mInstallReceiver, intentFilter);

        // Lifecycle callbacks are registered only when hosted by an Activity. Each callback
        // compares the activity with getContext().
        if (getContext() instanceof Activity) {
            mActivityLifecycleCallbacks = new ActivityLifecycleListener();
            ((Application) getContext().getApplicationContext()).registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
        // mIsWarmUp is read before it is cleared so that a warm-up that already loaded can be
        // reported once here.
        boolean wasWarmUp = mIsWarmUp;
        // Cleared before the success report, so events emitted from now on go straight to the JsView.
        mIsWarmUp = false;
        if(wasWarmUp && mLoaded) {
            onLoadSuccess();
        }
        // Arms the timeout only while still loading. Each attach before loading ends arms it
        // again.
        if (!mLoaded) {
            mMainHandler.postDelayed(mTimeoutRunnable, mMiniAppTimeout);
        }

        FrameLayout jsView = getJsView();
        if (null != jsView) {
            jsView.requestFocus();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Undoes each registration from onAttachedToWindow and cancels the pending timeout before
        // release.
        NetConnectionHelper.unregisterNetStatusListener(mNetChangeCallback);
        getContext().unregisterReceiver(mInstallReceiver);
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        if (mActivityLifecycleCallbacks != null) {
            ((Application) getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            mActivityLifecycleCallbacks = null;
        }

        // release runs on every detach and invokes the release listeners with 2.
        release();
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Log.e(TAG, "onVisibilityChanged:" + changedView + " " + visibility);
        // Reacts only to changes of this view itself, not to visibility changes of its ancestors.
        if (changedView == JSViewItem.this) {
            if (getJsView() != null) {
                getJsView().toggleViewVisible(visibility);
            }

            // Network callbacks run only while the item is visible.
            if (visibility == VISIBLE) {
                NetConnectionHelper.registerNetStatusListener(mNetChangeCallback);
            } else {
                NetConnectionHelper.unregisterNetStatusListener(mNetChangeCallback);
            }

            if (null != mJsvRuntimeBridge) {
                if (visibility == VISIBLE) {
                    mJsvRuntimeBridge.onShow();
                } else {
                    mJsvRuntimeBridge.onHide();
                }
            }

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Re-arms a deferred failure with a fixed 10 s delay instead of mMiniAppTimeout. When it
        // fires, the runnable checks focus again.
        if (hasWindowFocus && mNeedCallFail) {
            mNeedCallFail = false;
            mMainHandler.postDelayed(mTimeoutRunnable, 10 * 1000);
        }
    }

    /**
     * 布局大小比例适配
     *
     * @param align      Can be "left|top" or "center|center".
     * @param max_width  `JSView` 的最大布局宽度相对于整个屏幕的宽度比例 `0.0` 到 `1.0` 对应于 `0%` 到 `100%`
     * @param max_height `JSView` 的最大布局高度相对于整个屏幕的高度比例 `0.0` 到 `1.0` 对应于 `0%` 到 `100%`
     * @param max_aspect `JSView` 的布局宽高比（宽度除以高度）
     */
    public void popupResizePosition(final String align, final double max_width, final double max_height, final double max_aspect) {
        // Rejects a null align and any ratio that is exactly zero. Other values, negative ones
        // included, are not checked.
        if (align == null || max_width == 0 || max_height == 0 || max_aspect == 0) {
            Log.e(TAG, "Error: mistake input: align=" + align + " max_width=" + max_width + " max_height=" + max_height + " aspect=" + max_aspect);
            return;
        }

        // Posted so the layout change happens on the main thread.
        mMainHandler.post(() -> {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            int win_width = point.x;
            int win_height = point.y;
            int width = (int) Math.floor(max_width * win_width);
            int height = (int) Math.floor(max_height * win_height);
            // Shrinks one side to match the aspect. For example, on a 1920×1080 screen with ratios
            // 0.5, 0.5 and aspect 1.0, the size starts at 960×540; since 960/540 > 1.0, width
            // becomes 540.
            if ((double) width / (double) height > max_aspect) {
                width = (int) (height * max_aspect);
            } else {
                height = (int) (width / max_aspect);
            }
            int left = 0, top = 0;
            // "left" is checked before "right", and "top" before "bottom". Anything else centers,
            // so "center|center" in the example above gives left (1920-540)/2 = 690 and top
            // (1080-540)/2 = 270.
            if (align.contains("left")) {
                left = 0;
            } else if (align.contains("right")) {
                left = win_width - width;
            } else { // center
                left = (win_width - width) / 2;
            }
            if (align.contains("top")) {
                top = 0;
            } else if (align.contains("bottom")) {
                top = win_height - height;
            } else { // center
                top = (win_height - height) / 2;
            }
            // The JsView's existing FrameLayout params are reused. Only the top-left margins and
            // the size change.
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) getJsView().getLayoutParams();
            param.setMargins(left, top, 0, 0);
            param.width = width;
            param.height = height;
            Log.d(TAG, "popupRelativePosition "
                    + " window width=" + win_width + " window height=" + win_height
                    + " left=" + left + " top=" + top
                    + " width=" + width + " height=" + height);
            getJsView().setLayoutParams(param);
            getJsView().setVisibility(View.VISIBLE);
        });
    }

    /**
     * 销毁小程序
     * 移除消息监听
     */
    public void release() {
        // Recycles both fixed ack listeners and every hole-style listener, then empties the map so
        // unregister calls find nothing.
        if (null != mAck1) {
            mAck1.recycle();
        }
        if (null != mAck2) {
            mAck2.recycle();
        }
        for (AckEventListener ackEventListener : mAckEventMap.values()) {
            ackEventListener.recycle();
        }
        mAckEventMap.clear();

        if (null != mJsvRuntimeBridge) {
            mJsvRuntimeBridge.release();
        }
        if (mPluginBridge != null) {
            mPluginBridge.removeCallbacks();
        }

        // Release listeners receive 2 here, while the "reset" context event passes 1. The listener
        // maps themselves are kept.
        for (Map<String, Object> map : mMiniAppReleaseListenerMap.values()) {
            try {
                ((Method) map.get("listener")).setAccessible(true);
                ((Method) map.get("listener")).invoke(map.get("object"), 2);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 重新加载小应用
     */
    public void reload() {
        // Restarts the timeout from the full mMiniAppTimeout.
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.postDelayed(mTimeoutRunnable, mMiniAppTimeout);

        // With mLoaded cleared, events queue again and the next page-loaded notification counts.
        // The previous app info is kept, so success on newer cores does not wait for a new config.
        mLoaded = false;
        mMiniApp.setState(MiniApp.STATE_LOADING);
        if (null != mJsViewItemStateListener) {
            mJsViewItemStateListener.onStartLoad(JSViewItem.this);
        }
        getJsView().reload();
    }

    /**
     * 用于向小应用发提事件
     *
     * @param name  事件名称
     * @param param 事件对象
     */
    public void emitEvent(String name, EventPack param) {
        Log.d(TAG, "emitEvent2, key:" + name + ", value:" + param.toJson());
        if (name != null && !name.isEmpty()) {
            // Delivered directly only when the app is loaded and not warming up. Otherwise the
            // event is queued in mMessage, replacing any queued event with the same name.
            if (mLoaded && !mIsWarmUp) {
                getJsView().emitEvent(name, param);
            } else {
                mMessage.put(name, param);
            }
        }
    }

    public void setJsViewController(JSViewController jsViewController) {
        mJsViewController = jsViewController;
    }

    public void setJsViewItemStateListener(JSViewItemStateListener jsViewItemStateListener) {
        mJsViewItemStateListener = jsViewItemStateListener;
    }

    public void setMiniAppTimeout(int miniAppTimeout) {
        // Takes effect the next time the timeout is armed; a timeout already pending keeps its
        // delay.
        this.mMiniAppTimeout = miniAppTimeout;
    }

    public void setPluginManager(PluginManager pluginManager) {
        // Must be set before loadMiniApp, which is the only place the plugin bridge is created.
        mPluginManager = pluginManager;
    }

    /**
     * 注册 native 事件
     *
     * @param runtimeBridgeCustom 自定义事件
     * @deprecated
     */
    @Deprecated
    public void setRuntimeBridgeCustom(RuntimeBridgeCustom runtimeBridgeCustom) {
        mRuntimeBridgeCustom = runtimeBridgeCustom;
    }

    /**
     * 小应用重加载
     *
     * @param params 小应用加载参数
     */
    public void reload(MiniAppParams params) {
        // Restarts the timeout for the new load.
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.postDelayed(mTimeoutRunnable, mMiniAppTimeout);

        mLoaded = false;
        // Clearing the app info makes onLoadSuccess on newer cores wait for the new config
        // requested below.
        getMiniApp().setAppInfo(null);
        getMiniApp().setParams(params);
        mMiniApp.setState(MiniApp.STATE_LOADING);
        if (null != mJsViewItemStateListener) {
            mJsViewItemStateListener.onStartLoad(JSViewItem.this);
        }
        if (TextUtils.isEmpty(params.getEngineUrl())) {
            Log.d(TAG, "mEngineUrl is empty");
            mMiniApp.getJsView().loadUrl(params.getUrl());
        } else {
            mMiniApp.getJsView().loadUrl2(params.getEngineUrl(), params.getUrl());
        }
        // Requests the app config again, so mOnAppConfigReady reruns for the new app.
        mMiniApp.getJsView().prepareAppConfig(mOnAppConfigReady);
    }

    /**
     * 小应用加载监听事件
     */
    public interface JSViewItemStateListener {

        /**
         * Called from a normal loadMiniApp and from both reload methods.
         */
        void onStartLoad(JSViewItem jsViewItem);

        /**
         * loadState is one of the LOAD_STATE_* values.
         */
        void onLoadProgress(JSViewItem jsViewItem, int loadState);

        /**
         * Called once per load, after the page has loaded and, on newer cores, after the config is
         * ready.
         */
        void onLoadSuccess(JSViewItem jsViewItem);

        /**
         * errorCode is -1 on older cores, or -5 to -11 by load stage on newer ones.
         */
        void onLoadFail(JSViewItem jsViewItem, int errorCode);

    }

    /**
     * 生命周期
     */
    public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            // Only events of the Activity that hosts this view are forwarded to the bridges.
            if (activity == getContext()) {
                if (null != mJContentShellJBridge) {
                    mJContentShellJBridge.onStart();
                }

                if (null != mJsvRuntimeBridge) {
                    mJsvRuntimeBridge.onStart();
                }
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            if (activity == getContext()) {
                if (null != mJContentShellJBridge) {
                    mJContentShellJBridge.onResume();
                }

                if (null != mJsvRuntimeBridge) {
                    mJsvRuntimeBridge.onResume();
                }
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            if (activity == getContext()) {
                if (null != mJContentShellJBridge) {
                    mJContentShellJBridge.onPause();
                }

                if (null != mJsvRuntimeBridge) {
                    mJsvRuntimeBridge.onPause();
                }
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            if (activity == getContext()) {
                if (null != mJContentShellJBridge) {
                    mJContentShellJBridge.onStop();
                }

                if (null != mJsvRuntimeBridge) {
                    mJsvRuntimeBridge.onStop();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }

    /**
     * Implements the plugin interface on top of this item's JsView, config and containers, and
     * acts as the plugin manager's jsBridge.
     */
    public class PluginHost implements PluginBaseInterface {

        @Override
        public void addJsvBridge(String s, Object o) {
            Log.d(TAG, "addJsvBridge, name:" + s);
            // Adds the object to JavaScript under the name s.
            mMiniApp.getJsView().addDynamicJavascriptInterface(o, s);
        }

        @Override
        public boolean checkSignKey(String key) {
            // Returns true only for an exact match with one of the config signatures. Before the
            // config is ready no key matches.
            if (key == null || key.isEmpty()) {
                return false;
            } else {
                ArrayList<String> signatures = getMiniAppSignature();
                if (signatures == null || signatures.size() == 0) {
                    return false;
                } else {
                    for (int i=0 ; i<signatures.size() ; i++) {
                        if (key.equals(signatures.get(i))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void emitEvent(String name, String param) {
            EventPack pack = new EventPack();
            pack.put("param", param);
            // Goes straight to the JsView without the loaded check, so these events are never
            // queued.
            mMiniApp.getJsView().emitEvent(name, pack);
        }

        @Override
        public void evaluateJsFunction(String callback, String param) {
            Log.d(TAG, "evaluateJsv, callback:" + callback + ", param:" + param);
            // escape the parameter so it stays inside the single-quoted JS string literal
            String escapedParam = param == null ? null : param.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            String jsFunc = callback + "('" + escapedParam + "')";
            mMiniApp.getJsView().evaluateJavascript(jsFunc);
        }

        @Override
        public String getEnvironment() {
            return "jsview";
        }

        @Override
        public String getEthMac() {
            return mJsvRuntimeBridge.getWireMac();
        }

        @Override
        public Object getExternalObject(String s) {
            return JSViewApp.getInstance().getExternalObject(s);
        }

        @Override
        public String getMarketCode() {
            return String.valueOf(JSViewSDKInfo.getInstance().getMarketCode());
        }

        @Override
        public Bundle getMiniAppConfig() {
            // Null until mOnAppConfigReady has run.
            return mAppConfig;
        }

        @Override
        public String getReferrer() {
            // Built as the display name, a "|" separator and the MD5 of the app URL.
            return getMiniAppName() + "|" + MD5Util.getStringMd5(mMiniApp.getParams().getUrl());
        }

        @Override
        public FrameLayout getRootView(boolean backgroud) {
            // true returns the container below the JsView, and false the one above it.
            if (backgroud) {
                return mBackgroundContainer;
            } else {
                return mFrontContainer;
            }
        }

        @Override
        public String getUUID() {
            return mJsvRuntimeBridge.getUUID();
        }

        @Override
        public String getWifiMac() {
            return mJsvRuntimeBridge.getWifiMac();
        }

        @Override
        public boolean isDebugMode() {
            return DebugDevOption.isDebugMode();
        }

        @Override
        public boolean isUseTexture() {
            return mUseTexture;
        }

        @Override
        public void registerHoleStyleChange(String s, Method method, Object o) {
            // A previous listener for the same track id is recycled first, so each id keeps only
            // the newest callback.
            AckEventListener listener = mAckEventMap.get(s);
            if (null != listener) {
                listener.recycle();
                mAckEventMap.remove(s);
            }
            listener = mMiniApp.getJsView().listenerToAckEvent(AckEventDefine.CATEGORY_VIEW, AckEventDefine.TYPE_SHARED_VIEW_LAYOUT, s, bundle -> {
                Log.d(TAG, bundle.toString());
                // Adds the track id to each layout bundle before invoking the plugin method with
                // it.
                bundle.putString("track_id", s);
                try {
                    method.setAccessible(true);
                    method.invoke(o, bundle);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            });
            mAckEventMap.put(s, listener);
        }

        @Override
        public void registerMiniAppReleaseListener(String s, Method method, Object o) {
            // Registering an existing id replaces its method and receiver.
            Log.d(TAG, "registerMiniAppReleaseListener:" + s);
            Map<String, Object> map = new HashMap<>();
            map.put("listener", method);
            map.put("object", o);
            mMiniAppReleaseListenerMap.put(s, map);
        }

        @Override
        public void registerNetStateChange(String s, Method method, Object o) {
            // Registering an existing id replaces its entry; mNetChangeCallback invokes the method
            // with 1 or 0.
            Map<String, Object> map = new HashMap<>();
            map.put("listener", method);
            map.put("object", o);
            mNetStateListenerMap.put(s, map);
        }

        @Override
        public void releaseFocus() {
            // Gives focus back to the JsView.
            mMiniApp.getJsView().requestFocus();
        }

        @Override
        public void unregisterHoleStyleChange(String s) {
            AckEventListener listener = mAckEventMap.get(s);
            if (null != listener) {
                listener.recycle();
                mAckEventMap.remove(s);
            }
        }

        @Override
        public void unregisterMiniAppReleaseListener(String s) {
            mMiniAppReleaseListenerMap.remove(s);
        }

        @Override
        public void unregisterNetStateChange(String s) {
            mNetStateListenerMap.remove(s);
        }
    }
}
