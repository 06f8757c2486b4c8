/*
 * Hosts one JavaScript engine context and its native rendering canvas inside an Android
 * FrameLayout, and exposes Java APIs, key events and activity lifecycle events to the script. The
 * static preload must run first: it stores the main-thread runner, the directories and the debug
 * port base that the later load paths rely on. A load goes through loadUrlInner to runJsContext,
 * which takes a fresh context token, calls resetJsContext to queue a canvas rebuild and the bundle
 * script on the main thread, and then starts the engine loop. When the loop reports ready, queued
 * evaluateJavascript tasks run in order, and the first drawn frame fires the done callback.
 * Warm-up mode runs the script with no canvas until warmLoad builds it and resumes timers.
 */
package com.solvetra.jsview.core;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import app.media.DownloadManagerProxy;
import app.media.EventTypes;
import app.media.HandlerTimer;
import app.media.WebSqlModule;

import com.seldanix.forge.Base.PlatformInit;
import com.seldanix.forge.Base.PlatformUtils;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.Compontents.FontRegistry;
import com.seldanix.forge.Compontents.ScreenShotCallback;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.solvetra.enhance.JSCoreHandler;
import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.enhance.JsDataTempStorage;
import com.solvetra.enhance.JavaInterfaces.ApiManager;
import com.solvetra.enhance.JavaInterfaces.ApiMethod;
import com.solvetra.enhance.JavaInterfaces.DynamicApiManager;
import com.solvetra.enhance.JavaInterfaces.JSIIntfManager;
import com.solvetra.enhance.JavaInterfaces.JsPromiseManager;
import com.pelravo.js_view_app.util.JsFileHeaderProc;
import com.solvetra.jsi.JSIManager;
import com.solvetra.jsview.core.internal.AssetExtractor;
import com.solvetra.jsview.core.internal.JsViewToken;
import com.solvetra.jsview.core.internal.KeyMapper;
import com.solvetra.jsview.core.internal.Md5Util;
import com.solvetra.jsview.core.internal.RuntimeUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view tree is this layout holding one root frame, with the video container beneath the canvas
 * container, so native video is drawn behind the canvas.
 */
public class JsViewCore extends FrameLayout {
    private static final String TAG = "JsViewCore";

    //url filepath prefix
    private static final String FILE_BASE = "file://";
    private static final String ASSET_BASE = FILE_BASE + "/android_asset/";
    private static final String RESOURCE_BASE = FILE_BASE + "/android_res/";

    /**
     * getCoreVersion returns this value. The field is public and not final.
     */
    public static String sJsViewCoreRevision = "810883";

    /**
     * This is created and registered on the application the first time an activity is attached,
     * and unregistered in onDetachedFromWindow.
     */
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallback = null;

    //js context prepare status
    private enum JsContextStatus {
        STATUS_IDLE,
        STATUS_PREPARED,
        STATUS_RUNNING,
        STATUS_CLOSED
    };
    /**
     * resetJsContext moves the status to PREPARED, and runJsContext moves it to RUNNING straight
     * afterwards. onDetachedFromWindow sets CLOSED, and after that runJsContext refuses any
     * further load.
     */
    private JsContextStatus mStatus = JsContextStatus.STATUS_IDLE;

    private Activity mAttachedActivity;
    private ForgeCanvas mForgeCanvas;
    /**
     * Only buildAndFocusForgeCanvas and setJSIEnhanceContext read this value. setCanvasViewMode
     * sets it from "surface" (1) or "texture" (0).
     */
    private int mSurfaceViewMode = 1; //0=TextureView 1=SurfaceView
    private boolean mAntiAliasing = false;
    private boolean mSurfaceFpsDisplay = false;
    private JSCoreHandler mJSIHelper;
    private FontRegistry mCanvasAttach;
    private String mUrl;
    private String mUrlParameter = null;
    /**
     * This is a JSON array whose entries are keyword arrays, and isInvalidUrl matches each entry
     * against a URL.
     */
    private JSONArray mAuthorityRules = null;
    /**
     * isInvalidUrl applies the rules only when this holds exactly "success".
     */
    private String mAuthorityState = null;

    // Monitoring exit button click events
    private BackKeyNotifier mUnhandledExitActionEventPump;

    /**
     * Event pumps are registered here by priority and event type: the back-key pump, the
     * JS-context pump, and the shared-view pump of each new canvas.
     */
    private CallbackRegistry mAckEventManager;

    // Monitoring destroy js context
    private ContextResetNotifier mJscLifeCycleEventPump;

    /**
     * runJsContext runs this once, on the first frame the canvas draws. fulfillUrl can replace it,
     * and reload passes it again to the next load.
     */
    private Runnable mOnDoneListener;

    /**
     * This pairs a deferred callback with the context token that was current when it was queued.
     * When the queue is flushed, the token is only logged.
     */
    class PendingJsContextTask {
        public int token = 0;
        public Runnable callback = null;
        public PendingJsContextTask(int token, Runnable callback) {
            this.token = token;
            this.callback = callback;
        }
    }

    /**
     * evaluateJavascript fills this queue while the context is not ready, the ready callback in
     * runJsContext empties it, and each new runJsContext clears it.
     */
    private List<PendingJsContextTask> mWaitForJsContextReadyList = new ArrayList<>();
    /**
     * -1 means no context has been started, and in that case resetEventPumpForJsContextReset sends
     * no reset notice.
     */
    private int mCurrentJsContextToken = -1;
    private boolean mJsContextReady = false;
    private JSIEnhanceContext mJSIEnhanceContext;

    /*key event handling*/
    private KeyMapper mJsKeyCode;

    /*Java handle lower level API*/
    private JsPromiseManager mJsPromiseManager;
    private ApiManager mJavaApiManager;
    private DynamicApiManager mJavaDynamicApiManager;
    private PageHistory mPageHistoryData;
    private DownloadManagerProxy mDownloadManagerProxy;
    private JsViewToken mCommonUtils;

    private FrameLayout mVideoContainer;
    private FrameLayout mForgeContainer;

    private WebSqlModule mSqlDBModule;

    //timer
    private TimerController mTimerCtrl = null;

    /**
     * The constructor takes this from the static counter, so each view created after preload gets
     * the next port: the base, then base+1, and so on.
     */
    private int mJseDebugPort;
    private String mJseDevToolsName;

    static private Context sContext = null;
    /**
     * Each construction advances this counter. preload resets it to the given base.
     */
    static private int sJSIDTPort = 9226;
    /**
     * This is kept apart from the counter so resetJsContext can work out the index of this
     * instance as port minus base.
     */
    static private int sBasicJSIDTPort = sJSIDTPort;

    static private String sCacheDir = null;
    static private String sPriorV8LibDir = null;
    static private String sPriorForgeLibDir = null;
    static private String sPriorJsDir = null;

    /**
     * runWhenReadyOnMainThread invokes this with a null receiver, so it must be a static method
     * that takes one Runnable.
     */
    static private Method sRunWhenReadyOnMainThreadMethod = null;

    static private boolean sPreloaded = false;

    /**
     * Tokens start at 100. The field is a boxed Integer that is replaced on every increment, so a
     * separate final object guards it.
     */
    private static Integer sJsContextTokenGen = 100;
    private static final Object sJsContextTokenLock = new Object();

    private AppConfig mAppConfig = new AppConfig();
    /**
     * This is the visibility the JS side asked for, kept apart from the view's own visibility.
     * warmUp hides the view with GONE, and warmLoad restores the view only if this value is
     * VISIBLE.
     */
    private int mJsCanvasVisibility = VISIBLE;
    /**
     * This is true from warmUp until warmLoad. While it is set, canvas building is skipped,
     * resumes do not restart the timer, and the enhance context is suspended.
     */
    private boolean mOnWarmUp = false;
    /**
     * This holds one waiting callback, guarded by mWaitCanvasLocker. A second waitForCanvas before
     * the canvas exists replaces the first.
     */
    private Runnable mWaitCanvasCallback = null;
    private Object mWaitCanvasLocker = new Object();

    /**
     * The log runs after the full two-argument constructor has finished.
     */
    public JsViewCore(Context context) {
        this(context, null);
        Log.d(TAG, "new JsViewCore");
    }

    public JsViewCore(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Descendants get focus first, so the canvas added later can take key focus. This view
        // stays focusable as the fallback.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        setClickable(true);

        Log.d(TAG, "new JsViewCore2");

        mDownloadManagerProxy = new DownloadManagerProxy(context);

        mPageHistoryData = new PageHistory();

        // createToken registers this view and returns its id, and findById gives back the object
        // kept for it. That id later picks the SQL name suffix, is injected into JS as
        // __CommonUtilsIdToken, and is destroyed on detach.
        mCommonUtils = JsViewToken.findById(JsViewToken.createToken(this));

        // The root frame fills this view, and its children are drawn in the order they are added.
        FrameLayout rootFL = new FrameLayout(context);
        WindowManager.LayoutParams rootLP = new WindowManager.LayoutParams();
        rootLP.type = WindowManager.LayoutParams.TYPE_PHONE;
        rootLP.format = PixelFormat.RGBA_8888;
        rootLP.width = WindowManager.LayoutParams.MATCH_PARENT;
        rootLP.height = WindowManager.LayoutParams.MATCH_PARENT;
        rootLP.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        rootLP.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        addView(rootFL, rootLP);

        // The video container is added first, so the canvas container added after it draws on top.
        mVideoContainer = new FrameLayout(context);
        rootFL.addView(mVideoContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mForgeContainer = new FrameLayout(context);
        rootFL.addView(mForgeContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mAckEventManager = new CallbackRegistry();

        // Monitoring exit button click events
        mUnhandledExitActionEventPump = new BackKeyNotifier();
        // The same pump is handed to KeyMapper below, and notifyUnhandledBack feeds it as well.
        mAckEventManager.register(EventTypes.BACK_KEY_PRIORITY, EventTypes.BACK_KEY_EVENT, mUnhandledExitActionEventPump);
        mJSIHelper = new JSCoreHandler();

        // MAP physical buttons to JS
        mJsKeyCode = new KeyMapper(mUnhandledExitActionEventPump);
        mJsPromiseManager = new JsPromiseManager();
        // Both API managers share one promise manager, so static and dynamic Java APIs settle JS
        // promises through the same object.
        mJavaApiManager = new ApiManager(mJsPromiseManager);
        mJavaDynamicApiManager = new DynamicApiManager(mJsPromiseManager);
        mCanvasAttach = new FontRegistry();

        mJscLifeCycleEventPump = new ContextResetNotifier();
        // resetEventPumpForJsContextReset notifies this pump with the old token each time a
        // context is replaced.
        mAckEventManager.register(EventTypes.JS_CONTEXT_PRIORITY, EventTypes.JS_CONTEXT_EVENT, mJscLifeCycleEventPump);

        // Each method marked @JavascriptInterface is exposed under the name prefix, an underscore
        // and the method name, as addJavascriptInterface shows.
        PlatformUtils.registerApis(mJavaApiManager);
        addJavascriptInterface(JsDataTempStorage.getInstance(), "jStringStorage");
        mSqlDBModule = WebSqlModule.getInstance(context);
        // The SQL module is a shared instance, so sConfigGetter resolves the database name suffix
        // from the calling view's token and not from this view.
        mSqlDBModule.setSuffixProvider(sConfigGetter);
        addJavascriptInterface(mSqlDBModule, "jSqlDB");
        mTimerCtrl = new TimerController();
        // A view inflated with a wrapped context still finds its Activity here, and lifecycle
        // callbacks are hooked only when one is found.
        Activity attachedActivity = getAttachedBaseActivity(context);

        if (attachedActivity != null) {
            attachToActivityStatus(attachedActivity);
        }

        // Post-increment gives this view the current port and moves the counter on for the next
        // view.
        mJseDebugPort = sJSIDTPort++;
    }

    /**
     * This unwraps ContextWrapper layers until it reaches an Activity. For example, a
     * ContextThemeWrapper around an Activity gives that Activity, while an Application unwraps to
     * a base context that is not a wrapper and gives null.
     */
    private Activity getAttachedBaseActivity(Context context) {
        if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            return getAttachedBaseActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * This provider is static and shared by all views. When findById finds no live token, such as
     * after destroyToken, it returns an empty suffix.
     */
    static private WebSqlModule.NameSuffixProvider sConfigGetter = new WebSqlModule.NameSuffixProvider() {
        @Override
        public String suffixFor(int token) {
            JsViewToken utils = JsViewToken.findById(token);
            return utils != null ? utils.getDataDomain() : "";
        }
    };

    /**
     * Call this function to load library
     * @param context App Context
     * @param runWhenReadyMethod static method taking a Runnable, used to run tasks on the main thread
     * @param cacheDir directory for save cache file
     * @param libDir directory for V8 native lib
     * @param forgeDir directory for forge native lib
     * @param jsDir directory for js files
     * @param debugPortBase debug server port
     */
    static public void preload(
            Context context,
            Method runWhenReadyMethod,
            String cacheDir,
            String libDir,
            String forgeDir,
            String jsDir,
            int    debugPortBase)
    {
        // setAccessible lets a private static helper be used as the runner. The method must not be
        // null, because it is dereferenced here.
        sRunWhenReadyOnMainThreadMethod = runWhenReadyMethod;
        sRunWhenReadyOnMainThreadMethod.setAccessible(true);

        sCacheDir = cacheDir;
        sPriorV8LibDir = libDir;
        sPriorForgeLibDir = forgeDir;
        sPriorJsDir = jsDir;
        // Resetting both the counter and the base makes the DevTools index start at 0 for the
        // views created after this call.
        sJSIDTPort = debugPortBase;
        sBasicJSIDTPort = debugPortBase;

        // Activity and Service are swapped for their Application, so the static sContext never
        // holds a component instance.
        if (context instanceof Activity)
            context = ((Activity) context).getApplication();
        else if (context instanceof Service)
            context = ((Service) context).getApplication();

        sContext = context;

        preloadJsOnce(context);
    }

    /**
     * This is synchronized and guarded by sPreloaded, so engine setup runs once per process. A
     * later preload still replaces the static runner, directories and port counters set above, but
     * skips this block.
     */
    static private synchronized void preloadJsOnce(Context context) {
        if (!sPreloaded) {
            PlatformInit.init(context);
            if (sCacheDir == null)
                Log.e(TAG, "Error: cache dir is not set");

            // Engine init, loading the canvas native library and path setup run in this order.
            // sCacheDir may be null here, and that case is only logged.
            JSCoreHandler.initEngine(context, sPriorV8LibDir);
            NativeBridge.loadForgeLibrary(sPriorForgeLibDir);
            JSCoreHandler.initEngineWithPaths(context, sCacheDir, sPriorV8LibDir, sPriorJsDir);

            // These classes are registered with the JSI manager before any context runs, so each
            // context that starts later can reach them.
            JSIManager.getInstance().registerClass(RuntimeUtils.class);
            JSIManager.getInstance().registerClass(DynamicConfig.class);

            // The platform utilities get a handler on the main looper for their main-thread posts.
            PlatformUtils.setMainThreadHandler(new Handler(Looper.getMainLooper()));

            sPreloaded = true;
        } else {
            Log.e(TAG, "already reloaded.");
        }
    }

    // get version
    public static String getCoreVersion(){
        return sJsViewCoreRevision;
    }

    /**
     * Each call builds a brand-new canvas. Callers clear the container first (resetJsContext) or
     * only call this once no canvas exists (warmLoad).
     */
    private void buildAndFocusForgeCanvas() {
        // During warm-up no canvas is built. warmLoad clears the flag and calls this method again.
        if (mOnWarmUp) {
            Log.d(TAG, "Delay canvas buiding for warm up mode");
            return;
        }

        mForgeCanvas = new ForgeCanvas(getContext());

        // This reads the mode, anti-aliasing flag, JS visibility and attached activity as they are
        // at build time, so setters called earlier take effect only on the next canvas.
        mForgeCanvas.initialize(mSurfaceViewMode, mAntiAliasing, false, mJsCanvasVisibility, mAttachedActivity, mDownloadManagerProxy, mCanvasAttach);

        // The canvas fills the canvas container above the video container.
        mForgeContainer.addView(mForgeCanvas, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Adding a child causes the focus chain destination to point to the subview,
        // and focus needs to be re-requested in this case。
        if (isInFocusChain()) {
            // requestFocus on this view now moves focus down to the new canvas, because
            // descendants get focus first.
            Log.d(TAG, "Trigger focus chain re-check again, will pass focus to ForgeCanvas");
            this.requestFocus();
        }

        // Register the shared view event pump of the new canvas
        mAckEventManager.register(EventTypes.SHARED_VIEW_PRIORITY, EventTypes.SHARED_VIEW_EVENT, mForgeCanvas.getSharedViewEventPump());
    }

    private void fulfillUrlInternal(String url) {
        mUrl = url;

        // Network URLs skip every branch and reach the homepage unchanged.
        if (!URLUtil.isNetworkUrl(url)) {
            if (url.startsWith(ASSET_BASE)) {
                // replace removes every copy of the prefix, not only the leading one.
                String assetPath = url.replace(ASSET_BASE, "");
                File cacheFile = new File(sContext.getCacheDir(), "/js-view/assets/" + assetPath);
                AssetExtractor.extractAssets(sContext, assetPath, cacheFile, false);
                url = FILE_BASE + cacheFile.getAbsolutePath();

            } else if (url.startsWith(RESOURCE_BASE)) {
                String rawPath = url.replace(RESOURCE_BASE, "");

                String[] pathItems = rawPath.split("/");
                String name = pathItems[1];
                // Every run of a dot followed by word characters is stripped, so "main.min.js"
                // becomes "main", ready for the resource lookup by name.
                name = name.replaceAll("\\.\\w+", "");
                String type = pathItems[0];

                int resId = getResources().getIdentifier(name, type, getContext().getPackageName());

                File cacheFile = new File(sContext.getCacheDir(), "/js-view/res/" + rawPath);
                AssetExtractor.extractRawResource(sContext, resId, cacheFile, false);
                url = FILE_BASE + cacheFile.getAbsolutePath();

            } else if (!URLUtil.isFileUrl(url)) {
                // An unsupported scheme is only logged. The original URL still becomes the
                // homepage below.
                Log.e(TAG, "", new RuntimeException("Unsupport type. url: " + url));
            }
        }

        mCommonUtils.setHomepage(url);
    }

    // Checks whether the focused view of the attached activity lies inside this view's parent
    private boolean isInFocusChain() {
        if (mAttachedActivity == null) {
            return false;
        }

        View activityFocusedChild = mAttachedActivity.getCurrentFocus();

        if (activityFocusedChild == null) {
            return false;
        }

        if (activityFocusedChild == getParent()) {
            return true;
        }

        View activityRootView = activityFocusedChild.getRootView();

        if (activityRootView == null) {
            return false;
        }

        do {
            activityFocusedChild = (View) activityFocusedChild.getParent();

            if (activityFocusedChild == null || activityFocusedChild == activityRootView) {
                return false;
            }
        } while (activityFocusedChild != getParent());

        return true;
    }

    /**
     * API methods registered so far are confirmed before the context starts, so the new script can
     * see them.
     */
    private void loadUrlInner(String url, Runnable callback) {
        mJavaApiManager.confirmAllMethods();
        runJsContext(url, callback);
    }

//
// java interfaces
//
    public void attachToActivityStatus(Activity activity) {
        // If you have already attached and there is no change, no processing is required
        if (mAttachedActivity != null && activity == mAttachedActivity) {
            // Calling again with the same activity does nothing.
            Log.d(TAG, "Activity is already attached");
            return;
        }

        Log.d(TAG, "attachToActivityStatus activity=" + activity);
        // The callbacks compare against this field, so switching activities takes effect without
        // registering them again.
        mAttachedActivity = activity;

        // The callbacks are registered only once per view. Later attaches only change which
        // activity they react to.
        if (mActivityLifecycleCallback == null) {
            mActivityLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Registration is application-wide, so each callback reacts only when the
                    // event belongs to the attached activity.
                    if (mAttachedActivity == activity) {
                        sendActivityStateToJs("onActivityPaused");
                        mCommonUtils.setFocused(false);
                        mTimerCtrl.pause();
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    if (mAttachedActivity == activity) {
                        sendActivityStateToJs("onActivityResumed");
                        mCommonUtils.setFocused(true);
                        // The timer stays paused during warm-up, and warmLoad resumes it.
                        if (!mOnWarmUp) {
                            mTimerCtrl.resume();
                        }
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Start and stop are passed to the current canvas, if any, so it can start or
                    // stop its rendering surface.
                    if (mAttachedActivity == activity) {
                        sendActivityStateToJs("onActivityStarted");
                        if (mForgeCanvas != null) {
                            mForgeCanvas.onStart();
                        }
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    if (mAttachedActivity == activity) {
                        sendActivityStateToJs("onActivityStopped");
                        mCommonUtils.setFocused(false);
                        if (mForgeCanvas != null) {
                            mForgeCanvas.onStop();
                        }
                    }
                }
            };

            ((Application) activity.getApplicationContext()).registerActivityLifecycleCallbacks(mActivityLifecycleCallback);
        }
    }

    // Register AcK event
    public void addAckEventListener(int category, int type, String key, Object callbackObject, Method callback) {
        // The registry routes the listener by category and type, under the given key, and calls
        // the reflected method on callbackObject.
        mAckEventManager.addListener(category, type, key, callbackObject, callback);
    }

    // Remove AcK events
    public void removeAckEventListener(int category, int type, String key, Object callbackObject) {
        // The listener is matched by category, type, key and callback object, the same values used
        // when adding it.
        mAckEventManager.removeListener(category, type, key, callbackObject);
    }

    // Register a global method for JSInterface
    public void addJavascriptInterface(Object object, String name) {
        // getMethods covers public methods, inherited ones included, and only those marked
        // @JavascriptInterface are registered. For example, an annotated method "bar" on an object
        // added as "foo" becomes "foo_bar". An exception is logged, and the methods added before
        // it stay registered.
        Log.v(TAG, "JsViewCore.addJavascriptInterface() obj=" + object + " name=" + name);

        try {
            Class<?> objClass = object.getClass();
            Method[] methods = objClass.getMethods();

            for (Method method : methods) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    String jsMethodName = name + "_" + method.getName();
                    ApiMethod apiMethod = new ApiMethod(name, object, method);
                    mJavaApiManager.addMethod(jsMethodName, apiMethod);
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "addJavascriptInterface ERROR:", e);
        }
    }
    // Configuring Key Interception Rules
    public void changeKeyEventSyncAction(boolean sync) {
        // Passes the sync setting straight to the key mapper, which turns it on or off.
        mJsKeyCode.setEnabled(sync);
    }

    public void confirmRegisterApi() {
        // This confirms pending API registrations without starting a context, which loadUrlInner
        // also does before each load.
        mJavaApiManager.confirmAllMethods();
    }

    // Forwards key events to the JS layer first
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.v(TAG, "JsViewCore.dispatchKeyEvent() keyEvent=" + event);

        // The canvas is paused while a key is held down. For example, ACTION_DOWN with repeat
        // count 3 pauses it, 0 to 2 do not, and any non-down action unpauses it.
        if (mForgeCanvas != null){
            if (event.getAction() == KeyEvent.ACTION_DOWN){
                mForgeCanvas.setPaused(event.getRepeatCount() > 2);
            } else {
                mForgeCanvas.setPaused(false);
            }
        }

        // Send the key event that is set to the JS layer first
        boolean consumed = mJsKeyCode.dispatchKeyEvent(event);

        if (consumed) {
            Log.v(TAG, "JsViewCore.dispatchKeyEvent() js consumed=" + consumed);
            return consumed;
        }

        return super.dispatchKeyEvent(event);
    }

    public void enableAntiAliasing(boolean enable) {
        // The new value is read only by the next buildAndFocusForgeCanvas.
        mAntiAliasing = enable;
    }

    public void enableFpsDisplay(boolean enable) {
        mSurfaceFpsDisplay = enable;
    }

    // Releases the JS context and the resources of this view
    @Override
    protected void onDetachedFromWindow() {
        // The order is: drop the canvas, let running JS work finish, shut the engine down, then
        // mark the view CLOSED, which makes any later runJsContext return at once.
        super.onDetachedFromWindow();
        mForgeCanvas = null;
        mJSIHelper.waitForIdle();
        mJSIHelper.shutdown();
        mStatus = JsContextStatus.STATUS_CLOSED;

        // Unregistering uses the application through sContext, the same object the callbacks were
        // registered on.
        if (mActivityLifecycleCallback != null) {
            ((Application) sContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(mActivityLifecycleCallback);
        }

        // The SQL state is released while the token is still valid, and only then is the token
        // destroyed.
        mSqlDBModule.releaseFor(mCommonUtils.getToken());
        JsViewToken.destroyToken(mCommonUtils.getToken());
    }

    // Reload JS
    public void reload() {
        // Key maps are cleared first, so the reloaded script starts with no mappings left over.
        // The reload uses the original mUrl and the last done callback.
        mJsKeyCode.clearKeyMaps();
        loadUrlInner(mUrl, mOnDoneListener);
    }

    @Override
    protected void finalize() throws Throwable {
        // This only logs before the normal finalize.
        Log.d(TAG, "finalize");
        super.finalize();
    }

    public void focusView() {
        // Because descendants get focus first, requesting focus here passes it to the canvas when
        // one exists.
        requestFocus();
    }

    private void resetEventPumpForJsContextReset() {
        // The JS-context pump is told which old token is going away, so listeners tied to it can
        // reset.
        if (mCurrentJsContextToken != -1) {
            mJscLifeCycleEventPump.notifyReset(mCurrentJsContextToken);
        }

        // The shared-view pump belonged to the canvas that is about to be discarded.
        // buildAndFocusForgeCanvas registers the pump of the new canvas.
        mAckEventManager.unregister(EventTypes.SHARED_VIEW_PRIORITY, EventTypes.SHARED_VIEW_EVENT);
    }

    /**
     * This is synchronized per view. A context that is already PREPARED is left alone, and a
     * RUNNING one is drained before anything is queued.
     */
    private synchronized void resetJsContext(Context parent, int token) {
        if (mStatus == JsContextStatus.STATUS_PREPARED) {
            return;
        }

        if (mStatus == JsContextStatus.STATUS_RUNNING) {
            // The homepage and message subject are cleared, and the enhance context is dropped, so
            // nothing routes to the old script while it drains.
            mCommonUtils.resetHomepage();

            mCommonUtils.setMessageSubject(null);
            mJSIEnhanceContext = null;

            // Wait until all currently executing functions of other JS contexts have returned
            // and then perform the context destruct action
            mJSIHelper.waitForIdle();
            // Both waits must return before the canvas swap and script tasks below are queued,
            // because the new context reuses this helper.
            mJSIHelper.awaitLoopIdle();
        }

        resetEventPumpForJsContextReset();

        // This task throws away the old canvas and builds a new one. It is queued before the
        // script task.
        runWhenReadyOnMainThread(new Runnable() {
            @Override
            public void run() {
                //destruct clean
                mForgeCanvas = null;
                mForgeContainer.removeAllViews();

                //create new canvas in jniloop
                buildAndFocusForgeCanvas();
            }
        });

        // DevTools name of this context
        String devToolsDiscoveryKey = "Jsv-" + (android.os.Process.myPid() % 100) + "-" + (mJseDebugPort - sBasicJSIDTPort);
        mJseDevToolsName = devToolsDiscoveryKey;
        // The helper gets this view's debug port and DevTools name.
        mJSIHelper.runScript(mJseDebugPort, devToolsDiscoveryKey);

        runWhenReadyOnMainThread(new Runnable() {
            @Override
            public void run() {
                //inject global javascript methods
                Method injector = null;
                try {
                    // The native inject method is found by reflection, and its result is passed to
                    // the helper below.
                    injector = NativeBridge.class.getDeclaredMethod("JSCoreInject", long.class);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }

                mJSIHelper.injectMethod(injector);

                //inject common utils token
                mJSIHelper.evaluateCommand("global.__CommonUtilsIdToken=" + mCommonUtils.getToken() + ";global.__JsContextIdToken=" + token);

                // Enforces the order of scripts
                String[] scripts = new String[]{"jsview.index.bundle.js"};
                // The bundle path is taken from the preload JS directory, and the scripts run in
                // array order.
                Log.d(TAG, "Run " + scripts[0] + " time="+System.currentTimeMillis());

                for (int i = 0; i < scripts.length; ++i) {
                    String scriptPath = scripts[i];
                    File tmpScriptPath = new File(sPriorJsDir, scriptPath);
                    mJSIHelper.runJsFile(tmpScriptPath);
                }
            }
        });

        // This is PREPARED until runJsContext sets RUNNING right after this returns.
        mStatus = JsContextStatus.STATUS_PREPARED;
    }

    private void runJsContext(String url, Runnable callback) {
        // A detached view cannot be reused for another load.
        if (mStatus == JsContextStatus.STATUS_CLOSED) {
            Log.e(TAG, "Error: already closed, should new JsView after the old one detach from window");
            return;
        }

        final long startTime = System.currentTimeMillis();
        Log.v(TAG, "JsViewCore.runJsContext() start timestamp=" + startTime);
        mOnDoneListener = callback;
        int token;

        // The token is unique across all views and rises from 100, so each context can be told
        // apart by its token.
        synchronized (sJsContextTokenLock) {
            token = sJsContextTokenGen;
            sJsContextTokenGen++;
        }

        // The reset uses the new token, which is injected into JS as __JsContextIdToken.
        resetJsContext(getContext(), token);

        // Timer, app config, dynamic APIs and pending evaluations all belong to the old context,
        // so they are cleared before the new one is marked current. Any queued evaluation is
        // dropped.
        mTimerCtrl.reset();
        mAppConfig.clear();

        mJavaDynamicApiManager.clearMethods();
        mWaitForJsContextReadyList.clear();
        mCurrentJsContextToken = token;
        mJsContextReady = false;
        mStatus = JsContextStatus.STATUS_RUNNING;

        // loadBasicJs passes null here, which keeps the current homepage and mUrl.
        if (url != null){
            fulfillUrlInternal(url);
        }

        runWhenReadyOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The engine loop calls back once it is ready. The callback moves to the main
                // thread to set the flag and run the queued tasks in the order they arrived.
                mJSIHelper.runLoop(new Runnable() {
                    @Override
                    public void run() {
                        runWhenReadyOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mJsContextReady = true;

                                for (int i = 0; i < mWaitForJsContextReadyList.size(); ++i) {
                                    PendingJsContextTask task = mWaitForJsContextReadyList.get(i);
                                    Log.d(TAG, "JsContext token invoker=" + task.token + " cur=" + mCurrentJsContextToken);
                                    task.callback.run();
                                }
                                // The queue is emptied after the flush. From now on
                                // evaluateJavascript runs at once because the flag is set.
                                mWaitForJsContextReadyList.clear();
                            }
                        });
                    }
                });

                // Report completion once the first frame is drawn
                if (mForgeCanvas != null) {
                    mForgeCanvas.setListener(new ForgeCanvas.DrawListener() {
                        @Override
                        public void onFrameDrawn() {
                            // The listener removes itself on the first frame, so the done callback
                            // runs at most once per load.
                            mForgeCanvas.setListener(null);

                            final long endTime = System.currentTimeMillis();
                            Log.v(TAG, "JsView.loadUrl() onDrawFrame end timestamp=" + endTime
                                    + ", cost " + (endTime - startTime) + "ms.");
                            if (mOnDoneListener != null) {
                                mOnDoneListener.run();
                            }
                        }
                    });
                }
            }
        });
    }

    static public void runWhenReadyOnMainThread(Runnable callback) {
        try {
            // If preload has not run, the method is null and the exception is caught and logged,
            // and the callback never runs.
            sRunWhenReadyOnMainThreadMethod.invoke(null, callback);
        } catch (Exception e) {
            Log.e(TAG, "JsViewCore.runWhenReadyOnMainThread()", e);
        }
    }

    /**
     * With a canvas present, the callback runs at once on the calling thread. Otherwise it waits
     * until warmLoad builds the canvas.
     */
    public void waitForCanvas(Runnable run) {
        synchronized (mWaitCanvasLocker) {
            if (mForgeCanvas != null) {
                if (run != null) {
                    run.run();
                }
            } else {
                mWaitCanvasCallback = run;
            }
        }
    }

    // Jsview Cache Page warm up startup
    public void warmUp(String url){
        // The flag is set before the load, so the canvas rebuild queued by resetJsContext skips
        // building. The hidden view and paused timer stay that way until warmLoad.
        mOnWarmUp = true;
        mTimerCtrl.pause();
        setVisibility(GONE);
        loadUrlInner(url,null);
    }

    public void warmLoad(String url){
        synchronized (mWaitCanvasLocker) {
            // This refuses if a canvas already exists or warm-up never started, so a warm load
            // happens only once per warmUp.
            if(mForgeCanvas != null || !mOnWarmUp){
                Log.e(TAG, "ERROR: Page already started, do nothing (warmup=" + mOnWarmUp + " canvas=" + mForgeCanvas + ")");
                return;
            }

            mOnWarmUp = false;
            // Visibility is restored from the JS-requested value, not from the GONE set by warmUp.
            mCommonUtils.setShown(mJsCanvasVisibility == VISIBLE);

            if(mJsCanvasVisibility==VISIBLE){
                setVisibility(VISIBLE);
            }

            if(url!=null){
                mCommonUtils.setHistoryHash(url);
            }

            mTimerCtrl.resume();
            // The canvas is built now that mOnWarmUp is false. Its JS message subject is set next,
            // because setJSIEnhanceContext ran while no canvas existed.
            buildAndFocusForgeCanvas();

            if(mJSIEnhanceContext!=null){
                mForgeCanvas.setJSIMessageSubject(mJSIEnhanceContext.getMessageSubject());
            }

            // The new canvas gets the app URL as its source path.
            triggerPassDownAppUrlInfo(mCommonUtils.getAppUrl());

            if(mWaitCanvasCallback!=null){
                // A callback left by waitForCanvas runs once and is then cleared.
                mWaitCanvasCallback.run();
                mWaitCanvasCallback = null;
            }else{
                Log.d(TAG, "warm load before systems js ready");
            }

            if(mJSIEnhanceContext!=null){
                // setJSIEnhanceContext suspended the context during warm-up, and this lets it run.
                mJSIEnhanceContext.setSuspended(false);
            }else{
                Log.e(TAG, "Error: No JSIEnhanceContext on warmLoad");
            }
        }
    }

    //Load local JS
    public void loadBasicJs() {
        // Unlike loadUrlInner, this does not confirm API methods first. With no URL the homepage
        // is kept, and with no callback no done callback runs.
        runJsContext(null, null);
    }

    public void prepareAppConfig(Runnable runnable) {
        // The runnable runs on the main thread once both the app name and the signatures are
        // known.
        mAppConfig.runWhenConfigReady(runnable);
    }


    public void fulfillUrl(String url, Runnable callback) {
        // This replaces the done callback and resolves the URL without restarting the context.
        mOnDoneListener = callback;
        fulfillUrlInternal(url);
    }

    public void loadUrl(String url) {
        // Unlike the two-argument form, this does not update the shown flag.
        loadUrlInner(url, null);
    }

    public void loadUrl(String url, Runnable callback) {
        mCommonUtils.setShown(mJsCanvasVisibility == VISIBLE);
        loadUrlInner(url, callback);
    }

    public DownloadManagerProxy getDownloadManagerProxy() {
        return mDownloadManagerProxy;
    }

    public PageHistory getPageHistoryData() {
        return mPageHistoryData;
    }

    public String getUrlParameter() {
        return mUrlParameter;
    }

    public void setUrlParameter(String urlParameter) {
        mUrlParameter = urlParameter;
    }

    public KeyMapper jsKeyCode() {
        return mJsKeyCode;
    }

    // A url is invalid when it contains every keyword of one of the authority rules
    public boolean isInvalidUrl(String url) {
        // A URL is invalid when it contains every keyword of any non-empty rule, ignoring case.
        // For example, with rules [["ad","track"],["promo"]], the URL path "/Ads/Track" matches
        // the first rule and returns true.
        if (mAuthorityRules == null || mAuthorityRules.length() == 0 || url == null || url.isEmpty()) {
            return false;
        }

        String lowerUrl = url.toLowerCase();
        // Unless the state is "success", no URL is ever reported as invalid.
        if (mAuthorityState == null || !mAuthorityState.equals("success")) {
            return false;
        }

        for (int i = 0; i < mAuthorityRules.length(); i++) {
            try {
                JSONArray keywords = mAuthorityRules.getJSONArray(i);
                if (keywords.length() > 0) {
                    boolean matched = true;
                    for (int j = 0; j < keywords.length(); j++) {
                        // The match stops at the first keyword that is missing.
                        matched &= lowerUrl.contains(keywords.getString(j).toLowerCase());
                        if (!matched) {
                            break;
                        }
                    }
                    if (matched) {
                        Log.d(TAG, "This url is invalid, url:" + url);
                        return true;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "check invalid:", e);
            }
        }
        return false;
    }

    // Saves the authority rules and checks the current app url against them
    public void saveAuthorityData(String state, JSONArray rules) {
        Log.d(TAG, "saveAuthorityData in!");
        mAuthorityRules = rules;
        mAuthorityState = state;

        // Saving rules checks the current app URL against them right away, and the canvas is
        // marked only if one exists.
        if (isInvalidUrl(mCommonUtils.getAppUrl())) {
            if (mForgeCanvas != null) {
                mForgeCanvas.markUrlInvalid();
            }
        }
    }

    public void evaluateJavascript(final String data) {
        // The check always runs on the main thread. Before the loop is ready, the script is queued
        // under the current token, and a later runJsContext drops it.
        runWhenReadyOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mJsContextReady) {
                    mJSIHelper.evaluate(data);
                } else {
                    mWaitForJsContextReadyList.add(new PendingJsContextTask(
                            mCurrentJsContextToken,
                            new Runnable() {
                                @Override
                                public void run() {
                                    mJSIHelper.evaluate(data);
                                }
                            }));
                }
            }});
    }

    private void sendActivityStateToJs(String event) {
        try {
            JSONObject stateInfo = new JSONObject();
            // JS receives the "onActivityState" event with a payload whose "State" field names the
            // lifecycle callback.
            stateInfo.put("State", event);
            mCommonUtils.dispatchEvent("onActivityState", stateInfo.toString());
        } catch (Exception e){
            Log.e(TAG,"sendActivityStateToJs error:",e);
        }
    }

    private void setJSIMessageSubject(JSIMessageSubject subject) {
        // Every component that talks to JS gets the same subject. The canvas gets it only if it
        // exists, and warmLoad passes it to a canvas built later.
        mCommonUtils.setMessageSubject(subject);
        mJavaApiManager.setMessageSubject(subject);
        mJsKeyCode.setMessageSubject(subject);
        mJavaDynamicApiManager.setMessageSubject(subject);
        if (mForgeCanvas != null) {
            mForgeCanvas.setJSIMessageSubject(subject);
        }
    }

    public void emitEvent(String s, JSONObject data, String target){
        // A null data object is passed on as a null payload.
        mCommonUtils.dispatchEvent(s, data != null ? data.toString() : null);
    }

    public void addDynamicJavascriptInterface(Object object, String name){
        Log.v(TAG, "JsViewCore.addDynamicJavascriptInterface() obj=" + object + " name=" + name);
        // The dynamic manager shares the promise manager with the static API manager.
        mJavaDynamicApiManager.addDynamicInterface(object, name);
    }

    public void setJSITimer(HandlerTimer helperTimer) {
        // A null timer is ignored. If the controller is paused, the new timer is paused at once.
        mTimerCtrl.setListener(helperTimer);
    }

    public void setCanvasViewMode(String option) {
        // "surface" sets 1 and "texture" sets 0. Any other value, or null, is logged and keeps the
        // current mode.
        if ((option != null)) {
            if(option.equals("surface")){
                mSurfaceViewMode=1;
            }else if(option.equals("texture")){
                mSurfaceViewMode=0;
            }else{
                Log.e(TAG, "setSurfaceMode: Unknown mode=" + option);
            }
        } else {
            Log.e(TAG, "setSurfaceMode: Mode is null");
        }
    }

    public void setJSIEnhanceContext(JSIEnhanceContext context) {
        // The JS-side context calls this, so the subject, interface managers and video view all
        // come from it.
        mJSIEnhanceContext = context;

        setJSIMessageSubject(context.getMessageSubject());

        JSIIntfManager jsiIntfManager = context.getIntfManager();
        jsiIntfManager.setApiManager(mJavaApiManager);
        jsiIntfManager.setDynamicManager(mJavaDynamicApiManager);

        // The media mode is the opposite of the canvas mode: surface canvas (1) gives media mode
        // 0, and texture canvas (0) gives 1.
        int jsiImplMode = ((mSurfaceViewMode == 1) ? 0 : 1);

        Log.d(TAG, "mediaView use "+ ((jsiImplMode == 1) ? "texture" : "surface"));

        context.setView(mVideoContainer, jsiImplMode);
        // The context is suspended while warming up, and warmLoad lifts it.
        context.setSuspended(mOnWarmUp);
        context.setObserver(mDownloadManagerProxy);
    }

    public void setAppUrl(String url) {
        mCommonUtils.setAppUrl(url);
    }

    public void setAppPublicKeyAndMisc(ArrayList<String> keys, Bundle extraData) {
        // Signatures given here make AppConfig ready without a remote fetch.
        mAppConfig.setSignatures(keys, extraData);
    }

    public void setAppNameFromJs(String name) {
        // Setting the name can start a deferred signature fetch and run the tasks that are
        // waiting.
        mAppConfig.setAppName(name);
    }

    public void getAppConfig(Bundle bundle) {
        // The bundle is filled under the config lock with the name, signatures, their MD5s and the
        // misc data.
        mAppConfig.fillBundle(bundle);
    }

    public void triggerPassDownAppUrlInfo(String url) {
        // With no canvas yet, the URL is not passed down.
        if (mForgeCanvas != null){
            mForgeCanvas.setSourcePath(url);
        }
    }

    public void triggerPassDownUrlInfo() {
        // This passes the original mUrl, not the rewritten homepage.
        if (mForgeCanvas != null){
            mForgeCanvas.setSourcePath(mUrl);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Only the parent behavior runs. Context startup happens through the load calls, not here.
        super.onAttachedToWindow();
    }

    public void notifyUnhandledBack(int keycode) {
        // The back key that JS did not handle is passed to the pump registered under the back-key
        // priority.
        mUnhandledExitActionEventPump.notifyBackKey(keycode);
    }

    public void screenShot(Object callbackObject, Method callback){
        // With no canvas, nothing is requested and the callback never runs. With a null callback
        // object, the screenshot is taken but not delivered.
        if(mForgeCanvas != null) {
            mForgeCanvas.requestScreenshot(new ScreenShotCallback(){
                @Override
                public void onScreenShotDone(int width, int height, IntBuffer pixels) {
                    Log.d(TAG, "screenShot onScreenShotDone");

                    if (callbackObject != null) {
                        try {
                            // The reflected method gets the width, the height and the pixel buffer
                            // as its three arguments.
                            callback.invoke(callbackObject, width, height, pixels);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public void updateNetStatus(Bundle data){
        // The network status bundle goes to the token object, which holds it for the JS side.
        mCommonUtils.setNetStatus(data);
    }

    public FontRegistry getCanvasAttach() {
        return mCanvasAttach;
    }

    public void toggleViewVisible(int visible) {
        // Setting the same value again does nothing.
        if (mJsCanvasVisibility != visible){
            mJsCanvasVisibility = visible;
            mCommonUtils.setShown(mJsCanvasVisibility == VISIBLE);
            // Both the view and the canvas get the same visibility, and the media view follows
            // through the enhance context below.
            setVisibility(mJsCanvasVisibility);
            if (mForgeCanvas != null) {
                mForgeCanvas.setViewVisibility(mJsCanvasVisibility);
            }

            if(mJSIEnhanceContext!=null){
                mJSIEnhanceContext.setRenderViewVisibility(mJsCanvasVisibility);
            }
        }
    }

    public ForgeCanvas getCanvas() {
        return mForgeCanvas;
    }

    // App name, signatures and misc data of the running app; queued tasks run once name and signatures are known
    private class AppConfig {
        private String mAppName = null;
        private Bundle mMiscData = null;
        private ArrayList<String> mSignatures = null;
        private ArrayList<String> mSignatureMd5s = null;
        /**
         * This is set while a fetch thread runs, so runWhenConfigReady does not start a second
         * fetch.
         */
        private boolean mFetching = false;
        /**
         * This is set when config is requested before the app name is known, so setAppName starts
         * the fetch.
         */
        private boolean mFetchOnAppName = false;
        private Object mLock = new Object();
        private ArrayList<Runnable> mPendingTasks = new ArrayList<>();

        /**
         * Ready means both the name and the signatures are set. The misc data may still be null.
         */
        private boolean isReady() {
            return mAppName != null && mSignatures != null;
        }

        private void fetchSignaturesAsync() {
            // The flag is set before the thread starts, and setSignatures clears it. The caller
            // holds mLock.
            mFetching = true;
            new Thread(() -> {
                String url = mCommonUtils.getAppUrl();
                boolean hasAppUrl;
                // The app URL is preferred. When it is null or empty, the original load URL is
                // used instead.
                if (url != null && !url.isEmpty()) {
                    hasAppUrl = true;
                } else {
                    url = mUrl;
                    hasAppUrl = false;
                }
                Log.d(TAG, "Do get public key from remote URL=" + url + "(OldMode=" + !hasAppUrl + ")");
                Bundle extraData = new Bundle();
                // The result is handed to setSignatures, which runs the waiting tasks once the
                // name is also known.
                setSignatures(JsFileHeaderProc.getPublicKeyListAndMiscFromUrl(url, extraData), extraData);
            }).start();
        }

        private void runPendingTasksIfReady() {
            if (isReady()) {
                ArrayList<Runnable> tasks = null;
                synchronized (mLock) {
                    // Readiness is checked again under the lock, and the list is swapped, so each
                    // task is taken by exactly one caller and runs outside the lock.
                    if (isReady() && mPendingTasks.size() > 0) {
                        tasks = mPendingTasks;
                        mPendingTasks = new ArrayList<>();
                    }
                }
                if (tasks != null) {
                    final ArrayList<Runnable> readyTasks = tasks;
                    // Tasks run on the main thread in the order they were queued.
                    runWhenReadyOnMainThread(() -> {
                        for (Runnable runnable : readyTasks) {
                            runnable.run();
                        }
                    });
                }
            }
        }

        void fillBundle(Bundle bundle) {
            synchronized (mLock) {
                if (bundle != null) {
                    bundle.putString("AppName", mAppName);
                    bundle.putStringArrayList("Signature", new ArrayList<>(mSignatures));
                    // MD5s are computed once, then cached until clear.
                    if (mSignatureMd5s == null) {
                        mSignatureMd5s = new ArrayList<>();
                        for (int i = 0; i < mSignatures.size(); i++) {
                            mSignatureMd5s.add(Md5Util.md5(mSignatures.get(i)));
                        }
                    }
                    bundle.putStringArrayList("SignatureMd5", new ArrayList<>(mSignatureMd5s));
                    // putAll runs last, so a misc key with the same name replaces AppName or a
                    // signature entry.
                    bundle.putAll(mMiscData);
                }
            }
        }

        /**
         * For example, with no name and no signatures, the task is queued and the fetch is
         * deferred. setAppName then starts the fetch, and setSignatures runs the task. If a fetch
         * is already running, ready stays true, but nothing runs until setSignatures.
         */
        void runWhenConfigReady(Runnable runnable) {
            boolean ready;
            synchronized (mLock) {
                if (runnable != null) {
                    mPendingTasks.add(runnable);
                }
                ready = true;
                if (mSignatures == null && !mFetching) {
                    if (mAppName != null) {
                        fetchSignaturesAsync();
                    } else {
                        // Fetch once the app name arrives
                        mFetchOnAppName = true;
                    }
                    ready = false;
                }
            }
            if (ready) {
                runPendingTasksIfReady();
            }
        }

        void setAppName(String name) {
            synchronized (mLock) {
                mAppName = name;
                // The deferred fetch starts only if it was requested and no signatures have
                // arrived meanwhile.
                if (mFetchOnAppName && mSignatures == null) {
                    fetchSignaturesAsync();
                }
                mFetchOnAppName = false;
            }
            runPendingTasksIfReady();
            // This logs the app name with this view's DevTools name and port, so a debugger can be
            // matched to the app.
            Log.d(TAG, "**DEVTOOLS-INFO** [AppName:" + mAppName + " DevToolsName:" + mJseDevToolsName + " Port:"
                    + mJseDebugPort + "]");
        }

        void setSignatures(ArrayList<String> signatures, Bundle miscData) {
            synchronized (mLock) {
                // The misc data is replaced along with the signatures, and the fetch flag is
                // cleared.
                mSignatures = signatures;
                mMiscData = miscData;
                mFetching = false;
            }
            runPendingTasksIfReady();
        }

        void clear() {
            // runJsContext calls this for every new context, so tasks queued for the old app are
            // dropped.
            synchronized (mLock) {
                mAppName = null;
                mSignatures = null;
                mSignatureMd5s = null;
                mMiscData = null;
                mFetching = false;
                mFetchOnAppName = false;
                mPendingTasks.clear();
            }
        }
    }

    // Pauses and resumes the JSI timer, remembering the paused state until a timer is set
    private class TimerController {
        /**
         * This remembers a pause that happened before any timer was set.
         */
        boolean mPaused = false;
        HandlerTimer mTimer = null;
        Object mLock = new Object();

        public void pause() {
            synchronized (mLock) {
                if (mTimer != null) {
                    mTimer.pause();
                }
                mPaused = true;
            }
        }

        /**
         * A null timer leaves the current one in place.
         */
        public void setListener(HandlerTimer timer) {
            if (timer == null) {
                return;
            }
            synchronized (mLock) {
                mTimer = timer;
                if (mPaused) {
                    timer.pause();
                }
            }
        }

        /**
         * Called for each new context: the old timer is dropped and the paused state is cleared.
         */
        public void reset() {
            synchronized (mLock) {
                mPaused = false;
                mTimer = null;
            }
        }

        /**
         * Resuming clears the remembered pause even when no timer is set yet.
         */
        public void resume() {
            synchronized (mLock) {
                if (mTimer != null) {
                    mTimer.resume();
                }
                mPaused = false;
            }
        }
    }
}
