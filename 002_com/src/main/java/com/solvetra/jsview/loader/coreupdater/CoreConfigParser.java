/*
 * Keeps a JSON-persisted map from version keys to local directories holding the V8 library, the
 * core native library, dex files and JS files, and fills it by downloading and unpacking zip
 * tarballs. loadLocalConfig reads the saved file under baseDir and registers any bundled libv8
 * found on the device; it fills localConfigs, which findLocalConfig and downloadRemoteConfig read.
 * downloadRemoteConfig fetches a version descriptor, downloads the v8 and core tarballs only when
 * no valid local copy is recorded, merges their paths into one entry keyed by the core version,
 * saves the map, and then resolves that entry through findLocalConfig. Most changes to the map are
 * followed by rewriting the whole map to the same file through saveConfigInfo, and failures are
 * reported as negative int codes rather than exceptions.
 */
package com.solvetra.jsview.loader.coreupdater;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.solvetra.jsview.common_tools.ZipUtils;
import com.solvetra.utils.FileUtils2;
import com.solvetra.utils.HttpClient;
import com.solvetra.utils.NetConfig;

import app.sync.update.model.CoreDownloadMapToken;
import app.sync.update.model.CoreDownloadProgressListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class CoreConfigParser {

    private static final String LOG_TAG = "JsViewCoreUpdater";

    /**
     * Base for the Gson-mapped config records: assign copies field values reflectively between
     * instances and toString serializes to JSON for log messages.
     */
    public static class ConfigBase {
        public ConfigBase() {
        }

        /**
         * Collects the declared fields of the source's whole class chain and sets each onto this
         * object, so this must be an instance of a class that declares them all; otherwise
         * field.set throws and the error is rethrown as RuntimeException. Reference fields such as
         * arrays and nested tarballs are shared with the source, not duplicated.
         */
        public void assign(ConfigBase source) {
            ArrayList<Field> fields = new ArrayList<>();
            Class<?> clz = source.getClass();
            // Walking up the superclasses is what copies inherited fields, e.g. libDir, dexDir and
            // jsDir from TarballPaths when a RemoteConfig is assigned.
            while (null != clz) {
                fields.addAll(Arrays.asList(clz.getDeclaredFields()));
                clz = clz.getSuperclass();
            }

            try {
                for (Field field : fields) {
                    // Needed for any non-public field met in the hierarchy; without it field.get
                    // and field.set throw IllegalAccessException.
                    field.setAccessible(true);
                    field.set(this, field.get(source));
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public String toString() {
            // A new Gson is built on each call; with default Gson settings null fields are left
            // out of the output.
            return new Gson().toJson(this);
        }
    }

    /**
     * One value of the persisted map. Entries for V8 carry only v8LibDir; entries for a core
     * version carry all directories, with v8Ver naming the map key of the V8 entry to use.
     */
    public static class LocalConfig extends ConfigBase {
        public LocalConfig() {
        }

        @SerializedName("v8LibDir")
        public String v8LibDir;

        @SerializedName("v8Ver")
        public String v8Ver;

        @SerializedName("forgeLibDir")
        public String forgeLibDir;

        @SerializedName("dexDir")
        public String dexDir;

        @SerializedName("jsDir")
        public String jsDir;
    }

    /**
     * Relative subdirectory names inside an unpacked tarball as given by the remote descriptor;
     * downloadRemoteTarball also uses an instance as an out-parameter holding the resolved
     * absolute directories.
     */
    public static class TarballPaths extends ConfigBase {
        public TarballPaths() {
        }

        @SerializedName("libDir")
        public String libDir;

        @SerializedName("dexDir")
        public String dexDir;

        @SerializedName("jsDir")
        public String jsDir;
    }

    /**
     * The "data" object of the server response; the inherited libDir, dexDir and jsDir apply to
     * both the core and the v8 tarball.
     */
    public static class RemoteConfig extends TarballPaths {
        @SerializedName("core")
        public RemoteTarball core;

        @SerializedName("v8")
        public RemoteTarball v8;

        /**
         * The url may be relative and is resolved with fixRelativeUrl; md5 is checked after
         * download; version names both the extraction directory and the localConfigs key; files
         * lists the expected file names, which are filtered by suffix to locate each directory.
         */
        public static class RemoteTarball extends ConfigBase {
            public RemoteTarball() {
            }

            @SerializedName("url")
            public String url;

            @SerializedName("md5")
            public String md5;

            @SerializedName("version")
            public String version;

            @SerializedName("files")
            public String[] files;
        }
    }

    /**
     * Keys are core version strings or V8 keys such as "v8-59"; not synchronized, so calls that
     * change it must not overlap.
     */
    public HashMap<String, LocalConfig> localConfigs = new HashMap<>();
    public Context context;
    /**
     * File names are appended to baseDir and downloadDir directly, so both must end with a path
     * separator.
     */
    public String baseDir;
    public String downloadDir;

    public CoreConfigParser(Context context, String baseDir, String downloadDir) {
        this.context = context;
        this.baseDir = baseDir;
        this.downloadDir = downloadDir;
    }

    /**
     * Returns 0 unless the map had to be saved and saveConfigInfo failed, in which case that
     * negative code is returned; a missing or unparsable config file is logged and treated as
     * empty.
     */
    public int loadLocalConfig() {
        boolean needSave = false;
        int ret = 0;
        String coreUpdateConfig = baseDir + "jsview-coreupdate-config.json";
        if (!FileUtils2.exists(coreUpdateConfig)) {
            Log.i(LOG_TAG, "ConfigParser.loadConfigInfo() local config file is not exists from: " + coreUpdateConfig);
        }else {
            // The do/while(false) blocks let each failure break straight to the end without nested
            // ifs.
            do {
                String configJson = FileUtils2.readFile(coreUpdateConfig);
                if (configJson == null) {
                    Log.w(LOG_TAG, "ConfigParser.loadConfigInfo() Failed to read local config info from: " + coreUpdateConfig);
                    break;
                }

                do {
                    HashMap<String, LocalConfig> tmp = null;
                    try {
                        Type type = new CoreDownloadMapToken().getType();
                        tmp = new Gson().fromJson(configJson, type);
                        // Keys starting with "v8" are V8 entries that need no v8Ver; every other
                        // entry without one gets "v8-59", so findLocalConfig can look up its V8
                        // entry by that key.
                        for (String key:tmp.keySet()) {
                            if (key.startsWith("v8")) {
                                continue;
                            }
                            LocalConfig localConfig = tmp.get(key);
                            if ( localConfig.v8Ver == null || localConfig.v8Ver.isEmpty()) {
                                localConfig.v8Ver = "v8-59";
                            }
                        }
                    } catch (Exception ex) {
                        // Any parse failure, including a null map from empty content whose
                        // dereference throws here, discards the file content and leaves
                        // localConfigs unchanged.
                        Log.e(LOG_TAG, "ConfigParser.parseLocalConfigInfo() Failed to parse local config json(consider as not local file): \n"
                                + configJson, ex);
                        break;
                    }

                    // putAll merges rather than replaces, so entries already held in memory
                    // survive unless the file has the same key.
                    localConfigs.putAll(tmp);
                    Log.i(LOG_TAG, "ConfigParser.parseLocalConfigInfo() Success to parse local config info.");
                } while (false);

                Log.i(LOG_TAG, "ConfigParser.loadConfigInfo() Success to load local config info from: " + coreUpdateConfig);
            } while (false);
        }

        {
            // Index 0 holds the version number as text and index 1 the directory it was found in;
            // both stay null when nothing matches.
            String[] buildinV8 = new String[2];
            ApplicationInfo appInfo = context.getApplicationInfo();
            // find build-in v8 library dir
            String[] libDirs = {appInfo.nativeLibraryDir, "/system/lib"};
            // The app's own native library directory is searched before /system/lib, and the first
            // matching file wins.
            for (int i = 0; i < libDirs.length; i++) {
                File libDir = new File(libDirs[i]);
                File[] files = libDir.listFiles();
                if (files == null) continue;
                for (File file : files) {
                    String nativeLibraryName = file.getName();
                    if (nativeLibraryName.startsWith("libv8.")) {
                        int version = -1;
                        try {
                            String[] exts = nativeLibraryName.split("\\.");
                            // Only names of exactly three dot-separated parts count: "libv8.59.so"
                            // splits into "libv8", "59", "so" and gives version 59, while
                            // "libv8.so" or "libv8.59.1.so" are skipped.
                            if(exts.length == 3) {
                                // A non-numeric middle part throws NumberFormatException, which is
                                // logged and leaves version at -1, so the scan continues.
                                version = Integer.parseInt(exts[1]);
                            }
                        } catch (Exception ex) {
                            Log.e(LOG_TAG, "Error: getRevisionFromFileName:", ex);
                        }
                        if(version != -1) {
                            String verStr = "" + version;
                            buildinV8[0] = "" + verStr;
                            buildinV8[1] = file.getParentFile().getAbsolutePath();
                            break;
                        }
                    }
                }
                // Stops the outer directory loop once the inner loop has recorded a match.
                if (buildinV8[0] != null) {
                    break;
                }
            }
            Log.i(LOG_TAG, "ConfigParser.findBuildinV8Version() found v8. version=" + buildinV8[0] + " path=" + buildinV8[1]);
            if (buildinV8[0] == null) {
                Log.w(LOG_TAG, "ConfigParser.loadLocalConfigInfo() Failed to found build in v8, ignore it.");
                ret = 0;
            } else {

                // Builds a key such as "v8-59", the same form as the default v8Ver given to core
                // entries above.
                String v8Key = "v8-" + buildinV8[0];
                LocalConfig buildinV8Config = localConfigs
                        .get(v8Key);

                // 若v8动态库的路径发生变化, 则移除保存的v8配置, 使用新配置
                if ( buildinV8Config != null ) {
                    // Rebuilds the expected library path from the saved directory; if that file is
                    // gone or its directory differs from the one just found, as when the app's
                    // native directory changes, the saved V8 entry is dropped and rebuilt below.
                    File fV8LibFile = new File( buildinV8Config.v8LibDir + "/" + "libv8." + buildinV8[0] + ".so");
                    if ( ! fV8LibFile.exists() || !fV8LibFile.getParent().equals(buildinV8[1])) {
                        Log.w(LOG_TAG, "ConfigParser.loadLocalConfigInfo() v8 library missing origin=" + fV8LibFile.getAbsolutePath());
                        localConfigs.remove(v8Key);
                        buildinV8Config=null;
                        needSave = true;
                    }else{
                        Log.d(LOG_TAG, "build-in v8 path recheck passed");
                    }
                }

                // A library under /system/lib is accepted without checks; any other directory must
                // pass checkFilesValid, where every .so file in it and its subdirectories has a
                // positive size.
                if (    buildinV8Config == null
                         && buildinV8[0] != null
                         && buildinV8[1] != null
                        &&
                            (   buildinV8[1].equals("/system/lib")
                             || checkFilesValid(new File(buildinV8[1]), "so") >= 0)) {

                    // Only v8LibDir is set; V8 entries never carry v8Ver.
                    LocalConfig v8BuildConfig = new LocalConfig();
                    v8BuildConfig.v8LibDir = buildinV8[1];
                    localConfigs.put(v8Key, v8BuildConfig);
                    needSave = true;
                }
                // The save runs only when the map changed, and its result is assigned to ret
                // inside the condition; when no save is needed, ret is reset to 0 in the else
                // branch.
                if ( needSave && (ret = saveConfigInfo(coreUpdateConfig)) < 0) {
                    Log.w(LOG_TAG, "ConfigParser.loadLocalConfigInfo() Failed to save v8 local config info from: " + coreUpdateConfig);
                } else {
                    Log.i(LOG_TAG, "ConfigParser.loadLocalConfigInfo() Success to load local config info from: " + coreUpdateConfig);
                    ret = 0;
                }

            }
        }

        if (ret < 0) {
            Log.e(LOG_TAG, "ConfigParser.loadConfigJson() Failed to load local config json. ret = " + ret);
            return ret;
        }

        Log.i(LOG_TAG, "ConfigParser.loadConfigJson() Complete to load config json.");
        return 0;
    }

    /**
     * Returns -1000 for a null output and -1001 when the version is unknown or its files fail
     * validation. As side effects it rewrites the stored entry's v8LibDir with the current V8
     * directory, and removes an invalid entry and saves the file; on success the entry is copied
     * into output.
     */
    public int findLocalConfig(final String version, final LocalConfig output) {

        if (output == null) {
            Log.e(LOG_TAG, "ConfigParser.findLocalConfig() Failed to find local config. input is null.");
            return -1000;
        }

        LocalConfig config = localConfigs.get(version);
        if (config == null) {
            Log.w(LOG_TAG, "ConfigParser.findLocalConfig() Failed to find local config. not found.");
            return -1001;
        }

        // v8Ver is used as a map key; when no entry matches, the error is only logged and the core
        // entry keeps its own v8LibDir.
        LocalConfig v8Config = localConfigs.get(config.v8Ver);
        if ( v8Config != null) {
            Log.d(LOG_TAG, "Use v8lib="+v8Config.v8LibDir+" for core="+version);
            // The stored entry is changed in place, so the map also holds the current V8 directory
            // from now on and it is written out at the next save.
            config.v8LibDir = v8Config.v8LibDir;
        }else{
            Log.e(LOG_TAG, "V8Ver unknown "+config.v8Ver);
        }

        // Validation runs after the V8 directory is resolved, so a V8 library that moved is
        // checked at its new location.
        int flag = checkLocalFilesValid(config);
        if (flag < 0) {
            Log.w(LOG_TAG, "ConfigParser.findLocalConfig() Failed to check local config. ret=" + flag);

            Log.w(LOG_TAG, "ConfigParser.findLocalConfig() remove invalid core version " + version);
            // Removal is persisted at once, and the result is the same -1001 as an unknown
            // version, which downloadRemoteConfig turns into -1005.
            this.localConfigs.remove(version);
            String configPath = baseDir + "jsview-coreupdate-config.json";
            this.saveConfigInfo(configPath);

            return -1001;
        }

        // Copying rather than handing out the stored object keeps caller changes to output out of
        // the map.
        output.assign(config);

        Log.i(LOG_TAG, "ConfigParser.findLocalConfig() Complete to find config: " + output);

        return 0;
    }

    /**
     * Order: fetch and parse the descriptor, check its version, ensure the V8 tarball, ensure the
     * core tarball, validate the combined directories, store and save, then resolve into
     * lastLocalConfig. Returns 0 or a negative code: HTTP failure offset by -20000, -1 for an
     * unusable response, -1006 for a bad descriptor or tarball failure, -8 for a version mismatch,
     * -1013 for an invalid V8, -1009 for invalid combined files, -1005 when the saved entry cannot
     * be resolved. callback.onProgress is called with the labels "downJSC", "downForge" and
     * "saveConfig" when a download is skipped or the config is saved.
     */
    public int downloadRemoteConfig(String server, NetConfig netConfig, String version, LocalConfig lastLocalConfig, CoreUpdater.CoreDownloadCallback callback) {

        String configUrl;
        String url;
        if (server != null && !server.isEmpty()) {
            Log.d(LOG_TAG, "Change server url to "+server);
            configUrl = server;
        }else {
            configUrl = "https://updates.example/jsview/version/";
        }
        // No separator is added, so a base "B/" and version "1.2" give "B/1.2"; a server override
        // must already end in "/".
        url = configUrl + version;
        Log.d(LOG_TAG, "download "+url);
        HttpClient httpClient = new HttpClient(url);
        if (null != netConfig) {
            httpClient.setCookie(netConfig.cookie);
        }
        StringBuilder responseBodyBuf = new StringBuilder();
        int ret = httpClient.syncGet(responseBodyBuf);
        if (ret < 0) { // http error
            Log.e(LOG_TAG, "ConfigParser.downloadRemoteConfig() Failed to download jsview config json file.");
            Log.e(LOG_TAG, "ConfigParser.downloadRemoteConfig() " + httpClient.getErrorInfo());
            // The offset keeps HTTP client codes apart from this class's own codes, e.g. -3
            // becomes -20003.
            return ret - 20000;
        }
        String configJson;
        {
            try {
                // The response must be a JSON object with a "data" object; that object is
                // re-serialized so Gson can map it to RemoteConfig.
                JSONObject response = new JSONObject(responseBodyBuf.toString());
                JSONObject data = response.optJSONObject("data");
                configJson = (data == null) ? null : data.toString();
            } catch (JSONException e) {
                Log.e(LOG_TAG,"JSON failed str="+responseBodyBuf.toString());
                configJson = null;
            }
        }
        if ( configJson==null ) {
            // 响应无法解析或data为空
            return -1;
        }

        int errCode;
        RemoteConfig remoteConfig=new RemoteConfig();
        do {
            RemoteConfig tmp;
            try {
                Gson gson = new Gson();
                tmp = gson.fromJson(configJson, RemoteConfig.class);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "ConfigParser.parseRemoteConfigInfo() Failed to parse remote config json.", ex);
                errCode = -1006;
                break;
            }
            // Both tarball descriptions are required, since later steps dereference core and v8
            // without checks.
            if ( null==tmp || null==tmp.core || null==tmp.v8 ) {
                Log.e(LOG_TAG, "ConfigParser.parseRemoteConfigInfo() Failed to parse remote config json content.");
                errCode = -1006;
                break;
            }else {
                // Relative tarball URLs are resolved against the base URL, not the versioned
                // descriptor URL.
                tmp.core.url = fixRelativeUrl(configUrl, tmp.core.url);
                tmp.v8.url = fixRelativeUrl(configUrl, tmp.v8.url);
            }
            // Copies into a fresh object through assign, inherited directory fields included.
            remoteConfig.assign(tmp);
            Log.i(LOG_TAG, "ConfigParser.parseRemoteConfigInfo() Success to parse remote config info.");
            errCode = 0;
        } while (false);
        if (errCode < 0) {
            return errCode;
        }
        // The descriptor must describe exactly the requested version.
        if (!version.equals(remoteConfig.core.version)) {
            Log.e(LOG_TAG, "ConfigParser.downloadRemoteConfig() " + httpClient.getErrorInfo());
            return -8;
        }

        // 本地是否已经保存该版本
        LocalConfig parsedLocalConfig = new LocalConfig();
        {
            String configPath = baseDir + "jsview-coreupdate-config.json";
            // The remote V8 version string is used directly as the key, so an entry registered by
            // loadLocalConfig is reused only when that string equals its key.
            LocalConfig v8LocalConfig = localConfigs.get(remoteConfig.v8.version);
            // Downloads only when no V8 directory is recorded or its .so files fail validation;
            // otherwise progress is reported as already done.
            if (checkLocalV8Valid(v8LocalConfig) < 0) {

                TarballPaths v8Paths = new TarballPaths();
                errCode = downloadRemoteTarball(netConfig, remoteConfig, remoteConfig.v8, v8Paths, "downJSC", callback);
                if (errCode < 0) {
                    Log.e(LOG_TAG, "ConfigParser.ensureRemoteTarballs() Failed to ensure remote tarball.");
                    return errCode;
                }
                v8LocalConfig = new LocalConfig();
                v8LocalConfig.v8LibDir = v8Paths.libDir;
                // The new entry goes into the map before it is validated and is saved only by a
                // later save.
                this.localConfigs.put(remoteConfig.v8.version, v8LocalConfig);
            }else {
                if (null != callback) {
                    callback.onProgress(5, 2, 0, 0, "downJSC");
                }
            }

            // Re-checking after a download catches a tarball whose .so files were not found or are
            // empty, in which case v8LibDir may be null.
            errCode = checkLocalV8Valid(v8LocalConfig);
            if (errCode < 0) {

                Log.e(LOG_TAG, "ConfigParser.ensureRemoteTarballs() Failed to ensure v8 remote tarball. parsed local config: " + v8LocalConfig + " ret="+errCode);

                // A broken entry is removed and the file rewritten, so the next call downloads
                // again instead of reusing it.
                if ( this.localConfigs.containsKey(remoteConfig.v8.version)) {
                    Log.e(LOG_TAG, "Error: Detect broken core of version="+remoteConfig.v8.version);
                    this.localConfigs.remove(remoteConfig.v8.version);
                    this.saveConfigInfo(configPath);
                }

                return -1013;
            }

            parsedLocalConfig.v8LibDir = v8LocalConfig.v8LibDir;
            parsedLocalConfig.v8Ver = remoteConfig.v8.version;


            // A core entry already stored under this version is reused when it has a non-empty
            // forgeLibDir; otherwise the core tarball is downloaded.
            LocalConfig forgeLocalConfig = localConfigs.get(remoteConfig.core.version);
            if (forgeLocalConfig == null || forgeLocalConfig.forgeLibDir == null || forgeLocalConfig.forgeLibDir.isEmpty()) {
                TarballPaths paths = new TarballPaths();
                errCode = downloadRemoteTarball(netConfig, remoteConfig, remoteConfig.core, paths, "downForge", callback);
                if (errCode < 0) {
                    Log.e(LOG_TAG, "ConfigParser.ensureRemoteTarballs() Failed to ensure remote tarball.");
                    return errCode;
                }
                forgeLocalConfig = new LocalConfig();
                forgeLocalConfig.forgeLibDir = paths.libDir;
                forgeLocalConfig.dexDir = paths.dexDir;
                forgeLocalConfig.jsDir = paths.jsDir;
            }else {
                if (null != callback) {
                    callback.onProgress(5, 3, 0, 0, "downForge");
                }
            }
            parsedLocalConfig.forgeLibDir = forgeLocalConfig.forgeLibDir;
            parsedLocalConfig.dexDir = forgeLocalConfig.dexDir;
            parsedLocalConfig.jsDir = forgeLocalConfig.jsDir;


            // Checks all four directories together: every dex and js file and every .so file in
            // both library directories must have a positive size.
            if ( checkLocalFilesValid(parsedLocalConfig) < 0 ){

                Log.e(LOG_TAG, "ConfigParser.ensureRemoteTarballs() Failed to ensure remote tarball. parsed local config: " + parsedLocalConfig);

                if ( this.localConfigs.containsKey(version)) {
                    Log.e(LOG_TAG, "Error: Detect broken core of version="+version);
                    this.localConfigs.remove(version);
                    this.saveConfigInfo(configPath);
                }
                errCode=-1009;
                return errCode;
            }

            // Replaces any existing entry for this version, then persists the whole map.
            this.localConfigs.put(version, parsedLocalConfig);
            errCode = this.saveConfigInfo(configPath);
            if (errCode < 0) {
                Log.e(LOG_TAG, "ConfigParser.ensureRemoteTarballs() Failed to save v8 remote config info to: " + configPath);
                return errCode;
            }
            if (null != callback) {
                callback.onProgress(5, 4, 0, 0, "saveConfig");
            }
        }


        // Copies the new entry into lastLocalConfig; a null lastLocalConfig gives -1000 here even
        // though the entry has already been saved.
        errCode = this.findLocalConfig(version, lastLocalConfig);
        if (errCode == -1001) {
            errCode = -1005;
        }

        if (errCode < 0) {
            return errCode;
        }

        return 0;
    }

    /**
     * Removes the entries, saves once, then deletes each baseDir/<version>/ directory; a null or
     * empty list does nothing. A version whose path would resolve outside baseDir, e.g. one
     * containing "..", is still removed from the map but its directory is not deleted.
     */
    public void cleanExpireCore(ArrayList<String> expireCores) {
        if (null != expireCores && expireCores.size() > 0 ) {
            for (String version: expireCores) {
                this.localConfigs.remove(version);
            }
            String configPath = baseDir + "jsview-coreupdate-config.json";
            int errCode = this.saveConfigInfo(configPath);
            if (errCode < 0) {
                Log.e(LOG_TAG, "ConfigParser.cleanExpireCore() Failed to save v8 remote config info to: " + configPath);
            }
            for (String version: expireCores) {
                if (!isPathInsideDir(baseDir, baseDir + version + "/")) {
                    Log.e(LOG_TAG, "ConfigParser.cleanExpireCore() Invalid core version: " + version);
                    continue;
                }
                FileUtils2.delete(baseDir+version+"/");
            }
        }
    }

    /**
     * 保存v8和forge的lib目录及v8版本.
     *
     * @return 成功返回0, 失败返回负数错误码.
     */
    public final int saveConfigInfo(String configPath) {
        // The parent directory of the config file is created first, since writeFile needs it to
        // exist.
        String basePath = FileUtils2.getParentPath(configPath);
        if (!FileUtils2.mkdirs(basePath) ) {
            Log.w(LOG_TAG, "ConfigParser.saveConfigInfo() Failed to mkdir: " + basePath);
            return -3;
        }

        Gson gson=new Gson();
        // The whole map is written each time, replacing the file's previous content.
        String json=gson.toJson(this.localConfigs);
        if ( ! FileUtils2.writeFile( configPath, json ) ) {
            Log.w(LOG_TAG, "ConfigParser.saveConfigInfo() Failed to write to : " + basePath);
            return -1003;
        }
        Log.i(LOG_TAG, "ConfigParser.saveConfigInfo() Success to save local config info from: " + configPath);
        return 0;
    }

    /**
     * All four directories must be non-empty strings; each file under dexDir and jsDir is checked,
     * while in the library directories only names ending in "so" are checked. Any failure yields
     * -1001, and localConfig itself must not be null.
     */
    public final int checkLocalFilesValid(LocalConfig localConfig) {
        if (localConfig.v8LibDir == null || localConfig.v8LibDir.isEmpty()
                ||  localConfig.forgeLibDir == null
                || localConfig.forgeLibDir.isEmpty()
                || localConfig.dexDir == null || localConfig.dexDir.isEmpty()
                || localConfig.jsDir == null || localConfig.jsDir.isEmpty()) {
            Log.e(LOG_TAG, "ConfigParser.checkLocalFilesValid() Failed to check local config: " + localConfig);
            return -1001;
        }
        // dexDir and jsDir: every file is checked
        String[] exterFiles = {localConfig.dexDir, localConfig.jsDir};
        for (String filePath : exterFiles) {
            if (null == filePath) {
                return -1012;
            }
            // A null extension makes checkFilesValid check every regular file.
            int itemRet = checkFilesValid(new File(filePath), null);
            if (itemRet < 0) {
                Log.e(LOG_TAG, "ConfigParser.checkLocalFilesValid() Failed to check local files: " + localConfig);
                return -1001;
            }
        }

        // v8 and forge lib dirs: only .so files are checked
        String[] libraryFiles = {localConfig.v8LibDir, localConfig.forgeLibDir};
        for (String filePath : libraryFiles) {
            if (null == filePath) {
                return -1012;
            }
            int itemRet = checkFilesValid(new File(filePath), "so");
            if (itemRet < 0) {
                Log.e(LOG_TAG, "ConfigParser.checkLocalFilesValid() Failed to check local files: " + localConfig);
                return -1001;
            }
        }

        return 0;
    }

    /**
     * Unlike checkLocalFilesValid this accepts null and checks only v8LibDir, returning -1001 when
     * it is missing or a .so file in it fails.
     */
    public final int checkLocalV8Valid(LocalConfig localConfig) {
        if (localConfig == null
                || localConfig.v8LibDir == null || localConfig.v8LibDir.isEmpty()) {
            Log.e(LOG_TAG, "ConfigParser.checkLocalV8Valid() Failed to check local config: " + localConfig);
            return -1001;
        }
        String[] libraryFiles = {localConfig.v8LibDir};
        for (String filePath : libraryFiles) {
            if (null == filePath) {
                return -1012;
            }
            int itemRet = checkFilesValid(new File(filePath), "so");
            if (itemRet < 0) {
                Log.e(LOG_TAG, "ConfigParser.checkLocalV8Valid() Failed to check local files: " + localConfig + " ret="+itemRet);
                return -1001;
            }
        }
        return 0;
    }

    /**
     * Walks the directory tree recursively and returns the first failure: -5 for a null path,
     * -1002 when listFiles gives null (not a directory or unreadable), -1010 for a matching file
     * whose size is not positive. An empty directory passes with 0, and subdirectories are entered
     * whatever checkExt is.
     */
    public final int checkFilesValid(File filePath, String checkExt) {
        if (filePath == null) {
            return -5;
        }

        File[] files = filePath.listFiles();
        if (files == null) {
            return -1002;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                int subRet = checkFilesValid(file, checkExt);
                if (subRet < 0) {
                    return subRet;
                }
            } else if (null != checkExt && !file.getName().endsWith(checkExt)) {
                // The extension is matched with endsWith and no dot, so "so" matches "libx.so";
                // other files are skipped.
                continue;
            } else {
                long fileSize = FileUtils2.getFileSize(file.getAbsolutePath());
                if (fileSize <= 0) {
                    Log.e(LOG_TAG, "ConfigParser.checkFileValid() Failed to check local files: " + file.getAbsolutePath() + ". ret=" + fileSize);
                    return -1010;
                }
            }
        }
        return 0;
    }

    /**
     * With base "B": "./a.zip" gives "B/./a.zip" with dot segments kept, "/a.zip" gives "B/a.zip",
     * and any other value, such as an absolute URL, is returned unchanged. url must not be null.
     */
    public final String fixRelativeUrl(String baseUrl, String url) {
        if ( ! baseUrl.endsWith("/") ) {
            baseUrl += "/";
        }
        String tmp = null;

        if ( url.startsWith("./") || url.startsWith("../") ) {
            tmp = baseUrl + url;
        }else if ( url.startsWith("/") ) {
            tmp = baseUrl + url.substring(1);
        }else {
            tmp = url;
        }
        Log.d(LOG_TAG, "fixRelativeUrl url="+tmp);
        return tmp;
    }

    /**
     * Steps: check paths, download to downloadDir/<name>, verify md5, rename to
     * <version>-<md5>-<name>, unzip into downloadDir/<version>/, replace baseDir/<version>/,
     * delete the zip, then locate the lib, dex and js directories into tarballPaths. Returns -1006
     * for bad paths or any download step, -34 for unzip failure, -10 when the final move fails;
     * parsedConfig supplies the relative subdirectories.
     */
    public final int downloadRemoteTarball(NetConfig netConfig, RemoteConfig parsedConfig,
                                      RemoteConfig.RemoteTarball remoteTarball,
                                      TarballPaths /* out */tarballPaths, String prog, CoreUpdater.CoreDownloadCallback callback) {
        int errCode = 0;
        // Every path built from version, md5 and the URL's file name must stay strictly inside its
        // base directory, so a value such as "../x" is rejected before anything is written.
        if (remoteTarball.version == null || remoteTarball.url == null
                || !isPathInsideDir(downloadDir, downloadDir + remoteTarball.version + "/")
                || !isPathInsideDir(baseDir, baseDir + remoteTarball.version + "/")
                || !isPathInsideDir(downloadDir, downloadDir + remoteTarball.version + "-" + remoteTarball.md5 + "-" + FileUtils2.getFileName(remoteTarball.url))
                || !isPathInsideDir(downloadDir, downloadDir + FileUtils2.getFileName(remoteTarball.url))) {
            Log.e(LOG_TAG, "ConfigParser.downloadAndParseRemoteTarball() Invalid tarball paths from: " + remoteTarball);
            return -1006;
        }
        do {
            String tmpTarballDirPath = downloadDir + remoteTarball.version + "/";
            String tmpTarballFilePath = downloadDir + remoteTarball.version + "-" + remoteTarball.md5 + "-" + FileUtils2.getFileName(remoteTarball.url);

            FileUtils2.mkdirs(tmpTarballDirPath);
            HttpClient httpClient = new HttpClient(remoteTarball.url);
            if (null != netConfig) {
                httpClient.setCookie(netConfig.cookie);
            }

            {
                // download tarball
                File downloadFile = new File(downloadDir + FileUtils2.getFileName(remoteTarball.url));
                // A progress listener is created only when both callback and prog are given.
                int ret = httpClient.downloadToFile(downloadFile,
                        null == callback || null ==prog ? null : new CoreDownloadProgressListener(callback,prog),
                        null);
                if (ret < 0) {
                    // http error
                    Log.e(LOG_TAG, "ConfigParser.downloadRemoteTarballs() Failed to download jsview config json file.");
                    Log.e(LOG_TAG, "ConfigParser.downloadRemoteTarballs() " + httpClient.getErrorInfo());
                    // The offset code only reaches the log, since any download failure is returned
                    // as -1006 below.
                    errCode = ret - 20000;
                    break;
                }
                if ( ! FileUtils2.checkMd5(downloadFile.getAbsolutePath(), remoteTarball.md5) ) {
                    Log.e(LOG_TAG, "ConfigParser.downloadRemoteTarballs() Failed to check md5 for " + remoteTarball.url);
                    errCode = -1;
                    break;
                }
                // The new name contains version and md5, so different tarballs with the same URL
                // file name do not collide.
                if ( ! FileUtils2.move(downloadFile.getAbsolutePath(), tmpTarballFilePath) ) {
                    Log.e(LOG_TAG, "ConfigParser.downloadRemoteTarballs() Failed to move to " + tmpTarballFilePath);
                    errCode = -10;
                    break;
                }
                Log.i(LOG_TAG, "ConfigParser.downloadRemoteTarballs() Success to download " + remoteTarball.url);
                errCode = 0;
            }


        } while (false);

        if (errCode < 0) {
            Log.e(LOG_TAG, "ConfigParser.downloadAndParseRemoteTarball() Failed to download tarball from: " + remoteTarball);
            return -1006;
        }

        do {
            String tmpTarballFilePath=downloadDir + remoteTarball.version + "-" + remoteTarball.md5 + "-" + FileUtils2.getFileName(remoteTarball.url);
            String tmpTarballDirPath=downloadDir + remoteTarball.version + "/";
            if (ZipUtils.unzip(tmpTarballFilePath, tmpTarballDirPath, null) < 0) {
                Log.e(LOG_TAG, "ConfigParser.downloadAndParseRemoteTarball() Failed to unzip v8 tarball from: " + remoteTarball);
                return -34;
            }
        } while (false);

        do {
            String tmpTarballDirPath=downloadDir + remoteTarball.version + "/";
            String tarballDirPath=baseDir + remoteTarball.version + "/";
            // The old install is deleted first so files from an earlier extraction of this version
            // do not remain next to the new ones.
            FileUtils2.delete(tarballDirPath);
            if (!FileUtils2.move(tmpTarballDirPath, tarballDirPath)) {
                Log.e(LOG_TAG, "ConfigParser.downloadAndParseRemoteTarball() Failed to move to " + tarballDirPath);
                return -10;
            }

            // delete tmp file
            String tmpTarballFilePath=downloadDir + remoteTarball.version + "-" + remoteTarball.md5 + "-" + FileUtils2.getFileName(remoteTarball.url);
            FileUtils2.delete(tmpTarballFilePath);


            // find libs
            String[] libNames = filterFilesBySuffix(remoteTarball.files, ".so");
            // findFilesDir tries the descriptor's libDir inside the extracted tree, then the app's
            // native library directory, then /system/lib; a null result leaves the field null,
            // which later fails checkLocalFilesValid.
            tarballPaths.libDir = findFilesDir(tarballDirPath + parsedConfig.libDir, libNames);

            // find external files
            libNames = filterFilesBySuffix(remoteTarball.files, ".dex");
            tarballPaths.dexDir = findFilesDir(tarballDirPath + parsedConfig.dexDir, libNames);
            libNames = filterFilesBySuffix(remoteTarball.files, ".js");
            tarballPaths.jsDir = findFilesDir(tarballDirPath + parsedConfig.jsDir, libNames);
        } while (false);

        Log.i(LOG_TAG, "ConfigParser.downloadAndParseRemoteTarball() Success to download and parse " + remoteTarball.url);
        return 0;
    }

    /**
     * Canonical paths resolve "." and ".." segments and symlinks before comparing; the target must
     * lie strictly below dir, so dir itself is rejected. E.g. dir "/d/" with "/d/1.0/" is true,
     * "/d/../x/" is false; an IOException gives false and a null dir becomes "", which resolves to
     * the working directory.
     */
    private static boolean isPathInsideDir(String dir, String path) {
        try {
            String base = new File(dir == null ? "" : dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return !target.equals(base) && target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns an empty array rather than null for null input and skips null names, so findFilesDir
     * gets null only when called from elsewhere.
     */
    public final String[] filterFilesBySuffix(String[] files, String suffix) {
        ArrayList<String> libs = new ArrayList<>();
        if ( files == null ) {
            return libs.toArray(new String[0]);
        }
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i];
            if (null != fileName && fileName.endsWith(suffix)) {
                libs.add(fileName);
            }
        }
        return (String[]) libs.toArray(new String[0]);
    }
    /**
     * A candidate directory wins only when every name has a positive size there; the inner loop
     * stops at the first miss. With an empty fileNames, 0 names equals length 0, so the first
     * candidate is returned at once. A null defaultDllDir becomes "", so its paths become "/" plus
     * the name; null is returned when no candidate matches.
     */
    public final String findFilesDir(String defaultDllDir ,String[] fileNames) {
        if ( fileNames == null ) {
            Log.w(LOG_TAG, "ConfigParser.findFilesDir() Failed to found library libnames is null");
            return null;
        }
        String foundLibDir=null;
        if ( null == defaultDllDir ) {
            defaultDllDir="";
        }
        String linkedDllDir = context.getApplicationInfo().nativeLibraryDir;
        String[] dllDirs =  { defaultDllDir , linkedDllDir, "/system/lib" };
        for (int i = 0; i < dllDirs.length; i++) {
            ArrayList<String> libNames = new ArrayList<String>();
            for (String libName : fileNames) {
                long size = FileUtils2.getFileSize(dllDirs[i]+"/"+libName);
                if ( size <= 0 ) {
                    break;
                }
                libNames.add(libName);
            }
            if ( libNames.size() == fileNames.length ) {
                foundLibDir=dllDirs[i];
                break;
            }
        }
        Log.i(LOG_TAG, "ConfigParser.findFilesDir() found library dir=" + foundLibDir );
        return foundLibDir;
    }
}
