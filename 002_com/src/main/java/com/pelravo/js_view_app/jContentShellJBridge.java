/*
 * Gives page scripts in a JsView device, app, network and package-install functions, and sends
 * events back by evaluating "functionName(args)" strings in the same JsView. Scripts register
 * function names: any number of state and network listeners, and one install/uninstall callback.
 * Callers drive onStart, onPause, onResume, onStop and netStateChange, and each of these calls
 * every registered name. Install state is shared: install records the pending package and path,
 * evaluateInstallUninstall reports the result and clears them, and onResume reports a failure if
 * they are still set. enableBridge creates an instance and registers it with the page.
 */
package com.pelravo.js_view_app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import shared.base.app.log.ErrorLogger;

import cn.seldanix.process_utils.DiskIOUtils;

import com.solvetra.data_collector_common.SystemInfo;
import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.MD5Util;
import com.pelravo.js_view_app.util.Mac;
import com.pelravo.js_view_app.util.NetSpeed;
import com.pelravo.js_view_app.util.NetworkHelper;
import com.pelravo.js_view_app.util.PageStatusListener;
import com.pelravo.js_view_app.util.SystemInfoManager;
import com.pelravo.js_view_app.view.JSViewItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class jContentShellJBridge {

    public static String TAG = jContentShellJBridge.class.getSimpleName();
    public Context mContext;

    /**
     * Calls each state listener with the event name as a script string: a registered name
     * "onState" becomes onState('onStart'). Nothing happens when there is no JsView.
     */
    public void onStart() {
        Log.d(TAG, "start");
        if(mJsView != null && mStateCallback != null) {
            for( int i = 0; i < mStateCallback.size(); i++ ) {
                String midJavascript = mStateCallback.get(i) + "('" + "onStart" + "')";
                mJsView.evaluateJavascript(midJavascript);
            }
        }
    }

    public void onDestroy() {
    }

    /**
     * Same fan-out as onStart, with 'onPause'.
     */
    public void onPause() {
        Log.d(TAG, "pause");
        if(mJsView != null && mStateCallback != null) {
            for( int i = 0; i < mStateCallback.size(); i++ ) {
                String midJavascript = mStateCallback.get(i) + "('" + "onPause" + "')";
                mJsView.evaluateJavascript(midJavascript);
            }
        }
    }

    public void onResume() {
        Log.d(TAG, "resume");

        // This early return comes before the pending-install check, so without a JsView any
        // pending install fields stay set.
        if(mJsView == null)
            return;

        // Fields still set here mean no result has come through evaluateInstallUninstall since
        // install launched the installer, so an installfail is reported and the fields are
        // cleared. Common.toJSON builds the payload and JSONObject.quote turns it into a script
        // string literal, so the callback receives JSON text it must parse.
        if(mCurrentInstallPackageName != null && mCurrentInstallPath != null) {
            Log.d(TAG, "取消安装");
            Map<String , Object> change = new HashMap<>();
            change.put("error_msg", "failed");
            change.put("action", "installfail");
            change.put("file_path", mCurrentInstallPath);
            change.put("packageName", mCurrentInstallPackageName);

            if (installUninstallCallback != null) {
                String midJavascript = installUninstallCallback + "(" + JSONObject.quote(Common.toJSON(change)) + ")";
                Log.d(TAG, midJavascript);
                mJsView.evaluateJavascript(midJavascript);
            }
            mCurrentInstallPackageName = null;
            mCurrentInstallPath = null;
        }

        // State listeners hear 'onResume' only after any pending install failure has been
        // reported.
        if(mStateCallback != null) {
            for( int i = 0; i < mStateCallback.size(); i++ ) {
                String midJavascript = mStateCallback.get(i) + "('" + "onResume" + "')";
                mJsView.evaluateJavascript(midJavascript);
            }
        }
    }
    /**
     * Same fan-out as onStart, with 'onStop'.
     */
    public void onStop() {
        Log.d(TAG, "stop");
        if(mJsView != null && mStateCallback != null) {
            for( int i = 0; i < mStateCallback.size(); i++ ) {
                String midJavascript = mStateCallback.get(i) + "('" + "onStop" + "')";
                mJsView.evaluateJavascript(midJavascript);
            }
        }
    }

    /**
     * Script function names for lifecycle events, called in registration order.
     * registerStateListener keeps the list free of duplicates.
     */
    public List<String> mStateCallback = new ArrayList<>();
    /**
     * Script function names for connectivity changes, deduplicated by registerNetStateListener.
     */
    public List<String> mNetStateCallback = new ArrayList<>();

    public JsView mJsView = null;
    public JSViewItem mJsViewItem = null;

    /**
     * Set by install and cleared by evaluateInstallUninstall or onResume. The path is stored
     * without its ".apk" suffix.
     */
    public String mCurrentInstallPackageName = null;
    public String mCurrentInstallPath = null;

    /**
     * 1 means connected and 0 means not. The constructor sets it first, and afterwards only
     * netStateChange changes it.
     */
    public int mNetworkStatus;

    public PageStatusListener mPageStatusListener = null;

    public jContentShellJBridge(Context context, JSViewItem jsViewItem, PageStatusListener pageStatusListener)  {
        mContext = context;
        mJsViewItem = jsViewItem;
        mJsView = jsViewItem.getJsView();
        mCurrentInstallPackageName = null;
        mCurrentInstallPath = null;
        mPageStatusListener = pageStatusListener;

        // Seeding the status from the current connection means a first netStateChange that matches
        // it notifies no one.
        final boolean connected = NetworkHelper.isConnected(context);
        if (connected) {
            mNetworkStatus = 1;
        } else {
            mNetworkStatus = 0;
        }
    }

    @JavascriptInterface
    public void addJsCatchedKeyCode(int keyCode){

    }

    /**
     * 结束当前小程序，返回首页。
     */
    @JavascriptInterface
    public void backToHomepage() {
        // Posting to the main looper makes finish run on the UI thread, whatever thread the script
        // call arrives on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mJsViewItem.getMiniApp().finish();
            }
        });
    }

    /**
     * Returns null and logs an error when jsViewItem is null. Otherwise it registers the new
     * bridge under the name "jContentShellJBridge", which is the global name page scripts use to
     * reach it.
     */
    public static jContentShellJBridge enableBridge(Context context, JSViewItem jsViewItem, PageStatusListener pageStatusListener) {
        boolean enabled = false;
        jContentShellJBridge _jContentShellJBridge = null;
        if(jsViewItem != null) {
            enabled = true;
            _jContentShellJBridge = new jContentShellJBridge(context, jsViewItem, pageStatusListener);
            jsViewItem.getJsView().addJavascriptInterface(_jContentShellJBridge, "jContentShellJBridge");
        }

        if(!enabled) {
            Log.e(TAG, "Error: invalid jsview");
        }

        return _jContentShellJBridge;
    }

    /**
     * The single install/uninstall script callback; each call to setAppInstallingMsgListener
     * replaces the previous one.
     */
    public String installUninstallCallback = null;
    /**
     * Sends a result map to the install callback as quoted JSON, deletes the pending ".apk" file
     * and clears the pending fields. If no callback is registered it returns at once and changes
     * nothing. The map must contain an "action" entry.
     */
    public void evaluateInstallUninstall(Map<String, Object> change) {
        if(installUninstallCallback == null) {
            return;
        }
        // Only for "installfail" are the pending path and package added to the map. For other
        // actions the map's own values are sent as given.
        if(change.get("action").equals("installfail")) {
            change.put("file_path", mCurrentInstallPath);
            change.put("packageName", mCurrentInstallPackageName);
        }
        String midJavascript = installUninstallCallback + "(" + JSONObject.quote(Common.toJSON(change)) + ")";
        Log.d(TAG, midJavascript);
        if (mJsView != null) {
            mJsView.evaluateJavascript(midJavascript);
        }
        // The downloaded package file is removed once the result has been sent, whatever the
        // action was.
        if (mCurrentInstallPath != null) {
            File delFile = new File(mCurrentInstallPath + ".apk");
            if (delFile.exists() && delFile.isFile()) {
                delFile.delete();
            }
        }
        mCurrentInstallPackageName = null;
        mCurrentInstallPath = null;
    }

    @JavascriptInterface
    public void setAppInstallingMsgListener(String callback) {
        installUninstallCallback = callback;
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        // Returns "{}" when building the JSON fails.
        String desc = "{}";
        try {
            JSONObject jo = new JSONObject();
            jo.put("MODEL", Build.MODEL);
            jo.put("SDK_INT", Build.VERSION.SDK_INT);
            jo.put("VERSION", Build.VERSION.RELEASE);

            jo.put("BOARD", Build.BOARD);
            jo.put("BRAND", Build.BRAND);
            jo.put("DEVICE", Build.DEVICE);
            jo.put("DISPLAY", Build.DISPLAY);

            jo.put("MANUFACTURER", Build.MANUFACTURER);
            jo.put("PRODUCT", Build.PRODUCT);

            desc = jo.toString();
        } catch (JSONException e) {
            Log.e(TAG, "getDeviceInfo JSON error");
        }
        return desc;
    }

    @JavascriptInterface
    public String getAppInfo() {
        String desc = "{}";
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            JSONObject jo = new JSONObject();
            jo.put("PackageName", packageInfo.packageName);
            jo.put("VersionName", packageInfo.versionName);
            jo.put("VersionCode", packageInfo.versionCode);
            jo.put("Vendor", SystemInfoManager.getMetaData(mContext.getApplicationContext(), "MarketCode", /*default*/ 1));
            // The MAC, with its colons removed, is included only when this marker file exists;
            // otherwise "mac" is an empty string.
            if (new File("data/local/tmp/appstorepreupgrade.txt").exists()) {
                jo.put("mac", SystemInfo.getMacAddress(mContext).replace(":", ""));
            } else {
                jo.put("mac", "");
            }
            desc = jo.toString();
        } catch (JSONException e) {
            Log.e(TAG, "getDeviceInfo JSON error");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getDeviceInfo JSON error");
        }
        return desc;
    }

    @JavascriptInterface
    public String getInstalledApps(String flag) {
        // GET_ACTIVITIES is requested so that pi.activities is filled in, which hasActivity
        // depends on. Each installed package becomes one JSON object in the returned array.
        List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
        JSONArray jsonArray = new JSONArray();
        for (PackageInfo pi : packages) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("packageName", pi.packageName);
                jsonObject.put("versionName", pi.versionName);
                jsonObject.put("versionCode", pi.versionCode);
                // isSystemApp is true when the FLAG_SYSTEM bit is set in the application's flags.
                jsonObject.put("isSystemApp", (pi.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0);
                jsonObject.put("hasActivity", pi.activities != null && pi.activities.length > 0);
            } catch (JSONException e) {
                // After a JSON error the partly filled object is still added to the array.
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }
    @JavascriptInterface
    public String getDeviceUUID() {
        // MD5 of a fixed prefix, getMac() and the serial number, so the value stays the same as
        // long as both identifiers do.
        return  MD5Util.getStringMd5("SeldanixLauncher" + getMac() + SystemInfoManager.getSerialNumber());
    }

    @JavascriptInterface
    public String getNetSpeedValue() {
        return String.valueOf(NetSpeed.getInstance().getNetSpeedValue());
    }

    @JavascriptInterface
    public String getAppStorePlatform() {
        return SystemInfoManager.getMetaData(mContext.getApplicationContext(), "Platform", "");
    }

    @JavascriptInterface
    public int isAppStoreTestMode() {
        // Returns 1 when the test-mode marker file exists and 0 otherwise.
        return new File("data/local/tmp/qcastappstoretest.txt").exists() ? 1 : 0;
    }

    @JavascriptInterface
    public boolean isStandaloneAppStore() {
        return true;
    }

    @JavascriptInterface
    public String getMac() {
        // The wired MAC is tried first and the Wi-Fi MAC only when that is null or empty. The
        // result can still be null or empty.
        String mac = Mac.getWireMac(mContext);
        if (mac == null || mac.isEmpty()) {
            mac = Mac.getWifiMac(mContext);
        }
        return mac;
    }

    @JavascriptInterface
    public String getWifiMac() {
        return Mac.getWifiMac(mContext);
    }
    @JavascriptInterface
    public String getWireMac() {
        return Mac.getWireMac(mContext);
    }
    @JavascriptInterface
    public String getAppName() {
        return SystemInfoManager.getMetaData(mContext.getApplicationContext(), "ProductName", "应用商店");
    }

    @JavascriptInterface
    public String getAppConfigJSON() {
        // Always returns the same single-entry config, with "seed" set to "yes".
        Map<String, Object> config = new HashMap<>();
        config.put("seed", "yes");
        return Common.toJSON(config);
    }

    @JavascriptInterface
    public void registerStateListener(String callback) {
        // A name that is already registered is ignored, so each listener is called once per event.
        for (int i = 0; i < mStateCallback.size(); i++) {
            if (mStateCallback.get(i).equals(callback)) {
                return;
            }
        }
        mStateCallback.add(callback);
    }

    @JavascriptInterface
    public void unRegisterStateListener(String callback) {
        // Removes only the first matching name and does nothing when the name is absent.
        for (int i = 0; i < mStateCallback.size(); i++) {
            if (mStateCallback.get(i).equals(callback)) {
                mStateCallback.remove(i);
                return;
            }
        }
    }

    @JavascriptInterface
    public void indicateHomePageLoadDone() {
        Log.d(TAG, "indicateHomePageLoadDone");
        // Delegates so that both entry points reach mPageStatusListener.notifyPageLoaded the same
        // way.
        notifyPageLoadDone();
    }

    @JavascriptInterface
    public void notifyPageLoadDone() {
        Log.d(TAG, "notifyPageLoadDone");
        if(mPageStatusListener != null) {
            mPageStatusListener.notifyPageLoaded();
        }
    }

    @JavascriptInterface
    public void reportJSUserLog2(String log) {
        Log.i(TAG, "Log:" + log);
    }

    @JavascriptInterface
    public int isInTouchMode() {
        // Returns 0 when there is no JsView.
        return mJsView != null && (mJsView.isInTouchMode()) ? 1 : 0;
    }

    @JavascriptInterface
    public String getSystemProperty(String key){
        return  SystemInfo.getSystemProperty(key);
    }

    @JavascriptInterface
    public int getSeldaNixHomepageVersion(){
        PackageManager packageManager = mContext.getPackageManager();
        int versionCode = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                versionCode = (int)packageInfo.getLongVersionCode();
            }else {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    @JavascriptInterface
    public void uninstall(String packageName) {
        Uri ruri = Uri.fromParts("package", packageName, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, ruri);
        // A new-task flag is required to start an activity from a Context that is not an Activity.
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(uninstallIntent);
    }

    @JavascriptInterface
    public String getNetworkTypeStatusImmediate() {
        Map<String, Object> networkState = new HashMap<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            networkState.put("net_status", "1");
        } else {
            networkState.put("net_status", "0");
        }
        return Common.toJSON(networkState);
    }

    @JavascriptInterface
    public void registerNetStateListener(String callback) {
        for (int i = 0; i < mNetStateCallback.size(); i++) {
            if (mNetStateCallback.get(i).equals(callback)) {
                return;
            }
        }
        mNetStateCallback.add(callback);
    }

    @JavascriptInterface
    public void unRegisterNetStateListener(String callback) {
        for (int i = 0; i < mNetStateCallback.size(); i++) {
            if (mNetStateCallback.get(i).equals(callback)) {
                mNetStateCallback.remove(i);
                return;
            }
        }
    }

    /**
     * Notifies only on a transition. With the status at 1, a call with true does nothing; a call
     * with false sets the status to 0, shows a toast and calls each listener as name(0).
     */
    public void netStateChange(boolean isNetConnected) {
        if (isNetConnected) {
            Log.i("net", "有网络");
            if (mNetworkStatus != 1) {
                mNetworkStatus = 1;
                if (mNetStateCallback == null) {
                    return;
                }

                for (int i = 0; i < mNetStateCallback.size(); i++) {
                    String midJavascript = mNetStateCallback.get(i) + "(" + mNetworkStatus + ")";
                    mJsView.evaluateJavascript(midJavascript);
                }
            }
        } else {
            Log.i("net", "无网络");
            if (mNetworkStatus != 0) {
                mNetworkStatus = 0;
                // The disconnect toast appears only on the change from connected to disconnected,
                // not on repeated false calls.
                Toast.makeText(mContext, R.string.jsv_net_disconnect, Toast.LENGTH_LONG).show();
                if (mNetStateCallback == null) {
                    return;
                }

                for (int i = 0; i < mNetStateCallback.size(); i++) {
                    String midJavascript = mNetStateCallback.get(i) + "(" + mNetworkStatus + ")";
                    mJsView.evaluateJavascript(midJavascript);
                }
            }
        }
    }

    @JavascriptInterface
    public void install(String path, String packgeName) {
        ErrorLogger.log("开始执行安装:", path, TAG);
        // The pending fields are set before the existence check. If the file is missing they stay
        // set, and the next onResume reports an installfail.
        mCurrentInstallPackageName = packgeName;
        mCurrentInstallPath = path;

        //修改权限
        File file = new File(path + ".apk");
        if(!file.exists()) {
            return;
        }

        try {
            DiskIOUtils.chmod(file, 420);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(Build.VERSION.SDK_INT >= 24) { //判读版本是否在7.0以上
            Log.w(TAG, "版本大于 N ，开始使用 fileProvider 进行安装");
            //授予目录临时共享权限
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri apkUri = FileProvider.getUriForFile(mContext, "qcode."+mContext.getPackageName()+".fileprovider", file);

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            Log.w(TAG, "正常进行安装");
            Uri uri = Uri.fromFile(file);;
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void startNativeApp(String flags) {
        // Does nothing when no intent can be built from flags.
        Intent intent = Common.makeSELDANIXIntent(mContext, flags);
        if (intent == null)
            return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void passthroughCatchedKeyCode(int keyCode, int event) {

    }

    /**
     * 在新标签页打开URL
     @param filter：小程序过滤判断参数

     @return 无
     */
    @JavascriptInterface
    public void startUrlInNewTab(String url, String filter) {
        // A null result from parsing filter leaves the default MiniAppParams in place. The url is
        // set as both base URL and URL.
        MiniAppParams appParams = new MiniAppParams();

        JSONObject jsonObject = Common.parseObject(filter);
        if(jsonObject != null) {
            MiniAppParams.parseJsvConfig(appParams, jsonObject);
        }

        appParams.setBaseUrl(url);
        appParams.setUrl(url);
        boolean result = false;
        // The result stays false when there is no controller or the tab cannot be opened; a false
        // result is only logged.
        if(mJsViewItem.getJsViewController() != null) {
            result = (mJsViewItem.getJsViewController().openMiniAppInNewTab(appParams));
        }

        if(!result) {
            Log.d(TAG, "startUrlInNewTab:" + result);
        }
    }

    @JavascriptInterface
    public void parseVideoSeldanix(String videoUrl, boolean isContinuePlay,String videoImgUrl,String videoName) {

    }
}
