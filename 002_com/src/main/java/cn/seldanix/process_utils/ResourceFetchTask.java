/*
 * Runs on the background thread started by updateResourceFromCloud. After a delay, it reads a JSON
 * document with url and md5 from configUrl. If that md5 differs from the one saved in preferences,
 * it deletes the previously saved file, makes sure dir exists and posts a ResourceDownloadTask to
 * the update object's handler.
 */
package cn.seldanix.process_utils;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;

public class ResourceFetchTask implements Runnable{
    public final ConfigurableResourceUpdate resourceUpdate;
    public final String configUrl;
    public final String dir;
    public final SharedPreferences preferences;
    public ResourceFetchTask(ConfigurableResourceUpdate update,String configUrl,String dir,SharedPreferences preferences) {
        this.resourceUpdate = update;
        this.configUrl = configUrl;
        this.dir = dir;
        this.preferences = preferences;
    }

    @Override
    public void run() {
        // wait 6 seconds before fetching the config
        SystemClock.sleep(6*1000);

        JSONObject json;
        String url = null;
        String path = null;
        String md5 = null;
        // Any failure here, whether in the request, a reply that is not JSON, or a missing url or
        // md5 key, ends the task without touching disk or preferences.
        try {
            String str = HttpCommunication.getFileStringFromServerNoCache(configUrl);

            Log.i(ConfigurableResourceUpdate.TAG, "updateResourceFromCloud:json str=" + str);
            json = new JSONObject(str);
            url = json.getString("url");
            md5 = json.getString("md5");
            // The file keeps the last path segment of the URL, inside dir.
            path = new File(dir, url.substring(url.lastIndexOf('/') + 1)).getPath();
        } catch (Exception e) {
            Log.e(ConfigurableResourceUpdate.TAG, "dev: updateResourceFromCloud json error,url=" + configUrl);
            return ;
        }

        // With null preferences the task never downloads, since there is no stored md5 to compare
        // against.
        if (preferences != null) {
            String filename = preferences.getString(ConfigurableResourceUpdate.FILE_NAME, null);
            String old_md5 = preferences.getString(ConfigurableResourceUpdate.MD5, null);
            // A missing or different stored md5 triggers a download, for example the RESET value
            // written by clearFileForFirstStartup; an equal value means the saved file is current.
            if (old_md5 == null || !old_md5.equals(md5)) {
                if (filename != null) {
                    DiskIOUtils.deleteFileOrDir(filename);
                }

                try {
                    DiskIOUtils.createDir(dir);
                } catch (Exception e) {
                    Log.e(ConfigurableResourceUpdate.TAG, "Create dir failed");
                    return;
                }
                resourceUpdate.mMainThreadHandler.post(new ResourceDownloadTask(this, url, path, md5));
            }
        }
    }
}
