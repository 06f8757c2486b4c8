/*
 * Wraps an Activity so it can host a mini-app view: the owner constructs the proxy, forwards its
 * lifecycle calls and key events, and the proxy inflates the page layout, wires a JSViewParent and
 * loads a URL taken from the launching Intent. The URL flows from parseIntent and parseSubUrl into
 * loadUrl(), which asks Common to resolve MiniAppParams, merges Intent extras into them and posts
 * loadUrl(params) to the main thread. Bridges, the controller and the observer may be set before
 * onCreate; they are held in fields and attached once the JSViewParent exists. Inner observer and
 * lifecycle callbacks forward mini-app events to the JSViewApp notifiers and finish the Activity
 * when the last view is released.
 */
package com.pelravo.js_view_app;

import app.plugin.PluginManager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import cn.seldanix.process_utils.NetConnectionHelper;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.services.DataService;
import com.pelravo.js_view_app.util.BiLog;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.DebugDevOption;
import com.pelravo.js_view_app.util.NetworkHelper;
import com.pelravo.js_view_app.util.SeldanixTimeInterval;
import com.pelravo.js_view_app.util.SeldanixTimeIntervalCallback;
import com.pelravo.js_view_app.view.DefaultCoreLoadProgress;
import com.pelravo.js_view_app.view.DefaultStartupRenderer;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.pelravo.js_view_app.view.PopupDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 提供一个"黑匣子"风格的MainPage的实现。
 * 使用方法: MainPageProxy proxy = new MainPageProxy(activity)。然后调用相应的生命周期方法即可
 */
public class MainPageProxy {
    public static final String TAG = "MainPageProxy";
    public final Activity mActivity;

    /**
     * Only stores the Activity; nothing is inflated or loaded until one of the onCreate overloads
     * runs.
     */
    public MainPageProxy(Activity activity) {
        mActivity = activity;
    }

    public Intent mIntent;
    /**
     * Poller created only when the network is down at startup; it is stopped and nulled once
     * connectivity returns or in onDestroy.
     */
    public SeldanixTimeInterval timeUpdateHandler = null;
    /**
     * Refreshed on every parseIntent from the MESSAGE extra; onNewIntent forwards it to the top
     * view when the same URL is requested again.
     */
    public String mMessage = null;
    /**
     * Set by parseIntent from the DEBUG extra, where only the value "1" enables it; controls the
     * test-tips view and whether key events reach DebugDevOption.
     */
    public boolean mDebugMode = false;
    public RuntimeBridgeCustom mRuntimeBridgeCustom;
    /**
     * mUrl is the base mini-app URL; mSubUrl is the SUBURL extra plus the query built from PARAM,
     * never null after parseSubUrl but null after loadUrl(String).
     */
    public String mUrl, mSubUrl;
    public JsviewStateNotify mJsviewStateNotify = null;
    /**
     * Passed to JSViewCoreManager on each loadUrl(params) call, so a change takes effect at the
     * next load.
     */
    public int mDebugPort = 9326;
    public boolean mEnableStartUpRender = true;
    public boolean mEnableCoreUpdateRender = true;
    public PopupDialog mDialog;
    /* -------- LifeCycle---------- */

    public void onCreate(Bundle savedInstanceState) {
        // Delegates with no proxy view, which makes the main layout the Activity's whole content
        // view.
        onCreate(savedInstanceState, (ViewGroup) null);
    }

    /**
     * @deprecated 请使用 {@link #onCreate(Bundle)}
     */
    @Deprecated
    public void onCreate(Bundle savedInstanceState, JsviewStateNotify notify) {
        // The notifier must be stored before delegating, because onCreate(Bundle, ViewGroup) hands
        // mJsviewStateNotify to the JSViewParent.
        mJsviewStateNotify = notify;
        onCreate(savedInstanceState);
    }

    @Deprecated
    public void onCreate(Bundle savedInstanceState, ViewGroup contentProxyView, JsviewStateNotify notify) {
        mJsviewStateNotify = notify;
        onCreate(savedInstanceState, contentProxyView);
    }

    public void setDebugPort(int debugPort) {
        mDebugPort = debugPort;
    }

    /**
     * Drops any existing startup renderer even when the flag is set to true; loadUrl(params)
     * builds a fresh one at the next load if the flag allows it.
     */
    public void setEnableStartUpRender(boolean enableStartUpRender) {
        mEnableStartUpRender = enableStartUpRender;
        if (mDefaultStartupRenderer != null) {
            mJSViewParent.unregisterMiniAppObserver(mDefaultStartupRenderer);
            mDefaultStartupRenderer = null;
        }
    }

    /**
     * Unregisters the current progress view from the core manager; a new one is created only in
     * onCreate, so re-enabling has no effect until onCreate runs again.
     */
    public void setEnableCoreUpdateRender(boolean enableCoreUpdateRender) {
        mEnableCoreUpdateRender = enableCoreUpdateRender;
        if (mDefaultCoreLoadProgress != null) {
            JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(mDefaultCoreLoadProgress);
            mDefaultCoreLoadProgress = null;
        }
    }

    /**
     * @param contentProxyView 给MainPage提供一个代理View
     */
    public void onCreate(Bundle params, ViewGroup contentProxyView) {

        // Runs before the layout exists, so mJSViewParent is still null here: the loadUrl() it may
        // trigger skips clearJSView, and the actual load goes through the main Handler, which on
        // the main thread runs only after this method has finished wiring the parent.
        handleOnCreate();

        // The binding only logs connect and disconnect; onDestroy unbinds it.
        mActivity.bindService(new Intent(mActivity, DataService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        // With a null proxy view the layout replaces the Activity content; otherwise it is added
        // to the given container with MATCH_PARENT (-1) width and height.
        if (contentProxyView == null) {
            mActivity.setContentView(R.layout.jsv_activity_main_page);
        } else {
            contentProxyView.addView(LayoutInflater.from(mActivity).inflate(R.layout.jsv_activity_main_page, null), -1, -1);
        }

        preventScreenBlink();

        // Guards against registering a second listener when onCreate runs again on the same proxy.
        if (mDefaultCoreLoadProgress != null) {
            JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(mDefaultCoreLoadProgress);
        }
        // The same frame hosts the core download progress and is handed to PluginManager below.
        FrameLayout mDownLoadFrame = (FrameLayout) mActivity.findViewById(R.id.coreDownLoad);
        if (mEnableCoreUpdateRender) {
            mDefaultCoreLoadProgress = new DefaultCoreLoadProgress(mDownLoadFrame);
            JSViewCoreManager.getInstance().registerCoreLoadingStateListener(mDefaultCoreLoadProgress);
        }
        mJSViewParent = (JSViewParent) mActivity.findViewById(R.id.jsViewParent);

        // Replays bridges that addJavascriptInterface buffered while mJSViewParent was still null.
        if (mJSBridges != null) {
            for (Map.Entry<String, Object> entry : mJSBridges.entrySet()) {
                mJSViewParent.addJavascriptInterface(entry.getValue(), entry.getKey());
            }
        }
        PluginManager pluginManager = new PluginManager(mActivity.getApplicationContext(), mActivity, mDownLoadFrame);
        mJSViewParent.setPluginManager(pluginManager);
        mJSViewParent.setJsviewStateNotify(mJsviewStateNotify);
        mJSViewParent.setRuntimeBridgeCustom(mRuntimeBridgeCustom);
        // A controller set earlier through setJSViewController is kept; the default one refuses to
        // open mini-apps in a new tab by returning false.
        if (mJSViewController == null) {

            mJSViewController = new DefaultJSViewController(mJSViewParent) {
                @Override
                public boolean openMiniAppInNewTab(MiniAppParams params) {
                    return false;
                }
            };

        }
        mJSViewParent.setJsViewController(mJSViewController);
        // The caller's observer and the inner observer are both registered; setMiniAppObserver
        // later swaps only the caller's one.
        mJSViewParent.registerMiniAppObserver(mMiniAppObserver);

        mJSViewParent.registerMiniAppObserver(mInnerMiniAppObserver);
        mJSViewParent.registerMiniAppLifecycleCallback(mInnerMiniAppLifecycleCallback);

        //debug模式下显示测试提示
        if (mDebugMode) {
            DebugDevOption.setJSViewParent(mJSViewParent);
            mActivity.findViewById(R.id.jsvTestTips).setVisibility(View.VISIBLE);
        } else {
            mActivity.findViewById(R.id.jsvTestTips).setVisibility(View.GONE);
            DebugDevOption.setJSViewParent(null);
        }
    }

    private void preventScreenBlink() {
        // Adds a zero-by-zero SurfaceView to the noblink container, so it takes no visible space
        // in the layout.
        SurfaceView sv = new SurfaceView(mActivity);
        FrameLayout noblink = (FrameLayout) mActivity.findViewById(R.id.noblinkResId);
        noblink.addView(sv, new LinearLayout.LayoutParams(0, 0));
    }

    private void handleOnCreate() {
        NetConnectionHelper.doInit(mActivity);
        // URL resolution order: scheme or APPID/URL extras from the Intent, then the
        // "defaultAppUrl" config, then a built-in fallback URL.
        mUrl = parseIntent(mActivity.getIntent());
        if (TextUtils.isEmpty(mUrl)) {
            if (JSViewApp.getInstance().hasConfig("defaultAppUrl")) {
                mUrl = (String) JSViewApp.getInstance().getConfig("defaultAppUrl");
            } else {
                mUrl = "jsvappid://APPID_ayxmb_JSview_xp_128";
            }
        }
        // Only reachable when the configured "defaultAppUrl" is itself empty; then nothing is
        // loaded and mIntent stays unset.
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        mIntent = mActivity.getIntent();
        // parseSubUrl may write ENGINE and COREVERSIONRANGE extras onto this same Intent, which
        // loadUrl() later reads back.
        mSubUrl = parseSubUrl(mActivity.getIntent());

        // Unless the "ignoreNetState" config is true, an offline start shows a toast and polls
        // with a period value of 1000; the first tick that sees a connection stops the poller
        // before loading, so the load happens once.
        if (!JSViewApp.getInstance().getBooleanConfig("ignoreNetState") && !NetworkHelper.isConnected(mActivity)) {
            Toast.makeText(mActivity, R.string.jsv_net_disconnect, Toast.LENGTH_LONG).show();
            timeUpdateHandler = new SeldanixTimeInterval(new SeldanixTimeIntervalCallback() {
                @Override
                public void callback(Object data) {
                    if (NetworkHelper.isConnected(mActivity)) {
                        if (timeUpdateHandler != null) {
                            timeUpdateHandler.stopTimer();
                            timeUpdateHandler = null;
                        }
                        loadUrl();
                    }
                }
            }, 1000, null);
        } else {
            loadUrl();
        }
    }

    private void loadUrl() {
        // Clears the current view with mIsCallLoad set before resolving, so the release callback
        // does not finish the Activity.
        clearJSView();
        // A negative return is only logged here, while failures reported through onFail show the
        // retry dialog and notify the observer.
        int result = Common.getLoadUrlAndParams(mUrl, mSubUrl, new Common.CommonResultCallback() {
            @Override
            public void onFail(int error_code) {
                Log.e(TAG, "Get Min App Url failed, reason:" + error_code);
                onGetUrlFail();
            }

            @Override
            public void onSuccess(Object result) {
                final MiniAppParams params = (MiniAppParams) result;

                // 先移除
                String url = mIntent.getStringExtra("URL");
                // The three legacy extras are taken out so parseBundle sees only the other extras,
                // then restored afterwards so later retries reading mIntent still find them.
                mIntent.removeExtra("URL");
                String coreVersionRange = mIntent.getStringExtra("COREVERSIONRANGE");
                mIntent.removeExtra("COREVERSIONRANGE");
                String engine = mIntent.getStringExtra("ENGINE");
                mIntent.removeExtra("ENGINE");
                // 传递参数(新)，做参数校验 && MiniAppParams赋值
                Bundle bundle = mIntent.getExtras();
                // Values parseBundle sets take precedence; the saved ENGINE and COREVERSIONRANGE
                // are applied only where params is still empty.
                MiniAppParams.parseBundle(params, bundle);
                // 还原，如有被覆盖可以按照业务逻辑二次处理，非强制
                if (TextUtils.isEmpty(params.getEngineUrl())) {
                    params.setEngineUrl(engine);
                }
                if (!TextUtils.isEmpty(coreVersionRange)) {
                    // 覆盖-接管处理，因为在外面的bundle里已经取到了，这里只需要考虑补充
                    if (TextUtils.isEmpty(params.getCoreVersionRange())) {
                        params.setCoreVersionRange(coreVersionRange);
                    }
                }
                // 还原
                if (url != null) {
                    mIntent.putExtra("URL", url);
                }
                if (coreVersionRange != null) {
                    mIntent.putExtra("COREVERSIONRANGE", coreVersionRange);
                }
                if (engine != null) {
                    mIntent.putExtra("ENGINE", engine);
                }
                // Post到主线程执行加载
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadUrl(params);
                    }
                });
            }
        });
        if (result < 0) {
            Log.e(TAG, "Get Min App Url failed, result:" + result);
        }
    }

    private void onGetUrlFail() {
        // The dialog is shown only when no listener handled the failure through JSViewAppNotifier;
        // the observer below is told in both cases.
        if (!JSViewAppNotifier.notifyJSViewLoadFail(null, JSViewApp.ERROR_CODE_GET_URL_ERROR)) {
            // Dismisses a dialog from an earlier failure so repeated failures never stack dialogs.
            if (mDialog!=null) mDialog.dismiss();
            mDialog = new PopupDialog(mActivity);
            mDialog.setTitle(R.string.jsv_app_load_fail);
            mDialog.setContent(R.string.jsv_load_fail_tips);
            mDialog.setLeftBtn(R.string.jsv_retry);
            mDialog.setRightBtn(R.string.jsv_quit);
            mDialog.setOnBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The right button quits the Activity; any other button id, including the left
                    // one, retries the whole resolution.
                    if (v.getId() == R.id.btn_right) {
                        quit();
                    } else {
                        retry();
                    }
                }
            });
            HashMap<String, Object> kv = new HashMap<>();
            kv.put("error", "get_url_fail");
            kv.put("detail", mUrl);
            BiLog.pageView(mActivity, "popup", "加载失败", null, kv);
            mDialog.show();
        }
        if (mMiniAppObserver != null) {
            // The observer receives a new MiniApp carrying only the base URL, with code -3.
            MiniApp miniApp = new MiniApp();
            MiniAppParams params = new MiniAppParams();
            params.setBaseUrl(mUrl);
            miniApp.setParams(params);
            mMiniAppObserver.onMiniAppLoadFail(miniApp, -3);
        }
    }

    public void onNewIntent(Intent intent) {
        // Same fallback chain as handleOnCreate, but in a local variable so the current mUrl
        // survives until the comparison below.
        String url = parseIntent(intent);
        if (TextUtils.isEmpty(url)) {
            if (JSViewApp.getInstance().hasConfig("defaultAppUrl")) {
                url = (String) JSViewApp.getInstance().getConfig("defaultAppUrl");
            } else {
                url = "jsvappid://APPID_ayxmb_JSview_xp_128";
            }
        }
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is empty!");
            return;
        }
        // mIntent is replaced even when the URL is unchanged, so the next retry or restart reads
        // the new Intent's extras.
        mIntent = intent;
        String newSubUrl = parseSubUrl(intent);

        if ((url + newSubUrl).equals(mUrl + mSubUrl)) {
            Log.w(TAG, "same url");
            if (!TextUtils.isEmpty(mMessage)) {
                JSViewItem item = mJSViewParent.getTopJSView();
                if (item != null) {
                    item.emitEvent("MiniAppMessage", mMessage);
                }
            }
        } else {
            mUrl = url;
            mSubUrl = newSubUrl;
            loadUrl();
        }

        //debug模式下显示测试提示
        if (mDebugMode) {
            DebugDevOption.setJSViewParent(mJSViewParent);
            mActivity.findViewById(R.id.jsvTestTips).setVisibility(View.VISIBLE);
        } else {
            mActivity.findViewById(R.id.jsvTestTips).setVisibility(View.GONE);
            DebugDevOption.setJSViewParent(null);
        }
    }

    public void onStart() {

    }

    public void onResume() {
        // Only the startup renderer and the network helper follow pause and resume here; the view
        // parent is not told.
        if (mDefaultStartupRenderer != null) {
            mDefaultStartupRenderer.resume();
        }

        NetConnectionHelper.onResume();
    }

    public void onPause() {

        if (mDefaultStartupRenderer != null) {
            mDefaultStartupRenderer.pause();
        }

        NetConnectionHelper.onPause();

    }

    public void onStop() {

    }

    public void onDestroy() {
        // Stopping the poller first prevents a late tick from loading into a destroyed Activity.
        if (timeUpdateHandler != null) {
            timeUpdateHandler.stopTimer();
            timeUpdateHandler = null;
        }
        // unbindService throws IllegalArgumentException when the connection is not bound, which
        // the catch absorbs.
        try {
            mActivity.unbindService(mServiceConnection);
            if (mDefaultCoreLoadProgress != null) {
                JSViewCoreManager.getInstance().unregisterCoreLoadingStateListener(mDefaultCoreLoadProgress);
                mDefaultCoreLoadProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent:" + event);
        // While the startup screen is showing, back and escape are always consumed; only their
        // ACTION_UP does something.
        if (mDefaultStartupRenderer != null && mDefaultStartupRenderer.isShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {//兼容键盘的esc键
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    final RelativeLayout backView = (RelativeLayout) mActivity.findViewById(R.id.back);
                    if (null != backView) {
                        // Two-step exit: the first press shows the back hint for 3000 ms and
                        // consumes the key; a second press while it is visible navigates back in
                        // the view parent, hides the startup screen and returns goBack's result.
                        if (backView.getVisibility() == View.VISIBLE) {
                            boolean ret = mJSViewParent.goBack();
                            if (mDefaultStartupRenderer != null) {
                                mDefaultStartupRenderer.hideStartup();
                            }
                            return ret;
                        } else {
                            backView.setVisibility(View.VISIBLE);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    backView.setVisibility(View.GONE);
                                }
                            }, 3000);
                            return true;
                        }
                    }
                }
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mJSViewParent.getTopJSView() != null) {
            JSViewItem item = mJSViewParent.getTopJSView();
            Log.d(TAG, "miniapp state:" + (item.getMiniApp() == null ? null : item.getMiniApp().getState()));
            // When the top mini-app exists and is neither loaded nor failed, back is swallowed so
            // loading is not interrupted.
            if (item.getMiniApp() != null && (item.getMiniApp().getState() != MiniApp.STATE_LOADED && item.getMiniApp().getState() != MiniApp.STATE_FAIL)) {
                return true;
            }
            // For a failed app the key is consumed, and its ACTION_UP triggers the Activity's own
            // back handling.
            if (item.getMiniApp() != null && item.getMiniApp().getState() == MiniApp.STATE_FAIL) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    mActivity.onBackPressed();
                }
                return true;
            }
        }

        // Debug key handling sees only events not consumed above.
        if (mDebugMode) {
            DebugDevOption.onKeyEvent(event, mActivity);
        }

        return false;
    }

    /* ----------LifeCycle end---------- */

    public ViewGroup getRootView() {
        return (ViewGroup) mActivity.findViewById(R.id.rootView);
    }

    private void loadUrl(MiniAppParams params) {
        // mIsCallLoad is true across clearJSView and loadParams so onAppRelease, fired for the
        // views being cleared, hides the startup screen instead of finishing the Activity.
        mIsCallLoad = true;
        mJSViewParent.clearJSView();
        JSViewCoreManager.getInstance().setDebugPort(mDebugPort);
        // The startup renderer is built once with the first params and reused for later loads
        // until setEnableStartUpRender drops it.
        if (mDefaultStartupRenderer == null && mEnableStartUpRender) {
            mDefaultStartupRenderer = new DefaultStartupRenderer((ViewGroup) mActivity.findViewById(R.id.startupContain), mJSViewParent, params);
            mJSViewParent.registerMiniAppObserver(mDefaultStartupRenderer);
        }
        // Remembered for reload() and for the inner observer, which compares a failing app's
        // params against it by identity.
        mLastParams = params;
        mJSViewParent.loadParams(params);
        mIsCallLoad = false;
    }

    @Nullable
    public JSViewParent getJSViewParent() {
        return mJSViewParent;
    }

    /**
     * 从Intent中获取Url自动加载
     */
    public void loadIntent(Intent intent) {
        mIntent = intent;
        // Routes through loadUrl(String), so the sub URL is dropped; parseIntent still updates the
        // debug flag and message.
        loadUrl(parseIntent(intent));
    }

    /**
     * 使用指定url进行加载
     */
    public void loadUrl(String url) {
        // An empty URL is only logged; the value is still stored and resolution proceeds.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is empty!");
        }
        mUrl = url;
        // Clearing the sub URL means only the base URL is resolved.
        mSubUrl = null;
        loadUrl();
    }

    public void clearJSView() {
        if(mJSViewParent == null)
            return;

        // Same flag guard as in loadUrl(params), so a caller-driven clear never finishes the
        // Activity.
        mIsCallLoad = true;
        mJSViewParent.clearJSView();
        mIsCallLoad = false;
    }

    public void setJSViewController(JSViewController JSViewController) {
        this.mJSViewController = JSViewController;
        if (mJSViewParent != null) {
            mJSViewParent.setJsViewController(mJSViewController);
        }
    }

    public void setMiniAppObserver(MiniAppObserver miniAppObserver) {
        // Swaps registration when a parent exists; before onCreate the observer is only stored and
        // registered there.
        if (mMiniAppObserver != null && mJSViewParent != null) {
            //先移除注册的回调，再重新注册
            mJSViewParent.unregisterMiniAppObserver(mMiniAppObserver);
            mJSViewParent.registerMiniAppObserver(miniAppObserver);
        } else if (mJSViewParent != null) {
            mJSViewParent.registerMiniAppObserver(miniAppObserver);
        }
        mMiniAppObserver = miniAppObserver;
    }

    public void reload() {
        // Reuses the last resolved params without resolving the URL again.
        loadUrl(mLastParams);
    }

    /**
     * 添加JS桥
     *
     * @param javascriptInterface JS对象实例
     * @param interfaceName JS对象名，建议首字母小写，驼峰方式命名
     */
    public synchronized void addJavascriptInterface(Object javascriptInterface, String interfaceName) {
        // Before onCreate the bridge is buffered, and a repeated name replaces the earlier object;
        // after onCreate it goes straight to the view parent.
        if (mJSViewParent == null) {
            if (mJSBridges == null) {
                // android.util.ArrayMap exists from API 19 (KITKAT), so older releases fall back
                // to HashMap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mJSBridges = new ArrayMap<>();
                } else {
                    mJSBridges = new HashMap<>();
                }
            }
            mJSBridges.put(interfaceName, javascriptInterface);
        } else {
            mJSViewParent.addJavascriptInterface(javascriptInterface, interfaceName);
        }
    }

    @Deprecated
    public void setRuntimeBridgeCustom(RuntimeBridgeCustom customize) {
        this.mRuntimeBridgeCustom = customize;
    }

    public DefaultCoreLoadProgress mDefaultCoreLoadProgress;
    public DefaultStartupRenderer mDefaultStartupRenderer;
    public MiniAppParams mLastParams;
    public JSViewController mJSViewController;
    public MiniAppObserver mMiniAppObserver;
    /**
     * True while the proxy itself clears or loads views; onAppRelease reads it to tell a
     * deliberate clear from the user closing the last mini-app.
     */
    public boolean mIsCallLoad;
    public Map<String, Object> mJSBridges;
    public JSViewParent mJSViewParent;

    /**
     * Bound to the main looper so resolved loads and the back-hint timeout run on the UI thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    public final MiniAppObserver mInnerMiniAppObserver = new MiniAppObserver() {
        @Override
        public void onMiniAppStartLoad(MiniApp miniApp) {
            if (JSViewApp.getInstance().getMiniAppObserver() != null) {
                JSViewApp.getInstance().getMiniAppObserver().onMiniAppStartLoad(miniApp);
            }
        }

        @Override
        public void onMiniAppLoadFail(MiniApp miniApp, int error_code) {
            // Code -4 is never forwarded to the global observer. If the failing params are not the
            // last ones loaded here, the app goes to the controller's new-tab method and is
            // finished; otherwise, unless a listener handles the core-mismatch notification, the
            // Activity restarts itself with mIntent and the process exits.
            if (error_code == -4) {
                if (miniApp.getParams() != mLastParams) {
                    mJSViewController.openMiniAppInNewTab(miniApp.getParams());//在新页面打开
                    miniApp.finish();
                    return;
                }
                if (!JSViewAppNotifier.notifyJSViewCoreMismatch(JSViewCoreManager.getInstance().getLastCoreVersion(), miniApp.getParams())) {
                    Log.d(TAG, "Do reload...");
                    mActivity.finish();
                    mActivity.startActivity(mIntent);
                    System.exit(0);
                    Process.killProcess(Process.myPid());
                }
            } else if (JSViewApp.getInstance().getMiniAppObserver() != null) {
                JSViewApp.getInstance().getMiniAppObserver().onMiniAppLoadFail(miniApp, error_code);
            }
        }

        @Override
        public void onMiniAppLoadProgress(MiniApp miniApp, int progress) {
        }

        @Override
        public void onMiniAppLoadSuccess(MiniApp miniApp) {
            // App info may be missing, so version, title and name fall back to null before the
            // startup log.
            String version = miniApp.getAppInfo() == null ? null : miniApp.getAppInfo().getAppVersion();
            String appTitle = miniApp.getAppInfo() == null ? null : miniApp.getAppInfo().getAppTitle();
            String appName = miniApp.getAppInfo() == null ? null : miniApp.getAppInfo().getAppName();
            BiLog.MiniAppStartUpLog(mActivity, version, "", miniApp.getParams().getUrl(), appTitle, appName);
            if (JSViewApp.getInstance().getMiniAppObserver() != null) {
                JSViewApp.getInstance().getMiniAppObserver().onMiniAppLoadSuccess(miniApp);
            }
        }
    };

    public final MiniAppLifecycleCallback mInnerMiniAppLifecycleCallback = new MiniAppLifecycleCallback() {
        @Override
        public void onAppCreate(MiniApp miniApp) {
            Log.d(TAG, "onAppCreate:" + miniApp.getParams());
            JSViewAppNotifier.notifyMiniAppOnCreate(miniApp);
        }

        @Override
        public void onAppStart(MiniApp miniApp) {
            Log.d(TAG, "onAppStart:" + miniApp.getParams());
            JSViewAppNotifier.notifyMiniAppOnStart(miniApp);
        }

        @Override
        public void onAppRelease(MiniApp miniApp) {
            Log.d(TAG, "onAppRelease:" + miniApp.getParams());
            // A zero show time skips the quit log; otherwise the duration is in whole seconds,
            // e.g. a show time 65,400 ms earlier gives 65.
            if (miniApp.getShowTime() != 0) {
                String version = miniApp.getAppInfo() == null ? null : miniApp.getAppInfo().getAppVersion();
                String appTitle = miniApp.getAppInfo() == null ? null : miniApp.getAppInfo().getAppTitle();
                String appName = miniApp.getAppInfo() == null ? null : miniApp.getAppInfo().getAppName();
                BiLog.miniAppQuitLog(mActivity, version,
                        (System.currentTimeMillis() - miniApp.getShowTime()) / 1000, miniApp.getParams().getUrl(), appTitle, appName);
            }
            JSViewAppNotifier.notifyMiniAppOnRelease(miniApp);
            //结束当前的activity
            if (miniApp.getJsView() != null && mJSViewParent.getChildCount() == 0 && !mIsCallLoad) {
                mActivity.finish();
            } else {
                if (mDefaultStartupRenderer != null) {
                    mDefaultStartupRenderer.stopLoading();
                    mDefaultStartupRenderer.hideStartup();
                }
            }
        }

        @Override
        public void onAppStop(MiniApp miniApp) {
            Log.d(TAG, "onAppStop:" + miniApp.getParams());
            JSViewAppNotifier.notifyMiniAppOnStop(miniApp);
        }
    };


    private void quit() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mActivity.finish();
    }

    private void retry() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // Retry repeats the full resolution from mUrl and mSubUrl, clearing the view first.
        loadUrl();
    }

    private String parseIntent(Intent intent) {
        String url = null;
        String scheme = intent.getScheme();
        if (!TextUtils.isEmpty(scheme) && (scheme.startsWith("jsvappid") || scheme.startsWith("jsvhttp") || scheme.startsWith("jsvconfig"))) {
            url = intent.getDataString();
            if (scheme.startsWith("jsvhttp")) {
                url = url.replace("jsvhttp", "http");
            }
        } else {
            if (intent.hasExtra("APPID")) {
                String appId = intent.getStringExtra("APPID");
                url = "jsvappid://" + appId;
            } else if (intent.hasExtra("URL")) {
                url = intent.getStringExtra("URL");
            }
        }

        // The debug and message fields are reset on each parse, so an Intent lacking them turns
        // debug off and clears the message.
        if (intent.hasExtra("DEBUG") && intent.getStringExtra("DEBUG").equals("1")) {
            Log.d(TAG, "DEBUG:" + intent.getStringExtra("DEBUG"));
            mDebugMode = true;
        } else {
            mDebugMode = false;
        }

        if (intent.hasExtra("MESSAGE")) {
            mMessage = intent.getStringExtra("MESSAGE");
        } else {
            mMessage = null;
        }
        return url;
    }

    private String parseSubUrl(Intent intent) {
        // Builds a query string from the PARAM JSON and appends it to SUBURL; either part may be
        // empty, and the result is never null.
        String subUrl = intent.getStringExtra("SUBURL");
        String param = intent.getStringExtra("PARAM");
        if (!TextUtils.isEmpty(param)) {
            boolean isFirst = true;
            JSONObject jsonParam = Common.parseObject(param);
            if (null != jsonParam) {
                param = "?";
                Iterator iterator = jsonParam.keys();
                String engineUrl = null;
                String coreVersionRange = null;
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = jsonParam.optString(key, null);
                    // 记录兼容模式的参数，拼接完成后再从结果中移除
                    if (TextUtils.isEmpty(engineUrl) && key.equals("engineUrl")) {
                        engineUrl = value;
                    } else if (TextUtils.isEmpty(coreVersionRange) && key.equals("coreVersionRange")) {
                        coreVersionRange = value;
                    }
                    if (isFirst) {
                        param += key + "=" + value;
                        isFirst = false;
                    } else {
                        param += "&" + key + "=" + value;
                    }
                }
                // Removes the recorded pair from the query. With keys in order a then engineUrl,
                // "?a=1&engineUrl=e" contains neither "engineUrl=e&" nor "?engineUrl=e", so the
                // last branch gives "?a=1&"; with engineUrl first, "?engineUrl=e&a=1" loses
                // "engineUrl=e&" and becomes "?a=1".
                if (!TextUtils.isEmpty(engineUrl)) {
                    if (param.contains("engineUrl=" + engineUrl + "&")) {
                        param = param.replace("engineUrl=" + engineUrl + "&", "");
                    } else if (param.contains("?engineUrl=" + engineUrl)) {
                        param = param.replace("?engineUrl=" + engineUrl, "");
                    } else {
                        param = param.replace("engineUrl=" + engineUrl, "");
                    }
                    // 通过Intent传递远程Jsviewcore地址
                    intent.putExtra("ENGINE", engineUrl);
                }
                if (!TextUtils.isEmpty(coreVersionRange)) {
                    if (param.contains("coreVersionRange=" + coreVersionRange + "&")) {
                        param = param.replace("coreVersionRange=" + coreVersionRange + "&", "");
                    } else if (param.contains("?coreVersionRange=" + coreVersionRange)) {
                        param = param.replace("?coreVersionRange=" + coreVersionRange, "");
                    } else {
                        param = param.replace("coreVersionRange=" + coreVersionRange, "");
                    }
                    // 通过Intent传递Jsviewcore版本范围
                    intent.putExtra("COREVERSIONRANGE", coreVersionRange);
                }
            } else {
                // PARAM that does not parse to a JSON object contributes nothing.
                param = "";
            }
        } else {
            param = "";
        }
        // e.g. SUBURL "/p" with the query "?a=1" yields "/p?a=1"; without SUBURL only the query is
        // returned.
        if (!TextUtils.isEmpty(subUrl)) {
            return subUrl + param;
        } else {
            return param;
        }
    }
}
