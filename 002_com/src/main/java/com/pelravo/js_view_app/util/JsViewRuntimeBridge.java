package com.pelravo.js_view_app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.common.text.helper.ErrorLogger;
import app.miniapp.favourite.FavouriteParamsCallback;
import app.miniapp.favourite.FavouriteCancelListener;
import app.miniapp.favourite.FavouriteDialogClickListener;
import app.miniapp.favourite.FavouriteRequestCallback;
import app.miniapp.favourite.FavouriteDialogCancelListener;
import app.miniapp.favourite.FavouriteConfirmClickListener;
import app.miniapp.favourite.FavouriteSilentRequestCallback;

import com.solvetra.data_collector_common.SystemInfo;
import com.solvetra.jsview.JsPromise;
import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.JSViewAppNotifier;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.RuntimeBridgeCustom;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.FavouriteDialog;
import com.pelravo.js_view_app.view.JSViewItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one JSViewItem and keeps that item's JsView, its page-load listener and its
 * own callback lists, so the only state shared between windows is the static warm-up counter.
 */
public class JsViewRuntimeBridge implements JsViewRuntimeBridgeDefine {
   public static final String TAG = "JsViewRuntimeBridge";
   /**
    * Pieces of the provider URIs: CONTENT, then the package name, then AUTHORITY and BASE_PATH
    * form the root, and an OPTION_ value names the operation segment, matching the literal URIs
    * the methods below build.
    */
   public static final String AUTHORITY = ".sp.SharedDataProvider";
   public static final String BASE_PATH = "sp";
   public static final String OPTION_QUERY = "query";
   public static final String OPTION_QUERYALL = "queryall";
   public static final String OPTION_INSERT = "insert";
   public static final String OPTION_DEL = "del";
   public static final String OPTION_CLEAR = "clear";
   public static final String CONTENT = "content://";
   public Context mContext = null;
   public JsView mJsView = null;
   public JSViewItem mJsViewItem = null;
   /**
    * Bound to the main looper, so posted work such as dialogs, controller calls and some provider
    * access runs on the UI thread whatever thread the script call arrives on.
    */
   public final Handler mMainThreadHandler;
   /**
    * Values of the error field in rejected favourite and history promises; the methods below write
    * the same strings as literals.
    */
   public final String FAVOURITE_ERROR_AUTHORITY = "no_authority";
   public final String FAVOURITE_ERROR_SIGNKEY = "get_signkey_fail";
   public final String FAVOURITE_ERROR_CONFLICTION = "signkey_confliction";
   public final String FAVOURITE_ERROR_CANCEL = "cancel";
   public final String FAVOURITE_ERROR_NOTFOUND = "not_found";
   public final String FAVOURITE_ERROR_EXIST = "exist";
   public final String FAVOURITE_ERROR_APPNAME = "no_appname";
   public final String FAVOURITE_ERROR_PARAM = "param_error";
   public PageStatusListener mPageStatusListener = null;
   public PowerManager.WakeLock mWl;
   public RuntimeBridgeCustom mRuntimeBridgeCustom;
   /**
    * Names of script functions called on each lifecycle event; registerStateListener keeps the
    * list free of duplicates.
    */
   public final List<String> mStateCallback = new ArrayList();
   /**
    * Names of script functions called on network changes, kept free of duplicates by
    * registerNetStateListener.
    */
   public final List<String> mNetStateCallback = new ArrayList();
   /**
    * 1 when a network was last seen as available and 0 otherwise; seeded in the constructor and
    * compared in netStateChange so listeners hear only transitions.
    */
   public int mNetworkStatus;
   /**
    * Return codes of getNetworkState, ordered from no network through wired and Wi-Fi to the
    * cellular generations.
    */
   public static final int NETWORK_NONE = 0;
   public static final int NETWORK_ETHERNET = 1;
   public static final int NETWORK_WIFI = 2;
   public static final int NETWORK_2G = 3;
   public static final int NETWORK_3G = 4;
   public static final int NETWORK_4G = 5;
   public static final int NETWORK_5G = 6;
   public static final int NETWORK_MOBILE = 7;
   /**
    * Only read and written through isPageLoad and setPageLoad.
    */
   public int mPageLoad = 0;
   /**
    * Modes accepted by warmUpView: mode 1 needs an app url, mode 2 may be called with an empty
    * url.
    */
   public static final int WARM_UP_MODE_FULL = 1;
   public static final int WARM_UP_MODE_ENGINE = 2;
   /**
    * Static, so sequence numbers are unique across all bridge instances in the process; it starts
    * at 1 and grows by one per accepted warmUpView call.
    */
   public static int sWarmUpSeq = 1;
   /**
    * Size mode set from script by setPopupInitSize; applied only to warm-ups started after it was
    * set.
    */
   public String mDefaultWarmUpSizeMode;
   /**
    * At most one observer is live per bridge; initSubWindowObserver stops and releases the
    * previous one before creating the next.
    */
   public SubWindowObserver mSubWindowDataObserver;

   /**
    * Expects a non-null jsViewItem, because its JsView is read at once; enableBridge checks this
    * before calling.
    */
   public JsViewRuntimeBridge(Context context, JSViewItem jsViewItem, PageStatusListener pageStatusListener) {
      this.mContext = context;
      this.mJsViewItem = jsViewItem;
      this.mJsView = this.mJsViewItem.getJsView();
      this.mPageStatusListener = pageStatusListener;
      this.mMainThreadHandler = new Handler(Looper.getMainLooper());
      // Seeds the status so the first netStateChange that repeats the current state does not
      // notify listeners.
      if (NetworkHelper.isConnected(context)) {
         this.mNetworkStatus = 1;
      } else {
         this.mNetworkStatus = 0;
      }

   }

   /**
    * Creates the bridge and registers it on the item's JsView under the script name
    * jJsvRuntimeBridge; returns null and logs when the item or its view is missing, so callers
    * must null-check the result.
    */
   public static JsViewRuntimeBridge enableBridge(Context context, JSViewItem jsViewItem, PageStatusListener pageStatusListener) {
      if (jsViewItem != null && jsViewItem.getJsView() != null) {
         JsViewRuntimeBridge jsViewRuntimeBridge = new JsViewRuntimeBridge(context, jsViewItem, pageStatusListener);
         jsViewItem.getJsView().addJavascriptInterface(jsViewRuntimeBridge, "jJsvRuntimeBridge");
         return jsViewRuntimeBridge;
      } else {
         Log.e("JsViewRuntimeBridge", "Error: invalid jsview");
         return null;
      }
   }

   /**
    * Fixed answer: script callers always get true.
    */
   @JavascriptInterface
   public boolean isStandaloneAppStore() {
      return true;
   }

   public void onDestroy() {
   }

   /**
    * Runs each registered state callback with the event name: for a callback named handle,
    * ErrorLogger.buildScript combines handle with the suffix ('onPause') and the result is
    * evaluated. The other lifecycle methods below repeat this with their own event names, and all
    * are no-ops without a JsView.
    */
   public void onPause() {
      Log.d("JsViewRuntimeBridge", "pause");
      if (this.mJsView == null) {
         return;
      } else {
         if (this.mStateCallback != null) {
            for(int i = 0; i < this.mStateCallback.size(); ++i) {
               String m = (String)this.mStateCallback.get(i);
               m = ErrorLogger.buildScript(new StringBuilder(), m, "('onPause')");
               this.mJsView.evaluateJavascript(m);
            }

         }

      }
   }

   /**
    * Same dispatch as onPause with the suffix ('onResume').
    */
   public void onResume() {
      Log.d("JsViewRuntimeBridge", "resume");
      if (this.mJsView == null) {
         return;
      } else {
         if (this.mStateCallback != null) {
            for(int i = 0; i < this.mStateCallback.size(); ++i) {
               String m = (String)this.mStateCallback.get(i);
               m = ErrorLogger.buildScript(new StringBuilder(), m, "('onResume')");
               this.mJsView.evaluateJavascript(m);
            }

         }

      }
   }

   /**
    * Same dispatch with the suffix ('onShow').
    */
   public void onShow() {
      Log.d("JsViewRuntimeBridge", "onShow");
      if (this.mJsView == null) {
         return;
      } else {
         if (this.mStateCallback != null) {
            for(int i = 0; i < this.mStateCallback.size(); ++i) {
               String m = (String)this.mStateCallback.get(i);
               m = ErrorLogger.buildScript(new StringBuilder(), m, "('onShow')");
               this.mJsView.evaluateJavascript(m);
            }

         }

      }
   }

   /**
    * Same dispatch with the suffix ('onHide').
    */
   public void onHide() {
      Log.d("JsViewRuntimeBridge", "onHide");
      if (this.mJsView == null) {
         return;
      } else {
         if (this.mStateCallback != null) {
            for(int i = 0; i < this.mStateCallback.size(); ++i) {
               String m = (String)this.mStateCallback.get(i);
               m = ErrorLogger.buildScript(new StringBuilder(), m, "('onHide')");
               this.mJsView.evaluateJavascript(m);
            }

         }

      }
   }

   /**
    * Same dispatch with the suffix ('onStart').
    */
   public void onStart() {
      Log.d("JsViewRuntimeBridge", "start");
      if (this.mJsView == null) {
         return;
      } else {
         if (this.mStateCallback != null) {
            for(int i = 0; i < this.mStateCallback.size(); ++i) {
               String m = (String)this.mStateCallback.get(i);
               m = ErrorLogger.buildScript(new StringBuilder(), m, "('onStart')");
               this.mJsView.evaluateJavascript(m);
            }

         }

      }
   }

   /**
    * Same dispatch with the suffix ('onStop').
    */
   public void onStop() {
      Log.d("JsViewRuntimeBridge", "stop");
      if (this.mJsView == null) {
         return;
      } else {
         if (this.mStateCallback != null) {
            for(int i = 0; i < this.mStateCallback.size(); ++i) {
               String m = (String)this.mStateCallback.get(i);
               m = ErrorLogger.buildScript(new StringBuilder(), m, "('onStop')");
               this.mJsView.evaluateJavascript(m);
            }

         }

      }
   }

   /**
    * Teardown for the host: stops and drops the sub-window observer so its file is no longer
    * watched, then releases the screen wake lock if it is held.
    */
   public void release() {
      if (this.mSubWindowDataObserver != null) {
         this.mSubWindowDataObserver.stopWatching();
         this.mSubWindowDataObserver.release();
         this.mSubWindowDataObserver = null;
      }

      this.screenWakeLockRelease();
   }

   /**
    * Returns 1 when the marker file exists and 0 otherwise.
    */
   @JavascriptInterface
   public int isAppStoreTestMode() {
      Boolean Test = new File("data/local/tmp/qcastappstoretest.txt").exists();
      return !Test ? 0 : 1;
   }

   @Override
   @Deprecated
   @JavascriptInterface
   public String getAndroidId() {
      // Reads the key android_id from Settings.System through the app's resolver; the result is
      // null when the key is absent.
      String androidId = Settings.System.getString(this.mContext.getContentResolver(), "android_id");
      return androidId;
   }

   @JavascriptInterface
   public String getMode() {
      return Config.getModel();
   }

   @JavascriptInterface
   public String getAppName() {
      // Reads the application meta-data entry ProductName, falling back to the given default text
      // when it is absent.
      String value = SystemInfoManager.getMetaData(this.mContext.getApplicationContext(), "ProductName", "应用商店");
      return value;
   }

   @JavascriptInterface
   public String getAppStorePlatform() {
      // Reads the meta-data entry Platform, or an empty string when it is absent.
      String value = SystemInfoManager.getMetaData(this.mContext.getApplicationContext(), "Platform", "");
      return value;
   }

   @JavascriptInterface
   public String getAddress() {
      return Config.getAddress();
   }

   /**
    * Same value as getDeviceUUID, exposed under a name without the deprecation.
    */
   @JavascriptInterface
   public String getUUID() {
      return this.getDeviceUUID();
   }

   /**
    * Builds a JSON object with the host package's name, version name and code plus the SDK market
    * code; any JSON or package lookup failure yields "{}".
    */
   @JavascriptInterface
   public String getAppInfo() {
      try {
         PackageInfo info = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0);
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("PackageName", info.packageName);
         jsonObject.put("VersionName", info.versionName);
         jsonObject.put("VersionCode", info.versionCode);
         jsonObject.put("MarketCode", JSViewSDKInfo.getInstance().getMarketCode());
         // The MAC is included only when this marker file exists, with colons removed, so
         // "AA:BB:CC" becomes "AABBCC"; otherwise the field is an empty string.
         boolean preupgrade = (new File("data/local/tmp/appstorepreupgrade.txt")).exists();
         if (preupgrade) {
            jsonObject.put("mac", SystemInfo.getMacAddress(this.mContext).replace(":", ""));
         } else {
            jsonObject.put("mac", "");
         }

         return jsonObject.toString();
      } catch (JSONException e) {
         Log.e("JsViewRuntimeBridge", "getAppInfo JSON error");
         e.printStackTrace();
         return "{}";
      } catch (PackageManager.NameNotFoundException e) {
         Log.e("JsViewRuntimeBridge", "getAppInfo JSON error");
         e.printStackTrace();
         return "{}";
      }
   }

   /**
    * ArrayList.toString gives a bracketed, comma-separated list such as "[favourite, history,
    * textureVideo]", not quoted JSON, so callers must parse that form.
    */
   @Override
   @JavascriptInterface
   public String getExtFeaturesSupport() {
      List<String> features = new ArrayList();
      features.add("favourite");
      features.add("history");
      // textureVideo is left out only when SDK_INT is 19 or lower and the product is 970x_box; SDK
      // 19 on any other product still gets it.
      if (Build.VERSION.SDK_INT > 19 || !"970x_box".equals(Build.PRODUCT)) {
         features.add("textureVideo");
      }

      return features.toString();
   }

   /**
    * Build fields as JSON; getDeviceUUID2 reads MODEL, MANUFACTURER and PRODUCT back from this
    * output.
    */
   @Override
   @JavascriptInterface
   public String getDeviceInfo() {
      try {
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("MODEL", Build.MODEL);
         jsonObject.put("SDK_INT", Build.VERSION.SDK_INT);
         jsonObject.put("VERSION", Build.VERSION.RELEASE);
         jsonObject.put("BOARD", Build.BOARD);
         jsonObject.put("BRAND", Build.BRAND);
         jsonObject.put("DEVICE", Build.DEVICE);
         jsonObject.put("DISPLAY", Build.DISPLAY);
         jsonObject.put("MANUFACTURER", Build.MANUFACTURER);
         jsonObject.put("PRODUCT", Build.PRODUCT);
         return jsonObject.toString();
      } catch (JSONException e) {
         Log.e("JsViewRuntimeBridge", "getDeviceInfo JSON error");
         return "{}";
      }
   }

   /**
    * Derives an identifier by hashing a fixed prefix followed by the wired MAC, Wi-Fi MAC, serial
    * number, model, manufacturer and product, in that order; changing the order or any piece
    * changes the id every device reports.
    */
   @JavascriptInterface
   public String getDeviceUUID2() {
      String UUID = "SeldanixLauncher";
      String mac = "";
      mac = getWireMac();
      UUID = ErrorLogger.start(UUID).append(mac).toString();
      mac = getWifiMac();
      UUID = ErrorLogger.start(UUID).append(mac).toString();
      mac = SystemInfoManager.getSerialNumber();
      UUID = ErrorLogger.start(UUID).append(mac).toString();
      // Reuses getDeviceInfo's JSON; a field missing from it is skipped instead of being appended
      // as empty.
      JSONObject jsonObject = Common.parseObject(getDeviceInfo());
      if (jsonObject != null) {
         if (jsonObject.has("MODEL")) {
            UUID = ErrorLogger.start(UUID).append(jsonObject.optString("MODEL")).toString();
         }

         if (jsonObject.has("MANUFACTURER")) {
            UUID = ErrorLogger.start(UUID).append(jsonObject.optString("MANUFACTURER")).toString();
         }

         if (jsonObject.has("PRODUCT")) {
            UUID = ErrorLogger.start(UUID).append(jsonObject.optString("PRODUCT")).toString();
         }
      }

      // The combined string is returned as its MD5 digest from MD5Util.
      return MD5Util.getStringMd5(UUID);
   }

   @Override
   @Deprecated
   @JavascriptInterface
   public String getMac() {
      String mac = SystemInfoManager.getMac(this.mContext);
      return mac;
   }

   @Override
   @Deprecated
   @JavascriptInterface
   public String getWireMac() {
      return Mac.getWireMac(this.mContext);
   }

   @Override
   @Deprecated
   @JavascriptInterface
   public String getSystemProperty(String key) {
      // Passes any key from script straight to SystemInfo.getSystemProperty.
      return SystemInfo.getSystemProperty(key);
   }

   @Override
   @Deprecated
   @JavascriptInterface
   public String getWifiMac() {
      return Mac.getWifiMac(this.mContext);
   }

   @Override
   @Deprecated
   @JavascriptInterface
   public String getDeviceUUID() {
      // Identifier from SystemInfoManager, also returned by getUUID.
      return SystemInfoManager.getSeldaNixUUID(this.mContext);
   }

   /**
    * Script entry for adding a favourite: with no url it falls back to the current mini app's main
    * url, and if that is empty too the promise is rejected with param_error at once. Otherwise the
    * url is resolved on the main thread and FavouriteRequestCallback receives the result together
    * with the same result map and promise.
    */
   @Override
   @JavascriptInterface
   public void addFavourite(String url, JsPromise jsPromise) {
      Log.d("JsViewRuntimeBridge", "url: " + url);
      HashMap result = new HashMap();
      String loadUrl;
      if (url != null && !url.isEmpty()) {
         loadUrl = url;
      } else {
         loadUrl = this.mJsViewItem.getMiniApp().getParams().getMainUrl();
         if (loadUrl == null || loadUrl.isEmpty()) {
            result.put("code", "fail");
            result.put("error", "param_error");
            jsPromise.reject(Common.toJSON(result));
            return;
         }
      }

      String finalUrl = loadUrl;
      this.mMainThreadHandler.post(() -> {
         int ret = Common.getLoadUrlAndParams(finalUrl, new FavouriteRequestCallback(this, finalUrl, result, jsPromise));
         // A negative return rejects the promise here with get_signkey_fail.
         if (ret < 0) {
            result.put("code", "fail");
            result.put("error", "get_signkey_fail");
            jsPromise.reject(Common.toJSON(result));
         }

      });
   }

   /**
    * Opens url in a new tab without resolving it through getLoadUrlAndParams and without posting
    * to the main handler. jsvConfig is applied first, then base url, url and observer key are set,
    * so the config cannot override them.
    */
   @JavascriptInterface
   public void startUrlInNewTab(String url, String jsvConfig, JsPromise jsPromise) {
      MiniAppParams appParams = new MiniAppParams();
      JSONObject jsonConfig = Common.parseObject(jsvConfig);
      if (jsonConfig != null) {
         MiniAppParams.parseJsvConfig(appParams, jsonConfig);
      }

      appParams.setBaseUrl(url);
      appParams.setUrl(url);
      // The observer file exists before the tab opens, so the child can write its result as soon
      // as it runs.
      appParams.setKey(this.initSubWindowObserver(jsPromise));
      boolean ret = false;
      if (this.mJsViewItem.getJsViewController() != null) {
         ret = this.mJsViewItem.getJsViewController().openMiniAppInNewTab(appParams);
      }

      // When there is no controller or it refuses the tab, the observer is stopped and dropped so
      // the file is no longer watched.
      if (!ret) {
         Log.d("JsViewRuntimeBridge", "startUrlInNewTab:" + ret);
         if (this.mSubWindowDataObserver != null) {
            this.mSubWindowDataObserver.stopWatching();
            this.mSubWindowDataObserver.release();
            this.mSubWindowDataObserver = null;
         }
      }

   }

   /**
    * Records a history entry for appInfo under its app name. Entries without a name or signature
    * are dropped with a log, and JSViewAppNotifier may take over the write, in which case the
    * provider is not touched.
    */
   public void addHistory(String url, MiniAppInfo appInfo) {
      if (appInfo == null) {
         Log.e("JsViewRuntimeBridge", "addHistory: info is null");
      } else {
         if (TextUtils.isEmpty(appInfo.getAppName()) || appInfo.getAppSignature() == null || appInfo.getAppSignature().isEmpty()) {
            ErrorLogger.record("Add minapp history faild, check info failed, url:", url, "JsViewRuntimeBridge");
            return;
         }

         if (JSViewAppNotifier.notifyOnHistoryAdd(appInfo)) {
            Log.d("JsViewRuntimeBridge", "addHistory handled on outside");
            return;
         }

         String currentPkg = this.mContext.getPackageName();
         String AUTHORITIES = "content://" + currentPkg + ".sp.SharedDataProvider/sp";
         ContentResolver resolver = this.mContext.getContentResolver();
         Uri db_uri = Uri.parse(AUTHORITIES + "/history/insert/" + appInfo.getAppName().replace("/", ".") + "/" + currentPkg);
         ContentValues values = new ContentValues();
         JSONObject value = new JSONObject();

         try {
            value.put("URL", url);
            value.put("title", appInfo.getAppTitle());
            value.put("icon", appInfo.getAppIcon());
            value.put("rectIcon", appInfo.getAppRectIcon());
            value.put("version", appInfo.getAppVersion());
            // Only the first signature is stored with the record.
            value.put("signKey", appInfo.getAppSignature().get(0));
            value.put("appName", appInfo.getAppName());
            value.put("timestamp", System.currentTimeMillis());
         } catch (JSONException e) {
            e.printStackTrace();
         }

         values.put("value", value.toString());
         Log.d("JsViewRuntimeBridge", "addHistoryToProvide: " + values.toString());
         // The write goes through update with the operation named in the path; values carries the
         // whole record as one JSON string under the key value.
         resolver.update(db_uri, values, (String)null, (String[])null);
      }
   }

   /**
    * Same effect as closePage.
    */
   @JavascriptInterface
   public void backToHomepage() {
      this.closePage();
   }

   /**
    * Only system TV mini apps may clear favourites; others are rejected with no_authority. Success
    * is reported without checking how many rows were deleted.
    */
   @JavascriptInterface
   public void clearFavourites(final JsPromise jsPromise) {
      this.mMainThreadHandler.post(() -> {
         HashMap<String, Object> result = new HashMap();
         if (this.mJsViewItem.isSystemTvMiniAPP()) {
            String AUTHORITIES = "content://" + this.mContext.getPackageName() + ".sp.SharedDataProvider/sp";
            ContentResolver resolver = this.mContext.getContentResolver();
            Uri db_uri = Uri.parse(AUTHORITIES + "/favourite/clear");
            resolver.delete(db_uri, (String)null, (String[])null);
            result.put("code", "success");
            result.put("error", "");
            jsPromise.resolve(Common.toJSON(result));
         } else {
            result.put("code", "fail");
            result.put("error", "no_authority");
            jsPromise.reject(Common.toJSON(result));
         }

      });
   }

   /**
    * Same rules as clearFavourites, applied to the history table.
    */
   @JavascriptInterface
   public void clearHistory(final JsPromise jsPromise) {
      this.mMainThreadHandler.post(() -> {
         if (this.mJsViewItem.isSystemTvMiniAPP()) {
            String AUTHORITIES = "content://" + this.mContext.getPackageName() + ".sp.SharedDataProvider/sp";
            ContentResolver resolver = this.mContext.getContentResolver();
            Uri db_uri = Uri.parse(AUTHORITIES + "/history/clear");
            resolver.delete(db_uri, (String)null, (String[])null);
            HashMap<String, Object> result = new HashMap();
            result.put("code", "success");
            result.put("error", "");
            jsPromise.resolve(Common.toJSON(result));
         } else {
            HashMap<String, Object> result = new HashMap();
            result.put("code", "fail");
            result.put("error", "no_authority");
            jsPromise.reject(Common.toJSON(result));
         }

      });
   }

   /**
    * Returns 0 when the intent was either handled by JSViewAppNotifier or started here, and -1
    * when no intent could be made from action or starting threw.
    */
   @JavascriptInterface
   public int startNativeApp(String action) {
      try {
         Intent intent = Common.makeSELDANIXIntent(this.mContext, action);
         if (intent == null) {
            return -1;
         } else {
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK (0x10000000), which Android requires when
            // starting an activity from a context that is not an Activity.
            intent.addFlags(268435456);
            if (!JSViewAppNotifier.notifyStartNativeActivity(intent)) {
               this.mContext.startActivity(intent);
            }
            return 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return -1;
      }
   }

   /**
    * Finishing runs on the main thread, so closePage returns before the page has closed.
    */
   @Override
   @JavascriptInterface
   public void closePage() {
      Log.d("JsViewRuntimeBridge", "closePage...");
      this.mMainThreadHandler.post(() -> {
         this.mJsViewItem.getMiniApp().finish();
      });
   }

   /**
    * Resolves url into MiniAppParams, then on the main thread applies jsvConfig and reloads this
    * same item. A failed lookup, reported through onFail or a negative return, is only logged and
    * the script gets no signal.
    */
   @Override
   @JavascriptInterface
   public void reloadWindow(String url, String jsvConfig) {
      int ret = Common.getLoadUrlAndParams(url, new Common.CommonResultCallback() {
         public void onSuccess(Object obj) {
            MiniAppParams appParams = (MiniAppParams)obj;
            JsViewRuntimeBridge.this.mMainThreadHandler.post(() -> {
               JSONObject jsonConfig = Common.parseObject(jsvConfig);
               if (jsonConfig != null) {
                  MiniAppParams.parseJsvConfig(appParams, jsonConfig);
               }

               // The engine url is inherited from the running app when neither the resolved params
               // nor the config supplied one.
               if (TextUtils.isEmpty(appParams.getEngineUrl())) {
                  appParams.setEngineUrl(JsViewRuntimeBridge.this.mJsViewItem.getMiniApp().getParams().getEngineUrl());
               }

               JsViewRuntimeBridge.this.mJsViewItem.reload(appParams);
            });
         }

         public void onFail(int result) {
            Log.e("JsViewRuntimeBridge", "Get Min App Url failed, reason:" + result);
         }
      });
      // A negative return means the lookup did not start; onSuccess is then not expected and the
      // reload does not happen.
      if (ret < 0) {
         Log.e("JsViewRuntimeBridge", "Get Min App Url failed, result:" + ret);
      }

   }

   /**
    * Silent variant: requires an explicit url with no fallback and a system TV mini app, checked
    * in that order, so an empty url is reported as param_error even for other apps.
    */
   @JavascriptInterface
   public void addFavouriteSilent(String url, JsPromise jsPromise) {
      Log.d("JsViewRuntimeBridge", "url: " + url);
      HashMap result = new HashMap();
      if (url != null && !url.isEmpty()) {
         if (!this.mJsViewItem.isSystemTvMiniAPP()) {
            result.put("code", "fail");
            result.put("error", "no_authority");
            jsPromise.reject(Common.toJSON(result));
         } else {
            this.mMainThreadHandler.post(() -> {
               int ret = Common.getLoadUrlAndParams(url, new FavouriteSilentRequestCallback(this, url, result, jsPromise));
               if (ret < 0) {
                  result.put("code", "fail");
                  result.put("error", "get_signkey_fail");
                  jsPromise.reject(Common.toJSON(result));
               }

            });
         }
      } else {
         result.put("code", "fail");
         result.put("error", "param_error");
         jsPromise.reject(Common.toJSON(result));
      }
   }

	/**
	 * Runs in the child window: writes the result into the file named by the key this window was
	 * opened with, which the opener's SubWindowObserver watches. Without a key, as when the window
	 * was opened without a promise, nothing is written.
	 */
	@Override
	@JavascriptInterface
	public void onWindowResult(String resultString) {
		FileOutputStream fos = null;
		String key = mJsViewItem.getMiniApp().getParams().getKey();
		if (!TextUtils.isEmpty(key)) {
			File file = new File(mContext.getCacheDir() + "/window_observer/" + key);
			try {
				fos = new FileOutputStream(file);
				String content = "JSViewSDK://" + resultString;
				fos.write(content.getBytes());
				fos.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

   /**
    * Focus requests only take effect after setRuntimeBridgeCustom supplied a handler; otherwise
    * they are ignored.
    */
   @Override
   @JavascriptInterface
   public void popupGainFocus() {
      Log.d("JsViewRuntimeBridge", "popupGainFocus");
      if (this.mRuntimeBridgeCustom != null) {
         this.mRuntimeBridgeCustom.requestWindowFocus();
      }

   }

   @JavascriptInterface
   public void popupDiscardFocus() {
      if (this.mRuntimeBridgeCustom != null) {
         this.mRuntimeBridgeCustom.discardWindowFocus();
      }

   }

   /**
    * Passes alignment and limits unchanged to the item, which does the resizing.
    */
   @Override
   @JavascriptInterface
   public void popupResizePosition(String aligment, double maxWidth, double maxHeight, double aspectRatio) {
      Log.d("JsViewRuntimeBridge", "popupResizePosition, align:" + aligment + ", max_width:" + maxWidth + ", max_height:" + maxHeight + ", aspect:" + aspectRatio);
      this.mJsViewItem.popupResizePosition(aligment, maxWidth, maxHeight, aspectRatio);
   }

   /**
    * Lists every installed package as JSON. GET_ACTIVITIES is requested so that activities is
    * filled in and hasActivity reflects whether the package declares any activity.
    */
   @Override
   @JavascriptInterface
   public String getInstalledApps() {
      PackageManager pm = this.mContext.getPackageManager();
      List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
      JSONArray jsonArray = new JSONArray();
      Iterator iterator = packageInfos.iterator();

      while(iterator.hasNext()) {
         PackageInfo packageInfo = (PackageInfo)iterator.next();
         JSONObject jsonObject = new JSONObject();

         try {
            jsonObject.put("packageName", packageInfo.packageName);
            jsonObject.put("versionName", packageInfo.versionName);
            jsonObject.put("versionCode", packageInfo.versionCode);
            // Bit value 1 of the application flags is ApplicationInfo.FLAG_SYSTEM.
            jsonObject.put("isSystemApp", (packageInfo.applicationInfo.flags & 1) != 0);
            boolean hasActivity = packageInfo.activities != null && packageInfo.activities.length > 0;
            jsonObject.put("hasActivity", hasActivity);
         } catch (JSONException e) {
            // A failed put leaves a partial object, which is still added to the array.
            e.printStackTrace();
         }

         jsonArray.put(jsonObject);
      }

      return jsonArray.toString();
   }

   /**
    * Converts the current NetSpeed reading to a string through the ErrorLogger builder.
    */
   @JavascriptInterface
   public String getNetSpeedValue() {
      return ErrorLogger.start("").append(NetSpeed.getInstance().getNetSpeedValue()).toString();
   }

   /**
    * The name is turned into an intent by Common.makeSELDANIXIntent and broadcast only when that
    * yields an intent with a non-empty action.
    */
   @JavascriptInterface
   public void sendNativeBroadcast(String fileName) {
      if (fileName != null && !fileName.isEmpty()) {
         Intent intent = Common.makeSELDANIXIntent(this.mContext, fileName);
         if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            this.mContext.sendBroadcast(intent);
         }
      }

   }

   /**
    * On API 26 and newer a foreground request uses startForegroundService; below that, or when
    * foreground is false, plain startService is used. Any exception is printed and swallowed, and
    * the script gets no result either way.
    */
   @JavascriptInterface
   public void startServices(String serviceName, boolean foreground) {
      if (serviceName != null && !serviceName.isEmpty()) {
         Intent intent = Common.makeSELDANIXIntent(this.mContext, serviceName);
         if (intent != null) {
            try {
               if (foreground && Build.VERSION.SDK_INT >= 26) {
                  this.mContext.startForegroundService(intent);
               } else {
                  this.mContext.startService(intent);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      }
   }

   /**
    * Reports the running app's engine url and its core version range with the default from
    * MiniAppParams applied.
    */
   @Override
   @JavascriptInterface
   public String getStartParams() {
      HashMap<String, Object> result = new HashMap();
      String url = this.mJsViewItem.getMiniApp().getParams().getEngineUrl();
      result.put("engineJsUrl", url);
      String coreVersionRange = this.mJsViewItem.getMiniApp().getParams().getCoreVersionRangeWithDefault();
      result.put("coreVersionRange", coreVersionRange);
      return Common.toJSON(result);
   }

   /**
    * Duplicate names are ignored, so each callback runs once per event.
    */
   @JavascriptInterface
   public void registerStateListener(String callbackFun) {
      for(int i = 0; i < this.mStateCallback.size(); ++i) {
         if (this.mStateCallback.get(i).equals(callbackFun)) {
            return;
         }
      }

      this.mStateCallback.add(callbackFun);
   }

   /**
    * Removes the single matching name; names that were never registered are ignored.
    */
   @JavascriptInterface
   public void unRegisterStateListener(String callbackFun) {
      for(int i = 0; i < this.mStateCallback.size(); ++i) {
         if (this.mStateCallback.get(i).equals(callbackFun)) {
            this.mStateCallback.remove(i);
            break;
         }
      }

   }

   /**
    * Same duplicate rule as registerStateListener, for network callbacks.
    */
   @JavascriptInterface
   public void registerNetStateListener(String callbackFun) {
      for(int i = 0; i < this.mNetStateCallback.size(); ++i) {
         if (this.mNetStateCallback.get(i).equals(callbackFun)) {
            return;
         }
      }

      this.mNetStateCallback.add(callbackFun);
   }

   /**
    * Removes the single matching network callback name, if present.
    */
   @JavascriptInterface
   public void unRegisterNetStateListener(String callbackFun) {
      for(int i = 0; i < this.mNetStateCallback.size(); ++i) {
         if (this.mNetStateCallback.get(i).equals(callbackFun)) {
            this.mNetStateCallback.remove(i);
            break;
         }
      }

   }

   /**
    * Only tells whether an active network is available: net_status is the string "1" or "0",
    * unlike the integer codes of getNetworkState.
    */
   @JavascriptInterface
   public String getNetworkTypeStatusImmediate() {
      HashMap<String, Object> result = new HashMap();
      ConnectivityManager conn_mgr = (ConnectivityManager)this.mContext.getSystemService("connectivity");
      NetworkInfo netInfo = conn_mgr.getActiveNetworkInfo();
      if (netInfo != null && netInfo.isAvailable()) {
         result.put("net_status", "1");
      } else {
         result.put("net_status", "0");
      }

      return Common.toJSON(result);
   }

   /**
    * Checks in fixed priority: ethernet, then Wi-Fi, then the cellular type. A link still
    * CONNECTING counts as present, so a device with both ethernet and Wi-Fi up reports
    * NETWORK_ETHERNET, and no active network or no connectivity service gives NETWORK_NONE.
    */
   @JavascriptInterface
   public int getNetworkState() {
      ConnectivityManager conn_mgr = (ConnectivityManager)this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (conn_mgr == null) {
         return NETWORK_NONE;
      } else {
         NetworkInfo netInfo = conn_mgr.getActiveNetworkInfo();
         if (netInfo != null && netInfo.isAvailable()) {
            NetworkInfo lanNetInfo = conn_mgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (lanNetInfo != null) {
               NetworkInfo.State lan = lanNetInfo.getState();
               if (lan != null && (lan == NetworkInfo.State.CONNECTED || lan == NetworkInfo.State.CONNECTING)) {
                  return NETWORK_ETHERNET;
               }
            }

            NetworkInfo wifiNetInfo = conn_mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetInfo != null) {
               NetworkInfo.State wifi = wifiNetInfo.getState();
               if (wifi != null && (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)) {
                  return NETWORK_WIFI;
               }
            }

            // Reached only when an active network exists but neither ethernet nor Wi-Fi is up; for
            // example HSPAP returns NETWORK_3G (4), and any type not listed, LTE aside, returns
            // NETWORK_MOBILE (7).
            TelephonyManager telephonyManager = (TelephonyManager)this.mContext.getSystemService(Context.TELEPHONY_SERVICE);
            int networkType = telephonyManager.getNetworkType();
            switch(networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
               return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
               return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
               return NETWORK_4G;
            default:
               return NETWORK_MOBILE;
            }
         } else {
            return NETWORK_NONE;
         }
      }
   }

   /**
    * notifyPageLoaded, indicateHomePageLoadDone and notifyPageLoadDone are three script names that
    * all end in the same listener call.
    */
   @Override
   @JavascriptInterface
   public void notifyPageLoaded() {
      Log.d("JsViewRuntimeBridge", "notifyPageLoaded");
      this.notifyPageLoadDone();
   }

   @JavascriptInterface
   public void indicateHomePageLoadDone() {
      Log.d("JsViewRuntimeBridge", "indicateHomePageLoadDone");
      this.notifyPageLoadDone();
   }

   /**
    * Nothing happens without a listener; repeated calls notify it each time.
    */
   @JavascriptInterface
   public void notifyPageLoadDone() {
      Log.d("JsViewRuntimeBridge", "notifyPageLoadDone...");
      if (this.mPageStatusListener != null) {
         this.mPageStatusListener.notifyPageLoaded();
      }

   }

   /**
    * Returns the stored favourite for appName, or for the current mini app's name when empty, as
    * JSON, and null when the provider has no record. The stored signKey is not exposed, rectIcon
    * becomes "" when absent, and a missing timestamp reads as 0 through optLong.
    */
   @Override
   @JavascriptInterface
   public String getFavourite(String appName) {
      if (appName == null || appName.isEmpty()) {
         appName = this.mJsViewItem.getMiniAppName();
      }

      String value = this.getFavouriteProvide(appName);
      if (value != null && !value.isEmpty()) {
         JSONObject jsonObject = Common.parseObject(value);
         HashMap<String, Object> result = new HashMap();
         result.put("appName", jsonObject.optString("appName", (String)null));
         result.put("title", jsonObject.optString("title", (String)null));
         result.put("icon", jsonObject.optString("icon", (String)null));
         result.put("version", jsonObject.optString("version", (String)null));
         result.put("URL", jsonObject.optString("URL", (String)null));
         result.put("timestamp", jsonObject.optLong("timestamp"));
         if (jsonObject.has("rectIcon")) {
            result.put("rectIcon", jsonObject.optString("rectIcon"));
         } else {
            result.put("rectIcon", "");
         }

         return Common.toJSON(result);
      } else {
         return null;
      }
   }

   /**
    * Reads every favourite from the queryall path; column 1 of each row holds the record's JSON.
    * Unlike the other favourite calls there is no system-app check here.
    */
   @Override
   @JavascriptInterface
   public String getFavouriteAll() {
      ContentResolver resolver = this.mContext.getContentResolver();
      String AUTHORITIES = "content://" + this.mContext.getPackageName() + ".sp.SharedDataProvider/sp";
      Cursor cursor = resolver.query(Uri.parse(AUTHORITIES + "/favourite/queryall"), (String[])null, (String)null, (String[])null, (String)null);
      if (cursor != null) {
         Log.d("JsViewRuntimeBridge", ErrorLogger.start("favourite entry: ").append(cursor.getCount()).toString());
         JSONArray data = new JSONArray();
         // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
         // skipped and "[]" is returned.
         cursor.moveToFirst();

         while(!cursor.isAfterLast()) {
            String value = cursor.getString(1);
            JSONObject jsonObject = Common.parseObject(value);
            JSONObject result = new JSONObject();

            try {
               result.put("appName", jsonObject.optString("appName", (String)null));
               result.put("title", jsonObject.optString("title", (String)null));
               result.put("icon", jsonObject.optString("icon", (String)null));
               result.put("version", jsonObject.optString("version", (String)null));
               result.put("URL", jsonObject.optString("URL", (String)null));
               result.put("timestamp", jsonObject.optLong("timestamp"));
               if (jsonObject.has("rectIcon")) {
                  result.put("rectIcon", jsonObject.optString("rectIcon", (String)null));
               } else {
                  result.put("rectIcon", "");
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }

            data.put(result);
            cursor.moveToNext();
         }

         cursor.close();
         return data.toString();
      } else {
         // No cursor from the provider gives null rather than an empty array.
         return null;
      }
   }

   /**
    * Asks the user before removing a favourite. The name defaults to the current app, and a
    * missing record rejects with not_found. Apps that are not system TV mini apps may only remove
    * records whose stored signKey equals their own first signature.
    */
   @JavascriptInterface
   public void removeFavourite(String appName, JsPromise jsPromise) {
      if (appName == null || appName.isEmpty()) {
         appName = this.mJsViewItem.getMiniAppName();
      }

      String finalAppName = appName;
      this.mMainThreadHandler.post(() -> {
         HashMap<String, Object> result = new HashMap();
         String value = this.getFavouriteProvide(finalAppName);
         if (value != null && !value.isEmpty()) {
            JSONObject jsonObject = Common.parseObject(value);
            if (!this.mJsViewItem.isSystemTvMiniAPP()) {
               try {
                  ArrayList<String> signKeys = this.mJsViewItem.getMiniAppSignature();
                  if (signKeys == null || signKeys.size() <= 0) {
                     result.put("code", "fail");
                     result.put("error", "get_signkey_fail");
                     jsPromise.reject(Common.toJSON(result));
                     return;
                  }

                  String signKey = (String)signKeys.get(0);
                  // A record without signKey gives null here, and calling equals on it throws into
                  // the catch below, which rejects with get_signkey_fail just like a mismatch.
                  String signKeyLocal = jsonObject.optString("signKey", (String)null);
                  if (!signKeyLocal.equals(signKey)) {
                     Log.d("JsViewRuntimeBridge", "getFavourite signKey not valid, signKey:" + signKey + ", signKeyLocal:" + signKeyLocal);
                     result.put("code", "fail");
                     result.put("error", "get_signkey_fail");
                     jsPromise.reject(Common.toJSON(result));
                     return;
                  }
               } catch (Exception e) {
                  Log.d("JsViewRuntimeBridge", "getFavourite signKey not valid!", e);
                  result.put("code", "fail");
                  result.put("error", "get_signkey_fail");
                  jsPromise.reject(Common.toJSON(result));
                  return;
               }
            }

            // The dialog only asks; FavouriteDialogClickListener and FavouriteCancelListener
            // receive the same result map and promise and settle them when the user answers.
            FavouriteDialog dialog = new FavouriteDialog(this.mContext);
            dialog.setTitle("确定取消收藏吗？");
            dialog.setReferrer(this.mJsViewItem.getMiniAppName());
            dialog.setContent("取消收藏后，将从我的小程序中移除");
            dialog.setLeftBtn("确定");
            dialog.setRightBtn("取消");
            dialog.setContentGravity(1);
            dialog.setOnCancelListener(new FavouriteCancelListener(this, result, jsPromise, dialog));
            dialog.setOnBtnClickListener(new FavouriteDialogClickListener(this, dialog, finalAppName, jsPromise, result));
            dialog.show();
         } else {
            result.put("code", "fail");
            result.put("error", "not_found");
            jsPromise.reject(Common.toJSON(result));
         }

      });
   }

   /**
    * No dialog and no name fallback: an empty name finds no record and is rejected with not_found.
    * Only system TV mini apps may call it.
    */
   @JavascriptInterface
   public void removeFavouriteSilent(String appName, JsPromise jsPromise) {
      this.mMainThreadHandler.post(() -> {
         HashMap<String, Object> result = new HashMap();
         if (this.mJsViewItem.isSystemTvMiniAPP()) {
            String value = this.getFavouriteProvide(appName);
            if (value != null && !value.isEmpty()) {
               this.removeFavouriteProvide(appName, jsPromise);
            } else {
               result.put("code", "fail");
               result.put("error", "not_found");
               jsPromise.reject(Common.toJSON(result));
            }
         } else {
            result.put("code", "fail");
            result.put("error", "no_authority");
            jsPromise.reject(Common.toJSON(result));
         }

      });
   }

   /**
    * Same url fallback and resolution as addFavourite, but the resolved params go to
    * FavouriteParamsCallback.
    */
   @Override
   @JavascriptInterface
   public void updateFavourite(String url, JsPromise jsPromise) {
      Log.d("JsViewRuntimeBridge", "url: " + url);
      HashMap result = new HashMap();
      String loadUrl;
      if (url != null && !url.isEmpty()) {
         loadUrl = url;
      } else {
         loadUrl = this.mJsViewItem.getMiniApp().getParams().getMainUrl();
         if (loadUrl == null || loadUrl.isEmpty()) {
            result.put("code", "fail");
            result.put("error", "param_error");
            jsPromise.reject(Common.toJSON(result));
            return;
         }
      }

      String finalUrl = loadUrl;
      this.mMainThreadHandler.post(() -> {
         int ret = Common.getLoadUrlAndParams(finalUrl, new FavouriteParamsCallback(this, finalUrl, result, jsPromise));
         if (ret < 0) {
            result.put("code", "fail");
            result.put("error", "get_signkey_fail");
            jsPromise.reject(Common.toJSON(result));
         }

      });
   }

   /**
    * History is readable only by system TV mini apps; other callers, or a missing cursor, get
    * null. Rows are shaped like those of getFavouriteAll.
    */
   @JavascriptInterface
   public String getHistoryAll() {
      if (this.mJsViewItem.isSystemTvMiniAPP()) {
         ContentResolver resolver = this.mContext.getContentResolver();
         String AUTHORITIES = "content://" + this.mContext.getPackageName() + ".sp.SharedDataProvider/sp";
         Cursor cursor = resolver.query(Uri.parse(AUTHORITIES + "/history/queryall"), (String[])null, (String)null, (String[])null, (String)null);
         if (cursor != null) {
            Log.d("JsViewRuntimeBridge", ErrorLogger.start("history entry: ").append(cursor.getCount()).toString());
            JSONArray data = new JSONArray();
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
               String value = cursor.getString(1);
               JSONObject jsonObject = Common.parseObject(value);
               JSONObject result = new JSONObject();

               try {
                  result.put("appName", jsonObject.optString("appName", (String)null));
                  result.put("title", jsonObject.optString("title", (String)null));
                  result.put("icon", jsonObject.optString("icon", (String)null));
                  result.put("version", jsonObject.optString("version", (String)null));
                  result.put("URL", jsonObject.optString("URL", (String)null));
                  result.put("timestamp", jsonObject.optLong("timestamp"));
                  if (jsonObject.has("rectIcon")) {
                     result.put("rectIcon", jsonObject.optString("rectIcon"));
                  } else {
                     result.put("rectIcon", "");
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
               }

               data.put(result);
               cursor.moveToNext();
            }

            cursor.close();
            return data.toString();
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Reads one record through getType on the history query path; a null or empty name, a
    * non-system app or no stored record all yield null.
    */
   @JavascriptInterface
   public String getHistory(String appName) {
      if (this.mJsViewItem.isSystemTvMiniAPP() && appName != null && !appName.isEmpty()) {
         String value = this.mContext.getContentResolver().getType(Uri.parse("content://" + this.mContext.getPackageName() + ".sp.SharedDataProvider/sp/history/query/" + appName.replace("/", ".")));
         if (value != null && !value.isEmpty()) {
            JSONObject jsonObject = Common.parseObject(value);
            HashMap<String, Object> result = new HashMap();
            result.put("appName", jsonObject.optString("appName", (String)null));
            result.put("title", jsonObject.optString("title", (String)null));
            result.put("icon", jsonObject.optString("icon", (String)null));
            result.put("version", jsonObject.optString("version", (String)null));
            result.put("URL", jsonObject.optString("URL", (String)null));
            result.put("timestamp", jsonObject.optLong("timestamp"));
            if (jsonObject.has("rectIcon")) {
               result.put("rectIcon", jsonObject.optString("rectIcon"));
            } else {
               result.put("rectIcon", "");
            }

            return Common.toJSON(result);
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * System TV mini apps only. If JSViewAppNotifier handles the removal the provider is left
    * alone; either way success is reported without checking whether a record existed.
    */
   @JavascriptInterface
   public void removeHistory(String appName, JsPromise jsPromise) {
      if (this.mJsViewItem.isSystemTvMiniAPP()) {
         MiniAppInfo appInfo = new MiniAppInfo();
         appInfo.setAppName(appName);
         if (JSViewAppNotifier.notifyOnHistoryRemove(appInfo)) {
            Log.d("JsViewRuntimeBridge", "removeHistory handled on outside");
            HashMap<String, Object> result = new HashMap();
            result.put("code", "success");
            result.put("error", "");
            jsPromise.resolve(Common.toJSON(result));
            return;
         }

         String AUTHORITIES = "content://" + this.mContext.getPackageName() + ".sp.SharedDataProvider/sp";
         ContentResolver resolver = this.mContext.getContentResolver();
         Uri db_uri = Uri.parse(AUTHORITIES + "/history/del/" + appName.replace("/", "."));
         resolver.delete(db_uri, (String)null, (String[])null);
         HashMap<String, Object> result = new HashMap();
         result.put("code", "success");
         result.put("error", "");
         jsPromise.resolve(Common.toJSON(result));
      } else {
         HashMap<String, Object> result = new HashMap();
         result.put("code", "fail");
         result.put("error", "no_authority");
         jsPromise.reject(Common.toJSON(result));
      }

   }

   /**
    * Creates the lock lazily with SCREEN_BRIGHT_WAKE_LOCK and ON_AFTER_RELEASE, which keeps the
    * screen on and bright; acquire has no timeout, so screenWakeLockRelease or release must
    * follow.
    */
   @Override
   @JavascriptInterface
   public void screenWakeLockAcquire() {
      if (this.mWl == null) {
         PowerManager pm = (PowerManager)this.mContext.getSystemService("power");
         if (pm != null) {
            this.mWl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE,
                    "JSView:JsViewRuntimeBridge");
         }
      }

      if (this.mWl != null) {
         this.mWl.acquire();
      }

   }

   /**
    * Releases only a held lock, then drops it so the next acquire builds a new one.
    */
   @Override
   @JavascriptInterface
   public void screenWakeLockRelease() {
      if (this.mWl != null && this.mWl.isHeld()) {
         this.mWl.release();
         this.mWl = null;
      }

   }

   /**
    * 1 when the JsView reports touch mode, 0 when it does not or there is no view.
    */
   @JavascriptInterface
   public int isInTouchMode() {
      return this.mJsView != null && this.mJsView.isInTouchMode() ? 1 : 0;
   }

   /**
    * Host hook for connectivity changes. Listeners run only when mNetworkStatus changes, with the
    * new value as argument: a callback named onNet is evaluated as onNet(1) when the network
    * returns and onNet(0) when it is lost.
    */
   public void netStateChange(boolean isNetAvailable) {
      if (isNetAvailable) {
         Log.i("JsViewRuntimeBridge", "有网络");
         if (this.mNetworkStatus != 1) {
            this.mNetworkStatus = 1;

            for(int i = 0; i < this.mNetStateCallback.size(); ++i) {
               String m = (String)this.mNetStateCallback.get(i) + "(" + this.mNetworkStatus + ")";
               this.mJsView.evaluateJavascript(m);
            }
         }
      } else {
         Log.i("JsViewRuntimeBridge", "无网络");
         if (this.mNetworkStatus != 0) {
            this.mNetworkStatus = 0;
            // The toast appears only on the transition to no network, not on every report of it.
            Toast.makeText(this.mContext, R.string.jsv_net_disconnect, Toast.LENGTH_LONG).show();

            for(int i = 0; i < this.mNetStateCallback.size(); ++i) {
               String m = (String)this.mNetStateCallback.get(i) + "(" + this.mNetworkStatus + ")";
               this.mJsView.evaluateJavascript(m);
            }
         }
      }

   }

   /**
    * Supplies the handler behind the popup focus calls and showUpdateDialog; while it is null
    * those calls do nothing.
    */
   @Deprecated
   public void setRuntimeBridgeCustom(RuntimeBridgeCustom runtimeBridgeCustom) {
      this.mRuntimeBridgeCustom = runtimeBridgeCustom;
   }

   /**
    * Plain accessor pair for mPageLoad.
    */
   public int isPageLoad() {
      return this.mPageLoad;
   }

   public void setPageLoad(int pageLoad) {
      this.mPageLoad = pageLoad;
   }

   /**
    * Stored only; it affects warmUpView calls made after this one.
    */
   @Override
   @JavascriptInterface
   public void setPopupInitSize(String sizeMode) {
      ErrorLogger.record("setPopupInitSize:", sizeMode, "JsViewRuntimeBridge");
      this.mDefaultWarmUpSizeMode = sizeMode;
   }

   /**
    * Starts preparing a mini app and returns its sequence number at once, or -1 when there is no
    * controller, the mode is unknown, or mode 1 comes without a url. Example: the first accepted
    * call in the process returns 1 and the next returns 2, while the warm-up itself runs later on
    * the main thread.
    */
   @Override
   @JavascriptInterface
	public int warmUpView(int mode, final String url) {
		Log.d("JsViewRuntimeBridge", "warmUpView, mode:" + mode + ", app_url" + url);
		if (mJsViewItem == null || mJsViewItem.getJsViewController() == null) {
			Log.e("JsViewRuntimeBridge", "Not support warm up JsView");
			return -1;
		}
		if (mode != WARM_UP_MODE_FULL && mode != WARM_UP_MODE_ENGINE) {
			return -1;
		} else if (mode == WARM_UP_MODE_FULL && TextUtils.isEmpty(url)) {
			return -1;
		}

		// Post-increment: this call takes the current value and the next one gets one more.
		final int seq = sWarmUpSeq++;
		final MiniAppParams appParams = new MiniAppParams();
		if (mDefaultWarmUpSizeMode != null) {
			appParams.setSizeMode(mDefaultWarmUpSizeMode);
		}

		// The warmed app reuses the running app's engine url; url itself may be empty in engine
		// mode.
		appParams.setEngineUrl(mJsViewItem.getMiniApp().getParams().getEngineUrl());
		appParams.setUrl(url);
		appParams.setBaseUrl(url);
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				mJsViewItem.getJsViewController().warmUpMiniApp(seq, appParams);
			}
		});
		return seq;
	}

   /**
    * Loads the app warmed under seq with url, creating a fresh observer key for jsPromise on the
    * main thread. Without a controller it only logs.
    */
   @Override
   @JavascriptInterface
   public void warmLoadView(int seq, final String url, boolean add2Stack, JsPromise jsPromise) {
      ErrorLogger.record("warmLoadView:", url, "JsViewRuntimeBridge");
      if (this.mJsViewItem != null && this.mJsViewItem.getJsViewController() != null) {
         this.mMainThreadHandler.post(new Runnable() {
            public void run() {
               MiniAppParams newApp = new MiniAppParams();
               newApp.setUrl(url);
               // Creating the key replaces any observer left from an earlier openWindow or new tab
               // on this bridge.
               newApp.setKey(JsViewRuntimeBridge.this.initSubWindowObserver(jsPromise));
               mJsViewItem.getJsViewController().warmLoadMiniApp(seq, newApp);
            }
         });
      } else {
         Log.e("JsViewRuntimeBridge", "Not support warm load JsView");
      }
   }

   /**
    * Asks the controller on the main thread to drop the view warmed under seq.
    */
   @Override
   @JavascriptInterface
   public void closeWarmedView(int seq) {
      Log.d("JsViewRuntimeBridge", "closeWarmedView");
      if (this.mJsViewItem != null && this.mJsViewItem.getJsViewController() != null) {
         this.mMainThreadHandler.post(new Runnable() {
            public void run() {
               JsViewRuntimeBridge.this.mJsViewItem.getJsViewController().removeWarmed(seq);
            }
         });
      } else {
         Log.e("JsViewRuntimeBridge", "Not support close warmed JsView");
      }
   }

   /**
    * Forwards the text to the custom handler; ignored when none is set.
    */
   @JavascriptInterface
   public void showUpdateDialog(String versionsUpdateStr) {
      if (this.mRuntimeBridgeCustom != null) {
         this.mRuntimeBridgeCustom.showUpdateDialog(versionsUpdateStr);
      }

   }
   /**
    * Resolves with the version string once the SDK is ready, or rejects with the error message; an
    * exception while starting the download rejects with its toString.
    */
   @JavascriptInterface
   public void preDownloadSdk(String engineUrl, JsPromise jsPromise){
         //预加载SDK
        try {
            JsView.preDownloadSdk(mContext, engineUrl, new JsView.JsViewReadyCallback() {
                  @Override
                  public void onVersionReady(String version, int readyLevel, int loadResult) {
                     super.onVersionReady(version, readyLevel, loadResult);
                     jsPromise.resolve(version);
                  }

                  @Override
                  public void onVersionFailed(String version, String errMsg) {
                     super.onVersionFailed(version, errMsg);
                     jsPromise.reject(errMsg);
                  }
            });
          } catch (Exception e) {
             jsPromise.reject(e.toString());
          }
    }
   @JavascriptInterface
   public String getTvMiniAppVersion() {
      return this.mJsViewItem.getMiniAppVersion();
   }

   @JavascriptInterface
   public String getTvMiniAppName() {
      return this.mJsViewItem.getMiniAppName();
   }

   @JavascriptInterface
   public String getTvMiniAppTitle() {
      return this.mJsViewItem.getMiniAppTitle();
   }

   /**
    * Plugin base url from the running app's params.
    */
   @JavascriptInterface
   public String getPluginBaseUrl() {
      return this.mJsViewItem.getMiniApp().getParams().getPluginBaseUrl();
   }

   /**
    * Opens url as a new mini app whose result reaches jsPromise through the child's
    * onWindowResult. The url is resolved asynchronously; on the main thread the config is applied,
    * the observer key set, and engine url and core version range inherited from the running app
    * when still empty.
    */
   @Override
   @JavascriptInterface
   public void openWindow(final String url, final String jsvConfig, final JsPromise jsPromise) {
      int ret = Common.getLoadUrlAndParams(url, new Common.CommonResultCallback() {
         public void onSuccess(Object obj) {
            final MiniAppParams appParams = (MiniAppParams)obj;
            JsViewRuntimeBridge.this.mMainThreadHandler.post(() -> {
               JSONObject jsonConfig = Common.parseObject(jsvConfig);
               if (jsonConfig != null) {
                  MiniAppParams.parseJsvConfig(appParams, jsonConfig);
               }

               // Setting the key after the config makes the final key the one whose file is being
               // watched.
               appParams.setKey(JsViewRuntimeBridge.this.initSubWindowObserver(jsPromise));
               if (TextUtils.isEmpty(appParams.getEngineUrl())) {
                  appParams.setEngineUrl(JsViewRuntimeBridge.this.mJsViewItem.getMiniApp().getParams().getEngineUrl());
               }

               if (TextUtils.isEmpty(appParams.getCoreVersionRange())) {
                  String coreVersionRange = JsViewRuntimeBridge.this.mJsViewItem.getMiniApp().getParams().getCoreVersionRangeWithDefault();
                  appParams.setCoreVersionRange(coreVersionRange);
               }

               boolean ret = false;
               if (JsViewRuntimeBridge.this.mJsViewItem.getJsViewController() != null) {
                  ret = JsViewRuntimeBridge.this.mJsViewItem.getJsViewController().openMiniApp(appParams);
               }

               // When the controller is missing or refuses to open, the observer is stopped and
               // dropped.
               if (!ret && JsViewRuntimeBridge.this.mSubWindowDataObserver != null) {
                  JsViewRuntimeBridge.this.mSubWindowDataObserver.stopWatching();
                  JsViewRuntimeBridge.this.mSubWindowDataObserver.release();
                  JsViewRuntimeBridge.this.mSubWindowDataObserver = null;
               }

               Log.d("JsViewRuntimeBridge", "openWindow:" + ret);
            });
         }

         public void onFail(int result) {
            Log.e("JsViewRuntimeBridge", "Get Min App Url failed, reason:" + result);
         }
      });
      // A negative return is only logged; no window opens and the promise is not settled here.
      if (ret < 0) {
         Log.e("JsViewRuntimeBridge", "Get Min App Url failed, result:" + ret);
      }

   }

     @JavascriptInterface
   public void passthroughCatchedKeyCode(int keyCode, int inputDeviceId) {
   }

   /**
    * Confirmation step for adding a favourite from resolved info. Any record already stored under
    * the name rejects with exist, even an empty value, since only null is checked; otherwise a
    * dialog is shown on the main thread and its listeners complete or cancel the add.
    */
   public final void addFavourite(String url, final MiniAppInfo miniAppInfo, final JsPromise jsPromise) {
      Log.d("JsViewRuntimeBridge", ErrorLogger.start("appName: ").append(miniAppInfo.getAppName()).toString());
      Log.d("JsViewRuntimeBridge", "title: " + miniAppInfo.getAppTitle());
      Log.d("JsViewRuntimeBridge", "icon: " + miniAppInfo.getAppIcon());
      Log.d("JsViewRuntimeBridge", "version: " + miniAppInfo.getAppVersion());
      final HashMap result = new HashMap();
      String value = this.getFavouriteProvide(miniAppInfo.getAppName());
      if (value != null) {
         result.put("code", "fail");
         result.put("error", "exist");
         jsPromise.reject(Common.toJSON(result));
      } else {
         this.mMainThreadHandler.post(() -> {
            FavouriteDialog dialog = new FavouriteDialog(this.mContext);
            dialog.setTitle("收藏提示");
            int marketCode = JSViewSDKInfo.getInstance().getMarketCode();
            // A market code of 109 selects the other content text; both texts pass through
            // Common.toDBC first.
            if (marketCode == 109) {
               dialog.setContent(Common.toDBC("成功收藏后，下次可在“我的应用-小程序”中打开，使用更方便"));
            } else {
               dialog.setContent(Common.toDBC("成功收藏后，下次可在“我的应用-电视小程序”中打开，使用更方便"));
            }

            dialog.setReferrer(this.mJsViewItem.getMiniAppName());
            dialog.setLeftBtn("确定");
            dialog.setRightBtn("取消");
            dialog.setContentGravity(3);
            dialog.setOnCancelListener(new FavouriteDialogCancelListener(this, result, jsPromise, dialog));
            dialog.setOnBtnClickListener(new FavouriteConfirmClickListener(this, dialog, url, miniAppInfo, jsPromise, result));
            dialog.show();
         });
      }
   }

   /**
    * Same existence check without a dialog; a new record is written at once.
    */
   public final void addFavouriteSilent(String url, MiniAppInfo miniAppInfo, JsPromise jsPromise) {
      String value = this.getFavouriteProvide(miniAppInfo.getAppName());
      if (value != null) {
         HashMap<String, Object> result = new HashMap();
         result.put("code", "fail");
         result.put("error", "exist");
         jsPromise.reject(Common.toJSON(result));
      } else {
         this.addFavouriteToProvide(url, miniAppInfo, jsPromise);
      }
   }

   /**
    * Checks in order: an empty app name rejects with no_appname, a missing or empty signature list
    * rejects with get_signkey_fail, and only then is the record written.
    */
   public final void addFavouriteToProvide(String url, MiniAppInfo miniAppInfo, JsPromise jsPromise) {
      HashMap<String, Object> result = new HashMap();
      if (TextUtils.isEmpty(miniAppInfo.getAppName())) {
         result.put("code", "fail");
         result.put("error", "no_appname");
         jsPromise.reject(Common.toJSON(result));
      } else if (miniAppInfo.getAppSignature() != null && !miniAppInfo.getAppSignature().isEmpty()) {
         String currentPkg = this.mContext.getPackageName();
         String AUTHORITIES = "content://" + currentPkg + ".sp.SharedDataProvider/sp";
         ContentResolver resolver = this.mContext.getContentResolver();
         // Built like the history URI: slashes in the name become dots and the host package is the
         // last segment.
         Uri db_uri = Uri.parse(AUTHORITIES + "/favourite/insert/" + miniAppInfo.getAppName().replace("/", ".") + "/" + currentPkg);
         ContentValues values = new ContentValues();
         JSONObject value = new JSONObject();

         try {
            value.put("URL", url);
            value.put("title", miniAppInfo.getAppTitle());
            value.put("icon", miniAppInfo.getAppIcon());
            value.put("rectIcon", miniAppInfo.getAppRectIcon());
            value.put("version", miniAppInfo.getAppVersion());
            value.put("signKey", miniAppInfo.getAppSignature().get(0));
            value.put("appName", miniAppInfo.getAppName());
            value.put("timestamp", System.currentTimeMillis());
         } catch (JSONException e) {
            e.printStackTrace();
         }

         values.put("value", value.toString());
         Log.d("JsViewRuntimeBridge", "addFavouriteToProvide: " + values.toString());
         // Success is resolved without checking the update's row count.
         resolver.update(db_uri, values, (String)null, (String[])null);
         result.put("code", "success");
         result.put("error", "");
         jsPromise.resolve(Common.toJSON(result));
      } else {
         result.put("code", "fail");
         result.put("error", "get_signkey_fail");
         jsPromise.reject(Common.toJSON(result));
      }
   }

   /**
    * Deletes the record for appName and always resolves success; callers check beforehand that the
    * record exists.
    */
   public final void removeFavouriteProvide(String appName, JsPromise jsPromise) {
      String AUTHORITIES = "content://" + this.mContext.getPackageName() + ".sp.SharedDataProvider/sp";
      ContentResolver resolver = this.mContext.getContentResolver();
      Uri db_uri = Uri.parse(AUTHORITIES + "/favourite/del/" + appName.replace("/", "."));
      resolver.delete(db_uri, (String)null, (String[])null);
      HashMap<String, Object> result = new HashMap();
      result.put("code", "success");
      result.put("error", "");
      jsPromise.resolve(Common.toJSON(result));
   }

   /**
    * Returns the stored JSON for appName, read through the provider's getType on the query path
    * rather than a cursor; null for a null or empty name or when the provider has none. Slashes
    * become dots, so a/b and a.b address the same record.
    */
   public final String getFavouriteProvide(String appName) {
      if (appName != null && !appName.isEmpty()) {
         ContentResolver resolver = this.mContext.getContentResolver();
         String AUTHORITIES = "content://" + this.mContext.getPackageName() + ".sp.SharedDataProvider/sp";
         Uri db_uri = Uri.parse(AUTHORITIES + "/favourite/query/" + appName.replace("/", "."));
         String value = resolver.getType(db_uri);
         return value;
      } else {
         return null;
      }
   }

   /**
    * Looks up info for url on a new thread and returns 0 at once; cb.onSuccess is called from that
    * thread or from the loadAppConfigFromUrl callback.
    */
   public int GetTvMiniAppInfoByUrl(final String url, final Common.CommonResultCallback<MiniAppInfo> cb) {
      (new Thread(new Runnable() {
         public void run() {
            String coreVersionRange = JsViewRuntimeBridge.this.mJsViewItem.getMiniApp().getParams().getCoreVersionRangeWithDefault();
            // Core versions at or above 811086, as computed by getIntCoreVersion, load the app
            // config through the JsView; an empty range or a lower version parses the script
            // header from url instead.
            if (!TextUtils.isEmpty(coreVersionRange) && JSViewCoreManager.getIntCoreVersion(coreVersionRange) >= 811086) {
               JsViewRuntimeBridge.this.mJsViewItem.getJsView().loadAppConfigFromUrl(url, new JsView.RemoteAppConfigCallback() {
                  public void onResult(Bundle bundle) {
                     MiniAppInfo appInfo = MiniAppInfo.bundleToMiniAppInfo(bundle);
                     // The config bundle carries signatures under Signature and their digests
                     // under SignatureMd5.
                     ArrayList<String> signkey = bundle.getStringArrayList("Signature");
                     appInfo.setAppSignature(signkey);
                     ArrayList<String> signkeyMd5 = bundle.getStringArrayList("SignatureMd5");
                     appInfo.setAppSignatureMd5(signkeyMd5);
                     cb.onSuccess(appInfo);
                  }
               });
            } else {
               Bundle bundle = new Bundle();
               ArrayList<String> signKeyArray = JsFileHeaderProc.getPublicKeyListAndMiscFromUrl(url, bundle);
               Log.d("JsViewRuntimeBridge", ErrorLogger.start("sign_key_array: ").append(signKeyArray.toString()).toString());
               Log.d("JsViewRuntimeBridge", "bundle: " + bundle.toString());
               MiniAppInfo miniAppInfo = MiniAppInfo.bundleToMiniAppInfo(bundle);
               // An empty key list leaves whatever signature bundleToMiniAppInfo set.
               if (signKeyArray.size() > 0) {
                  miniAppInfo.setAppSignature(signKeyArray);
               }

               cb.onSuccess(miniAppInfo);
            }

         }
      })).start();
      return 0;
   }

   // Creates the file a sub window writes its result to and returns the file name as the window key.
   private String initSubWindowObserver(JsPromise promise) {
      // Without a promise there is nothing to settle: null is returned and an existing observer is
      // kept.
      if (promise == null) {
         return null;
      } else {
         // Only one promise is awaited at a time; the previous observer is stopped before its
         // replacement is created.
         if (this.mSubWindowDataObserver != null) {
            this.mSubWindowDataObserver.stopWatching();
            this.mSubWindowDataObserver.release();
         }

         String key = "" + System.currentTimeMillis();
         File file = new File(this.mContext.getCacheDir() + "/window_observer/" + key);
         // mkdirs creates window_observer on first use; a creation failure is printed and the
         // observer is still started on that path.
         if (!file.exists()) {
            try {
               file.getParentFile().mkdirs();
               file.createNewFile();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         // Watching starts before the key is returned, so a child given the key can write its
         // result at any point after that.
         this.mSubWindowDataObserver = new SubWindowObserver(file.getPath(), promise);
         this.mSubWindowDataObserver.startWatching();
         return key;
      }
   }
}
