/*
 * Builds analytics events as query strings on one tracking URL and sends them through OkHttpUtil.
 * Each event method returns early when the disableBILOG config flag is set. It then adds shared
 * parameters (API version, device uuid, event name, reporter, version code) and its own fields. A
 * JSON object holding the market code and any extras goes into the info parameter. StartUpLog
 * builds its URL in a runnable handed to DirtyWorker; the other events build on the calling
 * thread.
 */
package com.pelravo.js_view_app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.util.http.OkHttpUtil;
import com.pelravo.js_view_app.util.http.ReqCallBack;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BiLog {
    public static String TAG = "BiLog";

    /**
     * Reports a mini app closing and how long it was open; only qs (as url), miniTitle and appName
     * go into info, and appID is not part of the request.
     */
    public static void miniAppQuitLog(Context ctx, String appID, long duration, String qs, String miniTitle, String appName) {
        if (JSViewApp.getInstance().getBooleanConfig("disableBILOG")) {
            return;
        }

        // Caps the query string at 256 characters, so a 300-character qs keeps only its first 256;
        // a null qs skips the check.
        if (null != qs) {
            int max = 256;
            if (qs.length() > max) {
                qs = qs.substring(0, max);
            }
        }

        // appendQueryParameter percent-encodes each value, so raw JSON and titles can be passed as
        // they are.
        Uri.Builder uri = Uri.parse("https://track.example/logstores/ott_event/track").buildUpon();
        uri.appendQueryParameter("APIVersion", "0.6.0");

        uri.appendQueryParameter("uuid", SystemInfoManager.getSeldaNixUUID(ctx));
        uri.appendQueryParameter("event", "h5app_quit");
        uri.appendQueryParameter("reporter", "h5center");
        // bi_version carries the package versionCode, or 0 when the package lookup fails.
        int h5center_version_code = GetH5CenterVersionCode(ctx);
        uri.appendQueryParameter("bi_version", h5center_version_code + "");
        uri.appendQueryParameter("duration", duration + "");
        // mch_id is concatenated with an empty string so the market code is sent as text whatever
        // its type.
        HashMap ext = new HashMap();
        ext.put("url", qs);
        ext.put("app_title", miniTitle);
        ext.put("mch_id", "" + JSViewSDKInfo.getInstance().getMarketCode());
        ext.put("app_name", appName);
        JSONObject jsonParam = new JSONObject(ext);

        uri.appendQueryParameter("info", jsonParam.toString());
        // What happens to the request afterwards is left to send, whose callback only logs.
        send(uri.build().toString());
    }

    /**
     * Same shape as miniAppQuitLog with event h5app_startup and no duration; appID reaches only
     * the debug log, appTitle is not used, and the reported title comes from miniTitle.
     */
    public static void MiniAppStartUpLog(Context ctx, String appID, String appTitle, String qs, String miniTitle, String appName) {
        if (JSViewApp.getInstance().getBooleanConfig("disableBILOG")) {
            return;
        }

        Log.d(TAG, "version:" + appID + ", title:" + miniTitle);

        if (null != qs) {
            int max = 256;
            if (qs.length() > max) {
                qs = qs.substring(0, max);
            }
        }

        Uri.Builder uri = Uri.parse("https://track.example/logstores/ott_event/track").buildUpon();
        uri.appendQueryParameter("APIVersion", "0.6.0");

        uri.appendQueryParameter("uuid", SystemInfoManager.getSeldaNixUUID(ctx));
        uri.appendQueryParameter("event", "h5app_startup");
        uri.appendQueryParameter("reporter", "h5center");
        int h5center_version_code = GetH5CenterVersionCode(ctx);
        uri.appendQueryParameter("bi_version", h5center_version_code + "");
        HashMap ext = new HashMap();
        ext.put("url", qs);
        ext.put("app_title", miniTitle);
        ext.put("mch_id", "" + JSViewSDKInfo.getInstance().getMarketCode());
        ext.put("app_name", appName);
        JSONObject jsonParam = new JSONObject(ext);

        uri.appendQueryParameter("info", jsonParam.toString());
        send(uri.build().toString());
    }

    /**
     * Reports the host app starting, along with device identifiers; the config check runs on the
     * caller, and the URL is built inside the runnable.
     */
    public static void StartUpLog(Context ctx) {
        if (JSViewApp.getInstance().getBooleanConfig("disableBILOG")) {
            return;
        }

        // The runnable captures ctx, so the context stays referenced until DirtyWorker runs it.
        DirtyWorker.INSTANCE.work(new Runnable() {
            @Override
            public void run() {
                Uri.Builder uri = Uri.parse("https://track.example/logstores/ott_event/track").buildUpon();
                uri.appendQueryParameter("APIVersion", "0.6.0");

                uri.appendQueryParameter("uuid", SystemInfoManager.getSeldaNixUUID(ctx));
                uri.appendQueryParameter("event", "h5center_startup");
                uri.appendQueryParameter("reporter", "h5center");
                int h5center_version_code = GetH5CenterVersionCode(ctx);
                uri.appendQueryParameter("bi_version", h5center_version_code + "");
                // 获取CPU 的唯一ID
                String cpuId = GetCPUSerial();
                Log.d(TAG, "cpu id:" + cpuId);
                uri.appendQueryParameter("cpu_id", cpuId);
                // 获取 wifi mac 地址
                uri.appendQueryParameter("wifi_mac", Mac.getWifiMac(ctx));
                // 获取wire mac 地址
                uri.appendQueryParameter("wire_mac", Mac.getWireMac(ctx));

                HashMap ext = new HashMap();
                ext.put("mch_id", "" + JSViewSDKInfo.getInstance().getMarketCode());
                JSONObject jsonParam = new JSONObject(ext);
                uri.appendQueryParameter("info", jsonParam.toString());
                // app_version joins versionName and a fixed suffix with a pipe, so versionName 2.0
                // gives "2.0|1.2.10".
                uri.appendQueryParameter("app_version", GetH5CenterVersion(ctx) + "|1.2.10");
                send(uri.build().toString());
            }
        });
    }

    // 获取CPU序列号
    public static String GetCPUSerial() {
        // Returned as the default when the command fails or no Serial line is found within the
        // scan.
        String cpu = "0000000000000000";
        try {
            String str="";
            // Runs cat as a child process and reads its standard output line by line.
            Process pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir=new InputStreamReader(pp.getInputStream());
            LineNumberReader input=new LineNumberReader(ir);

            // Reads at most 99 lines (i runs from 1 to 99) and stops early at end of output or at
            // the first line containing Serial.
            for(int i = 1; i < 100; i ++){
                str = input.readLine();
                if (str != null) {
                    if (str.indexOf("Serial") > -1) {
                        // Keeps everything after the first colon: "Serial\t: 00ab" gives " 00ab",
                        // which the trim below turns into "00ab"; a line with no colon is kept
                        // whole, since indexOf returns -1.
                        cpu = str.substring(str.indexOf(":") + 1, str.length());
                        break;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Read cpu info error");
            ex.printStackTrace();
        }
        cpu = cpu.trim();
        return cpu;
    }

    /**
     * Looks up this app's own package with no flags and returns its versionName, or "0.0.0" if the
     * lookup throws.
     */
    public static String GetH5CenterVersion(Context ctx) {
        PackageManager manager = ctx.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(ctx.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "0.0.0";
    }

    /**
     * Same lookup as GetH5CenterVersion, returning the integer versionCode, or 0 on failure.
     */
    public static int GetH5CenterVersionCode(Context ctx) {
        PackageManager manager = ctx.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(ctx.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Overload with no extra info fields.
     */
    public static void pageView(Context ctx, String title, String pageTitle, String ref) {
        pageView(ctx, title, pageTitle, ref, null);
    }

    /**
     * Issues the GET through OkHttpUtil; both outcomes are only logged, so callers never learn
     * whether an event arrived and nothing is retried.
     */
    public static void send(String url) {
        OkHttpUtil.getString(url, new ReqCallBack() {
            @Override
            public void onSuccess(Object result) {
                String r = (String) result;
                Log.d(TAG, "send success");
            }

            @Override
            public void onFail(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Reports a page view; page_version and bi_version come from a single package lookup here, and
     * if that lookup throws, no event is sent.
     */
    public static void pageView(Context ctx, String title, String pageTitle, String ref, Map<String, Object> exp) {
        if (JSViewApp.getInstance().getBooleanConfig("disableBILOG")) {
            return;
        }

        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            String version = info.versionName;
            int version_code = info.versionCode;

            Uri.Builder uri = Uri.parse("https://track.example/logstores/ott_event/track").buildUpon();
            uri.appendQueryParameter("APIVersion", "0.6.0");
            uri.appendQueryParameter("uuid", SystemInfoManager.getSeldaNixUUID(ctx));
            uri.appendQueryParameter("page_title", pageTitle);
            uri.appendQueryParameter("page_type", title);
            uri.appendQueryParameter("page_version", version);
            uri.appendQueryParameter("bi_version", "" + version_code);
            uri.appendQueryParameter("event", "page_view");
            // 外链
            if (!TextUtils.isEmpty(ref)) {
                // Added only for a non-empty ref, so both null and "" leave referrer out.
                uri.appendQueryParameter("referrer", ref);
            }
            uri.appendQueryParameter("reporter", "h5center");
            HashMap ext = new HashMap();
            ext.put("mch_id", "" + JSViewSDKInfo.getInstance().getMarketCode());
            // Caller extras are merged after mch_id, so an exp entry named mch_id replaces the
            // market code.
            if (exp != null) {
                ext.putAll(exp);
            }
            JSONObject jsonParam = new JSONObject(ext);
            uri.appendQueryParameter("info", jsonParam.toString());
            send(uri.build().toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Page-leave event with its duration; as in pageView, a failed package lookup sends nothing,
     * and info holds only mch_id.
     */
    public static void pageQuit(Context ctx, String title, String pageTitle, long duration) {
        if (JSViewApp.getInstance().getBooleanConfig("disableBILOG")) {
            return;
        }

        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            String version = info.versionName;
            int version_code = info.versionCode;

            Uri.Builder uri = Uri.parse("https://track.example/logstores/ott_event/track").buildUpon();
            uri.appendQueryParameter("APIVersion", "0.6.0");

            uri.appendQueryParameter("uuid", SystemInfoManager.getSeldaNixUUID(ctx));
            uri.appendQueryParameter("page_title", pageTitle);
            uri.appendQueryParameter("page_type", title);
            uri.appendQueryParameter("page_version", version);
            uri.appendQueryParameter("bi_version", "" + version_code);
            uri.appendQueryParameter("event", "page_quit");
            uri.appendQueryParameter("duration", String.valueOf(duration));
            uri.appendQueryParameter("reporter", "h5center");
            HashMap ext = new HashMap();
            ext.put("mch_id", "" + JSViewSDKInfo.getInstance().getMarketCode());
            JSONObject jsonParam = new JSONObject(ext);
            uri.appendQueryParameter("info", jsonParam.toString());
            send(uri.build().toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Click event on a page item: nodeTitle and nodeId become item_title and item_id, and
     * click_type is always "remote".
     */
    public static void pageClick(Context ctx, View contentView, String title, String pageTitle, String nodeTitle, String nodeId, long duration) {
        if (JSViewApp.getInstance().getBooleanConfig("disableBILOG")) {
            return;
        }

        try {
            PackageManager manager = null;
            PackageInfo info = null;

            // Any failure of this lookup falls through to the catch below, so no click event is
            // sent.
            manager = ctx.getPackageManager();
            info = manager.getPackageInfo(ctx.getPackageName(), 0);
            String version = info.versionName;
            int version_code = info.versionCode;

            Uri.Builder uri = Uri.parse("https://track.example/logstores/ott_event/track").buildUpon();
            uri.appendQueryParameter("APIVersion", "0.6.0");

            uri.appendQueryParameter("uuid", SystemInfoManager.getSeldaNixUUID(ctx));
            uri.appendQueryParameter("page_title", pageTitle);
            uri.appendQueryParameter("page_type", title);
            uri.appendQueryParameter("page_version", version);
            uri.appendQueryParameter("bi_version", "" + version_code);
            uri.appendQueryParameter("event", "page_click");
            uri.appendQueryParameter("duration", String.valueOf(duration));
            uri.appendQueryParameter("reporter", "h5center");
            uri.appendQueryParameter("item_title", nodeTitle);
            uri.appendQueryParameter("item_id", nodeId);
            HashMap ext = new HashMap();
            ext.put("click_type", "remote");
            int pos[] = new int[2];
            contentView.getLocationOnScreen(pos);
            ext.put("mch_id", "" + JSViewSDKInfo.getInstance().getMarketCode());
            JSONObject jsonParam = new JSONObject(ext);
            uri.appendQueryParameter("info", jsonParam.toString());
            send(uri.build().toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
