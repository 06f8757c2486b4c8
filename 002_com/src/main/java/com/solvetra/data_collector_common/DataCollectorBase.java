/*
 * Base for an analytics collector that turns typed event calls into key-value log records. A
 * subclass supplies innerInit and getBuilder; init stores the device identity once and then calls
 * innerInit. Each event method forwards its values to sendLogCommon. sendLogCommon looks up the
 * event's ordered key list in LogsConfig and adds the uuid, bi_version, reporter and event fields.
 * It then pairs each value with the key at the same position and sends the record through the
 * builder chosen by type.
 */
package com.solvetra.data_collector_common;

import android.content.Context;
import android.util.Log;

public abstract class DataCollectorBase {
    public static final String TAG = "DataCollector";

    public Context mContext;
    /**
     * Set by the first init call and cleared nowhere in this class, so later init calls are
     * ignored.
     */
    public boolean mInited = false;

    /**
     * Starts empty and is overwritten by init. addCommon puts mReporter and mUUID into every
     * record, so records sent before init carry these initial values.
     */
    public String mReporter = "";
    public String mWifiMac = "";
    public String mWireMac = "";
    public String mDeviceType = "";
    public String mUUID = "";

    public static DataCollectorBase mInstance = null;

    public abstract void innerInit();

    /**
     * Returns the builder for a type, COMMON or H5CENTER; returning null makes sendLogCommon log
     * an error and drop the event.
     */
    public abstract LogBuilderBase getBuilder(int type);


    public static String rasEncrypt(String t) {
        return RsaEncrypt.encrypt(t);
    }

    public enum AdPosition {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        LEFTTOP,
        RIGHTTOP,
        LEFTBOTTOM,
        RIGHTBOTTOM,
        CENTER
    }
    //type 1 h5center 类型
    public void sendLogCommon(String eventName,int type, String ...args) {
        // A fresh builder is requested for each event. No record is sent when the builder is null,
        // when LogsConfig has no entry for eventName, or when the argument count differs from the
        // key count.
        LogBuilderBase log = getBuilder(type);
        if (log == null) {
            Log.e(TAG, "get build failed " + eventName + " " + type);
            return;
        }
        //找到配置文件对象
        String [] params = LogsConfig.ConfigMap.get(eventName);
        // For example, video_start has seven keys, so a call with six values logs "length not
        // match." and returns before anything is put.
        if (params == null || params.length != args.length) {
            Log.e(TAG, "send " + eventName + "error. "
                    + (params == null ? "config not contain." : "") + (params != null && params.length != args.length ? "length not match."  : ""));
            return  ;
        }

        // Common fields go in before the event fields. If an event key repeats one of them, as the
        // H5 events do with reporter, the result depends on the builder's put.
        addCommon(log, eventName);
        // Pairing is purely positional: args[i] goes under params[i], so the order in which
        // arguments are passed, not the method's parameter names, decides each key.
        for (int i = 0 ; i < params.length; i++) {
            String value = args[i];
            log.put(params[i], value);
        }
        log.send();
    }

    private void addCommon(LogBuilderBase log, String eventName) {
        log.put("uuid", mUUID);
        // bi_version is this library's build version code, converted to a string.
        log.put("bi_version", BuildConfig.VERSION_CODE + "");
        log.put("reporter", mReporter);
        log.put("event", eventName);
    }

    public void init(Context context, String reporter, String wifiMac, String wireMax, String deviceType, String uuid ) {
        // Returns before touching any field when already initialised, so the first caller's
        // context and identity are the ones kept.
        if (mInited) {
            return;
        }
        Log.d(TAG, "bi version " + BuildConfig.VERSION_CODE);

        // The flag is raised before innerInit runs. A re-entrant init from inside innerInit
        // therefore returns at once, and an exception thrown by innerInit still leaves the
        // collector marked initialised.
        mInited = true;
        mContext = context;
        mUUID = uuid;
        mReporter = reporter;
        mWireMac = wireMax;
        mWifiMac = wifiMac;
        mDeviceType = deviceType;

        innerInit();
    }


    //系统启动
    public void systemStartup(String romVer, String gitVediosion, String romVendor, String wireMax, String ip) {
        // system_startup takes these five values in order as rom_ver, git_ver, rom_vendor, wire
        // and info.
        sendLogCommon("system_startup", LogBuilderBase.COMMON, romVer, gitVediosion, romVendor, wireMax, ip);
    }

    //启动桌面
    public void launcherStartup(String coatVer, String coreVer, String romVendor, String romVer, String wireMax, String wifiMax, String ip, String gitVediosion, String cpuId, String deviceId, String networkType) {
        // The eleven values land on the eleven launcher_startup keys in order, so networkType
        // becomes info.
        sendLogCommon("launcher_startup",LogBuilderBase.COMMON, coatVer, coreVer, romVendor, romVer, wireMax, wifiMax, ip, gitVediosion, cpuId, deviceId, networkType);
    }

    //桌面更新
    public void launcherUpgrade(String gitVediosion) {
        sendLogCommon("launcher_upgrade", LogBuilderBase.COMMON, gitVediosion);
    }

    //物料曝光
    public void materialShow(String materialId, String materialTitle, String pageType, String pageVendor, String recArgs, String isRec, String xaixs, String yaxis) {
        sendLogCommon("material_show",LogBuilderBase.COMMON, materialId, materialTitle, pageType, pageVendor, recArgs, isRec, xaixs, yaxis);
    }

    //jsview 启动
    public void jsviewStartup(String referralUrl, String coatVer, String coatId, String path) {
        sendLogCommon("jsview_startup",LogBuilderBase.COMMON, referralUrl, coatVer, coatId, path);
    }

    //jsview 运行
    public void jsviewRun(String jsVer, String capreloadId, String pageVedios, String renderTime, String seviceTime, String errorCode) {
        sendLogCommon("jsview_run", LogBuilderBase.COMMON, jsVer, capreloadId, pageVedios, renderTime, seviceTime, errorCode);
    }

    //app下载
    public void appDownload(String appId, String referralUrl, String packageName, String vedio) {
        // Arguments are reordered before the call: appDownload("a1", "r", "p", "v") sends
        // package_name=p, referrer=r, app_version=v and info=a1.
        sendLogCommon("app_download", LogBuilderBase.COMMON, packageName, referralUrl, vedio, appId);
    }

    //app安装
    public void appInstall(String fileSize, String appId, String packageName, String sign) {
        sendLogCommon("app_install",LogBuilderBase.COMMON, fileSize, appId, packageName, sign);
    }

    //app更新
    public void appUpgrade(String packageName, String vediosion, String sign) {
        sendLogCommon("app_upgrade",LogBuilderBase.COMMON, packageName, vediosion, sign);
    }

    //app 启动
    public void appStartup(String appId, String packageName, String referralUrl, String vediosion) {
        // Reordered like appDownload: packageName, vediosion, referralUrl and appId fill
        // package_name, app_version, referrer and info.
        sendLogCommon("app_startup",LogBuilderBase.COMMON, packageName, vediosion, referralUrl, appId);
    }

    //app 退出
    public void appQuit(String packageName, String sign) {
        sendLogCommon("app_quit", LogBuilderBase.COMMON, packageName, sign);
    }

    //app 卸载
    public void appDelete(String appId, String packageName, String referralUrl, String vedio) {
        // Same reordering as appStartup, with vedio filling app_version.
        sendLogCommon("app_delete", LogBuilderBase.COMMON, packageName, vedio, referralUrl, appId);
    }

    //页面切换
    public void activitySwitch(String referralUrl, String vedio, String pageType) {
        sendLogCommon("activity_switch", LogBuilderBase.COMMON, referralUrl, vedio, pageType);
    }

    //app可见
    public void appView(String appId, String packageName, String referralUrl) {
        sendLogCommon("app_view", LogBuilderBase.COMMON, appId, packageName, referralUrl);
    }

    //app点击
    public void appClick(String appId, String packageName, String pageType, String pageId, String xaixs, String yaxis, String url) {
        sendLogCommon("app_click",LogBuilderBase.COMMON, appId, packageName, pageType, pageId, xaixs, yaxis, url);
    }

    //页面点击
    public void pageClick(String xaixs, String yaxis, String pageType, String accountId, String packageName, String materialId, String videoId
        , String videoName, String materialName, String afsId, String clickType, String linkIp, String ad, String recSourceId, String eleNo) {
        // These fifteen values match the fifteen page_click keys. Adding or dropping a parameter
        // here needs the same change in LogsConfig, or every event is dropped.
        sendLogCommon("page_click", LogBuilderBase.COMMON, xaixs, yaxis, pageType, accountId, packageName, materialId, videoId, videoName, materialName, afsId,
                clickType, linkIp, ad, recSourceId, eleNo);
    }

    //页面启动
    public void pageView(String pageName, String pageId, String sign, String referralUrl, String packageName, String info) {
        sendLogCommon("page_view", LogBuilderBase.COMMON, pageName, pageId, sign, referralUrl, packageName, info);
    }

    //页面退出
    public void pageQuit(String pageId, String pageName, String sign,String mac ,String appId) {
        sendLogCommon("page_quit",LogBuilderBase.COMMON, pageId, pageName, sign, mac, appId);
    }

    //页面升级
    public void pageUpgrade(String pageId, String version, String sign) {
        sendLogCommon("page_upgrade",LogBuilderBase.COMMON, pageId, version, sign);
    }

    //开始播放
    public void videoStart(String videoId, String ImgUrl, String title, String sourceType, String pageType, String packageName, String sign) {
        sendLogCommon("video_start", LogBuilderBase.COMMON, videoId, ImgUrl, title, sourceType, pageType, packageName, sign);
    }

    //播放完成
    public void videoFinish(String videoId, String ImgUrl, String title, String pageType, String content, String packageName, long curTime) {
        // curTime is turned into text by concatenation, so 1500L is sent as "1500" under cur_time.
        sendLogCommon("video_finish", LogBuilderBase.COMMON, videoId, ImgUrl, title, pageType, content, packageName, "" + curTime);
    }

    //视频下载
    public void videoDownload(String videoId, String ImgUrl, String title, String pageType, String packageName, String videoType) {
        sendLogCommon("video_download",LogBuilderBase.COMMON, videoId, ImgUrl, title, pageType, packageName, videoType);
    }

    //H5开机启动
    public void h5centerStartup(String name, String versionName, String cpu, String imeil, String wifl, String wmac, String wifiname) {
        // Uses the H5CENTER builder; h5center_startup has 7 keys for these 7 values.
        sendLogCommon("h5center_startup", LogBuilderBase.H5CENTER, name, versionName, cpu, imeil, wifl, wmac, wifiname);
    }

    //H5扫描
    public void h5centerScan(String url, String title, String content) {
        sendLogCommon("h5center_scan", LogBuilderBase.H5CENTER, url, title, content);
    }

    //H5应用启动
    public void h5appStartup(String name, String versionName, String url, String cpu, String imeil, String wifl) {
        // Six values fill the six h5app_startup keys in order; the H5CENTER builder is used, as
        // for the other H5 events.
        sendLogCommon("h5app_startup", LogBuilderBase.H5CENTER, name, versionName, url, cpu, imeil, wifl);
    }

    //H5插件启动
    public void h5pluginStartup(String name, String versionName, String url, String mb, String memt) {
        sendLogCommon("h5plugin_startup",LogBuilderBase.H5CENTER, name, versionName, url, mb, memt);
    }

    //H5插件错误
    public void h5pluginError(String name, String url, String versionName) {
        sendLogCommon("h5plugin_error",LogBuilderBase.H5CENTER, name, url, versionName);
    }

    //广告启动
    public void adStartUp(String gitVediosion, String adVendor, String channel, String platfrom, String date, String target, String seatid, String ip, String manufacturer, String info) {
        // All ten values are required because ad_startup lists ten keys; a null value is still
        // passed through to put.
        sendLogCommon("ad_startup", LogBuilderBase.COMMON, gitVediosion, adVendor, channel, platfrom, date, target, seatid, ip, manufacturer, info);
    }

    //广告展示
    public void adShow(String packageName, String adType, String adVedios, String advendor, String adId,  String appId, String app, String refurl, String info) {
        sendLogCommon("ad_show",LogBuilderBase.COMMON, packageName, adType, adVedios, advendor,  adId,  appId, app, refurl, info);
    }

    //广告安装
    public void adInstall(String fileSize, String ext, String position, String adVendor, String url, String seatid, String adId, String appId) {
        sendLogCommon("ad_install", LogBuilderBase.COMMON, fileSize, ext, position, adVendor, url, seatid, adId, appId);
    }

    //广告退出
    public void adQuit(String url, String countdown, String position, String delay, String finish, String where, String type, String recsource, String an, String cp) {
        // Ten values for the ten ad_quit keys; the key order in LogsConfig, not this parameter
        // list, decides how each value is labelled.
        sendLogCommon("ad_quit", LogBuilderBase.COMMON, url, countdown, position, delay, finish, where, type, recsource, an, cp);
    }

    //广告点击
    public void adClick(String url, String appId, String packageName, String code, String type, String ext, String tar, String aid) {
        sendLogCommon("ad_click", LogBuilderBase.COMMON, url, appId, packageName, code, type, ext, tar, aid);
    }
}
