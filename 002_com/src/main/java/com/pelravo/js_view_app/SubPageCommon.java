/*
 * Holds the logic shared by the three sub page activities, each of which owns one instance and
 * forwards its lifecycle and key events to it. onCreate and onNewIntent call loadUrl(boolean),
 * which resolves the URL extra through Common.getLoadUrlAndParams and lets intent extras override
 * the result. It then calls loadUrl(String, boolean), which clears old views, may restart the
 * process for a core version change, builds the JsViewManager once and hands a MiniAppParams to
 * the view parent. The PageLoad view, toggled by the load observer, decides whether
 * dispatchKeyProcess claims Back and Escape. mIsClearing keeps deliberate clears from finishing
 * the activity.
 */
package com.pelravo.js_view_app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.seldanix.process_utils.NetConnectionHelper;

import com.pelravo.chmarket.MyJsViewController;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.services.DataService;
import com.pelravo.js_view_app.util.BiLog;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.JsViewRequestSdkProxy;
import com.pelravo.js_view_app.view.JSViewParams;
import com.pelravo.js_view_app.view.JSViewParent;
import com.pelravo.js_view_app.view.PopupDialog;
import com.solvetra.jsview.JsView;

import java.util.HashMap;

public class SubPageCommon {
    public String TAG = "SubPageCommon";
    public Activity mActivity;
    public Intent mIntent;
    public PopupDialog mDialog;
    /**
     * Bound to the main looper, so the delayed hiding of the back hint runs on the UI thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    public String mEngineUrl = "";
    public String mCoreVersionRange = "";
    public String mChangeCoreUpdateUrl = "";
    public String mStartupImage = "";
    public String mStartupVideo = "";
    public int mStartupDuration = 0;
    public String mUrl = "";
    public String mAddHistoryUrl = null;
    public boolean mAddToHistory = true;
    /**
     * Passed to JSViewCoreManager.setDebugPort on every load; each owning activity supplies its
     * own value.
     */
    public int mDebugPort;
    /**
     * Given to MyJsViewController as the class for new tabs, which is how one sub page opens the
     * next.
     */
    public Class mStartActivityClass;
    /**
     * Null until the first loadUrl(String, boolean) creates it, then reused; dispatchKeyProcess
     * and onDestroy check for null before using it.
     */
    public JsViewManager mJsViewManager = null;
    public boolean mEnableAntiAliasing = false;
    public String mPluginBaseUrl = null;
    
    /**
     * Only logs; binding with BIND_AUTO_CREATE in onCreate keeps DataService created while this
     * page stays bound, until onDestroy unbinds it.
     */
    public ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    public SubPageCommon(Activity activity, Intent intent, int debugPort, Class startActivityClass) {
        mActivity = activity;
        mIntent = intent;
        mDebugPort = debugPort;
        mStartActivityClass = startActivityClass;
    }
    
    /**
     * This must run after the owner has set its layout; the first load passes false, so it never
     * attempts a process restart.
     */
    public void onCreate() {
        mActivity.bindService(new Intent(mActivity, DataService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);

        preventScreenBlink();
        NetConnectionHelper.doInit(mActivity);
        loadUrl(false);
    }
    
    /**
     * mIsClearing is set and then left true, so views released during teardown never call finish
     * through mReleaseCallback.
     */
    public void onDestroy() {
        mActivity.unbindService(mServiceConnection);

        if (mJsViewManager != null) {
            mIsClearing = true;
            mJsViewManager.clearJsView();
        }
    }
    
    /**
     * A new intent replaces the stored one and reloads with needReboot set to true, so a core
     * version change at this point can restart the whole process.
     */
    public void onNewIntent(Intent intent) {
        mIntent = intent;
        loadUrl(true);
    }
    
    public void onPause() {
        NetConnectionHelper.onPause();
    }
    
    public void onResume() {
        NetConnectionHelper.onResume();
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * This acts only while the PageLoad view is shown, that is, from load start until load
     * success, or indefinitely after a failed load. Otherwise it returns false and the key takes
     * the normal dispatch path. Both the down and the up events are consumed, but only the up
     * event acts.
     */
    public boolean dispatchKeyProcess(KeyEvent keyEvent) {
        if (mActivity.findViewById(R.id.PageLoad).getVisibility() == View.VISIBLE &&
                (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ESCAPE ||
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                // Back works as a double press. A first press shows the back hint for 3000 ms, and
                // a second press within that time closes the top mini app and hides the loading
                // view, or finishes the activity if no manager exists yet. Example: presses at 0
                // ms and 1500 ms close; presses at 0 ms and 3500 ms only show the hint again.
                final RelativeLayout backView = (RelativeLayout) mActivity.findViewById(R.id.back);
                // If the layout has no back view, the key is still consumed and nothing happens.
                if (backView != null) {
                    if (backView.getVisibility() == View.VISIBLE) {
                        if (mJsViewManager != null) {
                            mJsViewManager.releaseTopJsView();
                            backView.setVisibility(View.GONE);
                            mActivity.findViewById(R.id.PageLoad).setVisibility(View.GONE);
                        } else {
                            mActivity.finish();
                        }
                    } else {
                        backView.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                backView.setVisibility(View.GONE);
                            }
                        }, 3000);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Adds a zero-size SurfaceView to the noblinkResId frame, so it takes up no space in the
     * layout.
     */
    private void preventScreenBlink() {
        SurfaceView surfaceView = new SurfaceView(mActivity);
        FrameLayout frameLayout = (FrameLayout) mActivity.findViewById(R.id.noblinkResId);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
        frameLayout.addView(surfaceView, lp);
    }

    /**
     * The dialog is dismissed and dropped first, so a later failure builds a fresh one.
     */
    private void quit() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mActivity.finish();
    }

    /**
     * A retry keeps the needReboot value of the load that failed.
     */
    private void retry(boolean needReboot) {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        loadUrl(needReboot);
    }

    private void loadUrl(final boolean needReboot) {
        setDefaultParam();
        mUrl = mIntent.getStringExtra("URL");
        // Without a URL extra nothing loads and no failure dialog appears, so the page stays as it
        // was.
        if (mUrl == null || mUrl.isEmpty()) {
            Log.e(TAG, "No load url!");
            return;
        }
        int result = Common.getLoadUrlAndParams(mUrl, new Common.CommonResultCallback<MiniAppParams>() {
            @Override
            public void onFail(int reason) {
                Log.e(TAG, "Get Min App Url failed, reason:" + reason);
                onGetUrlFail(needReboot);
            }

            @Override
            public void onSuccess(MiniAppParams params) {
                mEngineUrl = params.getEngineUrl();
                mCoreVersionRange = params.getCoreVersionRange();
                mStartupImage = params.getStartupImage();
                mStartupVideo = params.getStartupVideo();
                mStartupDuration = params.getStartupDuration();
                mAddToHistory = params.isAddToHistory();
                mPluginBaseUrl = params.getPluginBaseUrl();
                // Intent extras override the resolved values, each only when present. ADDHISTORY
                // is an int where any nonzero value means true: 0 turns history off, while 1 or 2
                // keeps it on.
                if (mIntent.hasExtra("ADDHISTORY")) {
                    mAddToHistory = mIntent.getIntExtra("ADDHISTORY", 1) != 0;
                }
                if (mIntent.hasExtra("STARTIMG")) {
                    mStartupImage = mIntent.getStringExtra("STARTIMG");
                }
                if (mIntent.hasExtra("STARTVIDEO")) {
                    mStartupVideo = mIntent.getStringExtra("STARTVIDEO");
                }
                if (mIntent.hasExtra("STARTDURATION")) {
                    mStartupDuration = mIntent.getIntExtra("STARTDURATION", 0);
                }
                if (mIntent.hasExtra("ENGINE")) {
                    mEngineUrl = mIntent.getStringExtra("ENGINE");
                }
                if (mIntent.hasExtra("COREVERSIONRANGE")) {
                    mCoreVersionRange = mIntent.getStringExtra("COREVERSIONRANGE");
                }
                if (mIntent.hasExtra("PLUGINBASEURL")) {
                    mPluginBaseUrl = mIntent.getStringExtra("PLUGINBASEURL");
                }
                if (mIntent.hasExtra("UPDATEURL")) {
                    mChangeCoreUpdateUrl = mIntent.getStringExtra("UPDATEURL");
                }
                // Only a positive size is applied, so 0 or -5 leaves the current disk cache limit
                // unchanged; CANVASVIEWMODE below is applied with whatever value it has.
                if (mIntent.hasExtra("DISKCACHEMAXSIZE")) {
                    int maxSize = mIntent.getIntExtra("DISKCACHEMAXSIZE", 0);
                    if (maxSize > 0) {
                        JSViewApp.getInstance().setConfig("jsViewDiskCacheMaxSize", maxSize);
                    }
                }
                if (mIntent.hasExtra("CANVASVIEWMODE")) {
                    int mode = mIntent.getIntExtra("CANVASVIEWMODE", 0);
                    JSViewApp.getInstance().setConfig("canvasViewMode", mode);
                }
                // Anti-aliasing comes from the resolved params unless the intent supplies a
                // boolean ENABLEANTIALIASING extra.
                mEnableAntiAliasing = params.isEnableAntiAliasing();
                if (mIntent.hasExtra("ENABLEANTIALIASING")) {
                    mEnableAntiAliasing = mIntent.getBooleanExtra("ENABLEANTIALIASING", false);
                }
                // The resolved url is what gets loaded, not the raw URL extra.
                loadUrl(params.getUrl(), needReboot);
            }
        });
        // A negative return is only logged; this line does not open the failure dialog.
        if (result < 0) {
            Log.e(TAG, "Get Min App Url failed, result:" + result);
        }
    }

    private void onGetUrlFail(final boolean needReboot) {
        // 给JSViewApp根据错误码提供提示并询问UI操作的机会
        if (!JSViewAppNotifier.notifyJSViewLoadFail(mJsViewManager, JSViewApp.ERROR_CODE_GET_URL_ERROR)) {
            // Reached only when the notifier declines the error; any open dialog is dismissed
            // before the new one replaces it.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mDialog = new PopupDialog(mActivity);
            mDialog.setTitle(R.string.jsv_app_load_fail);
            mDialog.setContent(R.string.jsv_load_fail_tips);
            mDialog.setLeftBtn(R.string.jsv_retry);
            mDialog.setRightBtn(R.string.jsv_quit);
            mDialog.setOnBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The right button quits, and any other button, the left one included, retries
                    // with the same needReboot value.
                    if (v.getId() == R.id.btn_right) {
                        quit();
                    } else {
                        retry(needReboot);
                    }
                }
            });
            // Records a popup page view carrying the error kind and the URL extra that failed to
            // resolve.
            HashMap<String, Object> detail = new HashMap<String, Object>();
            detail.put("error", "get_url_fail");
            detail.put("detail", mUrl);
            BiLog.pageView(mActivity, "popup", "加载失败", null, detail);
            mDialog.show();
        }
    }

    /**
     * Resets the load fields before each attempt so values from an earlier intent cannot carry
     * over; mPluginBaseUrl and mEnableAntiAliasing are instead rewritten in onSuccess.
     */
    private void setDefaultParam() {
        mEngineUrl = "";
        mCoreVersionRange = "";
        mChangeCoreUpdateUrl = "";
        mStartupImage = "";
        mStartupVideo = "";
        mStartupDuration = 0;
        mUrl = "";
        mAddHistoryUrl = null;
        mAddToHistory = true;
    }
    
    public class SubPageParams extends JSViewParams {
        public SubPageParams(Context context, boolean showAddressBar) {
            super(context, showAddressBar);
        }

        /**
         * Closing from the mini app side pops the top view while any remain, and finishes the
         * activity once none are left.
         */
        @Override
        public void finish() {
            if (mJsViewManager.getJsViewSize() == 0) {
                mActivity.finish();
            } else {
                mJsViewManager.releaseTopJsView();
            }
        }
    }
    
    public void loadUrl(String urlAndParams, boolean needReboot) {
        // Setting mIsClearing around the clear keeps mReleaseCallback from finishing the page.
        // Resetting it afterwards lets later releases by the mini app still finish the page.
        if (mJsViewManager != null) {
            mIsClearing = true;
            mJsViewManager.clearJsView();
            mIsClearing = false;
        }
        Log.d(TAG, "load url:" + urlAndParams);
        Log.d(TAG, "engineUrl:" + mEngineUrl);
        // Wildcards become plus signs before the range reaches the reboot check and the params, so
        // "1.2.x" becomes "1.2.+".
        if (mCoreVersionRange != null) {
            mCoreVersionRange = mCoreVersionRange.replace("x", "+").replace("X", "+");
        }
        // Only loads that allow a reboot (a new intent, or a retry of one) can restart. On a
        // restart the activity finishes, is started again with the same intent, and the process is
        // killed so the new start runs in a fresh process.
        if (needReboot && JsViewRequestSdkProxy.needReboot(mActivity, mCoreVersionRange)) {
            Log.d(TAG, "Do reload...");
            mActivity.finish();
            mActivity.startActivity(mIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        // The controller, load observer and lifecycle callback are registered on the view parent
        // only on the first load, and every later load reuses them.
        if (mJsViewManager == null) {
            JSViewParent jsViewParent = (JSViewParent) mActivity.findViewById(R.id.jsViewParent);
            MyJsViewController controller = new MyJsViewController(jsViewParent);
            controller.setNewTabClass(mStartActivityClass);
            jsViewParent.setJsViewController(controller);
            jsViewParent.registerMiniAppObserver(mPageLoadObserver);
            jsViewParent.registerMiniAppLifecycleCallback(mReleaseCallback);
            mJsViewManager = new JsViewManager(jsViewParent);
        }
        // The core update URL changes only when an UPDATEURL extra gave a non-empty value.
        if (mChangeCoreUpdateUrl != null && !mChangeCoreUpdateUrl.isEmpty()) {
            JsView.changeCoreUpdateUrl(mChangeCoreUpdateUrl);
        }
        JSViewCoreManager.getInstance().setDebugPort(mDebugPort);

        MiniAppParams params = new MiniAppParams();
        params.setUrl(urlAndParams);
        params.setEngineUrl(mEngineUrl);
        params.setCoreVersionRange(mCoreVersionRange);
        params.setStartupImage(mStartupImage);
        params.setStartupVideo(mStartupVideo);
        params.setStartupDuration(mStartupDuration);
        params.setAddToHistory(mAddToHistory);
        params.setSizeMode("full");
        params.setEnableAntiAliasing(mEnableAntiAliasing);
        params.setPluginBaseUrl(mPluginBaseUrl);
        // The key is null when the intent has no miniappkey extra.
        params.setKey(mIntent.getStringExtra("miniappkey"));
        mJsViewManager.mJSViewParent.loadParams(params);
    }

    /**
     * True only during a deliberate clear, and it stays true after onDestroy.
     */
    public boolean mIsClearing = false;

    // The loading view covers the page until its mini app has loaded.
    public final MiniAppObserver mPageLoadObserver = new MiniAppObserver() {
        @Override
        public void onMiniAppStartLoad(MiniApp miniapp) {
            mActivity.findViewById(R.id.PageLoad).setVisibility(View.VISIBLE);
        }

        @Override
        public void onMiniAppLoadProgress(MiniApp miniapp, int progress) {
        }

        @Override
        public void onMiniAppLoadSuccess(MiniApp miniapp) {
            mActivity.findViewById(R.id.PageLoad).setVisibility(View.GONE);
        }

        // A failed load leaves the loading view up, so Back and Escape stay with
        // dispatchKeyProcess and its double-press exit.
        @Override
        public void onMiniAppLoadFail(MiniApp miniapp, int errorCode) {
        }
    };

    // When the last mini app of the page closes (not when the page clears it for a new load), the page finishes.
    public final MiniAppLifecycleCallback mReleaseCallback = new MiniAppLifecycleCallback() {
        @Override
        public void onAppCreate(MiniApp app) {
        }

        @Override
        public void onAppStart(MiniApp app) {
        }

        @Override
        public void onAppStop(MiniApp app) {
        }

        @Override
        public void onAppRelease(MiniApp app) {
            // The manager check covers releases that arrive before any load has built it.
            if (!mIsClearing && mJsViewManager != null && mJsViewManager.getJsViewSize() == 0) {
                mActivity.finish();
            }
        }
    };
}
