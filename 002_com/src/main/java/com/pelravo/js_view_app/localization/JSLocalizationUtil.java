/*
 * Keeps a copy of each mini-app's engine and dist files in the cache directory under
 * localizationJs/<app>/<version>, and builds launch parameters that point at those local files.
 * getParamsWithLocalization seeds the cache from a bundled asset zip when no complete version
 * exists, answers the callback from the newest complete version, then fetches the remote config
 * and queues it in mNeedDownload when its version is newer. onMiniAppLoaded later drains that
 * queue through ReadyDownloadRunnable on the single-thread executor, which calls downloadNetworkJS
 * to write a new version directory and prune older ones. A version counts as complete only once
 * its endFlag file exists, and mState plus mDelayWork, guarded by the instance lock, hold back
 * cache reads until unzipping ends. init creates the executor and network helper that
 * unGzipAssetJs, onMiniAppLoaded and the download tasks depend on.
 */
package com.pelravo.js_view_app.localization;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.NetworkHelper;
import com.pelravo.js_view_app.util.http.OkHttpUtil;
import com.pelravo.js_view_app.util.http.ReqCallBack;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSLocalizationUtil {
    /**
     * Receives the built parameters, or null when no usable cached version exists or building them
     * failed.
     */
    public interface LocalizationCallback {
        void onResult(MiniAppParams params);
    }

    public static final String TAG = "JSLocalizationUtil";
    /**
     * Shared instance; its executor and network helper stay null until init is called.
     */
    public static final JSLocalizationUtil INSTANCE = new JSLocalizationUtil();
    /**
     * Single-thread executor created by init and shut down and nulled by release, so unzip and
     * download tasks run one at a time in submission order.
     */
    public ExecutorService mExecutors;
    /**
     * Read buffer size for each network download chunk in downloadInternal.
     */
    public static final int BUFFER_SIZE = 102400;
    /**
     * Buffer size for copying each zip entry in doDecompressFile.
     */
    public static final int DEFAULT_BUFF_SIZE = 10240;
    /**
     * mState goes to STATE_UNZIPPING when asset extraction starts, then to STATE_READY or
     * STATE_UNZIP_FAIL when UnzipTask ends; getParamsWithLocalization also sets STATE_READY
     * directly when a complete version is already cached.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_UNZIPPING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_UNZIP_FAIL = 3;
    public static final int PROGRESS_CHUNK = DEFAULT_BUFF_SIZE;
    public NetworkHelper mNetworkHelper;
    /**
     * While this is STATE_UNZIPPING, getLocalMaxVersion reports no cached version and
     * getParamsFromCache defers its read.
     */
    public int mState = STATE_IDLE;
    /**
     * Holds at most one deferred cache read; a later deferral replaces an earlier one, and
     * UnzipTask runs and clears it on both success and failure.
     */
    public Runnable mDelayWork;
    /**
     * Pending work per app name: a JSONObject remote config when a newer version was found, or the
     * config URL String when the device was offline; a later put for the same name overwrites the
     * earlier entry.
     */
    public final Map<String, Object> mNeedDownload = new Hashtable<>();
    /**
     * Set by the first ReadyDownloadRunnable run and never reset here; once true, handleRemoteCfg
     * schedules a download at once instead of leaving it queued.
     */
    public boolean mReadyDownload = false;

    /**
     * Describes one complete cached version; appName already has slashes replaced by dots, and cfg
     * is filled lazily from app.cfg.
     */
    public static class LocalJsInfo {
        public JSONObject cfg;
        public long version;
        public String appName;

        public LocalJsInfo() {
        }

        /**
         * Reads app.cfg from the version directory on the first call and keeps it; on a missing
         * file, I/O error or bad JSON it prints the trace and returns null, leaving cfg null so a
         * later call tries again.
         */
        public JSONObject readCfg(Context context) {
            if (cfg == null) {
                try {
                    File localDir = new File(context.getCacheDir().getPath() + "/localizationJs/"
                            + appName.replaceAll("/", ".") + "/" + version);
                    FileInputStream inputStream = new FileInputStream(new File(localDir, "app.cfg"));
                    String cfgStr = Common.InputStreamToString(inputStream);
                    inputStream.close();
                    cfg = new JSONObject(cfgStr);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return cfg;
        }

        @Override
        public String toString() {
            return "LocalJsInfo{" +
                    "mCfg=" + cfg +
                    ", mVersion=" + version +
                    ", mAppName='" + appName + '\'' +
                    '}';
        }
    }

    /**
     * True only when the names match and the remote version is strictly greater than the newest
     * complete local version, with no local copy counting as 0; for example local 5 with remote
     * "6" gives true and "5" gives false. A non-numeric version makes Long.parseLong throw
     * NumberFormatException.
     */
    private boolean checkRemoteVersion(Context context, String name, String appName, String version) {
        if (name.equals(appName)) {
            LocalJsInfo localJsInfo = getLocalMaxVersion(context, name);
            long localVersion = localJsInfo == null ? 0 : localJsInfo.version;
            if (localVersion < Long.parseLong(version)) {
                return true;
            }
            Log.d(TAG, "do not update");
            return false;
        } else {
            return false;
        }
    }

    /**
     * Keeps only the two highest-numbered version directories in an app's folder and deletes the
     * rest recursively; two or fewer entries are left alone. Names that are not numbers sort as 0,
     * so they go first. Example: entries 3, 7, 12 and 15 sort ascending and 3 and 7 are deleted.
     */
    private void clearCache(File parentFile) {
        File[] sortedFiles;
        // listFiles returns null when the path is missing or not a directory.
        if (parentFile.listFiles() == null){
            return;
        }
        if ((sortedFiles = parentFile.listFiles()) != null && sortedFiles.length > 2) {
            Arrays.sort(sortedFiles, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    File file1 = (File) o1;
                    File file2 = (File) o2;
                    long d1 = 0;
                    long d2 = 0;
                    try {
                        d1 = Long.parseLong(file1.getName());
                    } catch (Exception e) {

                    }
                    try {
                        d2 = Long.parseLong(file2.getName());
                    } catch (Exception e) {
                    }
                    return (int) (d1 - d2);
                }
            });
            for (int i = 0; i < sortedFiles.length - 2; i++) {
                Log.d(TAG, "delete:" + sortedFiles[i].getName());
                deleteFile(sortedFiles[i]);
            }
        }
    }

    /**
     * Clear the given directory.
     *
     * @param dir The directory to be cleared.
     */
    public static void clearDir(File dir) {
        // The directory must exist, since listFiles returns null otherwise and the loop cannot
        // run.
        File[] files = dir.listFiles();
        for (File file : files) {
            deleteFile(file);
        }
    }

    /**
     * Delete a file.
     *
     * @param file The file or directory to be deleted.
     */
    public static void deleteFile(File file) {
        // Children are deleted first so each directory is empty when its own delete runs;
        // File.delete does not remove a non-empty directory, and its boolean result is not
        // checked.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                deleteFile(f);
            }
        }
        file.delete();
    }

    /**
     * Extracts each entry under destDirectory, making directories for directory entries and
     * writing files for the rest. An entry whose canonical path falls outside the target, such as
     * one containing ../, throws IOException, and entries already written stay on disk. A file
     * entry's parent directory must already exist, from an earlier directory entry, or
     * FileOutputStream throws.
     */
    public static void doDecompress(File destDirectory, ZipInputStream inputStream) throws IOException {
        ZipEntry entry;

        while ((entry = inputStream.getNextEntry()) != null) {
            String filePath = destDirectory.getPath() + File.separator + entry.getName();
            File file = new File(filePath);
            if (!isInsideDir(destDirectory, file)) {
                throw new IOException("Entry is outside of the target dir: " + entry.getName());
            }
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                doDecompressFile(file, inputStream);
            }
            // Skips any unread remainder so getNextEntry starts at the next header.
            inputStream.closeEntry();
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links before comparing, and the trailing separator
     * keeps a sibling such as dist2 from matching base dist; the base directory itself does not
     * count as inside.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Copies the current entry until read returns -1 at the entry's end, overwriting any existing
     * file.
     */
    public static void doDecompressFile(File file, ZipInputStream inputStream) throws IOException {
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
        int byteNum;
        byte[] buffer = new byte[DEFAULT_BUFF_SIZE];
        while ((byteNum = inputStream.read(buffer, 0, DEFAULT_BUFF_SIZE)) != -1) {
            outputStream.write(buffer, 0, byteNum);
        }
        outputStream.close();
    }


    /**
     * Streams the URL's body into outFile, which is created or truncated before the connection
     * opens, so a failed request leaves an empty or partial file. Each read may wait up to 10
     * seconds, and an interrupted thread stops with IOException after its current chunk. Both
     * streams are closed in finally on success and failure alike.
     */
    public static void downloadInternal(URI resUrl, File outFile) throws IOException {
        InputStream in = null;
        BufferedOutputStream out = null;
        try {
            // Rebuilt through safeUri so illegal characters in the path or query are quoted before
            // toURL.
            URL url = safeUri(resUrl).toURL();
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            URLConnection conn = url.openConnection();
            conn.setReadTimeout(10000);
            in = conn.getInputStream();
            byte[] buf = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buf)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    System.out.print("interrupted");
                    throw new IOException("Download was interrupted.");
                }
                out.write(buf, 0, read);
                out.flush();
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Fills dirPath with one complete version: app.cfg holding the config text, engine.js from the
     * engine URL, and each listed file under dist/ fetched from baseUrl plus its relative path. An
     * existing app.cfg means an earlier attempt left files, so the directory is emptied first.
     * endFlag is created only after every download succeeded, and it is what getLocalMaxVersion,
     * hasLocalJS and hasVersion treat as completeness; any failure throws and leaves the directory
     * without it.
     */
    public static void downloadJS(JSDownloadInfo data, String dirPath) throws IOException, URISyntaxException {
        Log.d(TAG, "downloadJS");
        File cfgFile = new File(dirPath, "app.cfg");
        if (!cfgFile.exists()) {
            cfgFile.getParentFile().mkdirs();
            cfgFile.createNewFile();
        } else {
            clearDir(new File(dirPath));
        }
        // FileWriter creates app.cfg again after clearDir removed it.
        FileWriter fileWriter = new FileWriter(cfgFile);
        fileWriter.write(data.getCfg());
        fileWriter.close();
        URI url = null;
        String engineUrl = data.getEngineUrl();
        // When getEngineUrl returns null, no engine.js is written but the dist files and endFlag
        // still are.
        if (engineUrl != null) {
            url = new URI(engineUrl);
            downloadInternal(url, new File(dirPath, "engine.js"));
        } else {
            System.out.println("missing engineUrl.");
        }
        String baseUrl = data.getBaseUrl();
        for (String app_url : data.getAbsFilePathList()) {
            // Removes the first ./ in the path, so ./js/main.js becomes js/main.js before being
            // appended to baseUrl and placed under dist/.
            app_url = app_url.replaceFirst("\\./", "");
            url = new URI(baseUrl + app_url);
            File file = new File(dirPath + "/dist/" + app_url);
            // Entries that would resolve outside dist, such as ../../x, are rejected before any
            // file is created for them.
            if (!isInsideDir(new File(dirPath, "dist"), file)) {
                throw new IOException("File is outside of the dist dir: " + app_url);
            }
            file.getParentFile().mkdirs();
            downloadInternal(url, file);
        }

        File f = new File(dirPath, "endFlag");
        f.createNewFile();
        Log.d(TAG, "downloadJS end");
    }


    /**
     * Turns a remote config into a cached version: it asks JsView to fetch the core for
     * COREVERSIONRANGE, and unless hasVersion finds this DIST_VERSION already complete, it
     * resolves the dist base and file list, calls downloadJS into
     * cache/localizationJs/<app>/<version>, then prunes to the two newest versions. Any failure,
     * including a missing config key or a network error, is only printed, so a directory without
     * endFlag can remain.
     */
    final void downloadNetworkJS(final Context context, JSONObject cfgData, final String appName) {
        Log.d(TAG, "downloadNetworkJS");
        try {
            String realAppName = appName.replaceAll("/", ".");
            JSDownloadInfo data = new JSDownloadInfo();
            data.setEngineUrl(cfgData.getString("ENGINE"));
            String version = (cfgData.getString("DIST_VERSION"));
            // The core fetch is requested before the version check, so it runs even when the files
            // are already cached.
            JsView.preDownloadSdk(context, cfgData.getString("COREVERSIONRANGE"),
                    new JsView.JsViewReadyCallback() {
                        @Override
                        public void onVersionReady(String versionName, int readyLevel, int loadResult) {
                            super.onVersionReady(versionName, readyLevel, loadResult);
                            Log.d(TAG, "onVersionReady:" + versionName);
                        }
                    });
            if (!hasVersion(context, realAppName, version)) {
                String distBase;
                List<String> fileList = new ArrayList<>();
                JSONArray jsonArray;
                // Two config shapes: DIST_DIR carries the base URL and file list inline, otherwise
                // DIST_URL points at a JSON array of file paths fetched below.
                if (cfgData.has("DIST_DIR")) {
                    JSONObject distDir = cfgData.getJSONObject("DIST_DIR");
                    distBase = distDir.getString("base");
                    data.setBaseUrl(distBase);
                    jsonArray = distDir.getJSONArray("dirInfo");
                } else {
                    String distUrl = cfgData.getString("DIST_URL");
                    if (!distUrl.startsWith("http")) {
                        // resolve the relative dist url against the page url
                        Uri Url = Uri.parse(cfgData.getString("URL"));
                        Uri dUrl = Uri.parse(distUrl);
                        List<String> articleSegments = Url.getPathSegments();
                        List<String> distSegments = dUrl.getPathSegments();
                        int upCount = 0;
                        // A leading dot segment gives the levels to climb, counted as its dots
                        // minus one: . climbs 0 and .. climbs 1; that segment is then dropped.
                        if (distSegments.get(0).startsWith(".")) {
                            upCount = distSegments.get(0).length() - distSegments.get(0).replaceAll("\\.", "").length() - 1;
                            distSegments = distSegments.subList(1, distSegments.size());
                        }
                        List<String> realSegments = articleSegments.subList(0, articleSegments.size() - 1);
                        if (upCount > 0) {
                            realSegments = articleSegments.subList(0, articleSegments.size() - upCount - 1);
                        }
                        // Only the page's scheme and authority are reused; its query and fragment
                        // are not carried over.
                        Uri.Builder uriBuilder = new Uri.Builder().scheme(Url.getScheme()).encodedAuthority(Url.getEncodedAuthority());
                        for (String path : realSegments
                        ) {
                            uriBuilder.appendEncodedPath(path);
                        }
                        for (String path : distSegments
                        ) {
                            uriBuilder.appendEncodedPath(path);
                        }
                        distUrl = uriBuilder.build().toString();
                    }
                    Uri Url = Uri.parse(distUrl);

                    if (!cfgData.has("DIST_BASE")) {
                        distBase = distUrl.replace(Url.getLastPathSegment(), "");
                        data.setBaseUrl(distBase);
                        // Storing DIST_BASE in cfgData puts it into app.cfg through setCfg below,
                        // where getParamsFromCache reads it to rewrite the page URL.
                        cfgData.put("DIST_BASE", distBase);
                    } else {
                        data.setBaseUrl(cfgData.getString("DIST_BASE"));
                    }
                    // Synchronous fetch; this method is reached from DownloadConfigTask and
                    // RemoteConfigFetchTask, both run on the executor thread.
                    String distList = OkHttpUtil.getString(distUrl);
                    jsonArray = new JSONArray(distList);
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    fileList.add(jsonArray.optString(i));
                }
                data.setAbsFilePathList(fileList);
                data.setCfg(cfgData.toString());
                // getLocalMaxVersion, hasVersion and getParamsFromCache build this same path from
                // the slash-to-dot app name.
                String endDir = context.getCacheDir() + "/localizationJs/" + realAppName + "/" + version;
                downloadJS(data, endDir);
                // remove old cache
                File fileDir = new File(context.getCacheDir() + "/localizationJs/" + realAppName);
                // Pruning runs only after the new version is complete; the two highest version
                // numbers are kept.
                clearCache(fileDir);
            } else {
                Log.d(TAG, "version early exist.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Scans the app's cache folder for version directories holding endFlag and returns the
     * highest-numbered one, or null when none qualifies or while the asset zip is still being
     * extracted. Online, any complete version qualifies; offline, one qualifies only if its
     * app.cfg COREVERSIONRANGE equals an entry of JsView.listValidRevisions, so an unreadable
     * app.cfg excludes it. A complete directory whose name is not a number makes Long.parseLong
     * throw NumberFormatException out of this method.
     */
    final LocalJsInfo getLocalMaxVersion(Context context, String appName) {
        if (mState == STATE_UNZIPPING) {
            return null;
        }
        String realAppName = appName.replaceAll("/", ".");
        File cacheDir = context.getCacheDir();
        File localDir = new File(cacheDir.getPath() + "/localizationJs/" + realAppName);
        LocalJsInfo result = null;
        if (localDir.exists()) {
            File[] dirs = localDir.listFiles();
            for (File file : dirs) {
                if (file.isDirectory()) {
                    String[] fileList = file.list();
                    for (String f : fileList) {
                        if (f.equals("endFlag")) {
                            long localVersion = Long.parseLong(file.getName());
                            // Example: complete directories 4 and 9 yield 9 in either visiting
                            // order; a directory failing the offline check leaves result
                            // unchanged, so a lower one can still win.
                            if (result == null || localVersion > result.version) {
                                LocalJsInfo info = new LocalJsInfo();
                                info.appName = realAppName;
                                info.version = localVersion;
                                if (NetworkHelper.isConnected(context)) {
                                    result = info;
                                } else {
                                    // offline: only accept versions whose core is already available
                                    List<String> coreVersionS = JsView.listValidRevisions(context);
                                    JSONObject cfg = info.readCfg(context);
                                    if (cfg != null) {
                                        String coreRange = cfg.optString("COREVERSIONRANGE");
                                        boolean match = false;
                                        for (String s : coreVersionS) {
                                            // Exact string equality; the range string is not
                                            // parsed as a range.
                                            match = s.equals(coreRange);
                                            if (match) {
                                                break;
                                            }
                                        }
                                        if (match) {
                                            result = info;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private void getParamsFromCache(final Context appContext, final String appName, final LocalizationCallback listener) {
        Log.d(TAG, "getParamsFromCache");
        Runnable run = new Runnable() {
            @Override
            public void run() {
                MiniAppParams jsParams = null;
                LocalJsInfo localJsInfo = getLocalMaxVersion(appContext, appName);
                if (localJsInfo != null) {
                    try {
                        File localDir = new File(appContext.getCacheDir().getPath() + "/localizationJs/"
                                + localJsInfo.appName.replaceAll("/", ".") + "/" + localJsInfo.version);
                        MiniAppParams params = new MiniAppParams();
                        // readCfg also fills localJsInfo.cfg, which the base lookup below reads; a
                        // null config ends in the catch and the listener receives null.
                        MiniAppParams.parseJsvConfig(params, localJsInfo.readCfg(appContext));
                        params.setEngineUrl("file://" + localDir.getPath() + "/engine.js");
                        String srcUrl = params.getUrl();
                        String base;
                        if (localJsInfo.cfg.has("DIST_DIR")) {
                            base = localJsInfo.cfg.getJSONObject("DIST_DIR").getString("base");
                        } else {
                            base = localJsInfo.cfg.getString("DIST_BASE");
                        }
                        srcUrl = srcUrl.replace(base, "file://" + localDir.getPath() + "/dist/");
                        params.setUrl(srcUrl);
                        jsParams = params;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                listener.onResult(jsParams);
            }
        };
        boolean runNow;
        // The state check and the store into mDelayWork share the lock with UnzipTask's state
        // change, so a read cannot be parked after UnzipTask has already collected mDelayWork.
        synchronized (this) {
            runNow = mState != STATE_UNZIPPING;
            if (!runNow) {
                mDelayWork = run;
            }
        }
        if (runNow) {
            run.run();
        }
    }

    /**
     * Queues the remote config in mNeedDownload only when APP_NAME equals the requested name and
     * DIST_VERSION is strictly greater than the newest local version; if a ReadyDownloadRunnable
     * has already run, the download is scheduled at once through onMiniAppLoaded, otherwise the
     * entry waits for that call.
     */
    private void handleRemoteCfg(Context context, String appName, JSONObject cfgData) throws JSONException {
        LocalJsInfo localJsInfo = getLocalMaxVersion(context, appName);
        // getLocalMaxVersion returns null while unzipping, so during extraction any positive
        // remote version counts as newer.
        long localVersion = localJsInfo == null ? 0 : localJsInfo.version;
        long remoteVersion = Long.parseLong((cfgData.getString("DIST_VERSION")));
        String realAppName = (cfgData.getString("APP_NAME"));
        if (appName.equals(realAppName) && localVersion < remoteVersion) {
            mNeedDownload.put(appName, cfgData);
            if (mReadyDownload) {
                onMiniAppLoaded(context, appName);
            }
        } else {
            Log.d(TAG, "do not update");
        }
    }

    /**
     * True when any version directory of the app holds endFlag, without the offline core check
     * getLocalMaxVersion applies.
     */
    private boolean hasLocalJS(Context context, String appName) {
        String realAppName = appName.replaceAll("/", ".");
        File cacheDir = context.getCacheDir();
        File localDir = new File(cacheDir.getPath() + "/localizationJs/" + realAppName);
        if (localDir.exists()) {
            File[] dirs = localDir.listFiles();
            for (File file : dirs) {
                if (file.isDirectory()) {
                    String[] fileList = file.list();
                    for (String f : fileList) {
                        if (f.equals("endFlag")) {
                            return true;
                        }

                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks endFlag in exactly this version's directory; realAppName must already have slashes
     * replaced by dots.
     */
    private boolean hasVersion(Context context, String realAppName, String version) {

        File f = new File(context.getCacheDir().getPath() + "/localizationJs/" + realAppName + "/", version + "/endFlag");
        return f.exists();
    }

    /**
     * Answers the listener from the cache first, then looks for a newer remote version. With no
     * complete cached version it starts extracting the bundled zip, so the cache read waits for
     * that. A jsvappid config URL is resolved through Common.getLoadUrlAndParams into an
     * equivalent config object; any other URL is fetched and parsed as JSON.
     */
    public void getParamsWithLocalization(final Context context, String cfgUrl, final String appName, final LocalizationCallback listener) {
        if (!hasLocalJS(context, appName)) {
            unGzipAssetJs(context, appName);
        } else {
            // A complete version is already cached, so the cache read below need not wait.
            mState = STATE_READY;
        }
        // get from cache,then check if remote has a update, then  get remote cfg
        getParamsFromCache(context, appName, listener);
        if (NetworkHelper.isConnected(context)) {
            Uri uri = Uri.parse(cfgUrl);
            if ("jsvappid".equals(uri.getScheme())) {
                Common.getLoadUrlAndParams(cfgUrl, new Common.CommonResultCallback() {
                    @Override
                    public void onSuccess(final Object buildMiniAppParams) {
                        MiniAppParams mParams = (MiniAppParams) buildMiniAppParams;
                        Uri Url = Uri.parse(mParams.getUrl());
                        try {
                            JSONObject data = new JSONObject();
                            data.put("APP_NAME", mParams.getAppName());
                            data.put("DIST_URL", mParams.getDistUrl());
                            data.put("DIST_VERSION", mParams.getDistVersion());
                            data.put("DIST_BASE", mParams.getDistBase());
                            data.put("ENGINE", mParams.getEngineUrl());
                            data.put("COREVERSIONRANGE", mParams.getCoreVersionRange());
                            // The page URL is stored without its query; downloadNetworkJS uses it
                            // to resolve a relative DIST_URL.
                            data.put("URL", Url.buildUpon().clearQuery().build().toString());
                            data.put("STARTIMG", mParams.getStartupImage());
                            data.put("ADDHISTORY", mParams.isAddToHistory());
                            data.put("STARTVIDEO", mParams.getStartupVideo());
                            data.put("STARTDURATION", mParams.getStartupDuration());
                            handleRemoteCfg(context, appName, data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(int code) {

                    }
                });
            } else {

                OkHttpUtil.getString(cfgUrl, new ReqCallBack() {
                    @Override
                    public void onFail(final Exception e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onSuccess(final Object o) {
                        String response = (String) o;
                        try {
                            JSONObject configData = new JSONObject(response);
                            handleRemoteCfg(context, appName, configData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            // Offline, the config URL itself is queued so the next ReadyDownloadRunnable fetches
            // and compares it through RemoteConfigFetchTask.
            mNeedDownload.put(appName, cfgUrl);
        }
    }

    /**
     * Queues extraction of assets/localizationJs/<app>.zip into the shared cache/localizationJs
     * root, so the zip's entries must carry their own <app>/<version>/ folders for readers to find
     * them. The app name uses dots in place of slashes.
     */
    private void unGzipAssetJs(Context context, String appName) {
        Log.d(TAG, "unGzipAssetJs");
        // Set on the caller's thread before the task is queued, so getParamsFromCache, called
        // right after, defers its read.
        mState = STATE_UNZIPPING;
        final String name = appName.replaceAll("/", ".");
        final AssetManager assets = context.getAssets();
        File targetDir = new File(context.getCacheDir().getPath() + "/localizationJs");
        UnzipTask task = new UnzipTask();
        task.assets = assets;
        task.targetName = name;
        task.targetDir = targetDir;

        mExecutors.execute(task);
    }

    /**
     * Finds the asset zip named targetName plus .zip, extracts it, and on success or failure
     * updates mState and runs any deferred cache read on this executor thread. A missing asset is
     * raised as IOException and ends in STATE_UNZIP_FAIL. All three fields must be set before the
     * task is submitted.
     */
    public class UnzipTask implements Runnable {
        public AssetManager assets;
        public String targetName;
        public File targetDir;

        @Override
        public void run() {
            try {
                String[] fileNames = assets.list("localizationJs");
                for (String file : fileNames
                ) {
                    // Example: targetName com.x.app matches com.x.app.zip after dropping its last
                    // four characters.
                    if (file.endsWith(".zip") && file.substring(0, file.length() - 4).equals(targetName)) {
                        InputStream inputStream = assets.open("localizationJs/" + file);
                        ZipInputStream zip = new ZipInputStream(inputStream);
                        doDecompress(targetDir, zip);
                        Log.d(TAG, "un zip success！");
                        Runnable delayWork;
                        // The state change and taking mDelayWork happen under the lock
                        // getParamsFromCache uses, while the work itself runs outside it.
                        synchronized (JSLocalizationUtil.this) {
                            mState = STATE_READY;
                            delayWork = mDelayWork;
                            mDelayWork = null;
                        }
                        if (delayWork != null) {
                            delayWork.run();
                        }
                        return;
                    }
                }
                throw new IOException("No such file " + targetName + ".zip in asset");
            } catch (IOException e2) {
                e2.printStackTrace();
                Runnable delayWork;
                synchronized (JSLocalizationUtil.this) {
                    // After a failure getLocalMaxVersion reads the folder normally again, so
                    // complete versions already on disk can still be served.
                    mState = STATE_UNZIP_FAIL;
                    delayWork = mDelayWork;
                    mDelayWork = null;
                }
                if (delayWork != null) {
                    delayWork.run();
                }
            }

        }
    }

    /**
     * Releasing first keeps a repeated init from leaving an earlier executor or network listener
     * running.
     */
    public void init(Context context) {
        release(context);
        mExecutors = Executors.newSingleThreadExecutor();
        mNetworkHelper = new NetworkHelper();
        mNetworkHelper.start(context);
    }

    /**
     * Hands a ReadyDownloadRunnable for the app to the network helper; does nothing before init or
     * after release.
     */
    public void onMiniAppLoaded(Context context, String appName) {
        if (mNetworkHelper == null) {
            return;
        }
        mNetworkHelper.runWhenNetConnected(context, new ReadyDownloadRunnable(this, appName, context));
    }

    /**
     * Stops the network helper and shuts the executor down, which lets queued tasks finish but
     * refuses new ones; both fields become null so onMiniAppLoaded returns early afterwards.
     */
    public void release(Context context) {
        if (mNetworkHelper != null) {
            mNetworkHelper.stop(context);
            mNetworkHelper = null;
        }
        if (mExecutors != null) {
            mExecutors.shutdown();
            mExecutors = null;
        }
    }

    /**
     * Rebuilds the URI from its decoded parts with the multi-argument constructor, which quotes
     * illegal characters, for example a space in the path becomes %20; user-info is dropped.
     */
    public static URI safeUri(URI origin) {
        try {
            return new URI(origin.getScheme(), null, origin.getHost(), origin.getPort(), origin.getPath(), origin.getQuery(), origin.getFragment());
        } catch (URISyntaxException e) {
            // A URI that cannot be rebuilt surfaces as an unchecked exception, not an IOException.
            throw new RuntimeException("Failed to parse URI", e);
        }
    }
}
