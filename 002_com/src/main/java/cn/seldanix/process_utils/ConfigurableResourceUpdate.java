package cn.seldanix.process_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class ConfigurableResourceUpdate {

    public static String TAG = "ConfigurableResourceUpdate";
    public static String FILE_NAME = "filename";
    public static String MD5 = "md5";

    public Handler mMainThreadHandler = new Handler();


    /**
     * Check if this is the first start up after program updated.Build version and updated time is used.
     * @param context Context
     * @param dir  directory path of the file
     * @return timestamp file name on the first start up, otherwise null
     */
    public static String checkResourceTimestamp(Context context, String dir) {
        File path = new File(dir);
        if (!path.exists() && !path.mkdirs()) {
            Log.e(TAG, "Unable to create resources directory!");
            return null;
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = SeldaNixPackageInfo.getSelfPackageInfo(context);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "checkResourceTimestamp(): NameNotFoundException");
            return null;
        }

        if (pi == null) {
            Log.e(TAG, "checkResourceTimestamp(): getPackageInfo error");
            return null;
        }

        // The name changes whenever the version code or last update time changes, which marks the
        // first start after an update.
        String timestamp = "config_timestamp-" + pi.versionCode + "-" + pi.lastUpdateTime;
        boolean firstStart = true;

        // list() returns null if the directory cannot be read, which would throw in the loop
        // below.
        String[] files = path.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("config_timestamp-");
            }
        });
        // Old timestamp files seen before a match are deleted; those after the match in the
        // listing are kept.
        for (int i = 0; i < files.length; i++) {
            if (timestamp.equals(files[i])) {
                firstStart = false;
                break;
            }
            DiskIOUtils.deleteFileOrDir(dir + "/" + files[i]);
        }

        if (firstStart) {
            return timestamp;
        } else {
            return null;
        }
    }

    /**
     * clear the file for a fresh start.
     * @param context Context
     * @param dir directory path for the files
     * @param preferences SharedPreferences object
     */
    public static void clearFileForFirstStartup(Context context, String dir, SharedPreferences preferences) {
        if (context == null || dir == null || preferences == null) {
            Log.e(TAG, "clearFileForFirstStartup(): parameters is null");
            return;
        }

        String timestampFileName = checkResourceTimestamp(context, dir);
        if (timestampFileName != null) {
            DiskIOUtils.deleteFileOrDir(preferences.getString(FILE_NAME, null));
            // Storing "RESET" makes the next cloud check see a different md5 and download again.
            preferences.edit().putString(MD5, "RESET").commit();
            try {
                (new File(dir, timestampFileName)).createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "clearFileForFirstStartup(): Failed to write timestamp!");
            }
        }
    }

    /**
     * check the cloud json for new config file
     * @param configUrl the url to get the json
     * @param dir the dir to save the config file
     * @param preferences the SharedPreferences to save resource info
     */
    public void updateResourceFromCloud(String configUrl, String dir, SharedPreferences preferences) {
        new Thread(new ResourceFetchTask(this,configUrl,dir,preferences)).start();
    }
}
