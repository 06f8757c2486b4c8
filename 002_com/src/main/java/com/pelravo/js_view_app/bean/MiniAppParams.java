/*
 * Collects the launch settings of a mini app and converts them between several input forms and one
 * output form. Bundles, jsv_config JSON objects and URI query strings are each turned into a list
 * of key/value entries and passed to parsePairs. parsePairs matches keys case-insensitively,
 * accepts several aliases per setting, writes the matching fields and returns the entries it did
 * not recognise. Some keys update the shared JSViewApp configuration instead of, or as well as, a
 * field here. toBundle goes the other way and writes only settings that differ from their
 * defaults, while replace overlays the non-empty values of another instance onto this one.
 */
package com.pelravo.js_view_app.bean;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.util.CustomEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MiniAppParams {
    public static final String TAG = "MiniAppParams";

    /**
     * An int field starts at 0, so an instance that never parsed a launch mode uses this add mode.
     */
    public static final int LAUNCHER_MODE_ADD   = 0; // 追加打开小程序
    public static final int LAUNCHER_MODE_RESUME= 1; // 唤醒已打开的小程序

    public static final String SIZE_MODE_FULL  = "full"; // 全屏显示小程序
    public static final String SIZE_MODE_MINI  = "mini"; // 小屏显示小程序

    public String mUrl;                          // 小程序入口主包地址
    public boolean mAddToHistory=true;           // 是否需要加入到小程序历史记录, 默认为true
    /**
     * Zero means unset: toBundle omits it and replace does not copy it.
     */
    public int mCanvasViewMode;                  // 小程序canvasView的模式
	public String mCoreVersionRange;             // 小程序使用的jsview-core版本范围
    public String mEngineUrl;                    // 引擎地址
    public String mStartupImage;                 // 小程序启动静态图片
    public String mStartupVideo;                 // 小程序启动视频
    /**
     * Written to the bundle only when positive, but replace copies any non-zero value.
     */
    public int mStartupDuration;                 // 小程序启动时间
	public boolean mEnableAntiAliasing;          // 是否启用全局抗锯齿
    public String mBaseUrl;                      // 小程序入口主包地址, 默认与mUrl相同
    /**
     * Filled and cached by getMainUrl, and not recalculated while it is non-empty.
     */
    public String mMainUrl;                      // 根据mBaseUrl得出的主包地址
    /**
     * Not read by parsePairs and not written by toBundle; only setSizeMode changes it.
     */
    public String mSizeMode = SIZE_MODE_FULL;    // 指定当前小程序窗口大小的模式
    public String mUIFixedSize;                  // 指定UI固定尺寸
    public String mAppName;
    public boolean  mShowFPS;                    // 是否展示jsview-core的fps信息
    public String mKey;                          // miniapp key
    public String mPluginBaseUrl;                // miniapp 插件的base地址
    public int mLaunchMode;                      // 打开小程序的方式: LAUNCHER_MODE_ADD 或 LAUNCHER_MODE_RESUME

    @Deprecated
    public String mMessage;                      // 小程序启动参数

    /**
     * The three dist fields are filled by parsePairs but are neither written by toBundle nor
     * copied by replace.
     */
    public String mDistUrl;                      // 下载产物地址
    public String mDistVersion;                  // 下载版本
    public String mDistBase;                     // 下载产物在本地解压的文件夹

    //返回一个Bundle
    public Bundle toBundle() {
        // Keys are written only for non-default values, so a receiver can treat a missing key as
        // the default. For example, ADDHISTORY appears, as 0, only when mAddToHistory is false,
        // and STARTDURATION appears only when positive. URL falls back to the raw mBaseUrl field,
        // which may itself be null.
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(mUrl)) {
            bundle.putString("URL", mUrl);
        } else {
            bundle.putString("URL", mBaseUrl);
        }

        if (!TextUtils.isEmpty(mCoreVersionRange)) {
            bundle.putString("COREVERSIONRANGE", mCoreVersionRange);
        }

        if (!TextUtils.isEmpty(mEngineUrl)) {
            bundle.putString("ENGINE", mEngineUrl);
        }

        if (!TextUtils.isEmpty(mStartupImage)) {
            bundle.putString("STARTIMG", mStartupImage);
        }

        if (!TextUtils.isEmpty(mStartupVideo)) {
            bundle.putString("STARTVIDEO", mStartupVideo);
        }

        if (mStartupDuration > 0) {
            bundle.putInt("STARTDURATION", mStartupDuration);
        }

        if (!mAddToHistory) {
            bundle.putInt("ADDHISTORY", 0);
        }
		
		if (mEnableAntiAliasing ) {
			bundle.putBoolean("ENABLEANTIALIASING", mEnableAntiAliasing);
		}
        // The disk cache size comes from the shared JSViewApp config, not from this object.
        // parsePairs stores a positive diskcachemaxsize there, so the value may come from an
        // earlier parse done on any instance.
        if (JSViewApp.getInstance().hasConfig("jsViewDiskCacheMaxSize")) {
            int diskCacheMaxSize = JSViewApp.getInstance().getIntConfig("jsViewDiskCacheMaxSize");
            if (diskCacheMaxSize > 0) {
                bundle.putInt("DISKCACHEMAXSIZE", diskCacheMaxSize);
            }
        }

        if (mCanvasViewMode != 0) {
            bundle.putInt("CANVASVIEWMODE", mCanvasViewMode);
        }

        if (!TextUtils.isEmpty(mKey)) {
            bundle.putString("miniappkey", mKey);
        }

        if (!TextUtils.isEmpty(mPluginBaseUrl)) {
            bundle.putString("PLUGINBASEURL", mPluginBaseUrl);
        }
        
        if (!TextUtils.isEmpty(mMessage)) {
            bundle.putString("MESSAGE", mMessage);
        }

        if (!TextUtils.isEmpty(mUIFixedSize)) {
            bundle.putString("UIFIXEDSIZE", mUIFixedSize);
        }

        if (mShowFPS) {
            bundle.putBoolean("SHOWJSVIEWFPS", mShowFPS);
        }

        return bundle;
    }

    public boolean isEnableAntiAliasing() {
        return mEnableAntiAliasing;
    }

    public void setEnableAntiAliasing(boolean enableAntiAliasing) {
        mEnableAntiAliasing = enableAntiAliasing;
    }

    /**
     * A null bundle is a no-op. MESSAGE is read separately after parsePairs because the switch has
     * no case for it, so it also ends up among the unknown entries, which this method discards.
     */
    public static void parseBundle(MiniAppParams param, Bundle bundle) {
        if (null == bundle) {
            return;
        }

        Set<String> keySet = bundle.keySet();
        ArrayList<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (String key : keySet) {
            CustomEntry entry = new CustomEntry(key);
            entry.setValue(bundle.get(key));
            entries.add(entry);
        }

        parsePairs(param, entries);

        if (bundle.containsKey("MESSAGE")) {
            param.setMessage(bundle.getString("MESSAGE"));
        }
    }

    public static void parseJsvConfig(MiniAppParams param, JSONObject jsvConfigParams) {
        // The JSON object must be non-null. Unrecognised keys are dropped, since the parsePairs
        // result is not returned.
        Iterator<String> keys = jsvConfigParams.keys();
        ArrayList<Map.Entry<String, Object>> entries = new ArrayList<>();
        while (keys.hasNext()) {
            String key = keys.next();
            CustomEntry entry = new CustomEntry(key);
            // opt hands back the parsed JSON value, so numbers arrive as numeric objects rather
            // than strings. This is why the int cases in parsePairs accept both forms.
            entry.setValue(jsvConfigParams.opt(key));
            entries.add(entry);
        }

        parsePairs(param, entries);
    }

    public static Collection<Map.Entry<String, Object>> parseUri(MiniAppParams param, Uri uri) {
        // The full URI string, query included, becomes the base URL only if none is set yet. A
        // later url query parameter then sets mUrl but leaves this base in place. Every query
        // parameter is passed on as a String, and the unrecognised ones are returned to the
        // caller.
        if (TextUtils.isEmpty(param.getBaseUrl())) {
            param.setBaseUrl(uri.toString());
        }
        Set<String> paramNames = uri.getQueryParameterNames();
        ArrayList<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (String paramName : paramNames) {
            CustomEntry entry = new CustomEntry(paramName);
            // getQueryParameter yields the decoded first value when a name is repeated.
            entry.setValue(uri.getQueryParameter(paramName));
            entries.add(entry);
        }

        return parsePairs(param, entries);
    }

    public static Collection<Map.Entry<String, Object>> parsePairs(MiniAppParams param, Collection<Map.Entry<String, Object>> entries) {
        // Each entry is handled in its own try block, so a value of the wrong type or an
        // unparsable number is logged and skipped without stopping the rest. For example,
        // startDuration="abc" leaves mStartupDuration unchanged. Duplicate keys are applied in
        // iteration order, so the last one wins. The result holds the entries whose key matched no
        // case, with their original spelling.
        Log.d(TAG, "parsePairs");
        ArrayList<Map.Entry<String, Object>> unknownParams = new ArrayList<>();
        for (Map.Entry<String, Object> entry : entries) {
            // Lower-casing makes matching case-insensitive, so CoreVersionRange and
            // COREVERSIONRANGE reach the same case.
            String lowerCaseKey = entry.getKey().toLowerCase();
            Log.d(TAG, "lowerCaseKey:" + lowerCaseKey);
            try {
                switch (lowerCaseKey) {
                    case "url":
                        String url = getStringValue(entry);
                        param.setUrl(url);
                        if (TextUtils.isEmpty(param.getBaseUrl())) {
                            param.setBaseUrl(url);
                        }
                        break;
                    case "coreversionrange":
                        String coreVersionRange = getStringValue(entry);
                        // 允许使用 大写的X 或者 小写的x 来通配任意版本
                        if (!TextUtils.isEmpty(coreVersionRange) && !coreVersionRange.contains("_")) {
                            coreVersionRange = coreVersionRange.replace("x", "+").replace("X", "+");
                        }
                        param.setCoreVersionRange(coreVersionRange);
                        break;
                    case "engine":
                    case "engineurl":
                        param.setEngineUrl(getStringValue(entry));
                        break;
                    case "startimg":
                    case "startupimage":
                        param.setStartupImage(getStringValue(entry));
                        break;
                    case "startvideo":
                    case "startupvideo":
                        param.setStartupVideo(getStringValue(entry));
                        break;
                    case "startduration":
                    case "startupduration":
                        // Both forms are accepted: a String is parsed, so "3000" gives 3000, and
                        // anything else is cast to Integer. A null value or another numeric type
                        // throws, and the catch below absorbs it.
                        if (entry.getValue() instanceof String) {
                            param.setStartupDuration(Integer.parseInt((String) entry.getValue()));
                        } else {
                            param.setStartupDuration((Integer) entry.getValue());
                        }
                        break;
                    case "enableantialiasing":
                        param.setEnableAntiAliasing(getBooleanValue(entry));
                        break;
                    case "addhistory":
                        param.setAddToHistory(getBooleanValue(entry));
                        break;
                    case "diskcachemaxsize":
                        int diskCacheMaxSize;
                        if (entry.getValue() instanceof String) {
                            diskCacheMaxSize = Integer.parseInt((String) entry.getValue());
                        } else {
                            diskCacheMaxSize = (Integer) entry.getValue();
                        }
                        // Zero or negative sizes are ignored, leaving any earlier configured size
                        // in place. The value is kept only in the shared config, not in a field.
                        if (diskCacheMaxSize > 0) {
                            JSViewApp.getInstance().setConfig("jsViewDiskCacheMaxSize", diskCacheMaxSize);
                        }
                        break;
                    case "canvasviewmode":
                        if (entry.getValue() instanceof String) {
                            int maxmode = Integer.parseInt((String) entry.getValue());
                            param.setCanvasViewMode(maxmode);
                            // Unlike the other int settings, canvas mode goes both into this
                            // object and into the shared JSViewApp config under canvasViewMode.
                            JSViewApp.getInstance().setConfig("canvasViewMode", maxmode);
                        } else {
                            int maxmode = (Integer) entry.getValue();
                            param.setCanvasViewMode(maxmode);
                            JSViewApp.getInstance().setConfig("canvasViewMode", maxmode);
                        }
                        break;
                        
                        case "miniapplaunchmode":
                        if (entry.getValue() instanceof String) {
                            // The value is stored as given, with no range check. The declared
                            // modes are LAUNCHER_MODE_ADD (0) and LAUNCHER_MODE_RESUME (1).
                            param.setLaunchMode(Integer.parseInt((String) entry.getValue()));
                        } else {
                            param.setLaunchMode((Integer) entry.getValue());
                        }
                        break;

                        case "pluginbaseurl":
                        param.setPluginBaseUrl(getStringValue(entry));
                        break;

                    case "miniappkey":
                        param.setKey(getStringValue(entry));
                        break;

                    case "updateurl":
                    case "coreupdateurl":
                        // The update URL is stored only in the shared config; no field of this
                        // class keeps it.
                        JSViewApp.getInstance().setConfig("coreUpdateUrl", getStringValue(entry));
                        break;
                        
                    case "miniappname":
                    // Both spellings set the same field, and app_name is marked as the jsv_config
                    // key. The dist keys below likewise accept both a camel-case form and an
                    // underscored form.
                    case "app_name":    // jsv_config
                        param.setAppName(getStringValue(entry));
                        break;

                    case "uifixedsize":
                        param.setUIFixedSize(getStringValue(entry));
                        break;

                    case "showjsviewfps":
                        param.setShowFPS(getBooleanValue(entry));
                        break;

                    case "disturl":
                    case "dist_url":
                        param.setDistUrl(getStringValue(entry));
                        break;

                    case "distversion":
                    case "dist_version":
                        param.setDistVersion(getStringValue(entry));
                        break;

                    case "distbase":
                    case "dist_base":
                        param.setDistBase(getStringValue(entry));
                        break;

                    default:
                        // Unrecognised keys, including MESSAGE, are collected for the caller
                        // rather than dropped.
                        unknownParams.add(entry);
                        break;
                }
            } catch (Exception e) {
                Log.w(TAG, "parse key fail:" + entry.getKey() + " " + e.toString());
            }

        }
        return unknownParams;
    }

    public static boolean getBooleanValue(Map.Entry<String, Object> entry) {
        // String values go through Boolean.parseBoolean, so only "true" in any letter case gives
        // true, and "1" or "yes" give false. An Integer is true when non-zero. Any other value is
        // cast to Boolean, so null or a different type throws, which parsePairs catches.
        if (entry.getValue() instanceof String) {
            return Boolean.parseBoolean((String) entry.getValue());
        } else if (entry.getValue() instanceof Integer) {
            return (Integer) entry.getValue() != 0;
        } else {
            return (boolean) entry.getValue();
        }
    }

    public static String getStringValue(Map.Entry<String, Object> entry) {
        // Null stays null, and strings are trimmed, so "  1.2.x " becomes "1.2.x". A non-String
        // value throws ClassCastException, which parsePairs turns into a skipped entry.
        return entry.getValue() == null ? null : ((String) entry.getValue()).trim();
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setCoreVersionRange(String coreVersionRange) {
        this.mCoreVersionRange = coreVersionRange;
    }

    public void setEngineUrl(String engineUrl) {
        this.mEngineUrl = engineUrl;
    }

    public void setStartupImage(String startupImage) {
        this.mStartupImage = startupImage;
    }

    public int getStartupDuration() {
        return mStartupDuration;
    }

    public void setStartupDuration(int startupDuration) {
        this.mStartupDuration = startupDuration;
    }

    public boolean isAddToHistory() {
        return mAddToHistory;
    }

    public void setAddToHistory(boolean addToHistory) {
        this.mAddToHistory = addToHistory;
    }

    public String getBaseUrl() {
        // Falls back to mUrl while no base URL is stored, so the result is empty or null only when
        // both are.
        if (TextUtils.isEmpty(mBaseUrl)) {
            return getUrl();
        }
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.mBaseUrl = baseUrl;
    }

    public String getMainUrl() {
        if (TextUtils.isEmpty(mMainUrl) && !TextUtils.isEmpty(getBaseUrl())) {
            Uri uri = Uri.parse(getBaseUrl());
            String scheme = uri.getScheme();
            if ("jsvconfig".equals(scheme)) {
                mMainUrl = "jsvconfig://" + uri.getAuthority() + uri.getPath();
            } else if ("jsvappid".equals(scheme)) {
                mMainUrl = "jsvappid://" + uri.getAuthority();
            } else {
                mMainUrl = getBaseUrl();
            }
        }
        return mMainUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getCoreVersionRange() {
        return mCoreVersionRange;
    }

    public String getCoreVersionRangeWithDefault() {
        // Returns the stored range when it is non-empty, otherwise the fixed default string below.
        String coreVersionRange = mCoreVersionRange;
        if (TextUtils.isEmpty(coreVersionRange)) {
            return "1021239";
        }
        return coreVersionRange;
    }

    public String getEngineUrl() {
        return mEngineUrl;
    }

    public String getStartupImage() {
        return mStartupImage;
    }

    public String getSizeMode() {
        return mSizeMode;
    }

    public void setSizeMode(String sizeMode) {
        this.mSizeMode = sizeMode;
    }

    public String getStartupVideo() {
        return mStartupVideo;
    }

    public void setStartupVideo(String startupVideo) {
        this.mStartupVideo = startupVideo;
    }

    public int getCanvasViewMode() {
        return mCanvasViewMode;
    }
	
    public void setCanvasViewMode(int mode) {
        this.mCanvasViewMode = mode;
    }
    
    
    public int getLaunchMode() {
        return mLaunchMode;
    }
	
    public void setLaunchMode(int mode) {
        this.mLaunchMode = mode;
    }
     
    public String getKey() {
        return mKey;
    }

    public void setKey(String mKey) {
        this.mKey = mKey;
    }
    
    
    public String getPluginBaseUrl() {
        return mPluginBaseUrl;
    }

    public void setPluginBaseUrl(String pluginBaseUrl) {
        this.mPluginBaseUrl = pluginBaseUrl;
    }

    @Override
    public String toString() {
        return "MiniAppParams{\n" +
                "mCoreVersionRange='" + mCoreVersionRange + '\'' +
                ", \nmEngineUrl='" + mEngineUrl + '\'' +
                ", \nmStartupImage='" + mStartupImage + '\'' +
                ", \nmStartupVideo='" + mStartupVideo + '\'' +
                ", \nmUrl='" + mUrl + '\'' +
                ", \nmBaseUrl='" + mBaseUrl + '\'' +
                ", \nmStartupDuration=" + mStartupDuration +
                ", \nmAddToHistory=" + mAddToHistory +
                ", \nmEnableAntiAliasing=" + mEnableAntiAliasing +
                ", \nmCanvasViewMode=" + mCanvasViewMode +
                ", \nmMainUrl='" + mMainUrl + '\'' +
                ", \nmLaunchMode=" + mLaunchMode +
                ", \nmUIFixedSize='" + mUIFixedSize + '\'' +
                ", \nmShowFPS='" + mShowFPS + '\'' +
                '\n' +
                '}';
    }

    // 获取消息, 已弃用
    @Deprecated
    public String getMessage() {
        return mMessage;
    }
    // 设置消息, 已弃用
    @Deprecated
    public void setMessage(String msg) {
        this.mMessage = msg;
    }

    public String getUIFixedSize() {
        return mUIFixedSize;
    }

    public void setUIFixedSize(String uiFixedSize) {
        this.mUIFixedSize = uiFixedSize;
    }

    public boolean isShowFPS() {
        return mShowFPS;
    }

    public void setShowFPS(boolean showFPS) {
        this.mShowFPS = showFPS;
    }

    public void setDistUrl(String url) {
        this.mDistUrl = url;
    }

    public void setDistVersion(String version) {
        this.mDistVersion = version;
    }

    public void setDistBase(String base) {
        this.mDistBase = base;
    }

    public String getDistUrl() {
        return mDistUrl;
    }

    public String getDistVersion() {
        return mDistVersion;
    }

    public String getDistBase() {
        return mDistBase;
    }

    public void replace(MiniAppParams params) {
        // Overlays another instance onto this one. Each listed setting is copied only when the
        // source holds a non-empty string or a non-zero number, so empty source values never erase
        // existing ones. The URLs, app name, launch mode, size mode, boolean flags and dist fields
        // are left untouched. A null source is a no-op.
        if (params == null) return;

        if (!TextUtils.isEmpty(params.getCoreVersionRange())) {
            setCoreVersionRange(params.getCoreVersionRange()); 
        }

        if (!TextUtils.isEmpty(params.getStartupImage())) {
            setStartupImage(params.getStartupImage());
        }

        if (!TextUtils.isEmpty(params.getStartupVideo())) {
            setStartupVideo(params.getStartupVideo());
        }

        // 仅在当前未设置engine url时使用传入的值
        if (!TextUtils.isEmpty(params.getEngineUrl()) && TextUtils.isEmpty(getEngineUrl())) {
            setEngineUrl(params.getEngineUrl());
        }

        if (!TextUtils.isEmpty(params.getKey())) {
            setKey(params.getKey()); 
        }

        if (!TextUtils.isEmpty(params.getPluginBaseUrl())) {
            setPluginBaseUrl(params.getPluginBaseUrl());
        }

        // Zero is the default for canvas mode and startup duration, so it counts as unset. A
        // negative duration is still copied.
        if (params.getCanvasViewMode() != 0) {
            setCanvasViewMode(params.getCanvasViewMode());
        }

        if (params.getStartupDuration() != 0) {
            setStartupDuration(params.getStartupDuration());
        }

        if (!TextUtils.isEmpty(params.getUIFixedSize())) {
            setUIFixedSize(params.getUIFixedSize());
        }
    }

}
