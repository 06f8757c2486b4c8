/*
 * Hosts one embedded JS view inside a caller-supplied root FrameLayout and drives it from creation
 * to release. The constructor stacks three containers, creates the JsView, wires the bridges and
 * plugin interface, starts loading, and may arm a 40-second load timeout. A shared page-loaded
 * callback cancels that timeout, tells the manager, adds history and sends the events queued in
 * mMessage. The item can also warm up other views: warmUpView records a WarmUpInfo, resolves the
 * URL asynchronously and finishes on the main-looper handler, while warmLoadView and
 * closeWarmedView later consume or drop that entry. Results for windows opened with a promise pass
 * through files under the cache directory's window_observer folder.
 */
package com.pelravo.js_view_app;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import c.a.a.c_2;
import c.a.a.d_2;

import com.solvetra.jsview.AckEventListener;
import com.solvetra.jsview.EventPack;
import com.solvetra.jsview.JsPromise;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.shared_defined.AckEventDefine;
import com.solvetra.pluginbase.PluginBaseInterface;
import com.pelravo.js_view_app.util.AccountPayBridge;
import com.pelravo.js_view_app.util.BiLog;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.JSViewSDKInfo;
import com.pelravo.js_view_app.util.JsViewRuntimeBridge;
import com.pelravo.js_view_app.util.MD5Util;
import com.pelravo.js_view_app.util.PageStatusListener;
import com.pelravo.js_view_app.util.SubWindowObserver;
import com.pelravo.js_view_app.util.SystemInfoManager;
import com.pelravo.js_view_app.view.JSViewParams;
import com.pelravo.js_view_app.view.PopupDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds all per-view state. Lambdas posted to mHandler run on the main looper, and several steps
 * that touch views or the manager are deferred through it rather than run inline.
 */
public class JsViewItem {
    public String TAG = "JsViewItem";
    /**
     * Load timeout in milliseconds (40 seconds). The constructor, onCoreLoaded and reload post
     * mTimeoutRunnable with this delay, and notifyPageLoaded cancels it.
     */
    public static final long TIMEOUT_DELAY = 40000;
    /**
     * FULL preloads a specific mini app and needs a non-empty URL. ENGINE may have a null or empty
     * URL and then creates a view from the engine URL alone. warmUpView rejects any other mode
     * with -1.
     */
    static public int WARMUPMODE_FULL = 1;
    static public int WARMUPMODE_ENGINE = 2;

    /**
     * Bookkeeping for one view requested through warmUpView. jsViewId stays -1 until the posted
     * createJsView call returns. loadPending and closed record a warmLoadView or closeWarmedView
     * call that arrives before then, so the posted runnable can act on it.
     */
    public class WarmUpInfo {
        public int jsViewId;
        public String historyUrl;
        public boolean addHistory;
        public boolean enableAntiAliasing;
        public int referId;
        public String url;
        public boolean loadPending;
        public boolean closed;

        public WarmUpInfo() {
            jsViewId = -1;
            historyUrl = null;
            addHistory = false;
            enableAntiAliasing = false;
            loadPending = false;
            closed = false;
            // Ids come from the outer counter, which starts at 1 and grows by one per instance.
            // The first WarmUpInfo gets referId 1 and the counter becomes 2, so ids returned by
            // warmUpView are distinct within this item.
            referId = mWarmUpIndexCount++;
            url = null;
        }
    }

    /**
     * Added to Process.myPid() to form this item's buffer index. closeWindow also passes it to
     * releaseJsView to identify this item.
     */
    public int mSequence = -1;
    public JSViewParams mJSViewParams;
    public Class mStartActivityClass;

    public FrameLayout mRootView;
    public String mLoadUrl = "";
    public String mEngineUrl = "";
    public JsView mJsView = null;
    public FrameLayout mJsviewContainer = null;
    public FrameLayout mBackgroundContainer = null;
    public FrameLayout mFrontContainer = null;
    public jContentShellJBridge mJContentShellJBridge = null;
    public c_2 mPluginBridge = null;
    public jDownloadManager mJDownloadManager = null;
    public JsViewRuntimeBridge mJsvRuntimeBridge = null;
    public Handler mHandler = new Handler(Looper.getMainLooper());
    public PluginBaseInterface mPluginInterface = null;
    public d_2 mPluginManager = null;

    public JsViewManager mJsViewManager = null;

    /**
     * Keyed by event_id. The listener is kept so it can be recycled when the same id is registered
     * again or unregistered.
     */
    public Map<String, AckEventListener> mAckEventMap = new HashMap<>();
    /**
     * Each value holds a reflective "listener" Method and its "object" receiver. netStateChange
     * invokes each one with the new state int, and a second registration under the same track_id
     * replaces the first.
     */
    public Map<String, Map<String, Object>> mNetStateListenerMap = new HashMap<>();
    /**
     * Same shape as the net-state map. Entries are invoked with 1 when the JS context reports a
     * reset, and with 2 from releaseJsview.
     */
    public Map<String, Map<String, Object>> mMiniAppReleaseListenerMap = new HashMap<>();

    public String mTvMiniAppName = "";
    public String mTvMiniAppTitle = "";
    public String mTvMiniAppVersion = "";
    public String mTvMiniAppIcon = "";
    /**
     * Filled from the app config in the prepareAppConfig callback. checkSignKey returns false
     * while it is still null or empty.
     */
    public ArrayList<String> mTvMiniAppSignature = null;
    public ArrayList<String> mTvMiniAppSignatureMd5 = null;
    /**
     * Set to true when any SignatureMd5 entry equals mSystemTvMiniAppSignMd5. Nothing in this
     * class sets it back to false.
     */
    public boolean isSystemTvMiniAPP = false;
    /**
     * Added to the runtime bridge history once the page has loaded and the view is not a warm-up
     * view. warmLoadSelf replaces it.
     */
    public String mAddHistoryUrl = null;
    public boolean mIsWarmUp = false;
    public int mWarmUpIndexCount = 1;
    /**
     * Makes notifyPageLoaded run once per load, and decides whether emitEvent delivers now or
     * queues. reload resets it to false.
     */
    public boolean mPageLoaded = false;
    /**
     * "mini" gives the JsView a 1x1 layout instead of match-parent. mWarmUpSizeMode is the mode
     * given to views created by warmUpView, and only setPopupInitSize changes it.
     */
    public String mSelfSizeMode = "full";
    public String mWarmUpSizeMode = "full";
    public PopupDialog mDialog;
    /**
     * Events sent before the page loaded, or while still warming up. A later emitEvent with the
     * same id overwrites the earlier param, so only the last value per id is delivered.
     */
    public Map<String, String> mMessage = new HashMap<>();
    public boolean mEnableAntiAliasing = false;
    public static String mSystemTvMiniAppSignMd5 = "617a4e5ebebcb031206b8885c723290b";
    public JsviewStateNotify mJsviewStateNotify = null;
    public ArrayList<WarmUpInfo> mWarmupMiniApp = new ArrayList<>();
    public SubWindowObserver mSubWindowDataObserver;
    public String mKey;
    /**
     * Stays 0 until the page is shown as a non-warm-up view. releaseJsview logs a quit duration
     * only when it is nonzero.
     */
    public long mShowTime;
    /**
     * Records whether createJsView chose texture canvas mode. isUseTexture passes this to plugins.
     */
    public boolean mUseTexture;

    /**
     * The order of steps matters. The containers must exist before createJsView adds the JsView to
     * mJsviewContainer, and mJsView must exist before loadUrl uses it.
     */
    public JsViewItem(JSViewParams params, JsViewManager jsViewManager, d_2 pluginManager, FrameLayout rootView, int sequence, String loadUrl, String engineUrl, Class<? extends Activity> startActivityClass, String addHistoryUrl, boolean isWarmUp, String selfSizeMode,
                      boolean enableAntiAliasing, JsviewStateNotify jsviewStateNotify) {
        mRootView = rootView;
        mSequence = sequence;
        mJSViewParams = params;
        mJsViewManager = jsViewManager;
        mPluginManager = pluginManager;
        mLoadUrl = loadUrl;
        mEngineUrl = engineUrl;
        mStartActivityClass = startActivityClass;
        mAddHistoryUrl = addHistoryUrl;
        mIsWarmUp = isWarmUp;
        mSelfSizeMode = selfSizeMode;
        mEnableAntiAliasing = enableAntiAliasing;
        mJsviewStateNotify = jsviewStateNotify;

        // The buffer index is pid plus sequence: pid 4000 with sequence 2 gives 4002. The same sum
        // appears in getBufferIndex and in releaseJsview, which releases the buffer.
        jsViewManager.createBuffer(Process.myPid() + mSequence);

        viewContainerInit();
        createJsView();

        loadUrl();

        // Arms the timeout here only for non-warm-up views whose core version is already known
        // (not "-1"), or that run as a service. Other views are armed later through onCoreLoaded.
        if(!mIsWarmUp && (!mJsViewManager.getCurrentCoreVersion().equals("-1") || mJSViewParams.isServices())) {
            mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_DELAY);
        }
    }

    /**
     * Called once the core is available. It arms the load timeout for visible, non-service views;
     * service views were already armed in the constructor.
     */
    public void onCoreLoaded() {
        if(!mIsWarmUp && (!mJSViewParams.isServices())) {
            mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_DELAY);
        }
    }

    /**
     * Registered for JS-context lifecycle ack events. On act "reset" it calls every mini-app
     * release listener with 1. Reflection errors are printed and do not stop the loop.
     */
    class CustActionListener implements AckEventListener.AckEventbackListener {

        @Override
        public void receivedAckEvent(Bundle bundle) {
            Log.d(TAG, bundle.toString());
            if(bundle.getString("act").equals("reset")) {
                Log.d(TAG, "listenerToAckEvent 1");
                // JS context was reset: notify the mini app release listeners
                Iterator<Map<String, Object>> iter = mMiniAppReleaseListenerMap.values().iterator();
                while(iter.hasNext()) {
                    Map<String, Object> map = iter.next();
                    try {
                        Log.d(TAG, "listenerToAckEvent 2");
                        ((Method)map.get("listener")).setAccessible(true);
                        ((Method)map.get("listener")).invoke(map.get("object"), 1);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds the JsView and all of its bridges. It runs only from the constructor, after
     * viewContainerInit.
     */
    private void createJsView() {
        mJsView = new JsView(mJSViewParams.getContext());
        if(mEnableAntiAliasing) {
            Log.d(TAG, "enable anti aliasing");
            mJsView.enableAntiAliasing(true);
        }
        // Reads the "MarketCode" manifest meta-data, defaulting to 1, and the board system
        // property. Together they pick the canvas mode below.
        int marketCode = SystemInfoManager.getMetaData(mJSViewParams.getContext().getApplicationContext(), "MarketCode", 1);
        String boardName = SystemInfoManager.getProperty("ro.product.board", "");
        // getProperty may yield null. It is replaced by "" so the toLowerCase call and the equals
        // test below cannot fail.
        if(boardName == null) {
            boardName = "";
        }
        boardName = boardName.toLowerCase();

        Log.d(TAG, "market code:" + marketCode);
        Log.d(TAG, "board:" + boardName);
        // && binds tighter than ||, so this is (market code 103 and board "mst638") or service
        // mode. Otherwise texture mode is chosen only when the app config has canvasViewMode equal
        // to 1.
        if(marketCode == 103 && "mst638".equals(boardName) || mJSViewParams.isServices()) {
            Log.d(TAG, "setCanvasViewMode:texture");
            mUseTexture = true;
            mJsView.setCanvasViewMode("texture");
        } else {
            if(JSViewApp.getInstance().hasConfig("canvasViewMode")) {
                if(JSViewApp.getInstance().getIntConfig("canvasViewMode") == 1) {
                    Log.d(TAG, "setCanvasViewMode:texture");
                    mUseTexture = true;
                    mJsView.setCanvasViewMode("texture");
                }
            }
        }
        // A "mini" view starts at 1x1 so it can load while taking almost no space, until
        // popupResizePosition assigns a real size.
        if("mini".equals(mSelfSizeMode)) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(1, 1);
            mJsviewContainer.addView(mJsView, layoutParams );
        } else {
            mJsviewContainer.addView(mJsView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // The same listener goes to jContentShellJBridge and JsViewRuntimeBridge. The mPageLoaded
        // check makes it run once, whichever bridge reports first.
        PageStatusListener pageStatusListener = new PageStatusListener() {
            @Override
            public void notifyPageLoaded() {
                if (mPageLoaded)
                    return;

                mPageLoaded = true;
                // Cancels the pending timeout and dismisses any load-fail dialog that a timeout
                // has already shown.
                mHandler.removeCallbacks(mTimeoutRunnable);
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }

                // Notifying the manager and adding history are posted to the main-looper handler
                // rather than run inside this callback.
                mHandler.post(() -> {
                    mJsViewManager.notifyPageLoadDone(JsViewItem.this);
                    if(mAddHistoryUrl != null && !mAddHistoryUrl.isEmpty()) {
                        mJsvRuntimeBridge.addHistory(mAddHistoryUrl);
                    }
                });

                // Warm-up views skip the start-up log and event flush. warmLoadSelf does that work
                // when the warmed view is actually used.
                if(!mIsWarmUp){
                    BiLog.MiniAppStartUpLog(mJSViewParams.getContext(), mTvMiniAppVersion, "", mLoadUrl, mTvMiniAppTitle, mTvMiniAppName);
                    mShowTime = System.currentTimeMillis();

                    // mPageLoaded is already true and mIsWarmUp false here, so emitEvent sends
                    // directly instead of re-queuing into the map being iterated.
                    for (String eventId : mMessage.keySet()) {
                        String param = mMessage.get(eventId);
                        emitEvent(eventId, param);
                    }
                    mMessage = new HashMap<>();
                }

            }
        };

        // The bridges need the JsView that was just built, so these calls must stay after its
        // creation.
        mJContentShellJBridge = jContentShellJBridge.enableBridge(mJSViewParams.getContext(), this, pageStatusListener);

        mJDownloadManager = jDownloadManager.enableBridge(mJSViewParams.getContext(), mJsView);

        mJsvRuntimeBridge = JsViewRuntimeBridge.enableBridge(mJSViewParams.getContext(), this, pageStatusListener);
        // An Activity context passes itself as the activity. A Service passes null. Any other
        // context type gets no account bridge.
        if(mJSViewParams.getContext() instanceof Activity) {
            AccountPayBridge.enableBridge(this, ((Activity)mJSViewParams.getContext()).getApplication(), ((Activity)mJSViewParams.getContext()));
        } else if(mJSViewParams.getContext() instanceof Service) {
            AccountPayBridge.enableBridge(this, ((Service)mJSViewParams.getContext()).getApplication(), null);
        }

        if (mJsviewStateNotify != null)
            mJsviewStateNotify.JsviewCreate(mJsView);

        mJsView.listenerToAckEvent(AckEventDefine.CATEGORY_JSC, AckEventDefine.TYPE_JS_CONTEXT_LIFECYCLE, "", new CustActionListener());

        // The plugin-facing view of this item. It exposes JS evaluation, events, overlay
        // containers, listener registration and device info.
        mPluginInterface = new PluginBaseInterface() {
            @Override
            public String getEnvironment() {
                return "jsview";
            }

            @Override
            public String getReferrer() {
                // For example, app name "demo" yields "demo|" followed by the MD5 of mLoadUrl.
                return mTvMiniAppName + "|" + MD5Util.getStringMd5(mLoadUrl);
            }

            @Override
            public void addJsvBridge(String name, Object object) {
                Log.d(TAG, "addJsvBridge, name:" + name);
                mJsView.addDynamicJavascriptInterface(object, name);
            }

            @Override
            public void evaluateJsFunction(String callback, String param) {
                Log.d(TAG, "evaluateJsv, callback:" + callback + ", param:" + param);
                // The parameter is passed as a quoted and escaped JSON string literal.
                String jsFunction = callback + "(" + JSONObject.quote(param) + ")";
                mJsView.evaluateJavascript(jsFunction);
            }

            @Override
            public void emitEvent(String eventName, String param) {
                // Unlike the outer emitEvent, this sends at once even before the page has loaded;
                // nothing is queued.
                EventPack param1 = new EventPack();
                param1.put("param", param);
                mJsView.emitEvent(eventName, param1);
            }

            @Override
            public FrameLayout getRootView(boolean isBackground) {
                // true returns the container drawn behind the JsView, and false the one drawn
                // above it. Both start GONE.
                if (isBackground) {
                    return mBackgroundContainer;
                } else
                    return mFrontContainer;
            }

            @Override
            public void releaseFocus() {
                mJsView.requestFocus();
            }

            // Keeps at most one listener per event_id by recycling any previous one first. The
            // callback adds "track_id" to the bundle and invokes method on obj; reflection errors
            // are printed and swallowed.
            @Override
            public void registerHoleStyleChange(String event_id, Method method, Object obj) {
                AckEventListener listener = mAckEventMap.get(event_id);
                if(listener != null) {
                    listener.recycle();
                    mAckEventMap.remove(event_id);
                }

                listener = mJsView.listenerToAckEvent(AckEventDefine.CATEGORY_VIEW, AckEventDefine.TYPE_SHARED_VIEW_LAYOUT, event_id, new AckEventListener.AckEventbackListener() {
                    @Override
                    public void receivedAckEvent(Bundle bundle) {
                        Log.d(TAG, bundle.toString());
                        bundle.putString("track_id", event_id);
                        try {
                            method.setAccessible(true);
                            method.invoke(obj, bundle);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                });
                mAckEventMap.put(event_id, listener);
            }

            @Override
            public void unregisterHoleStyleChange(String event_id) {
                AckEventListener listener =mAckEventMap.get(event_id);
                if(listener != null) {
                    listener.recycle();
                    mAckEventMap.remove(event_id);
                }
            }

            // Stores the method and receiver that netStateChange will call. A repeated track_id
            // replaces the earlier entry.
            @Override
            public void registerNetStateChange(String track_id, Method method, Object obj) {
                Map<String, Object> map = new HashMap<>();
                map.put("listener", method);
                map.put("object", obj);
                mNetStateListenerMap.put(track_id, map);
            }

            @Override
            public void unregisterNetStateChange(String track_id) {
                mNetStateListenerMap.remove(track_id);
            }

            @Override
            public void registerMiniAppReleaseListener(String track_id, Method method, Object obj) {
                Log.d(TAG, "registerMiniAppReleaseListener:" + track_id);
                Map<String, Object> map = new HashMap<>();
                map.put("listener", method);
                map.put("object", obj);
                mMiniAppReleaseListenerMap.put(track_id, map);
            }

            @Override
            public void unregisterMiniAppReleaseListener(String track_id) {
                mMiniAppReleaseListenerMap.remove(track_id);
            }

            // Returns true only for an exact match in the config's Signature list. It is false for
            // a null or empty key, or before the config has been read.
            @Override
            public boolean checkSignKey(String key) {
                if(key == null || key.isEmpty()) {
                    return false;
                }
                if(mTvMiniAppSignature == null || mTvMiniAppSignature.size() == 0) {
                    return false;
                }
                for(int k = 0; k < mTvMiniAppSignature.size(); k ++) {
                    if(key.equals(mTvMiniAppSignature.get(k))) {
                        return true;
                    }
                }
                return false;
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
            public String getEthMac() {
                return mJsvRuntimeBridge.getWireMac();
            }

            @Override
            public boolean isUseTexture() {
                return mUseTexture;
            }

            @Override
            public String getMarketCode() {
                return String.valueOf(JSViewSDKInfo.getInstance().getMarketCode());
            }

            @Override
            public Object getExternalObject(String key) {
                return JSViewApp.getInstance().getExternalObject(key);
            }
        };
        // Both statements use the interface built just above, so they must stay after it.
        mPluginManager.e = mPluginInterface;
        mPluginBridge = new c_2(mPluginManager.a_4, mPluginManager.b, mPluginInterface, mPluginManager);
        // Exposed to JavaScript under the name "jPluginManagerBridge".
        mJsView.addJavascriptInterface(mPluginBridge, "jPluginManagerBridge");

        // Listens for all ("*") unhandled exit actions. Only reason "backKey" with comment
        // "keyDown" closes the window; other combinations are only logged.
        mJsView.listenerToAckEvent(AckEventDefine.CATEGORY_EXCEPTION, AckEventDefine.TYPE_EXCEPTION_UNHANDLED_EXIT_ACTION, "*", new AckEventListener.AckEventbackListener() {
            @Override
            public void receivedAckEvent(Bundle bundle) {
                Log.d(TAG, "Found unhandled exit action reason=" + bundle.getString("reason") + ",comment=" + bundle.getString("comment"));
                if(bundle.getString("reason").equals("backKey") && bundle.getString("comment").equals("keyDown")) {
                    closeWindow();
                }
            }
        });
    }

    /**
     * Adds background, JsView container and front layers in that order. A FrameLayout draws later
     * children on top, so the front layer covers the JsView. The two outer layers start GONE until
     * plugins show them.
     */
    private void viewContainerInit() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mBackgroundContainer = new FrameLayout(mJSViewParams.getContext());
        mRootView.addView(mBackgroundContainer, layoutParams);
        mBackgroundContainer.setVisibility(View.GONE);

        mJsviewContainer = new FrameLayout(mJSViewParams.getContext());
        mRootView.addView(mJsviewContainer, layoutParams);

        mFrontContainer = new FrameLayout(mJSViewParams.getContext());
        mRootView.addView(mFrontContainer, layoutParams);
        mFrontContainer.setVisibility(View.GONE);
    }

    /**
     * Warm-up views call warmUp. Other views call loadUrl2 when an engine URL is present, and
     * plain loadUrl otherwise.
     */
    private void loadUrl() {
        Log.d(TAG, "loadUrl:" + mLoadUrl);
        if(mIsWarmUp) {
            mJsView.warmUp(mEngineUrl, mLoadUrl);
        } else {
            if(mEngineUrl != null && !mEngineUrl.isEmpty()) {
                mJsView.loadUrl2(mEngineUrl, mLoadUrl);
            } else {
                Log.d(TAG, "mEngineUrl is empty");
                mJsView.loadUrl(mLoadUrl);
            }
        }

        // The callback copies app metadata from the config bundle. Missing keys leave the previous
        // values, which start as "" or null.
        mJsView.prepareAppConfig(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "App config is ready");

                Bundle bundle = new Bundle();
                mJsView.getAppConfig(bundle);
                Log.d(TAG, bundle.toString());
                if(bundle.containsKey("AppName")) {
                    Log.d(TAG, "" + bundle.getString("AppName"));
                    mTvMiniAppName = bundle.getString("AppName");
                }
                if(bundle.containsKey("AppVersion")) {
                    Log.d(TAG, "" + bundle.getString("AppVersion"));
                    mTvMiniAppVersion = bundle.getString("AppVersion");
                }
                if(bundle.containsKey("AppTitle")) {
                    Log.d(TAG, "" + bundle.getString("AppTitle"));
                    mTvMiniAppTitle = bundle.getString("AppTitle");
                }
                if(bundle.containsKey("AppIcon")) {
                    Log.d(TAG, "" + bundle.getString("AppIcon"));
                    mTvMiniAppIcon = bundle.getString("AppIcon");
                }
                if(bundle.containsKey("SignatureMd5")) {
                    mTvMiniAppSignatureMd5 = bundle.getStringArrayList("SignatureMd5");
                    // The loop does not stop at the first match; any match among the entries sets
                    // the flag.
                    for(int k = 0; k < mTvMiniAppSignatureMd5.size(); k ++) {
                        if(mSystemTvMiniAppSignMd5.equals(mTvMiniAppSignatureMd5.get(k))) {
                            isSystemTvMiniAPP = true;
                        }
                    }
                }
                if(bundle.containsKey("Signature")) {
                    mTvMiniAppSignature = bundle.getStringArrayList("Signature");
                }
            }
        });

        // Focus is requested only for visible, non-service views.
        if(!mIsWarmUp && !mJSViewParams.isServices()) {
            mJsView.requestFocus();
        }
    }

    /**
     * Runs when the page has not loaded within TIMEOUT_DELAY. A service finishes at once.
     * Otherwise loading stops, and a retry/quit dialog is shown unless JSViewApp reports that it
     * handled the failure (code -1).
     */
    public Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Load timeout");
            if(mJSViewParams.isServices()) {
                mJSViewParams.finish();
            } else {
                mJsViewManager.stopLoading();
                if (mDialog != null)
                    mDialog.dismiss();

                if (!JSViewApp.getInstance().notifyJSViewLoadFail(mJsViewManager, -1)) {
                    mDialog = new PopupDialog(mJSViewParams.getContext());
                    mDialog.setTitle(R.string.jsv_app_load_fail);
                    mDialog.setContent(R.string.jsv_load_fail_tips);
                    mDialog.setLeftBtn(R.string.jsv_retry);
                    mDialog.setRightBtn(R.string.jsv_quit);
                    mDialog.setOnBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The right button quits: it dismisses the dialog, reports the item to
                            // the manager as done and finishes the host. Any other button calls
                            // reload, which arms the timeout again.
                            if (v.getId() == R.id.btn_right) {
                                if(mDialog != null)
                                    mDialog.dismiss();
                                mJsViewManager.notifyPageLoadDone(JsViewItem.this);
                                mJSViewParams.finish();
                            } else {
                                reload();
                            }
                        }
                    });
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("error", "timeout");
                    extras.put("detail", mLoadUrl);
                    BiLog.pageView(mJSViewParams.getContext(), "popup", "加载失败",null, extras);
                    mDialog.show();
                }
            }
        }
    };

    /**
     * If the warmed view is not created yet (jsViewId -1), it only records the request, and the
     * runnable posted by warmUpView then opens the URL normally. Otherwise it hides this item and
     * has the manager load realUrl into the warmed view. The history URL is passed only when
     * add_history is true.
     */
    private void warmLoadView(WarmUpInfo info, int view_refer_id, String url, String realUrl, boolean add_history, String defaultHistoryUrl, JsPromise promise) {
        if(info.jsViewId == -1) {  //warm-up view not created yet, load it once creation is done
            info.loadPending = true;
            info.url = url;
            info.historyUrl = defaultHistoryUrl;
            info.addHistory = add_history;
        } else {
            // A null history URL keeps the one found while warming up.
            if(defaultHistoryUrl != null)
                info.historyUrl = defaultHistoryUrl;
            mHandler.post(()->{
                hideView();
                mJsViewManager.warmLoadView(info.jsViewId, realUrl,  add_history? info.historyUrl : null, info.enableAntiAliasing, initSubWindowObserver(promise));
            });
        }
    }

    /**
     * Sizes and places the view as fractions of the window, keeping the aspect ratio. With a
     * 1920x1080 window, 0.5/0.5 and aspect 1.0: 960x540 gives 1.78 > 1, so width becomes 540.
     * Align "right" gives left 1380, and with no vertical keyword, top is (1080-540)/2 = 270.
     */
    public void popupResizePosition(String align, double max_width, double max_height, double aspect) {
        if(!mJSViewParams.isServices())
            return;

        // Rejects a null align and any zero factor. A zero max_height or aspect would otherwise
        // cause a division by zero below.
        if(align == null || max_width == 0 || max_height == 0 || aspect == 0) {
            Log.e(TAG, "Error: mistake input: align=" + align + " max_width=" + max_width + " max_height=" + max_height + " aspect=" + aspect);
            return;
        }

        mHandler.post(()->{
            int window_width = mJSViewParams.getWindowWidth();
            int window_height = mJSViewParams.getWindowHeight();

            int width = (int) Math.floor(max_width * window_width);
            int height = (int) Math.floor(max_height * window_height);

            if((double)width / (double)height > aspect) {
                width = (int) ((double)height * aspect);
            } else {
                height = (int) ((double)width / aspect);
            }

            int left = 0;
            int top = 0;
            // Substring tests mean "top-left" works. "left" is checked before "right" and "top"
            // before "bottom", so the first keyword wins when both appear.
            if(align.contains("left")) {
                left = 0;
            } else if(align.contains("right")) {
                left = window_width - width;
            } else {
                left = (window_width - width) / 2;
            }

            if(align.contains("top")) {
                top = 0;
            } else if(align.contains("bottom")) {
                top = window_height - height;
            } else {
                top =  (window_height - height) / 2;
            }

            // The cast holds because createJsView added the JsView with FrameLayout.LayoutParams.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mJsView.getLayoutParams();
            layoutParams.setMargins(left, top, 0, 0);
            layoutParams.width = width;
            layoutParams.height = height;

            Log.d(TAG, "popupRelativePosition  window width=" + window_width + " window height=" + window_height + " left=" + left + " top=" + top + " width=" + width + " height=" + height);

            mJsView.setLayoutParams(layoutParams);
            mJsView.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Service mode only. It affects only views that warmUpView creates afterward.
     */
    public void setPopupInitSize(String size_mode) {
        Log.d(TAG, "setPopupInitSize:" + size_mode);
        if(!mJSViewParams.isServices()) {
            return;
        }
        mWarmUpSizeMode = size_mode;
    }

    public void popupGainFocus() {
        if(!mJSViewParams.isServices()) {
            return;
        }
        mHandler.post(()->{
            mJSViewParams.popupGainFocus();
            mJsView.requestFocus();
        });
    }

    public String getCoreVersionRange() {
        return mJsViewManager.getCoreVersionRange();
    }

    public String getCurrentCoreVersion() {
        return mJsViewManager.getCurrentCoreVersion();
    }

    /**
     * Starts mStartActivityClass in a new task, which Android requires when the context is not an
     * Activity. The KEY extra is the observer key, or null when there is no promise.
     */
    public void startUrlInNewTab(String url, String setting, JsPromise promise) {
        Log.d(TAG, "startUrlInNewTab, url: " + url + ", setting: " + setting);
        Intent intent = new Intent(mJSViewParams.getContext(), mStartActivityClass);
        intent.putExtra("URL", url);
        String key = initSubWindowObserver(promise);
        intent.putExtra("KEY", key);

        if(setting != null && !setting.isEmpty()) {
            JSONObject json = Common.parseObject(setting);
            if(json.has("startupImage"))
                intent.putExtra("STARTIMG", json.optString("startupImage", null));
            if(json.has("startupVideo"))
                intent.putExtra("STARTVIDEO", json.optString("startupVideo", null));
            if(json.has("startupDuration"))
                intent.putExtra("STARTDURATION", json.optInt("startupDuration"));
            if(json.has("addHistory"))
                intent.putExtra("ADDHISTORY", json.optInt("addHistory"));
            if(json.has("engineUrl"))
                intent.putExtra("ENGINE", json.optString("engineUrl",null));
            if(json.has("coreVersionRange"))
                intent.putExtra("COREVERSIONRANGE", json.optString("coreVersionRange",null));
            if(json.has("coreUpdateUrl"))
                intent.putExtra("UPDATEURL", json.optString("coreUpdateUrl"));
            // The plugin base URL is added only when a non-empty setting string was given, because
            // this check sits inside that block.
            if(mJsViewManager.getPluginBaseUrl() != null && !mJsViewManager.getPluginBaseUrl().isEmpty())
                intent.putExtra("PLUGINBASEURL", mJsViewManager.getPluginBaseUrl());
            // A value in the setting wins. Otherwise the app config value is used, but only if it
            // is greater than 0.
            if(json.has("diskCacheMaxSize")) {
                intent.putExtra("DISKCACHEMAXSIZE", json.optInt("diskCacheMaxSize", 0));
            } else if(JSViewApp.getInstance().hasConfig("jsViewDiskCacheMaxSize")) {
                int diskCacheMaxSize = JSViewApp.getInstance().getIntConfig("jsViewDiskCacheMaxSize");
                if(diskCacheMaxSize > 0) {
                    intent.putExtra("DISKCACHEMAXSIZE", diskCacheMaxSize);
                }
            }
            if(json.has("canvasViewMode")) {
                intent.putExtra("CANVASVIEWMODE", json.optInt("canvasViewMode", 0));
            } else if(JSViewApp.getInstance().hasConfig("canvasViewMode")) {
                intent.putExtra("CANVASVIEWMODE", JSViewApp.getInstance().getIntConfig("canvasViewMode"));
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mJSViewParams.getContext().startActivity(intent);
    }

    /**
     * Service mode always opens a new activity. Otherwise the URL is resolved, and onSuccess
     * merges the resolved info with the setting JSON. The view opens in this activity if the
     * current core satisfies the version range, and in a new activity if not.
     */
    public void openWindow(String url, String setting, JsPromise promise) {
        if(mJSViewParams.isServices()) {
            startUrlInNewTab(url, setting, promise);
            return;
        }
        int result = Common.getLoadUrlAndParams(url, new Common.CommonResultListener() {
                    @Override
                    public void onSuccess(String info) {
                        String engineUrl = "";
                        String coreVersionRange = "";
                        String startImg = "";
                        String startVideo = "";
                        int startDuration = 0;
                        String addHistoryUrl = null;
                        boolean addHistory = true;

                        JSONObject json = Common.parseObject(setting);
                        boolean enableAntiAliasing = false;

                        // Values in the resolved info are defaults. The matching setting keys read
                        // below override the startup image, video, duration, engine URL and core
                        // version range.
                        JSONObject jsonObj = Common.parseObject(info);
                        if(jsonObj.has("engineUrl")) {
                            engineUrl = jsonObj.optString("engineUrl", null);
                        }
                        if(jsonObj.has("coreVersionRange")) {
                            coreVersionRange = jsonObj.optString("coreVersionRange", null);
                        }
                        if(jsonObj.has("startupImage")) {
                            startImg = jsonObj.optString("startupImage", null);
                        }
                        if(jsonObj.has("startupVideo")) {
                            startVideo = jsonObj.optString("startupVideo", null);
                        }
                        if(jsonObj.has("startDuration")) {
                            startDuration = jsonObj.optInt("startDuration");
                        }
                        // History is on by default. A setting of {"addHistory":0} turns it off,
                        // and then historyUrl from the resolved info is ignored.
                        if(json.has("addHistory")) {
                            int tmp = json.optInt("addHistory", 0);
                            if(tmp == 0) {
                                addHistory = false;
                            }
                        }
                        if(addHistory && jsonObj.has("historyUrl")) {
                            addHistoryUrl = jsonObj.optString("historyUrl", null);
                        }
                        if(json.has("startupImage")) {
                            startImg = json.optString("startupImage", null);
                        }
                        if(json.has("startupVideo")) {
                            startVideo = json.optString("startupVideo", null);
                        }
                        if(json.has("startupDuration")) {
                            startDuration = json.optInt("startupDuration");
                        }
                        if(json.has("engineUrl")) {
                            engineUrl = json.optString("engineUrl", null);
                        }
                        if(json.has("coreVersionRange")) {
                            coreVersionRange = json.optString("coreVersionRange", null);
                        }
                        // Any "x" or "X" becomes "+" before the range check: "2.x" becomes "2.+".
                        if(coreVersionRange != null) {
                            coreVersionRange  = coreVersionRange.replace("x", "+");
                            coreVersionRange  = coreVersionRange.replace("X", "+");
                        }
                        // Anti-aliasing comes only from the resolved info, never from the setting.
                        if(jsonObj.has("enableAntiAliasing")) {
                            enableAntiAliasing = jsonObj.optBoolean("enableAntiAliasing");
                        }

                        if(mJsViewManager.checkCoreVersionRange(coreVersionRange)) {
                            Log.d(TAG, "Use current tab");
                            // These effectively-final copies allow the values to be captured by
                            // the posted lambda.
                            String finalEngineUrl = engineUrl;
                            String finalStartImg = startImg;
                            String finalStartVideo = startVideo;
                            int finalStartDuration = startDuration;
                            String finalAddHistoryUrl = addHistoryUrl;
                            boolean finalEnableAntiAliasing = enableAntiAliasing;
                            mHandler.post(() -> createJsViewFromResult(jsonObj, finalEngineUrl, finalStartImg, finalStartVideo, finalStartDuration, finalAddHistoryUrl, finalEnableAntiAliasing, promise));
                        } else {
                            startUrlInNewTab(url, setting, promise);
                        }
                    }

                    @Override
                    public void onFail(int reason) {
                        Log.e(TAG, "Get Min App Url failed, reason:" + reason);
                    }

                    public void createJsViewFromResult(JSONObject jsonObj, String engineUrl, String startImg, String startVideo, int startDuration, String addHistoryUrl, boolean enableAntiAliasing, JsPromise promise) {
                        // Creates a full-size, non-warm-up view. initSubWindowObserver ties the
                        // promise to a watched result file.
                        mJsViewManager.createJsView(jsonObj.optString("loadUrl", null), engineUrl, startImg, startVideo, startDuration, addHistoryUrl, false, "full", enableAntiAliasing, initSubWindowObserver(promise));
                    }
                }
        );
        // A negative return means resolution did not start. It is only logged.
        if(result < 0) {
            Log.e(TAG, "Get Min App Url failed, result:" + result);
        }
    }

    /**
     * Returns the new referId, or -1 when the mode or URL is invalid or URL resolution could not
     * start.
     */
    public int warmUpView(int mode, String loadUrl) {
        Log.d(TAG, "warmUpView, mode:" + mode + ", url:" + loadUrl);
        if(mode != WARMUPMODE_FULL && mode != WARMUPMODE_ENGINE) {
            return -1;
        }
        if(mode == WARMUPMODE_FULL && (loadUrl == null || loadUrl.isEmpty())) {
            return -1;
        }
        WarmUpInfo warmUpInfo = new WarmUpInfo();
        warmUpInfo.url = loadUrl;
        // With a URL, the URL is resolved first. The view is created in a posted runnable that
        // checks the closed and loadPending flags first.
        if(loadUrl != null && !loadUrl.isEmpty()) {
            int result = Common.getLoadUrlAndParams(loadUrl, new Common.CommonResultListener() {
                        @Override
                        public void onSuccess(String info) {
                            String engineUrl = mEngineUrl;
                            JSONObject jsonObj = Common.parseObject(info);
                            String startImg = "";
                            String startVideo = "";
                            int startDuration = 0;
                            boolean enableAntiAliasing = false;

                            if(jsonObj.has("engineUrl")) {
                                engineUrl = jsonObj.optString("engineUrl", null);
                            }
                            if(jsonObj.has("startupImage")) {
                                startImg = jsonObj.optString("startupImage", null);
                            }
                            if(jsonObj.has("startupVideo")) {
                                startVideo = jsonObj.optString("startupVideo", null);
                            }
                            if(jsonObj.has("startDuration")) {
                                startDuration = jsonObj.optInt("startDuration");
                            }
                            // Keeps a history URL that warmLoadView may already have recorded.
                            if(jsonObj.has("historyUrl")) {
                                if(warmUpInfo.historyUrl == null || warmUpInfo.historyUrl.isEmpty()) {
                                    warmUpInfo.historyUrl = jsonObj.optString("historyUrl", null);
                                }
                            }
                            if(jsonObj.has("enableAntiAliasing")) {
                                enableAntiAliasing = jsonObj.optBoolean("enableAntiAliasing");
                            }
                            warmUpInfo.enableAntiAliasing = enableAntiAliasing;

                            String finalEngineUrl = engineUrl;
                            boolean finalEnableAntiAliasing = enableAntiAliasing;
                            mHandler.post(()->{
                               // closed means closeWarmedView was called before the view existed.
                               // The entry is dropped and no view is created.
                               if(warmUpInfo.closed) {
                                   mWarmupMiniApp.remove(warmUpInfo);
                               } else {
                                   // loadPending means warmLoadView arrived first. The URL opens
                                   // normally with addHistory as 1 or 0, instead of creating a
                                   // warm view.
                                   if(warmUpInfo.loadPending) {
                                       HashMap<String, Object> settings = new HashMap<>();
                                       settings.put("addHistory", warmUpInfo.addHistory? 1  : 0);
                                       if(mJSViewParams.isServices()) {
                                           startUrlInNewTab(warmUpInfo.url, Common.toJSON(settings), null);
                                       } else {
                                           openWindow(warmUpInfo.url, Common.toJSON(settings), null);
                                       }
                                       //opened directly, drop the warm-up entry
                                       mWarmupMiniApp.remove(warmUpInfo);
                                   } else {
                                       // Creates a hidden warm-up view in mWarmUpSizeMode. Storing
                                       // the id lets later warmLoadView and closeWarmedView calls
                                       // reach that view.
                                       warmUpInfo.jsViewId = mJsViewManager.createJsView(jsonObj.optString("loadUrl", null), finalEngineUrl, null, null, 0, null, true, mWarmUpSizeMode, finalEnableAntiAliasing, null);
                                   }
                               }
                            });
                        }

                        @Override
                        public void onFail(int reason) {
                            Log.e(TAG, "Get Min App Url failed, reason:" + reason);
                        }
                    }
            );
            // The entry is added only after resolution has started. A failed start returns -1 with
            // nothing recorded.
            if(result < 0) {
                Log.e(TAG, "Get Warmup Min App Url failed, result:" + result);
                return -1;
            }
            mWarmupMiniApp.add(warmUpInfo);
        } else {
            // Engine-only warm-up skips URL resolution and creates a view with a null load URL and
            // this item's engine URL.
            String engineUrl = mEngineUrl;

            mHandler.post(()->{
                if(warmUpInfo.closed) {
                    mWarmupMiniApp.remove(warmUpInfo);
                } else if(warmUpInfo.loadPending) {
                    HashMap<String, Object> settings = new HashMap<>();
                    settings.put("addHistory", warmUpInfo.addHistory? 1  : 0);
                    if(mJSViewParams.isServices()) {
                        startUrlInNewTab(warmUpInfo.url, Common.toJSON(settings), null);
                    } else {
                        openWindow(warmUpInfo.url, Common.toJSON(settings), null);
                    }
                    mWarmupMiniApp.remove(warmUpInfo);
                } else {
                    warmUpInfo.jsViewId = mJsViewManager.createJsView(null, engineUrl, null, null, 0, null, true, mWarmUpSizeMode, false, null);
                }
            });
            mWarmupMiniApp.add(warmUpInfo);
        }

        return warmUpInfo.referId;
    }

    /**
     * Finds the entry by referId and removes it, so each warmed view is consumed at most once. An
     * unknown id is logged and ignored. A non-empty URL is resolved first for history and
     * anti-aliasing. If resolution fails, it continues with a null real URL and no history URL.
     */
    public void warmLoadView(int view_refer_id, String url, boolean add_history, JsPromise response) {
        Log.d(TAG, "warmLoadView, view_refer_id:" + view_refer_id + ", url:" + url + ", add_history:" + add_history);

        WarmUpInfo warmUpInfo = null;
        for(int k = 0; k < mWarmupMiniApp.size(); k ++) {
            WarmUpInfo info = mWarmupMiniApp.get(k);
            if(info.referId == view_refer_id) {
                warmUpInfo = info;
                mWarmupMiniApp.remove(k);
                break;
            }
        }
        if(warmUpInfo == null) {
            Log.e(TAG, "warm up info is null!");
            return;
        }

        if(url != null && !url.isEmpty()) {
            WarmUpInfo finalWarmUpInfo = warmUpInfo;
            Common.getLoadUrlAndParams(url, new Common.CommonResultListener() {
                        @Override
                        public void onSuccess(String info) {
                            JSONObject jsonObj = Common.parseObject(info);
                            String historyUrl = null;
                            if(jsonObj.has("historyUrl")) {
                                historyUrl = jsonObj.optString("historyUrl", null);
                            }
                            if(jsonObj.has("enableAntiAliasing")) {
                                finalWarmUpInfo.enableAntiAliasing = jsonObj.optBoolean("enableAntiAliasing");
                            }
                            warmLoadView(finalWarmUpInfo, view_refer_id, url, jsonObj.optString("loadUrl", null), add_history, historyUrl, response);
                        }

                        @Override
                        public void onFail(int reason) {
                            Log.e(TAG, "Get Min App Url failed, reason:" + reason);
                            warmLoadView(finalWarmUpInfo, view_refer_id, url, null, add_history, null, response);
                        }
                    }
            );
        } else {
            warmLoadView(warmUpInfo, view_refer_id, url, null, add_history, null, response);
        }
    }

    /**
     * If the view is not created yet, the entry is only marked closed, and the posted creation
     * runnable removes it. Otherwise the entry is removed now and the view is released on the
     * handler. Unknown ids are ignored.
     */
    public void closeWarmedView(int view_refer_id) {
        Log.d(TAG, "closeWarmedView:" + view_refer_id);
        for(int k = 0; k < mWarmupMiniApp.size(); k ++) {
            WarmUpInfo info = mWarmupMiniApp.get(k);
            if(info.referId == view_refer_id) {
                if(info.jsViewId == -1) {
                    info.closed = true;
                } else {
                    mWarmupMiniApp.remove(k);
                    mHandler.post(()->{
                        mJsViewManager.releaseJsView(info.jsViewId);
                    });
                }
                break;
            }
        }
    }

    public String getTvMiniAppIcon() {
        return mTvMiniAppIcon;
    }

    public String getTvMiniAppName() {
        return mTvMiniAppName;
    }

    public boolean isWarmUpState() {
        return mIsWarmUp;
    }

    public ArrayList<String> getTvMiniAppSignatureMD5() {
        return mTvMiniAppSignatureMd5;
    }

    public ArrayList<String> getTvMiniAppSignature() {
        return mTvMiniAppSignature;
    }

    public boolean isSystemTvMiniAPP() {
        return isSystemTvMiniAPP;
    }

    public String getTvMiniAppVersion() {
        return mTvMiniAppVersion;
    }

    public String getLoadUrl() {
        return mLoadUrl;
    }

    public String getEngineUrl() {
        return mEngineUrl;
    }

    public String getTvMiniAppTitle() {
        return mTvMiniAppTitle;
    }

    public String getPluginBaseUrl() {
        return mJsViewManager.getPluginBaseUrl();
    }

    public String getHistoryUrl() {
        return mAddHistoryUrl;
    }

    public int getSequence() {
        return mSequence;
    }

    public JsView getJsView() {
        return mJsView;
    }

    /**
     * Lifecycle calls are forwarded to the content-shell bridge only when it exists.
     */
    public void onResume() {
        if(mJContentShellJBridge != null)
            mJContentShellJBridge.onResume();
    }

    public void evaluateInstallUninstall(Map<String, Object> result) {
        if(mJContentShellJBridge != null)
            mJContentShellJBridge.evaluateInstallUninstall(result);
    }

    /**
     * The runtime bridge is told about show after the view becomes visible, and about hide before
     * it is hidden.
     */
    public void showView() {
        Log.d(TAG, "ShowView");
        if(mJsView != null) {
            mRootView.setVisibility(View.VISIBLE);
            mJsView.toggleViewVisible(View.VISIBLE);
        }
        mJsvRuntimeBridge.onShow();
    }

    public void hideView() {
        Log.d(TAG, "HideView");
        mJsvRuntimeBridge.onHide();
        if(mJsView != null) {
            mRootView.setVisibility(View.GONE);
            mJsView.toggleViewVisible(View.GONE);
        }
    }

    public void onDestroy() {
        if(mJContentShellJBridge != null)
            mJContentShellJBridge.onDestroy();
    }

    public void onStart() {
        if(mJContentShellJBridge != null)
            mJContentShellJBridge.onStart();
    }

    public void onStop() {
        if(mJContentShellJBridge != null)
            mJContentShellJBridge.onStop();
    }

    public void onPause() {
        if(mJContentShellJBridge != null)
            mJContentShellJBridge.onPause();
    }

    /**
     * Tears down the item. Pending warmed views are released, and entries whose view was never
     * created (id -1) are simply cleared.
     */
    public void releaseJsview() {
        if(mDialog != null) {
            mDialog.dismiss();
        }
        // The duration is logged in whole seconds: a view shown 90500 ms ago logs 90.
        if(mShowTime != 0) {
            BiLog.miniAppQuitLog(mJSViewParams.getContext(), getTvMiniAppVersion(), (System.currentTimeMillis() - mShowTime) / 1000, mLoadUrl, getTvMiniAppTitle(), getTvMiniAppName());
        }

        if (mSubWindowDataObserver != null) {
            mSubWindowDataObserver.stopWatching();
            mSubWindowDataObserver.release();
        }

        // After a load, notifyPageLoaded has already removed the timeout, so it needs cancelling
        // only when the page never loaded.
        if(!mPageLoaded) {
            mHandler.removeCallbacks(mTimeoutRunnable);
        }

        // Release listeners receive 2 here, while a JS context reset sends 1.
        Iterator<Map<String, Object>> iter = mMiniAppReleaseListenerMap.values().iterator();
        while(iter.hasNext()) {
            Map<String, Object> map = iter.next();
            try {
                ((Method)map.get("listener")).setAccessible(true);
                ((Method)map.get("listener")).invoke(map.get("object"), 2);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        if(mPluginBridge != null)
            mPluginBridge.a();
        // The root view's parent is cast to FrameLayout before the root view is detached from it.
        FrameLayout parent = (FrameLayout)mRootView.getParent();
        parent.removeView(mRootView);
        if (mJsviewStateNotify != null)
            mJsviewStateNotify.JsviewRelease(mJsView);

        mJsViewManager.releaseBuffer(Process.myPid() + mSequence);
        for (int k = 0; k < mWarmupMiniApp.size(); k++) {
            WarmUpInfo warmUpInfo = mWarmupMiniApp.get(k);
            if(warmUpInfo.jsViewId != -1) {
                mJsViewManager.releaseJsView(warmUpInfo.jsViewId);
            }
        }
        mWarmupMiniApp.clear();
        if(mJsvRuntimeBridge != null)
            mJsvRuntimeBridge.screenWakeLockRelease();
    }

    /**
     * Clears mPageLoaded so notifyPageLoaded runs again. The timeout is removed before it is
     * posted, so only one timeout is pending. The manager's loading indicator starts only if
     * JSViewApp does not handle the start notice.
     */
    public void reload() {
        mPageLoaded = false;
        if(mJsView != null) {
            mJsView.reload();
        }

        if(mDialog != null)
            mDialog.dismiss();
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_DELAY);

        if(!JSViewApp.getInstance().notifyJSViewStartLoad(mJsViewManager, getLoadUrl())) {
            mJsViewManager.startLoading();
        }
    }

    public void onWindowResult(String response) {
        if(mKey == null) {
            return;
        }
        File file = new File(getJsView().getContext().getCacheDir() + "/window_observer/" + mKey);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(("JSViewSDK://" + response).getBytes());
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same pid-plus-sequence index used when the buffer was created and released.
     */
    public int getBufferIndex() {
        return Process.myPid() + mSequence;
    }

    public void setRuntimeBridgeCustom(RuntimeBridgeCustom runtimeBridgeCustom) {
        mJsvRuntimeBridge.setRuntimeBridgeCustom(runtimeBridgeCustom);
    }

    public String getBuffer(int bufIndex) {
        return mJsViewManager.getBuffer(bufIndex);
    }

    public void setBuffer(int bufIndex, String text) {
        mJsViewManager.setBuffer(bufIndex, text);
    }

    /**
     * Calls every registered net-state listener with netState. A failing listener is printed and
     * the rest still run.
     */
    public void netStateChange(int netState) {
        Iterator<Map<String, Object>> iter = mNetStateListenerMap.values().iterator();
        while(iter.hasNext()) {
            Map<String, Object> map = iter.next();
            try {
                ((Method)map.get("listener")).setAccessible(true);
                ((Method)map.get("listener")).invoke(map.get("object"), netState);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or empty id is ignored. The event is sent now only when the page has loaded and the
     * view is not warming up; otherwise it waits in mMessage.
     */
    public void emitEvent(String eventId, String param) {
        Log.d(TAG, "emitEvent2, key:" + eventId + ", value:" + param);
        if(eventId == null || eventId.isEmpty()) {
            return;
        }

        if(mPageLoaded && !mIsWarmUp) {
            Log.d(TAG, "emitEvent2, key:" + eventId + ", value:" + param);
            EventPack eventPack = new EventPack();
            eventPack.put("param", param);
            mJsView.emitEvent(eventId, eventPack);
        } else {
            mMessage.put(eventId, param);
        }
    }

    /**
     * Releases this item by its sequence on the handler, then finishes the host when the manager
     * has no views left.
     */
    public void closeWindow() {
        Log.d(TAG, "closeWindow, sequence:" + mSequence);
        mHandler.post(()->{
            mJsViewManager.releaseJsView(mSequence);
            if(mJsViewManager.getJsViewSize() <= 0) {
                mJSViewParams.finish();
            }
        });
    }

    /**
     * Turns a warmed view into the active one. Service mode first starts BlankActivity in a new
     * task. If the page already loaded during warm-up, the deferred start-up log, event flush and
     * history step run here. If not, notifyPageLoaded does them later, since mIsWarmUp is now
     * false.
     */
    public void warmLoadSelf(String loadUrl, String addHistoryUrl, boolean enableAntiAliasing) {
        if(mJSViewParams.isServices()) {
            Intent intent = new Intent(mJSViewParams.getContext(), BlankActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mJSViewParams.getContext().startActivity(intent);
        }

        mLoadUrl = loadUrl;
        mAddHistoryUrl = addHistoryUrl;
        mEnableAntiAliasing = enableAntiAliasing;
        mJsView.enableAntiAliasing(enableAntiAliasing);
        mJsView.warmLoad(loadUrl);
        mIsWarmUp =  false;

        mJsView.requestFocus();
        if(mPageLoaded) {
            BiLog.MiniAppStartUpLog(mJSViewParams.getContext(), mTvMiniAppVersion, "", mLoadUrl, mTvMiniAppTitle, mTvMiniAppName);
            mShowTime = System.currentTimeMillis();

            // mPageLoaded is true and mIsWarmUp was just cleared, so each emitEvent call sends
            // directly.
            for(String eventId : mMessage.keySet()) {
                emitEvent(eventId, mMessage.get(eventId));
            }
            mMessage = new HashMap<>();
            if(addHistoryUrl != null) {
                mJsvRuntimeBridge.addHistory(addHistoryUrl);
            }
        }
    }

    public void setKey(String key) {
        mKey = key;
    }

    /**
     * Returns null and creates no observer when there is no promise. Otherwise it replaces any
     * previous observer, so only one watches at a time. The key is the current time in
     * milliseconds, and an empty file with that name is created under cacheDir/window_observer for
     * the new observer to watch with the promise.
     */
    private String initSubWindowObserver(JsPromise promise) {
        if (promise == null)
            return null;

        if (mSubWindowDataObserver != null) {
            mSubWindowDataObserver.stopWatching();
            mSubWindowDataObserver.release();
        }
        String key = System.currentTimeMillis() + "";

        File f = new File(mJsView.getContext().getCacheDir() + "/window_observer/" + key);
        if (!f.exists()) {
            try {
                f.getParentFile().mkdirs();
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final SubWindowObserver observer = new SubWindowObserver(f.getPath(), promise);
        mSubWindowDataObserver = observer;
        observer.startWatching();

        return key;
    }
}
