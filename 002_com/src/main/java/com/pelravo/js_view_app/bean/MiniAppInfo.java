/*
 * Holds the descriptive data of a mini app (name, title, version, icons and two signature lists)
 * as plain mutable fields with getters and setters. bundleToMiniAppInfo builds an instance from a
 * Bundle. It copies each of the five string fields only when its key is present and logs every
 * value it reads. The signature lists are never filled from the Bundle and can only be set through
 * their setters, which accept just the first non-null assignment.
 */
package com.pelravo.js_view_app.bean;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

//小程序信息

public class MiniAppInfo {
    public static final String TAG = "MiniAppInfo";
    public String mAppName;                       //小程序名称
    public String mAppTitle;                      //小程序标题
    public String mAppVersion;                    //小程序版本号
    public String mAppIcon;                       //小程序图标
    public String mAppRectIcon;                   //小程序矩形图标
    public ArrayList<String> mAppSignature;
    public ArrayList<String> mAppSignatureMd5;

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public String getAppRectIcon() {
        return mAppRectIcon;
    }

    public void setAppRectIcon(String appRectIcon) {
        this.mAppRectIcon = appRectIcon;
    }

    public String getAppIcon() {
        return mAppIcon;
    }

    public void setAppIcon(String appIcon) {
        this.mAppIcon = appIcon;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(String appVersion) {
        this.mAppVersion = appVersion;
    }

    public String getAppTitle() {
        return mAppTitle;
    }

    public void setAppTitle(String appTitle) {
        this.mAppTitle = appTitle;
    }

    public ArrayList<String> getAppSignature() {
        return mAppSignature;
    }

    /**
     * Set-once rule: the first non-null list wins and later calls are ignored. Passing null leaves
     * the field null, so a later call can still set it.
     */
    public void setAppSignature(ArrayList<String> mAppSignature) {
        if (this.mAppSignature != null) {
            //如果有值了就不更新这个字段
            return;
        }
        this.mAppSignature = mAppSignature;
    }

    public ArrayList<String> getAppSignatureMd5() {
        return mAppSignatureMd5;
    }

    /**
     * Follows the same set-once rule as setAppSignature.
     */
    public void setAppSignatureMd5(ArrayList<String> appSignatureMd5) {
        if (this.mAppSignatureMd5 != null) {
            //如果有值了就不更新这个字段
            return;
        }
        this.mAppSignatureMd5 = appSignatureMd5;
    }

    /**
     * An absent key leaves its field null, and a key present with a null value also stores null.
     * The bundle must be non-null, since containsKey is called on it directly. The result always
     * has null signature lists.
     */
    public static MiniAppInfo bundleToMiniAppInfo(Bundle bundle) {
        MiniAppInfo miniAppInfo = new MiniAppInfo();
        if (bundle.containsKey("AppName")) {
            Log.d(TAG, "" + bundle.getString("AppName"));
            miniAppInfo.setAppName(bundle.getString("AppName"));
        }

        if (bundle.containsKey("AppVersion")) {
            Log.d(TAG, "" + bundle.getString("AppVersion"));
            miniAppInfo.setAppVersion(bundle.getString("AppVersion"));
        }

        if (bundle.containsKey("AppTitle")) {
            Log.d(TAG, "" + bundle.getString("AppTitle"));
            miniAppInfo.setAppTitle(bundle.getString("AppTitle"));
        }

        if (bundle.containsKey("AppIcon")) {
            Log.d(TAG, "" + bundle.getString("AppIcon"));
            miniAppInfo.setAppIcon(bundle.getString("AppIcon"));
        }

        if (bundle.containsKey("AppRectIcon")) {
            Log.d(TAG, "" + bundle.getString("AppRectIcon"));
            miniAppInfo.setAppRectIcon(bundle.getString("AppRectIcon"));
        }

        return miniAppInfo;
    }


}
