/*
 * Resolves mini-app launch addresses into a final URL held in a MiniAppParams object, and also
 * holds small JSON, string, process and Intent helpers. The getLoadUrlAndParams overloads all
 * funnel into one four-argument version, which picks a path by URI scheme: "jsvconfig" fetches a
 * JSON config, "jsvappid" maps an app id through local JSON files and a discovery request, and any
 * other scheme is used as is. Each path ends in getLoadUrlAndParamsInner, which rebuilds the query
 * string and fragment and reports through a CommonResultCallback. Network results arrive later
 * through OkHttpUtil, so callers must treat the int return only as an argument check.
 */
package com.pelravo.js_view_app.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.http.OkHttpUtil;
import com.pelravo.js_view_app.util.http.ReqCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common {
    public static String TAG = Common.class.getSimpleName();
    /**
     * Error code handed to CommonResultCallback.onFail when a response or config cannot be parsed
     * or lacks the expected data.
     */
    public static int APPID_INVALID = 1;
    /**
     * Error code handed to onFail when an HTTP request fails or an app id has no entry in the
     * returned data.
     */
    public static int HTTP_FAIL = 2;

    /**
     * Result channel for the asynchronous lookups here; errcode is APPID_INVALID, HTTP_FAIL, or a
     * code passed through from a nested callback.
     */
    public interface CommonResultCallback<T> {
        void onSuccess(T result);

        void onFail(int errcode);
    }

    public static int getLoadUrlAndParams(String url, CommonResultCallback<MiniAppParams> cb) {
        return getLoadUrlAndParams((MiniAppParams) null, url, cb);
    }

    /**
     * Collects every byte before decoding, so a UTF-8 character split across two 1024-byte reads
     * still decodes correctly. The input stream is read to its end but left open; the caller
     * closes it.
     */
    public static String InputStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream outSteam   = new ByteArrayOutputStream();
        byte[]                buffer     = new byte[1024];
        int                   len        = -1;

        while ((len = is.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        outSteam.flush();
        outSteam.close();
        byte[] data   = outSteam.toByteArray();
        return new String(data, "UTF-8");
    }

    /**
     * Returns null when the file is missing, unreadable, not a JSON object, or has no key equal to
     * appid; any exception is printed and swallowed.
     */
    public static String appIdMapping(File file, String appid) {
        try {
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);

                String jsonString = InputStreamToString(fis);
                fis.close();

                JSONObject jObject = new JSONObject(jsonString);

                return jObject.optString(appid, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns -1 when both appid and fragment are empty, -2 when cb is null, and 0 otherwise. A
     * non-zero value means cb is never called.
     */
    public static int getLightAPPUrl(String appid, String fragment,final CommonResultCallback<String> cb) {
        if ((appid == null || appid.isEmpty()) && (fragment == null || fragment.isEmpty())) {
            return -1;
        }
        if (cb == null) {
            return -2;
        }
        // With no app id, the fragment itself is delivered as the URL, synchronously and without
        // any network call.
        if (appid == null || appid.isEmpty()) {
            cb.onSuccess(fragment);
            return 0;
        } else {

            // The three mapping files are tried in order and the first non-null hit wins. When one
            // maps the id, the mapped value replaces appid both in the request and as the key
            // looked up in the response.
            String  url_subffix = appIdMapping(new File("/data/local/tmp/AppIdMapping.json"), appid);

            if (url_subffix == null) {
                url_subffix = appIdMapping(new File("/sdcard/AppIdMapping.json"), appid);
            }
            if (url_subffix == null) {
                Log.d(TAG, "ExternalStorageDirectory:" + Environment.getExternalStorageDirectory());
                url_subffix = appIdMapping(new File(Environment.getExternalStorageDirectory() + "/AppIdMapping.json"), appid);
            }
            if (url_subffix != null) {
                appid = url_subffix;
            }

            String domain = "launcher.example";

            // A "domain" entry in the app config overrides the default host for the discovery
            // request.
            if(JSViewApp.getInstance().hasConfig("domain")){
                domain = (String) JSViewApp.getInstance().getConfig("domain");
            }
            // Copied into a final local so the anonymous callback can look up the (possibly
            // remapped) id in the response.
            final String qappid = appid;

            OkHttpUtil.getString("https://" + domain + "/discovery/entrance?category=lightapp&subtype=latestInfo&appid=" + appid, new ReqCallBack() {
                @Override
                public void onSuccess(Object result) {
                    // The response must be a JSON object with "status" 200, a "data" object, and
                    // an entry under data keyed by the app id. Each missing level fails the lookup
                    // with its own log line.
                    JSONObject jResult = parseObject((String) result);
                    if (jResult == null || jResult.optInt("status") != 200) {
                        Log.e(TAG, "content data error");
                        cb.onFail(APPID_INVALID);
                        return;
                    }
                    JSONObject jData = jResult.optJSONObject("data");
                    if (jData == null) {
                        Log.e(TAG, "no data");
                        cb.onFail(APPID_INVALID);
                        return;
                    }
                    JSONObject appinfo = jData.optJSONObject(qappid);
                    if (appinfo == null) {
                        new Exception("fail appid").printStackTrace();
                        Log.e(TAG, "Get APPID no content data");
                        cb.onFail(HTTP_FAIL);
                        return;
                    }
                    // The fragment is appended by plain string concatenation with no separator
                    // added, so it must already carry any leading "#" it needs.
                    final String urlfrombackend = appinfo.optString("url", null);
                    if (TextUtils.isEmpty(fragment)) {
                        cb.onSuccess(urlfrombackend);
                    } else {
                        cb.onSuccess(urlfrombackend+fragment);
                    }
                }

                @Override
                public void onFail(Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Get APPID no content data");
                    cb.onFail(HTTP_FAIL);
                }
            });
        }
        return 0;
    }

    /**
     * Hands the raw response body to cb unchanged; the return codes mirror getLightAPPUrl: -1
     * empty url, -2 null cb, 0 request started.
     */
    public static int getDataFromUrl(String url, final CommonResultCallback<String> cb){
        if (url == null|| url.isEmpty()) {
            return -1;
        }
        if (cb == null) {
            return -2;
        }
        OkHttpUtil.getString(url, new ReqCallBack() {
            @Override
            public void onSuccess(Object result) {
                final String urlfrombackend = (String) result;
                cb.onSuccess(urlfrombackend);
            }

            @Override
            public void onFail(Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Get APPID no content data");
                cb.onFail(HTTP_FAIL);
            }
        });
        return 0;
    }

    /**
     * Drops the query and fragment from target's URL, then appends parameters in this order: those
     * MiniAppParams.parseUri returns for the original URI, then those parsePairs returns for
     * queryParams. Null values are written as the literal text "null". An explicit fragment wins
     * over the one already in target's URL. cb is called synchronously before this method returns.
     */
    public static void getLoadUrlAndParamsInner(MiniAppParams target, Map<String, Object> queryParams, String fragment, CommonResultCallback<MiniAppParams> cb) {
        String curAppUrl = target.getUrl();
        Uri curAppUri = Uri.parse(curAppUrl);
        String fragment_tmp = curAppUri.getEncodedFragment();
        boolean show_fix = false;
        curAppUrl = curAppUri.buildUpon().clearQuery().encodedFragment(null).build().toString();
        Collection<Map.Entry<String, Object>> urlParams = MiniAppParams.parseUri(target, curAppUri);
        Uri.Builder newUriBuilder = Uri.parse(curAppUrl).buildUpon();
        for (Map.Entry<String, Object> param : urlParams) {
            if (param.getKey().isEmpty()) {
                show_fix = true;
            }
            newUriBuilder.appendQueryParameter(param.getKey(), param.getValue() == null ? "null" : param.getValue().toString());
        }
        if (queryParams != null && !queryParams.isEmpty()) {
            Collection<Map.Entry<String, Object>> optionParams = MiniAppParams.parsePairs(target, queryParams.entrySet());
            for (Map.Entry<String, Object> param : optionParams) {
                if (param.getKey().isEmpty()) {
                    show_fix = true;
                }
                newUriBuilder.appendQueryParameter(param.getKey(), param.getValue() == null ? "null" : param.getValue().toString());
            }
        }
        if (fragment != null && !fragment.isEmpty()) {
            newUriBuilder.encodedFragment(fragment);
        }else if(fragment_tmp != null && !fragment_tmp.isEmpty()){
            Log.d(TAG, "fragment_tmp:" + fragment_tmp);
            newUriBuilder.encodedFragment(fragment_tmp);
        }

        // an empty key leaves "?=" in the query, turn it into "?"
        if(show_fix){
            target.setUrl(newUriBuilder.build().toString().replaceFirst("\\?=", "?"));
        }else{
            target.setUrl(newUriBuilder.build().toString());
        }
        cb.onSuccess(target);
    }

    /**
     * Keeps the caller's MiniAppParams and passes no fallback.
     */
    public static int getLoadUrlAndParams(MiniAppParams target, String url, CommonResultCallback<MiniAppParams> cb) {
        return getLoadUrlAndParams(target, url, null, cb);
    }

    /**
     * Starts from a fresh MiniAppParams, since target is null.
     */
    public static int getLoadUrlAndParams(String url, String fallback, CommonResultCallback<MiniAppParams> cb) {
        return getLoadUrlAndParams(null, url, fallback, cb);
    }

    /**
     * Returns -1 for an empty url, -2 for a URL without a scheme, otherwise the result of the
     * lookup it starts, or 0. Only the "other scheme" path reports through cb before returning.
     */
    public static int getLoadUrlAndParams(MiniAppParams target, String url, String fallback, CommonResultCallback<MiniAppParams> cb) {
        if (target == null) {
            target = new MiniAppParams();
        }

        // Set before validation, so the base URL is recorded on target even when the method then
        // returns -1 or -2.
        target.setBaseUrl(url);

        if (url == null || url.isEmpty()) {
            return -1;
        }

        Uri miniUri = Uri.parse(url);
        String scheme = miniUri.getScheme();
        if (scheme == null || scheme.isEmpty()) {
            Log.e(TAG, "Invalid url, no scheme");
            return -2;
        }

        Log.d(TAG, "scheme:" + miniUri.getScheme());
        Log.d(TAG, "authority:" + miniUri.getAuthority());
        Log.d(TAG, "path:" + miniUri.getPath());
        Log.d(TAG, "param:" + miniUri.getQuery());
        Log.d(TAG, "fragment:" + miniUri.getEncodedFragment());

        final CommonResultCallback<MiniAppParams> cb_final = cb;
        final MiniAppParams target_final = target;
        final Map<String, Object> queryParams = new HashMap<String, Object>();

        // getQueryParameter returns only the first value for a repeated name, so a duplicate query
        // key keeps its first value. The HashMap also does not keep the original parameter order.
        for (String args : miniUri.getQueryParameterNames()) {
            queryParams.put(args, miniUri.getQueryParameter(args));
        }

        // Held separately because the fetched or mapped URL replaces the one parsed here, and this
        // fragment must be re-applied on top of it.
        final String fragment = miniUri.getEncodedFragment();

        if (scheme.equals("jsvconfig")) {
            return getDataFromUrl(miniUri.getAuthority() + ":/" + miniUri.getPath(), new CommonResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject appinfo = parseObject((String) result);
                    if (appinfo != null) {
                        // The config JSON fills target first, so getLoadUrlAndParamsInner then
                        // works on whatever URL parseJsvConfig set.
                        MiniAppParams.parseJsvConfig(target_final, appinfo);
                        getLoadUrlAndParamsInner(target_final, queryParams, fragment, cb_final);
                    } else {
                        cb_final.onFail(APPID_INVALID);
                    }
                }

                @Override
                public void onFail(int errCode) {
                    Log.e(TAG, "Get Light App Url failed, reason:" + errCode);
                    cb_final.onFail(errCode);
                }
            });
        } else if (scheme.equals("jsvappid")) {
            // The URI authority is the app id. The fallback argument fills getLightAPPUrl's
            // fragment slot, so it is appended to the backend URL, or used as the URL itself when
            // the id is empty.
            return getLightAPPUrl(miniUri.getAuthority(),fallback, new CommonResultCallback<String>() {
                @Override
                public void onSuccess(String url_str) {
                    target_final.setUrl(url_str);
                    getLoadUrlAndParamsInner(target_final, queryParams, fragment, cb_final);
                }

                @Override
                public void onFail(int errCode) {
                    Log.e(TAG, "Get Light App Url failed, reason:" + errCode);
                    cb_final.onFail(errCode);
                }
            });
        } else {
            target_final.setUrl(url);
            // Query and fragment are still in url here, so null extras are passed and the Inner
            // step re-derives them from the URL itself.
            getLoadUrlAndParamsInner(target_final, null, null, cb_final);
        }
        return 0;
    }

    /**
     * Finds the current process name by matching its pid in the running-process list. Returns true
     * only when that name is one of the six package-suffixed names below, and false when the list
     * is null or the pid is not found.
     */
    public static boolean isJSViewProcess(Context context) {
        int     pid     = android.os.Process.myPid();
        String  processName = null;
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = mActivityManager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                if (appProcess.pid == pid) {
                    processName =  appProcess.processName;
                    break;
                }
            }
        }
        if(!TextUtils.isEmpty(processName)){
            List<String>     processes = Arrays.asList(context.getPackageName() + ":subpage1",
                    context.getPackageName() + ":subpage2",
                    context.getPackageName() + ":subpage3",
                    context.getPackageName() + ":QuickShow",
                    context.getPackageName() + ":sdk",
                    context.getPackageName() + ":data");

            return processes.contains(processName);
        }
        return false;
    }

    /**
     * Builds an Intent from a JSON description; returns null for unparsable JSON or when no Intent
     * can be formed.
     */
    public static Intent makeSELDANIXIntent(Context context, String bString) {
        JSONObject jResult = parseObject(bString);
        if (jResult == null) {
            return null;
        }

        String activity = null;
        String action = null;
        String packageName = null;
        String uri = null;

        if (!TextUtils.isEmpty(jResult.optString("activity"))) {
            activity = jResult.optString("activity");
        }

        if (!TextUtils.isEmpty(jResult.optString("action"))) {
            action = jResult.optString("action");
        }

        if (!TextUtils.isEmpty(jResult.optString("packageName"))) {
            packageName = jResult.optString("packageName");
        }

        if (!TextUtils.isEmpty(jResult.optString("uri"))) {
            uri = jResult.optString("uri");
        }
        // "services" and then "broadcast" overwrite activity, so when several are present the last
        // one checked wins and is used as the component class name.
        if (!TextUtils.isEmpty(jResult.optString("services"))) {
            activity = jResult.optString("services");
        }
        if (!TextUtils.isEmpty(jResult.optString("broadcast"))) {
            activity = jResult.optString("broadcast");
        }

        Intent targetIntent = null;
        // An explicit Intent is built when any of activity, action or uri is given. A component is
        // only set when packageName is also present.
        if (!TextUtils.isEmpty(activity) || !TextUtils.isEmpty(action) || !TextUtils.isEmpty(uri)) {
            targetIntent = new Intent();
            if (activity != null && packageName != null) {
                targetIntent.setComponent(new ComponentName(packageName, activity));
            }
            if (action != null) {
                targetIntent.setAction(action);
            }
            if (packageName != null) {
                targetIntent.setPackage(packageName);
            }
            if (uri != null) {
                targetIntent.setData(Uri.parse(uri));
            }
        } else {
            // With only a package name, the package's launcher Intent is used, which is null if
            // the package has none.
            if (packageName != null) {
                targetIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            }
        }

        if (targetIntent == null) {
            return null;
        }

        if (jResult.has("flags") && jResult.opt("flags") instanceof JSONArray) {
            JSONArray   array = jResult.optJSONArray("flags");
            // Each listed flag has the URI-grant bits masked out before it is added. For example,
            // 0x10000001 (FLAG_ACTIVITY_NEW_TASK | FLAG_GRANT_READ_URI_PERMISSION) adds only
            // 0x10000000.
            int grantFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
            for (int i = 0; i < array.length(); i++) {
                targetIntent.addFlags(array.optInt(i) & ~grantFlags);
            }
        }

        // Each array element is an object whose keys become extras. Strings stay strings, any
        // Number is truncated to an int (2.9 becomes 2), booleans stay booleans, and other value
        // types are ignored.
        if (jResult.has("param") && jResult.opt("param") instanceof JSONArray) {
            JSONArray   array = jResult.optJSONArray("param");
            for (int i = 0; i < array.length(); i++) {
                JSONObject param = array.optJSONObject(i);
                Iterator<String> iterator = param.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object param_value = param.opt(key);
                    if (param_value instanceof String) {
                        targetIntent.putExtra(key, (String)param_value);
                    } else if (param_value instanceof Number) {
                        targetIntent.putExtra(key, ((Number) param_value).intValue());
                    } else if (param_value instanceof Boolean) {
                        targetIntent.putExtra(key, ((Boolean)param_value).booleanValue());
                    }
                }
            }
        }

        return targetIntent;
    }

    /**
     * Returns null and prints the stack trace for any input that is not a JSON object.
     */
    public static JSONObject parseObject(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps full-width characters to their ASCII forms. The ideographic space 12288 becomes a plain
     * space, and 65281..65374 shift down by 65248: full-width 'A' 65313 becomes 65. All other
     * characters are left unchanged.
     */
    public static String toDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375) c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    public static String toJSON(Map<String, Object> values) {
        // Map values go through JSONObject's own wrapping, so nested maps and collections become
        // nested JSON.
        JSONObject jo = new JSONObject(values);
        return jo.toString();
    }

}
