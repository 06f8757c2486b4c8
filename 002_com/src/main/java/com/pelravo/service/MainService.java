/*
 * Runs mini apps inside a full-screen system overlay window, hosted by a started service that
 * shows an ongoing notification. onCreate posts the notification, inflates the overlay container
 * holding a JSViewParent, and registers a home-key receiver and a kill receiver. onStartCommand
 * resolves a URL from the start intent into MiniAppParams, through Common.getLoadUrlAndParams and
 * the intent extras, and hands them to loadUrl. Observer and lifecycle callbacks on the
 * JSViewParent log load results and keep one AccountPayBridge per mini app. The service stops
 * itself on a failed load, on release of the last view, on a home-key press or on the kill
 * broadcast. Input focus is toggled by adding or removing a separate 1x1 overlay, and onDestroy
 * kills the whole process.
 */
package com.pelravo.service;

import app.plugin.PluginManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import base.common.util.log.ErrorLogger;

import cn.seldanix.process_utils.NetConnectionHelper;

import com.pelravo.chmarket.MyJsViewController;
import com.pelravo.js_view_app.BlankActivity;
import com.pelravo.js_view_app.JSViewAppNotifier;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppLifecycleCallback;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.RuntimeBridgeCustom;
import com.pelravo.js_view_app.SubPageActivity1;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.AccountPayBridge;
import com.pelravo.js_view_app.util.BiLog;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.NetworkHelper;
import com.pelravo.js_view_app.view.JSViewParent;

import java.util.HashMap;

public class MainService extends Service {
    public static final String TAG = "MainService";
    /**
     * Real display size in pixels, filled by initWindowSizeInfo and used as the size of the
     * overlay container window.
     */
    public int mGlobalWindowHeight;
    public int mGlobalWindowWidth;
    public MyJsViewController mJSViewController;
    public JSViewParent mJSViewParent;
    /**
     * Copy of the latest start intent, made in parseIntent. Its extras feed the params in
     * onSuccess, and it is re-sent to restart the service after a core mismatch.
     */
    public Intent mIntent;
    public WindowManager mWindowManager;
    /**
     * Makes startForegroundService run at most once per instance. It is set even when
     * startForeground throws, so a failure is not retried.
     */
    public boolean mForegroundStarted = false;
    /**
     * URL of the mini app this instance loads. It stays empty until a start intent yields one, and
     * once set, onStartCommand returns early for every later start.
     */
    public String mUrl = "";
    /**
     * True while the 1x1 FocusableView is attached to the window manager; popupGainFocus and
     * popupDiscardFocus keep this flag in step with addView and removeView.
     */
    public boolean mPopupFocusable = false;
    public FocusableView mFocusableView = null;
    public FrameLayout mRootContainer = null;
    /**
     * Main-thread handler used to move focus requests from the runtime bridge onto the UI thread,
     * where the overlay views are added and removed.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by MiniApp instance: filled in onAppCreate, and emptied and released in onAppRelease.
     */
    public final HashMap<MiniApp, AccountPayBridge> mAccountBridges = new HashMap<>();

    /**
     * 小程序加载状态回调
     */
    public final MiniAppObserver mInnerMiniAppObserver = new MiniAppObserver() {
        @Override
        public void onMiniAppStartLoad(MiniApp app) {
        }

        @Override
        public void onMiniAppLoadProgress(MiniApp app, int progress) {
        }

        // When notifyJSViewCoreMismatch returns false for reason -4, the service stops, re-sends
        // its saved start intent and kills its own process, so the restarted service begins in a
        // fresh process. Every other reason only stops the service.
        @Override
        public void onMiniAppLoadFail(MiniApp app, int reason) {
            // -4: 内核版本不匹配
            if (reason == -4) {
                if (JSViewAppNotifier.notifyJSViewCoreMismatch(
                        JSViewCoreManager.getInstance().getLastCoreVersion(),
                        app.getParams()) == false) {
                    Log.d(TAG, "Do reload...");

                    MainService.this.stopSelf();

                    // From Android O a service started from the background needs
                    // startForegroundService; the new instance then calls startForeground from its
                    // onCreate.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        startService(mIntent);
                    } else {
                        startForegroundService(mIntent);
                    }

                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } else {
                MainService.this.stopSelf();
            }
        }

        @Override
        public void onMiniAppLoadSuccess(MiniApp app) {
            // The app version is reported as the plugin id. All three values become null when
            // getAppInfo returns null, and the log call still runs.
            String pluginId = app.getAppInfo() == null ? null : app.getAppInfo().getAppVersion();
            String appTitle = app.getAppInfo() == null ? null : app.getAppInfo().getAppTitle();
            String appName = app.getAppInfo() == null ? null : app.getAppInfo().getAppName();

            //打点上报
            BiLog.MiniAppStartUpLog(MainService.this.getApplicationContext(),
                    pluginId,
                    "",
                    app.getParams().getUrl(),
                    appTitle,
                    appName);
        }
    };
    public final MiniAppLifecycleCallback mInnerMiniAppLifecycleCallback = new MiniAppLifecycleCallback() {
        @Override
        public void onAppCreate(MiniApp app) {
            Log.d(TAG, "onAppCreate:" + app.getParams());
            // The bridge is stored under this MiniApp so that onAppRelease can find and release
            // the same instance.
            AccountPayBridge accountBridge = AccountPayBridge.enableBridge(app, getApplication(), null);
            mAccountBridges.put(app, accountBridge);

            JSViewAppNotifier.notifyMiniAppOnCreate(app);
        }

        @Override
        public void onAppStart(MiniApp app) {
            Log.d(TAG, "onAppStart:" + app.getParams());

            JSViewAppNotifier.notifyMiniAppOnStart(app);
        }

        @Override
        public void onAppStop(MiniApp app) {
            Log.d(TAG, "onAppStop:" + app.getParams());

            JSViewAppNotifier.notifyMiniAppOnStop(app);
        }

        @Override
        public void onAppRelease(MiniApp app) {
            Log.d(TAG, "onAppRelease:" + app.getParams());
            AccountPayBridge accountBridge = mAccountBridges.remove(app);
            if (accountBridge != null) {
                accountBridge.release();
            }

            // A show time of 0 means the app was never shown, so no quit log is sent. Otherwise
            // the duration is in whole seconds, e.g. shown at 1000 ms and released at 4500 ms
            // gives 3500 / 1000 = 3.
            if (app.getShowTime() != 0) {
                String pluginId = app.getAppInfo() == null ? null : app.getAppInfo().getAppVersion();
                String appTitle = app.getAppInfo() == null ? null : app.getAppInfo().getAppTitle();
                String appName = app.getAppInfo() == null ? null : app.getAppInfo().getAppName();

                BiLog.miniAppQuitLog(MainService.this.getApplicationContext(),
                        pluginId,
                        (System.currentTimeMillis() - app.getShowTime()) / 1000,
                        app.getParams().getUrl(),
                        appTitle,
                        appName);
            }

            JSViewAppNotifier.notifyMiniAppOnRelease(app);

            // The service stops only when the released app had a JS view and the parent has no
            // children left; releasing an app without a view keeps it running.
            if (app.getJsView() != null) {
                if (mJSViewParent.getChildCount() == 0) {
                    MainService.this.stopSelf();
                }
            }
        }
    };

    /**
     * Adds a 1x1 overlay at the top-left corner. Its layout params set no NOT_FOCUSABLE flag, so
     * this window can take input focus, unlike the main container. Without the overlay permission
     * it returns without adding a view.
     */
    private void buildFocusableView() {
        if (checkCallingOrSelfPermission(android.Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "SYSTEM_ALERT_WINDOW permission not allowed.");
            return;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= 26)
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            lp.type = WindowManager.LayoutParams.TYPE_PHONE;
        lp.format = PixelFormat.RGBA_8888;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        initWindowSizeInfo();
        lp.width = 1;
        lp.height = 1;
        // FocusableView is given mRootContainer, so buildViewContainer must have run first.
        mFocusableView = new FocusableView(this, mRootContainer);
        mWindowManager.addView(mFocusableView, lp);
        mFocusableView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the full-screen overlay that hosts the JSViewParent and is called once from onCreate.
     * Without the overlay permission, mJSViewParent stays null and loadUrl later stops the service
     * instead of loading.
     */
    private void buildViewContainer() {
        if (checkCallingOrSelfPermission(android.Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "SYSTEM_ALERT_WINDOW permission not allowed.");
            return;
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= 26)
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            lp.type = WindowManager.LayoutParams.TYPE_PHONE;
        lp.format = PixelFormat.RGBA_8888;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        initWindowSizeInfo();
        lp.width = mGlobalWindowWidth;
        lp.height = mGlobalWindowHeight;

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        mRootContainer = (FrameLayout) inflater.inflate(R.layout.jsv_service_main, null);
        JSViewCoreManager.getInstance().setDebugPort(9336);

        mJSViewParent = mRootContainer.findViewById(R.id.JsViewContainer);
        mJSViewParent.setRuntimeBridgeCustom(new RuntimeBridgeCustom() {
            @Override
            public void requestWindowFocus() {
                // The bridge may call in on any thread. On the main thread the focus change runs
                // at once; otherwise it is posted to mHandler.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    popupGainFocus();
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            popupGainFocus();
                        }
                    });
                }
            }

            @Override
            public void showUpdateDialog(String updateInfo) {
            }

            @Override
            public void discardWindowFocus() {
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    popupDiscardFocus();
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            popupDiscardFocus();
                        }
                    });
                }
            }
        });
        mJSViewParent.registerMiniAppObserver(mInnerMiniAppObserver);
        mJSViewParent.registerMiniAppLifecycleCallback(mInnerMiniAppLifecycleCallback);
        // Warm loads go through WarmLoadController, and new tabs open in SubPageActivity1.
        mJSViewController = new WarmLoadController(mJSViewParent);
        mJSViewController.setNewTabClass(SubPageActivity1.class);
        mJSViewParent.setJsViewController(mJSViewController);
        PluginManager pluginManager = new PluginManager(getApplicationContext(), null,
                mRootContainer.findViewById(R.id.JsViewPluginManager));
        mJSViewParent.setPluginManager(pluginManager);
        // The container window is neither touchable nor focusable, so touches pass to whatever
        // lies beneath it and keys go elsewhere. Focus is obtained through the separate
        // FocusableView.
        lp.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowManager.addView(mRootContainer, lp);
        mRootContainer.setVisibility(View.VISIBLE);
    }

    /**
     * getRealSize reports the full display size, including areas used by system bars, so the
     * container covers the whole screen.
     */
    private void initWindowSizeInfo() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        mGlobalWindowWidth = realSize.x;
        mGlobalWindowHeight = realSize.y;

        Log.d(TAG, "window info " + mGlobalWindowWidth + " " + mGlobalWindowHeight);
    }

    /**
     * The current view is cleared before the new params load, so one container shows one mini app
     * at a time. The size mode is forced to "mini" whatever the intent supplied.
     */
    private void loadUrl(MiniAppParams params) {
        Log.d(TAG, "load url:" + params.getUrl());
        Log.d(TAG, "engine:" + params.getEngineUrl());
        Log.d(TAG, "core:" + params.getCoreVersionRange());
        Log.d(TAG, "start image:" + params.getStartupImage());
        Log.d(TAG, "start video:" + params.getStartupVideo());
        if (mJSViewParent == null) {
            stopSelf();
            return;
        }
        mJSViewParent.clearJSView();

        //启动小程序所采用的模式
        params.setSizeMode("mini");
        mJSViewParent.loadParams(params);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        startForegroundService();
        buildViewContainer();
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // unregisterReceiver expects registerReceiver to have run in onCreate, since it
        // unregisters mKillReceiver with no null check.
        unregisterReceiver();
        try {
            stopForeground(true);
        } catch (Exception e) {
            ErrorLogger.logError("stopForeground error. ", e, TAG);
        }
        super.onDestroy();
        // Killing the process after super.onDestroy means no process state outlives the service,
        // and the next start begins from scratch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // Once a URL is accepted, any further start command returns here, so a running instance
        // never switches to another mini app.
        if (!mUrl.isEmpty()) {
            return START_NOT_STICKY;
        }

        // NetConnectionHelper is initialised before the connectivity check. With no connection the
        // service stops without parsing the intent.
        NetConnectionHelper.doInit(this);
        if (!NetworkHelper.isConnected(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // parseIntent also stores a copy of the intent in mIntent, which onSuccess later reads.
        String urlFromIntent = parseIntent(intent);

        if (!TextUtils.isEmpty(urlFromIntent)) {
            if (urlFromIntent.equals(mUrl)) {
                stopSelf();
            } else {
                mUrl = urlFromIntent;
                // A negative result reports a synchronous failure. Failures found later arrive
                // through onFail, and both paths stop the service.
                int result = -1;

                MiniAppParams params = new MiniAppParams();
                params.setAddToHistory(false);  //指定小程序是否被记入App中心->我的最近应用
                result = Common.getLoadUrlAndParams(params, mUrl, new Common.CommonResultCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        MiniAppParams params = (MiniAppParams) obj;

                        // URL, COREVERSIONRANGE and ENGINE are removed from the copy before
                        // parseBundle, so the last two only fill the engine URL and core range
                        // when those are still empty. For example, if Common already set an engine
                        // URL, the ENGINE extra is ignored.
                        Intent extrasIntent = new Intent(mIntent);
                        extrasIntent.removeExtra("URL");
                        String coreRange = extrasIntent.getStringExtra("COREVERSIONRANGE");
                        extrasIntent.removeExtra("COREVERSIONRANGE");
                        String engineUrl = extrasIntent.getStringExtra("ENGINE");
                        extrasIntent.removeExtra("ENGINE");
                        MiniAppParams.parseBundle(params, extrasIntent.getExtras());
                        if (TextUtils.isEmpty(params.getEngineUrl())) {
                            params.setEngineUrl(engineUrl);
                        }
                        if (TextUtils.isEmpty(params.getCoreVersionRange())) {
                            params.setCoreVersionRange(coreRange);
                        }

                        loadUrl(params);
                    }

                    @Override
                    public void onFail(int errorCode) {
                        Log.e(TAG, "Get Min App Url failed, reason:" + errorCode);
                        stopSelf();
                    }
                });
                if (result < 0) {
                    Log.e(TAG, "Get Min App Url failed, result:" + result);
                    stopSelf();
                }
            }
        }

        Log.i(TAG, "onStartCommand success");
        return START_NOT_STICKY;
    }

    private String parseIntent(Intent intent) {
        String urlCmd = null;

        mIntent = new Intent(intent);
        String intentscheme = mIntent.getScheme();
        if (!TextUtils.isEmpty(intentscheme) &&
                (intentscheme.startsWith("jsvappid")
                        || intentscheme.startsWith("jsvhttp")
                        || intentscheme.startsWith("jsvconfig"))) {
            urlCmd = mIntent.getDataString();
            if (intentscheme.startsWith("jsvhttp")) {
                urlCmd = urlCmd.replace("jsvhttp", "http");
            }
        } else if (intent.hasExtra("URL")) {
            urlCmd = intent.getStringExtra("URL");
            intent.removeExtra("URL");
        }

        return urlCmd;
    }

    private void startForegroundService() {
        if (mForegroundStarted) {
            return;
        }

        // On KitKat and earlier no notification is posted, though mForegroundStarted is still set.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return;
        }

        try {
            Log.d(TAG, "::startForgroundService Build.VERSION.SDK_INT = "
                    + Build.VERSION.SDK_INT);
            Context context = getApplicationContext();
            Intent nfIntent = new Intent(context, MainService.class);
            nfIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notification sends a start command to this service, which onStartCommand
            // ignores once mUrl is set.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                    nfIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificatonManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = "channel_name_1";
                String channelId = "1";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                // Channel "1" is created on each run, with its sound cleared so the ongoing
                // notification is silent.
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                mChannel.setSound(null, null);
                notificatonManger.createNotificationChannel(mChannel);

                notification = (new Notification.Builder(context)).setChannelId(channelId).setContentTitle("QuickShow")
                        .setContentIntent(pendingIntent).setAutoCancel(false).setOngoing(true).setSmallIcon(android.R.drawable.sym_def_app_icon)
                        .build();
            } else {

                notification = (new Notification.Builder(context)).setContentTitle("QuickShow")
                        .setContentIntent(pendingIntent).setPriority(Notification.PRIORITY_DEFAULT).setAutoCancel(false)
                        .setOngoing(true).setSmallIcon(android.R.drawable.sym_def_app_icon).build();
            }

            // Notification id 1 is the id that stopForeground(true) in onDestroy removes.
            startForeground(1, notification);
        } catch (Exception e) {
            ErrorLogger.logError("::onStartCommand startForeground error. ", e, TAG);
        }
        mForegroundStarted = true;
    }

    /**
     * The home-key receiver listens for ACTION_CLOSE_SYSTEM_DIALOGS. The kill receiver listens for
     * a custom action and stops the service whenever it is received.
     */
    private void registerReceiver() {
        Log.i(TAG, "registerHomeKeyReceiver");
        mHomeKeyReceiver = new HomeWatcherReceiver();
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        MainService.this.registerReceiver(mHomeKeyReceiver, homeFilter);

        IntentFilter killFilter = new IntentFilter("qcode.app.action.kill_popservice");
        this.registerReceiver(mKillReceiver, killFilter);
    }

    private void unregisterReceiver() {
        Log.i(TAG, "unregisterHomeKeyReceiver");
        if (mHomeKeyReceiver != null) {
            unregisterReceiver(mHomeKeyReceiver);
        }

        this.unregisterReceiver(mKillReceiver);
    }

    public HomeWatcherReceiver mHomeKeyReceiver = null;

    /**
     * Reads the "reason" extra of the close-system-dialogs broadcast. Only "homekey" stops the
     * service; recent apps, lock and assist are only logged.
     */
    public class HomeWatcherReceiver extends BroadcastReceiver {
        public static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        public static final String SYSTEM_DIALOG_REASON_LOCK = "lock";                      // 锁屏
        public static final String SYSTEM_DIALOG_REASON_ASSIST = "assist";                  // 启动辅助服务
        public static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";         // 最近应用列表
        public static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";               //点击Home键

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: action: " + action);
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // android.intent.action.CLOSE_SYSTEM_DIALOGS
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                Log.i(TAG, "reason: " + reason);

                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    // 短按HOME键，系统主页出现
                    Log.i(TAG, "homekey");
                    stopSelf();
                } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                    // 长按HOME键，弹出运行的应用
                    Log.i(TAG, "long press home key or activity switch");
                } else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
                    Log.i(TAG, "lock");
                } else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {
                    Log.i(TAG, "assist");
                }
            }
        }
    }

    /**
     * Any broadcast with the kill action stops the service, and onDestroy then ends the process.
     */
    public BroadcastReceiver mKillReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            MainService.this.stopSelf();
        }
    };

    /**
     * Before delegating a warm load, it launches BlankActivity in a new task. Launch failures are
     * only printed, so the load continues either way.
     */
    public class WarmLoadController extends MyJsViewController {

        public WarmLoadController(JSViewParent p) {
            super(p);
        }

        @Override
        public boolean warmLoadMiniApp(int size, MiniAppParams params) {
            try {
                Intent i = new Intent(getApplicationContext(), BlankActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return super.warmLoadMiniApp(size, params);
        }

        @Override
        public void warmUpMiniApp(int size, MiniAppParams params) {

        }
    }

    /**
     * Detaching the 1x1 view leaves only the non-focusable container on screen. The call does
     * nothing when the view is not attached.
     */
    public void popupDiscardFocus() {
        if (mPopupFocusable) {
            mWindowManager.removeView(mFocusableView);
            mPopupFocusable = false;
        }
    }

    /**
     * The view is added only once, and repeated requests are ignored until popupDiscardFocus runs.
     * The flag is set even if buildFocusableView returned early because the permission is missing.
     */
    public void popupGainFocus() {
        Log.d(TAG, "popupGainFocus");
        if (!mPopupFocusable) {
            buildFocusableView();
            mPopupFocusable = true;
        }
    }
}
