/*
 * Asks a version service where to download one plugin, then passes the plugin on to its manager
 * for download. run() builds a GET query from the entity's package name, version name, version
 * code and market code, and adds any WebView cookie stored for that URL. It reads the UTF-8 JSON
 * reply. When the reply has code 0 and a non-empty data.url, that URL and an md5 taken from it are
 * written onto the same entity, which then goes to manager.downloadPlugin. Every other outcome is
 * reported through the manager's DownloadListener, with code -2 or -3, and the request stops
 * there.
 */
package app.plugin;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.plugin.entity.PluginEntity;
import app.plugin.util.FileUtils2;

public class PluginVersionRequest implements Runnable {
    public final PluginEntity info;
    public final PluginManager manager;

    public PluginVersionRequest(PluginManager manager, PluginEntity info) {
        this.manager = manager;
        this.info = info;
    }

    @Override
    public void run() {
        StringBuffer url = new StringBuffer();

        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String packageName = null;
        boolean isPreload = false;
        // Inner-class instance bound to this manager, so failures reported here go through that
        // manager's listener logic.
        PluginManager.DownloadListener listener = manager.new DownloadListener();
        try {
            packageName = info.packageName;
            isPreload = info.preLoad;
            String version = info.version;
            int code = info.versionCode;
            String platform = info.marketCode;
            // Values are appended as they stand: packageName com.a, version 1.2, code 12 and
            // platform x give a query of
            // packageName=com.a&versionName=1.2&versionCode=12&platform=x.
            url.append("http://launcher.cluster.example/plugin/version?");
            url.append("packageName=").append(packageName);
            url.append("&versionName=").append(version);
            url.append("&versionCode=").append(code);
            url.append("&platform=").append(platform);
            Log.d("PluginManager", "::requestPlugin requestUrl = " + url.toString());
            HttpURLConnection con = (HttpURLConnection) new URL(url.toString())
                    .openConnection();
            con.setRequestMethod("GET");
            String cookie = null;
            // If the cookie lookup throws, the error is printed and the request goes on without a
            // Cookie header.
            try {
                cookie = CookieManager.getInstance().getCookie(url.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cookie != null && !cookie.isEmpty()) {
                con.setRequestProperty("Cookie", cookie);
            }
            con.connect();

            int code1 = con.getResponseCode();
            // Any status other than 200 skips parsing and is reported with -3.
            if (HttpURLConnection.HTTP_OK == code1) {
                in = con.getInputStream();
                isr = new InputStreamReader(in, "UTF-8");
                br = new BufferedReader(isr, 8 * 1024);
                String line;
                StringBuffer buffer = new StringBuffer();
                // readLine drops line breaks, so a multi-line JSON body is joined into one string
                // before parsing.
                while ((line = br.readLine()) != null) {
                    buffer.append(line);
                }
                Log.d("PluginManager", "::requestPlugin = " + buffer.toString());
                JSONObject obj = new JSONObject(buffer.toString());
                // getInt throws when "code" is missing or not numeric, and that case ends in the
                // catch below with -3.
                int codes = obj.getInt("code");
                if (codes != 0) {
                    listener.onDownloadFailed(url.toString(), null, packageName, isPreload, -3);
                    return;
                }
                JSONObject data = obj.getJSONObject("data");
                if (data == null) {
                    listener.onDownloadFailed(url.toString(), null, packageName, isPreload, -3);
                    return;
                }
                // An absent "url" key throws and ends in the catch with -3, while an empty value
                // is reported here with -2.
                String downloadUrl = data.getString("url");
                if (downloadUrl == null || "".equals(downloadUrl)) {
                    Log.e("PluginManager", "::requestPlugin downloadUrl is " + downloadUrl);
                    listener.onDownloadFailed(url.toString(), null, packageName, isPreload, -2);
                    return;
                }
                String md5 = FileUtils2.getMd5FromUrl(downloadUrl);
                Log.d("PluginManager", "downloadUrl = " + downloadUrl + ",md5 = " + md5);
                // The entity is filled in before downloadPlugin is called, so the manager reads
                // the new URL and md5 from this same object.
                info.downloadUrl = downloadUrl;
                info.md5 = md5;
                manager.downloadPlugin(info);
            } else {
                listener.onDownloadFailed(url.toString(), null, packageName, isPreload, -3);
            }
        } catch (Exception e) {
            Log.d("PluginManager", "::requestPlugin error. " + e);
            listener.onDownloadFailed(url.toString(), null, packageName, isPreload, -3);
        } finally {
            // Closes whatever was opened before the failure or return; an error while closing is
            // only printed.
            try {
                if (in != null) {
                    in.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
