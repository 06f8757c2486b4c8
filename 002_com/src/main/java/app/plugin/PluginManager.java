/*
 * Downloads, verifies, unpacks and loads plugin packages as dex code, and tracks each request as a
 * PluginEntity in one of two static maps keyed by package name: one for normal loads and one for
 * preloads. loadPlugin is the entry point. It reuses an entity already in the map, loads a
 * matching version already unpacked on disk, or starts a DownloadTask on the shared executor. The
 * DownloadListener callbacks then check the MD5, unzip, check the contents, and either record the
 * preload version or call loadDexClass. For normal loads, every state change is posted to handler,
 * which creates a progress view inside the container on first use and updates it from totals
 * summed over the map. Two JSON records in SharedPreferences hold the preloaded version per
 * package and the last load time per package and version, and those records decide which older
 * unpacked versions are deleted.
 */
package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvetra.pluginbase.PluginBaseInterface;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

import plugin.core.download.DownloadCallback;
import plugin.core.download.DownloadTask;
import app.plugin.entity.PluginEntity;
import app.plugin.util.FileUtils2;
import app.plugin.view.PluginProgressView;
import lib.common.util.log.ErrorLogger;

public class PluginManager {

    /**
     * Used for resources, the app package name in plugin paths, and the preferences file; it must
     * be set before handler receives any message.
     */
    public Context context;
    public Activity activity;
    /**
     * Must be a FrameLayout, because handler casts it when it attaches the progress view.
     */
    public View container;

    /**
     * Preferences file "sp_name_plugin_load". It holds the key "sp_name_plugin_load"
     * ({packageName: {versionCode: lastLoadTime}}) and the key "sp_name_pre_plugin_load"
     * ({packageName: versionCode}), both as JSON text.
     */
    public SharedPreferences preferences;

    /**
     * Never assigned here, so the caller must set it before loadPlugin sends JS events; a null
     * bridge throws inside the try blocks, which only log the error.
     */
    public PluginBaseInterface jsBridge;// js-bridge实例

    /**
     * Static, so every PluginManager instance shares the same normal-load entities; an entry stays
     * until an error path or removeLoadableEntities drops it.
     */
    public static ConcurrentHashMap<String, PluginEntity> pluginMap = new ConcurrentHashMap<>();

    /**
     * Static map for preload requests. Preload entries are removed as soon as a preload finishes
     * or fails, so a later preload of the same package starts fresh.
     */
    public static ConcurrentHashMap<String, PluginEntity> preloadMap = new ConcurrentHashMap<>();

    /**
     * Created lazily by handler on the first message and then reused; the finished and destroyed
     * flags gate later progress updates.
     */
    public PluginProgressView progressView;

    /**
     * Overwritten in the constructor with the real display width; 1280 is the reference width that
     * screenScale is measured against.
     */
    public int screenWidth = 1280;
    /**
     * Ratio of the actual width to 1280, passed to PluginProgressView; for example, a width of
     * 1920 gives 1.5.
     */
    public float screenScale = 1.f;

    /**
     * Cached thread pool shared by all managers. Each download gets a thread, and the returned
     * Future is kept on the entity so cancelDownload can stop it.
     */
    public static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Inner (non-static) class, so its callbacks reach this manager's handler, preferences and
     * helper methods. Each callback finds its entity by download URL in the map chosen by preLoad
     * and ignores events for unknown URLs.
     */
    public class DownloadListener implements DownloadCallback {

        @Override
        public void onDownloadStart(String url, long downloadedSize, long totalSize, String saveDir, String fileName, boolean preLoad) {
            // The URL is the only link between a task and its entity; when two entities share a
            // URL, the first one found in the map wins.
            PluginEntity entity = findEntityByUrl(url, preLoad);
            if (entity == null) {
                return;
            }
            // State 1 counts as "still downloading" in isAllDownloaded, which keeps the progress
            // view open.
            entity.state = 1;
            entity.downloadedSize = downloadedSize;
            entity.totalSize = totalSize;
            if (!entity.preLoad) {
                // Preloads never post UI messages, so they run silently in the background.
                PluginManager.this.sendDownloadMessage(1, entity.packageName);
            }
        }

        @Override
        public void onDownloading(String url, long downloadedSize, long totalSize, String saveDir, String fileName, boolean preLoad) {
            PluginEntity entity = findEntityByUrl(url, preLoad);
            if (entity == null) {
                return;
            }
            // State 2 is the other state that isAllDownloaded treats as in progress.
            entity.state = 2;
            entity.downloadedSize = downloadedSize;
            entity.totalSize = totalSize;
            if (!entity.preLoad) {
                // The sizes ride in the message bundle, but handler redraws from
                // calcDownloadProgress, which sums every entity in pluginMap.
                Message message = new Message();
                message.what = 2;
                message.getData().putString("packageName", entity.packageName);
                message.getData().putLong("downloadSize", downloadedSize);
                message.getData().putLong("totalSize", totalSize);
                handler.sendMessage(message);
            }
        }

        @Override
        public void onDownloadFinished(String url, long totalSize, String saveDir, String fileName, boolean preLoad) {
            PluginEntity entity = findEntityByUrl(url, preLoad);
            if (entity == null) {
                return;
            }
            String packageName = entity.packageName;
            // The task has ended, so clearing the Future here stops a later cancelDownload from
            // interrupting a finished task.
            PluginManager.this.cancelDownload(packageName, preLoad);
            // Setting downloadedSize equal to totalSize makes this entity count as fully done in
            // the summed progress.
            entity.downloadedSize = totalSize;
            entity.totalSize = totalSize;
            entity.state = 3;
            if (!preLoad) {
                Message message = new Message();
                message.what = 3;
                message.getData().putString("packageName", packageName);
                message.getData().putLong("downloadSize", totalSize);
                message.getData().putLong("totalSize", totalSize);
                handler.sendMessage(message);
            }
            // Progress code 2 tells listeners the archive is on disk; codes 3 and 4 follow after
            // unzip and after loading.
            PluginManager.this.notifyListeners(packageName, preLoad, 2, null);
            //zip包路径
            String pathToZip = ErrorLogger.join(new StringBuilder().append(saveDir), File.separator, fileName);
            File zipFile = new File(pathToZip);

            String zipCheckMd5 = entity.md5;
            File srcFile = new File(pathToZip);
            // The digest is computed in 1 KB chunks, so memory use stays fixed whatever the
            // archive size.
            byte[] buf = new byte[1024];
            int readBytes = -1;
            FileInputStream inputStream = null;
            MessageDigest messageDigest = null;
            String fileMd5String = null;
            try {
                inputStream = new FileInputStream(srcFile);
                messageDigest = MessageDigest.getInstance("MD5");
                while ((readBytes = inputStream.read(buf)) > 0) {
                    messageDigest.update(buf, 0, readBytes);
                }
                inputStream.close();
                byte[] bytes = messageDigest.digest();
                StringBuilder hexString = new StringBuilder(bytes.length * 2);
                for (int i = 0; i < bytes.length; i++) {
                    // Each byte becomes two characters, high nibble first; for example, 0xA3 looks
                    // up HEX_DIGITS at index 10 and then at index 3. A 16-byte MD5 therefore gives
                    // 32 characters to compare with entity.md5.
                    hexString.append(FileUtils2.HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]).append(FileUtils2.HEX_DIGITS[bytes[i] & 0xf]);
                }
                fileMd5String = hexString.toString();
            } catch (Exception e) {
            }
            //md5校验，无法读取文件时同样视为校验失败
            if (fileMd5String == null || !fileMd5String.equals(zipCheckMd5)) {
                // State -5 is used both for a mismatch and for an unreadable file. An entity with
                // no expected md5 also fails here, because equals(null) is false.
                entity.state = -5;
                if (!preLoad) {
                    PluginManager.this.sendDownloadMessage(-5, entity.packageName);
                }
                // The bad archive is deleted first. notifyErrorListeners then hands the whole
                // version directory to FileUtils2.deleteFile, so the next attempt starts empty.
                zipFile.delete();
                PluginManager.this.notifyErrorListeners(packageName, preLoad, -5, saveDir);
                return;
            }
            try {
                //解压缩
                FileUtils2.unzip(zipFile, saveDir);
                //完成后删除zip包文件
                zipFile.delete();
                PluginManager.this.notifyListeners(packageName, preLoad, 3, null);
            } catch (Exception e) {
                ErrorLogger.log("unZip error. ", e, "PluginManager");
                entity.state = -6;
                if (!preLoad) {
                    PluginManager.this.sendDownloadMessage(-6, entity.packageName);
                }
                PluginManager.this.notifyErrorListeners(packageName, preLoad, -6, saveDir);
                return;
            }
            //解压后文件校验
            File saveDirFile = new File(saveDir);
            //解压出来的文件中，是否有空文件
            File[] emptyFiles = saveDirFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    long fileLength = pathname.length();
                    if (fileLength == 0) {
                        return true;
                    }
                    return false;
                }
            });
            // Any zero-length top-level entry fails the whole plugin with state -7.
            // checkLocalPlugin applies the same test to directories already on disk.
            if (emptyFiles != null && emptyFiles.length > 0) {
                entity.state = -7;
                if (!preLoad) {
                    PluginManager.this.sendDownloadMessage(-7, entity.packageName);
                }
                PluginManager.this.notifyErrorListeners(packageName, preLoad, -7, saveDir);
                return;
            }
            //解压出来的文件中，是否包含.dex文件
            File[] dexFiles = saveDirFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.getName().endsWith(".dex")) {
                        return true;
                    }
                    return false;
                }
            });
            // A package with no top-level .dex file gets state -8 and its directory is removed.
            if (dexFiles == null || dexFiles.length == 0) {
                entity.state = -8;
                if (!preLoad) {
                    PluginManager.this.sendDownloadMessage(-8, packageName);
                }
                PluginManager.this.notifyErrorListeners(packageName, preLoad, -8, saveDir);
                return;
            }
            //查找lib文件夹
            File[] libDirs = saveDirFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.getName().equals("lib")) {
                        return true;
                    }
                    return false;
                }
            });
            //加载解压出来的dex
            /**
             解压出来的文件固定如下：
             XXXXX.dex
             lib --cpu--xx.so
             */
            String dexName = dexFiles[0].getName();

            String targetDexPath = ErrorLogger.join(ErrorLogger.newBuilder(saveDir), File.separator, dexName);
            // The odex directory is where DexClassLoader writes optimized code. checkLocalPlugin
            // also requires it to exist before it will accept a version directory.
            String odexPath = ErrorLogger.join(ErrorLogger.newBuilder(saveDir), File.separator, "odex");
            //创建odex文件夹
            File file = new File(odexPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            //设置lib地址
            String libsPath = null;
            // The native library path starts at lib itself. It narrows to the device's ABI folder
            // from FileUtils2.getAbiDirName when that folder exists, falls back to armeabi-v7a,
            // and otherwise stays at lib.
            if (libDirs != null && libDirs.length > 0) {
                File libFile = libDirs[0];
                libsPath = libFile.getAbsolutePath();
                String abiDirName = FileUtils2.getAbiDirName();
                File libEntryFile = new File(ErrorLogger.join(ErrorLogger.newBuilder(libsPath), File.separator, abiDirName));
                File armLibEntryFile = new File(ErrorLogger.join(ErrorLogger.newBuilder(libsPath), File.separator, "armeabi-v7a"));
                if (libEntryFile.exists()) {
                    libsPath = ErrorLogger.join(ErrorLogger.newBuilder(libsPath), File.separator, abiDirName);
                } else if (armLibEntryFile.exists()) {
                    libsPath = ErrorLogger.join(ErrorLogger.newBuilder(libsPath), File.separator, "armeabi-v7a");
                }
            }
            //加载dex
            if (preLoad) {
                //预下载：只创建一个空的classes.dex，不加载
                String path = ErrorLogger.join(ErrorLogger.newBuilder(odexPath), File.separator, "classes.dex");
                File odexClasses = new File(path);
                if (!odexClasses.exists()) {
                    try {
                        odexClasses.createNewFile();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                //ps:插件中已下载完成时的监听器
                List<PluginListener> listeners = entity.listeners;
                // State 5 is the same "ready" state that loadDexClass sets, even though no class
                // loader exists for a preload.
                entity.state = 5;
                int versionCode = entity.versionCode;
                //记录预下载的版本，替换旧的预下载版本
                try {
                    // The record is only rewritten when the version changes. If an older preloaded
                    // version is recorded (its value is 0 or more), its directory is deleted
                    // first; for example, a recorded 6 with a new 7 deletes the folder for 6 and
                    // stores 7.
                    if (PluginManager.this.getPreLoadVersion(packageName) != versionCode) {
                        if (PluginManager.this.getPreLoadVersion(packageName) >= 0) {
                            PluginManager.this.removePreLoadRecord(packageName, true);
                        }
                        SharedPreferences.Editor editor = preferences.edit();
                        // The preload record is one JSON object for all packages, so it is read,
                        // changed and written back as a whole.
                        String str = preferences.getString("sp_name_pre_plugin_load", "");
                        JSONObject object;
                        if (!"".equals(str)) {
                            object = new JSONObject(str);
                        } else {
                            object = new JSONObject();
                        }
                        object.put(packageName, versionCode);
                        editor.putString("sp_name_pre_plugin_load", object.toString());
                        editor.commit();
                    }
                } catch (Exception e) {
                    // If the stored JSON is corrupt, the whole preload record is reset, not just
                    // this package's entry.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("sp_name_pre_plugin_load", "");
                    editor.commit();
                    Log.e("PluginManager", ":: addPreLoadPluginRecord error. " + e);
                }
                if (listeners != null) {
                    for (PluginListener listener : listeners) {
                        // Preload listeners get a null class loader; only a later normal load
                        // produces a usable one.
                        listener.onPluginLoaded(packageName, preLoad, entity.pluginType, null);
                    }
                }
                // Removing the entry lets a later preload of this package start a new request
                // instead of hitting the cached-entity branch.
                preloadMap.remove(packageName);
            } else {
                PluginManager.this.loadDexClass(packageName, targetDexPath, odexPath, libsPath);
            }
        }

        @Override
        public void onDownloadFailed(String url, String saveDir, String packageName, boolean preLoad, int errorCode) {
            // Some failures may arrive with a URL that matches no entity, so the package name
            // supplied by the task is used as a second lookup key.
            PluginEntity entity = findEntityByUrl(url, preLoad);
            if (entity == null) {
                entity = getEntity(packageName, preLoad);
                if (entity == null) {
                    return;
                }
            }
            packageName = entity.packageName;
            // The task's error code becomes the entity state, so handler's switch sees it through
            // sendDownloadMessage.
            entity.state = errorCode;
            // saveDir is passed so the partial download directory gets deleted.
            PluginManager.this.notifyErrorListeners(packageName, entity.preLoad, errorCode, saveDir);
            if (!entity.preLoad) {
                PluginManager.this.sendDownloadMessage(errorCode, packageName);
            }
        }
    }


    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * manager. That thread must have a Looper, and all view work below runs on it.
     */
    public Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            int what = msg.what;
            // The progress view is built on the first message of any kind, whatever its code, and
            // fills the container.
            if (progressView == null) {
                int width = context.getResources().getDisplayMetrics().widthPixels;
                int height = context.getResources().getDisplayMetrics().heightPixels;
                progressView = new PluginProgressView(context, screenScale);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                View contentView = progressView.contentView;
                contentView.setLayoutParams(lp);
                ((FrameLayout) container).addView(contentView);
            }

            switch (what) {
                case 1:
                    JSONObject downloadParams1 = PluginManager.calcDownloadProgress(PluginManager.this, false);
                    long downloadedSize1 = downloadParams1.optLong("downloadSize");
                    long totalSize1 = downloadParams1.optLong("totalSize");
                    // After case 3 marks the view finished, later start and progress messages
                    // leave it unchanged.
                    if (!progressView.finished && !progressView.destroyed) {
                        progressView.progressBar.setProgress(0);
                        progressView.downloadLayout.setVisibility(View.VISIBLE);
                    }
                    break;

                case 2:
                    // Progress shows the combined bytes of all normal entities; for example, 30 of
                    // 100 bytes plus 0 of 50 bytes shows as 30 of 150.
                    JSONObject downloadParams2 = PluginManager.calcDownloadProgress(PluginManager.this, false);
                    long downloadedSize2 = downloadParams2.optLong("downloadSize");
                    long totalSize2 = downloadParams2.optLong("totalSize");
                    if (!progressView.finished && !progressView.destroyed) {
                        progressView.updateProgress(downloadedSize2, totalSize2);
                    }
                    break;

                case 3:
                    JSONObject downloadParams3 = PluginManager.calcDownloadProgress(PluginManager.this, false);
                    long downloadedSize3 = downloadParams3.optLong("downloadSize");
                    long totalSize3 = downloadParams3.optLong("totalSize");
                    progressView.updateProgress(downloadedSize3, totalSize3);
                    Log.d("PluginManager", "::handleMessage download what = " + what + ",isAllDownloaded: " +
                            isAllDownloaded(PluginManager.this, false) + ",isAllDexLoaded: " +
                            isAllDexLoaded(PluginManager.this, false));
                    // The download area is only hidden once no entity is in state 1 or 2, so a
                    // single finished package doesn't close a batch that is still running.
                    if(isAllDownloaded(PluginManager.this, false)){
                        // 任务全部下载完成，但是此时所有dex未必都加载完成
                        progressView.progressBar.setProgress(0);
                        progressView.downloadLayout.setVisibility(View.GONE);
                        PluginProgressView completeView = progressView;
                        // The visibility check ensures completeRunnable is posted only once, even
                        // if several finish messages arrive.
                        if (completeView.completeView.getVisibility() != View.VISIBLE) {
                            completeView.completeView.setVisibility(View.VISIBLE);
                            completeView.uiHandler.post(completeView.completeRunnable);
                        }
                        // Setting finished makes cases 1 and 2 ignore any later download messages.
                        completeView.finished = true;
                    }
                    break;

                // These codes cover request and download failures; for example, -5 is the MD5
                // mismatch and -1 is the bad version range from loadPlugin.
                case -5:
                case -4:
                case -3:
                case -2:
                case -1:
                    Log.d("PluginManager", "::handleMessage downloadError what = " + what + ",isAllDownloaded: " +
                            isAllDownloaded(PluginManager.this, false) + ",isAllDexLoaded: " +
                            isAllDexLoaded(PluginManager.this, false));
                    if (isAllDownloaded(PluginManager.this, false)) {
                        progressView.progressBar.setProgress(0);
                        progressView.downloadLayout.setVisibility(View.GONE);
                    }
                    // Once every entity has settled, the settled entities are handed to the view
                    // and removed from pluginMap. A later loadPlugin for them then finds no cached
                    // entry and checks the disk again.
                    if (isAllDexLoaded(PluginManager.this, false)) {
                        progressView.clear();
                        List<PluginEntity> loadableEntities = getLoadableEntities(false);
                        progressView.setEntities(loadableEntities);
                        removeLoadableEntities(PluginManager.this, false);
                    }
                    break;

                // Sent by loadDexClass and by loadPlugin after an entity reaches state 5.
                case 5:
                    if (isAllDexLoaded(PluginManager.this, false)) {
                        progressView.clear();
                        List<PluginEntity> loadableEntities = getLoadableEntities(false);
                        progressView.setEntities(loadableEntities);
                        removeLoadableEntities(PluginManager.this, false);
                    }
                    break;

                // Failures after download: -6 unzip, -7 empty file, -8 missing dex; all are
                // handled like a load result.
                case -9:
                case -8:
                case -7:
                case -6:
                    Log.d("PluginManager", "::handleMessage loadError what = " + what + ",isAllDownloaded: " +
                            isAllDownloaded(PluginManager.this, false) + ",isAllDexLoaded: " +
                            isAllDexLoaded(PluginManager.this, false));
                    if (isAllDexLoaded(PluginManager.this, false)) {
                        progressView.clear();
                        List<PluginEntity> loadableEntities = getLoadableEntities(false);
                        progressView.setEntities(loadableEntities);
                        removeLoadableEntities(PluginManager.this, false);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public PluginManager(Context context, Activity activity, View container) {
        this.context = context;
        this.activity = activity;
        this.container = container;
        // The preferences file name is the same string as one of the keys stored inside it.
        preferences = context.getSharedPreferences("sp_name_plugin_load", Context.MODE_PRIVATE);

        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        // Float division keeps fractions; for example, 720 pixels gives 0.5625.
        screenScale = screenWidth / 1280.f;
    }

    /**
     * Returns -1 for a missing package name or an unusable version range, 1 when the same preload
     * version is already pending, -2 when a different preload version is pending, and 0 in every
     * other case. The result of the load itself arrives through the listener.
     */
    public int loadPlugin(PluginEntity entity, PluginListener listener) {
        String downloadUrl = entity.downloadUrl;
        String packageName = entity.packageName;
        String jsCallback = entity.callbackFunc;
        String eventName = entity.eventName;
        int minVersionCode = entity.versionCodeMin;
        int maxVersionCode = entity.versionCodeMax;
        boolean preLoad = entity.preLoad;

        // An empty name is rejected here, so later map lookups by package name always have a real
        // key.
        if (packageName == null || packageName.isEmpty()) {
            Log.d("PluginManager", "packageName is null.");
            if (listener != null) {
                listener.onPluginError(packageName, preLoad, -1);
            }
            return -1;
        }

        Log.d("PluginManager", ErrorLogger.newBuilder("mPluginMap = ").append(pluginMap).toString());
        //打印mPluginMap里面的内容
        ConcurrentHashMap<String, PluginEntity> map = preLoad ? preloadMap : pluginMap;
        if (map != null) {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                PluginEntity pluginEntity = map.get(key);
                ErrorLogger.log("key = ", key, "PluginManager");
                if (pluginEntity != null) {
                    ErrorLogger.log(ErrorLogger.newBuilder("pluginEntity packageName = "), pluginEntity.packageName, "PluginManager");
                } else {
                    Log.d("PluginManager", "pluginEntity is null");
                }
            }
        }

        //先检查是否已经下载过，如果正在下载中，则只把listener添加到下载任务中
        PluginEntity cachedEntity = getEntity(packageName, preLoad);
        if (cachedEntity == null) {
            //没有下载过或者下载失败了，需要重新下载
            Log.d("PluginManager", "cachedEntity is null.");
            // The listener goes on the new entity before the entity is stored, so download
            // callbacks will find it in entity.listeners.
            List<PluginListener> list = entity.listeners;
            if (list == null) {
                list = new ArrayList<>();
                entity.listeners = list;
            }
            list.add(listener);
            //记录一些信息，以便下载时使用
            if (!"".equals(entity.packageName)) {
                String packageName1 = entity.packageName;
                ConcurrentHashMap<String, PluginEntity> map1 = entity.preLoad ? preloadMap : pluginMap;
                PluginEntity targetEntity = map1.get(packageName1);
                // This check-then-put isn't atomic. If two requests race, the first stored entity
                // wins and the other entity's listeners are never reached through the map.
                if (targetEntity == null) {
                    map1.put(packageName1, entity);
                }
            }
            //检查本地是否已存在
            JSONObject localInfo = checkLocalPlugin(entity);
            if (localInfo == null) {
                //本地不存在，进入下载状态
                Log.d("PluginManager", "minVersionCode = " + minVersionCode + ",maxVersionCode = " + maxVersionCode);
                // Chooses the version to download. For min 3 and max 5 it picks 5; for min 0 and
                // max 5 it picks 5; for min 3 and max 0 it picks 3. For min 0 and max 0, or for
                // min 6 and max 5, it fails with -1.
                if (minVersionCode > 0 && maxVersionCode > 0 && minVersionCode <= maxVersionCode) {
                    entity.versionCode = maxVersionCode;
                } else if (minVersionCode <= 0 && maxVersionCode > 0) {
                    entity.versionCode = maxVersionCode;
                } else if (minVersionCode > 0 && maxVersionCode <= 0) {
                    entity.versionCode = minVersionCode;
                } else {
                    Log.d("PluginManager", "STATE_PLUGIN_REQUEST_PARAMS_ERROR");
                    entity.state = -1;
                    sendDownloadMessage(-1, entity.downloadUrl);
                    notifyErrorListeners(packageName, preLoad, -1, null);
                    return -1;
                }
                entity.firstLoad = true;
                try {
                    // An event name takes priority over a callback function. Only one of the two
                    // JS notifications is ever sent, with code 1 for a first load and code 2
                    // otherwise.
                    if (eventName != null && !eventName.isEmpty()) {
                        JSONObject args = new JSONObject();
                        args.put("status", 1);
                        if (entity.firstLoad) {
                            args.put("code", 1);
                        } else {
                            args.put("code", 2);
                        }
                        jsBridge.emitEvent(eventName, args.toString());
                    } else if (jsCallback != null && !"".equals(jsCallback)) {
                        //调用js回调
                        JSONObject object = new JSONObject();
                        object.put("first_load", entity.firstLoad);
                        jsBridge.evaluateJsFunction(jsCallback, object.toString());
                    }
                } catch (Exception e) {
                    Log.e("PluginManager", "callback " + jsCallback + " error." + e);
                }
                // Without a URL, a PluginVersionRequest runs on a new thread with this manager and
                // entity.
                if (downloadUrl == null || "".equals(downloadUrl)) {
                    //没有提供下载链接，先请求插件信息
                    Log.d("PluginManager", "requestPlugin");
                    Thread t = new Thread(new PluginVersionRequest(this, entity));
                    t.start();
                } else {
                    Log.d("PluginManager", "download");
                    String entityMd5 = entity.md5;
                    // When no checksum was supplied, FileUtils2.getMd5FromUrl tries to take one
                    // from the URL. If nothing is found, md5 stays empty and the check after
                    // download will fail.
                    if (entityMd5 == null || "".equals(entityMd5)) {
                        String downloadUrlMd5 = FileUtils2.getMd5FromUrl(downloadUrl);
                        ErrorLogger.log("downloadUrl contains md5 = ", downloadUrlMd5, "PluginManager");
                        if (downloadUrlMd5 != null && !"".equals(downloadUrlMd5)) {
                            entity.md5 = downloadUrlMd5;
                        }
                    }
                    downloadPlugin(entity);
                }
            } else {
                String dexPath     = localInfo.optString("key_dex");
                String odexPath    = localInfo.optString("key_odex");
                String libsPath    = localInfo.optString("key_lib");
                // checkLocalPlugin stores the version as a string, the directory name; optInt
                // converts numeric strings, so "7" becomes 7.
                int versionCode    = localInfo.optInt("key_versionCode");
                int preLoadVersion = getPreLoadVersion(packageName);
                // The preload has become the installed version, so its record is dropped while the
                // files stay in place.
                if (preLoadVersion == versionCode) {
                    //当前版本与预下载版本相同，删除预下载的记录
                    removePreLoadRecord(packageName, false);
                }
                //判断平台和库对应
                if (libsPath != null && libsPath.length() > 0) {
                    String abiDirName = FileUtils2.getAbiDirName();
                    File libEntryFile = new File(ErrorLogger.join(ErrorLogger.newBuilder(libsPath), File.separator, abiDirName));
                    File armLibEntryFile = new File(ErrorLogger.join(ErrorLogger.newBuilder(libsPath), File.separator, "armeabi-v7a"));
                    if (libEntryFile.exists()) {
                        libsPath = ErrorLogger.join(ErrorLogger.newBuilder(libsPath), File.separator, abiDirName);
                    } else if (armLibEntryFile.exists()) {
                        libsPath = ErrorLogger.join(ErrorLogger.newBuilder(libsPath), File.separator, "armeabi-v7a");
                    }
                }
                Log.d("PluginManager", "dexPath = " + dexPath);
                Log.d("PluginManager", "odexPath = " + odexPath);
                Log.d("PluginManager", "versionCode = " + versionCode);
                Log.d("PluginManager", "libPath = " + libsPath);
                entity.versionCode = versionCode;
                entity.firstLoad= false;
                try {
                    if (eventName != null && !eventName.isEmpty()) {
                        JSONObject args = new JSONObject();
                        args.put("status", 1);
                        if (entity.firstLoad) {
                            args.put("code", 1);
                        } else {
                            args.put("code", 2);
                        }
                        jsBridge.emitEvent(eventName, args.toString());
                    } else if (jsCallback != null && !"".equals(jsCallback)) {
                        //调用js回调
                        JSONObject object = new JSONObject();
                        object.put("first_load", entity.firstLoad);
                        jsBridge.evaluateJsFunction(jsCallback, object.toString());
                    }
                } catch (Exception e) {
                    Log.e("PluginManager", "callback " + jsCallback + " error." + e);
                }
                // A preload that is already on disk is reported as done straight away, with state
                // 5 and a null class loader.
                if (preLoad) {
                    //预下载：本地已存在，不加载dex，直接通知
                    entity.state = 5;
                    List<PluginListener> preListeners = entity.listeners;
                    if (preListeners != null) {
                        for (PluginListener preListener : preListeners) {
                            preListener.onPluginLoaded(packageName, preLoad, entity.pluginType, null);
                        }
                    }
                    preloadMap.remove(packageName);
                } else {
                    //加载dex包
                    loadDexClass(packageName, dexPath, odexPath, libsPath);
                }
            }
        } else {
            if (preLoad) {
                // A preload of the same package is still pending. The new entity only copies its
                // state; the new listener is not attached.
                if (cachedEntity.versionCode == entity.versionCode) {
                    Log.d("PluginManager", "There is a same version cachedPreEntity in downloading");
                    if (listener != null) {
                        entity.state = cachedEntity.state;
                    }
                    return 1;
                } else {
                    Log.d("PluginManager", "There is a other version cachedPreEntity in downloading");
                    if (listener != null) {
                        entity.state = -12;
                    }
                    return -2;
                }
            }
            //已经下载完成了，判断版本是否符合要求
            boolean b = checkVersionCode(cachedEntity.versionCode, minVersionCode, maxVersionCode);
            if (b) {
                //版本符合要求
                DexClassLoader dexClassLoader = cachedEntity.classLoader;
                Log.d("PluginManager", "dexClassLoader = " + dexClassLoader);
                // A cached entity without a loader is still downloading or loading. The listener
                // is added to the cached entity, whose list is what the callbacks and loadDexClass
                // iterate.
                if (dexClassLoader == null) {
                    //正在加载中，dex包还不可用
                    entity.firstLoad = true;
                    try {
                        if (eventName != null && !eventName.isEmpty()) {
                            JSONObject args = new JSONObject();
                            args.put("status", 1);
                            if (entity.firstLoad) {
                                args.put("code", 1);
                            } else {
                                args.put("code", 2);
                            }
                            jsBridge.emitEvent(eventName, args.toString());
                        } else if (jsCallback != null && !"".equals(jsCallback)) {
                            //调用js回调
                            JSONObject object = new JSONObject();
                            object.put("first_load", entity.firstLoad);
                            jsBridge.evaluateJsFunction(jsCallback, object.toString());
                        }
                    } catch (Exception e) {
                        Log.e("PluginManager", "callback " + jsCallback + " error." + e);
                    }
                    List<PluginListener> list = entity.listeners;
                    if (list == null) {
                        list = new ArrayList<>();
                        entity.listeners = list;
                    }
                    list.add(listener);
                    // Without this line the listener would sit only on the discarded request
                    // entity and would never be called.
                    cachedEntity.listeners.add(listener);
                } else {
                    //已经加载完毕，可以直接加载dex包
                    Log.d("PluginManager", "listener = " + listener);
                    if (listener != null) {
                        entity.firstLoad = false;
                        try {
                            if (eventName != null && !eventName.isEmpty()) {
                                JSONObject args = new JSONObject();
                                args.put("status", 1);
                                if (entity.firstLoad) {
                                    args.put("code", 1);
                                } else {
                                    args.put("code", 2);
                                }
                                jsBridge.emitEvent(eventName, args.toString());
                            } else if (jsCallback != null && !"".equals(jsCallback)) {
                                //调用js回调
                                JSONObject object = new JSONObject();
                                object.put("first_load", entity.firstLoad);
                                jsBridge.evaluateJsFunction(jsCallback, object.toString());
                            }
                        } catch (Exception e) {
                            Log.e("PluginManager", "callback " + jsCallback + " error." + e);
                        }
                        // The loader is already available, so the listener is called synchronously
                        // on the caller's thread with it.
                        entity.state = 5;
                        PluginManager.this.sendDownloadMessage(5, entity.downloadUrl);
                        listener.onPluginLoaded(packageName, preLoad, entity.pluginType, dexClassLoader);
                    }
                }
            } else {
                // A loaded version outside the range is not replaced; the listener gets -12 and no
                // download starts.
                Log.d("PluginManager", "checkVersionCode false");
                if (listener != null) {
                    entity.state = -12;
                    PluginManager.this.sendDownloadMessage(-12, entity.downloadUrl);
                    listener.onPluginError(packageName, preLoad, -12);
                }
            }
        }
        return 0;
    }

    /**
     * 下载插件压缩包
     * @param entity
     */
    public void downloadPlugin(PluginEntity entity) {
        // A null URL passes this check, because "".equals(null) is false; only the empty string is
        // rejected.
        if (entity == null || "".equals(entity.downloadUrl)) {
            Log.e("PluginManager", "::download entity is null or downloadUrl is illegal");
            return;
        }
        String url = entity.downloadUrl;
        String packageName = entity.packageName;
        int versionCode = entity.versionCode;
        boolean preLoad = entity.preLoad;
        // Each version unpacks into its own folder, BASE_DIR + app package +
        // /plugins_dir/<packageName>/<versionCode>, which checkLocalPlugin and the pruning thread
        // later scan.
        String saveDir = PluginConstants.BASE_DIR + context.getPackageName() + File.separator +
                "plugins_dir" + File.separator + packageName + File.separator + versionCode;
        String fileName = ErrorLogger.withSuffix(packageName, ".zip");
        // A new listener instance per download is enough, because all callbacks resolve their
        // entity through the shared maps.
        DownloadCallback callback = new DownloadListener();
        DownloadTask tasks = new DownloadTask(url, saveDir, fileName, preLoad, callback);
        // The task runs on the shared pool; the Future is kept so cancelDownload can interrupt it.
        Future<Integer> future = executor.submit(tasks);
        entity.future = future;
    }

    /**
     * 通过url查询数据系
     * @param downloadUrl
     * @param preload
     * @return
     */
    public PluginEntity findEntityByUrl(String downloadUrl, boolean preload) {
        // Linear scan of the map's entries. The result is null when the map is empty or no entity
        // has this exact URL.
        PluginEntity pluginEntity = null;
        ConcurrentHashMap<String, PluginEntity> map = preload ? preloadMap : pluginMap;
        Set<String> keys = map.keySet();
        if (keys != null && keys.size() > 0) {
            for (String key : keys) {
                pluginEntity = map.get(key);
                if (pluginEntity.downloadUrl != null && pluginEntity.downloadUrl.equals(downloadUrl)) {
                    return pluginEntity;
                }
            }
        }
        return null;
    }

    /**
     * 通过executor提交任务返回的Future来取消
     */
    public void cancelDownload(String packageName, boolean preLoad) {
        // Every entity with a matching package name is cancelled. cancel(true) may interrupt the
        // running task, and the Future is cleared whether or not one was set.
        ConcurrentHashMap<String, PluginEntity> map = preLoad ? preloadMap : pluginMap;
        Set<String> keys = map.keySet();
        if (keys != null) {
            for (String key : keys) {
                PluginEntity entity = map.get(key);
                if (entity.packageName.equals(packageName)) {
                    Future<Integer> future = entity.future;
                    if (future != null) {
                        future.cancel(true);
                    }
                    entity.future = null;
                }
            }
        }
    }

    /**
     * 获取ClassLoader
     * @param packageName
     * @return
     */
    public DexClassLoader getClassLoader(String packageName, boolean preLoad) {
        // Null when the package is not in the chosen map or its dex has not been loaded yet.
        DexClassLoader dexClassLoader = null;
        PluginEntity pluginEntity = null;

        if (preLoad) {
            pluginEntity = preloadMap.get(packageName);
        } else {
            pluginEntity = pluginMap.get(packageName);
        }
        if (pluginEntity != null) {
            dexClassLoader = pluginEntity.classLoader;
        }
        return dexClassLoader;
    }

    /**
     * 判断插件是否已经下载和加载完毕，是否要销毁
     * @return
     */
    public static boolean isAllDexLoaded(PluginManager pluginManager, boolean preLoad) {
        // An empty map counts as done. Otherwise it returns false at the first entity whose state
        // is outside PluginConstants.KNOWN_STATES and is not 5 or 6.
        ConcurrentHashMap<String, PluginEntity>  map = preLoad ? preloadMap : pluginMap;
        int size = map.size();
        if (size > 0) {
            Set<String> keys = map.keySet();
            int state = 0;
            for (String entityKey : keys) {
                PluginEntity pluginEntity = map.get(entityKey);
                state = pluginEntity.state;
                boolean known = pluginManager.isKnownState(state);
                if (!known) {
                    if (state == 5 || state == 6) {
                        continue;
                    }
                    return false;
                }
            }
            return true;
        }
        return true;
    }
    /**
     * 判断插件是否已经下载完毕，是否要销毁
     * @return
     */
    public static boolean isAllDownloaded(PluginManager pluginManager, boolean preLoad) {
        // True unless some entity is in state 1 or 2, the only states that onDownloadStart and
        // onDownloading set; an empty map counts as done.
        ConcurrentHashMap<String, PluginEntity> map = preLoad ? preloadMap : pluginMap;
        int size = map.size();
        if (size > 0) {
            Set<String> keys = map.keySet();
            int state = 0;
            for (String entityKey : keys) {
                PluginEntity pluginEntity = map.get(entityKey);
                state = pluginEntity.state;
                if (state == 2 || state == 1) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    public JSONObject checkLocalPlugin(PluginEntity entity) {
        String packageName = entity.packageName;
        // final so the anonymous filter below can read them.
        final int minVersionCode = entity.versionCodeMin;
        final int maxVersionCode = entity.versionCodeMax;
        String pluginsDir = ErrorLogger.join(new StringBuilder().append(PluginConstants.BASE_DIR)
                .append(context.getPackageName()).append(File.separator)
                .append("plugins_dir"), File.separator, packageName);
        File file = new File(pluginsDir);
        // Each child name is parsed as a version number and kept only when checkVersionCode
        // accepts it.
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                int versionCode = Integer.parseInt(name.trim());
                return checkVersionCode(versionCode, minVersionCode, maxVersionCode);
            }
        });
        //找取最大的versionCode
        File targetPluginFile = null;
        // Picks the highest accepted version; for example, accepted folders 3, 7 and 5 give 7.
        // Because max starts at 0, version numbers of 0 or less never replace the default index 0,
        // so files[0] is chosen.
        int max = 0;
        int maxIndex = 0;
        if (files != null && files.length > 0) {
            int length = files.length;
            for (int i = 0; i < length; i++) {
                String name = files[i].getName();
                int versionCode = Integer.parseInt(name);
                if (versionCode > max) {
                    max = versionCode;
                    maxIndex = i;
                }
            }
            if (maxIndex >= 0 && maxIndex < length) {
                targetPluginFile = files[maxIndex];
            }
        }
        Log.d("PluginManager", "targetPluginFile = " + targetPluginFile);
        // Also null when the package folder does not exist, because listFiles then returns null.
        if (targetPluginFile == null) {
            return null;
        } else {
            //检查目录下是否有空文件
            File[] emptyFiles = targetPluginFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    long fileLength = pathname.length();
                    if (fileLength == 0) {
                        return true;
                    }
                    return false;
                }
            });
            // Any zero-length top-level file marks the unpacked folder as incomplete, and the
            // method reports nothing local, which leads to a new download.
            if (emptyFiles != null && emptyFiles.length > 0) {
                Log.d("PluginManager", "emptyFiles exist. So return");
                return null;
            }
            //取出目录下的dex文件
            File[] dexFiles = targetPluginFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.getName().endsWith(".dex")) {
                        return true;
                    }
                    return false;
                }
            });
            if (dexFiles == null || dexFiles.length == 0) {
                Log.d("PluginManager", "dexFiles isn't exist.So return.");
                return null;
            }
            //取出目录下的odex文件夹
            File[] odexDirs = targetPluginFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.getName().equals("odex")) {
                        return true;
                    }
                    return false;
                }
            });
            // The odex folder is required because loadDexClass needs an output directory;
            // downloads and preloads both create it.
            if (odexDirs == null || odexDirs.length == 0) {
                Log.d("PluginManager", "odexFiles isn't exist.So return.");
                return null;
            }
            //取出目录下的lib文件夹
            File[] libDirs = targetPluginFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.getName().equals("lib")) {
                        return true;
                    }
                    return false;
                }
            });
            try {
                JSONObject retJson = new JSONObject();
                File dexFile = dexFiles[0];
                File odexFile = odexDirs[0];
                String dexPath = dexFile.getAbsolutePath();
                String odexPath = odexFile.getAbsolutePath();
                String versionCode = targetPluginFile.getName();
                retJson.put("key_dex", dexPath);
                retJson.put("key_odex", odexPath);
                // The version is stored as the folder name string; loadPlugin reads it back with
                // optInt.
                retJson.put("key_versionCode", versionCode);
                if (libDirs != null && libDirs.length > 0) {
                    String libPath = libDirs[0].getAbsolutePath();
                    retJson.put("key_lib", libPath);
                }
                Log.d("PluginManager", "::checkLocal retJson = " + retJson.toString());
                return retJson;
            } catch (Exception e) {
                ErrorLogger.log("::check error. ", e, "PluginManager");
            }
        }
        return null;
    }

    /**
     * 比较版本
     * @param versionCode 待比较的版本号
     * @param minVersionCode 最小版本号
     * @param maxVersionCode 最大版本号
     * @return 比较结果
     *  true - 待比较的版本合乎要求
     *  false - 待比较的版本不合乎要求
     */
    public final boolean checkVersionCode(int versionCode, int minVersionCode, int maxVersionCode) {
        Log.d("PluginManager", "::checkVersionCode versionCode = " + versionCode +
                ",minVersionCode = " + minVersionCode +
                ",maxVersionCode = " + maxVersionCode);
        // Example: with min 3 and max 5, version 4 passes and 6 fails. With min 3 and max 0 only
        // the lower bound applies; with min 0 and max 5 only the upper bound. When both are 0 or
        // less, or min is greater than max, every version fails.
        if (minVersionCode > 0 && maxVersionCode > 0 && minVersionCode <= maxVersionCode) {
            if (versionCode >= minVersionCode && versionCode <= maxVersionCode) {
                return true;
            }
        } else if (minVersionCode > 0 && maxVersionCode <= 0) {
            if (versionCode >= minVersionCode) {
                return true;
            }
        } else if (minVersionCode <= 0 && maxVersionCode > 0) {
            if (versionCode <= maxVersionCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * The message is handled on the handler's thread, so download callbacks on pool threads never
     * touch views directly.
     */
    public final void sendDownloadMessage(int state, String packageName) {
        Message message = new Message();
        message.what = state;
        message.getData().putString("packageName", packageName);
        handler.sendMessage(message);
    }

    /**
     * Returns the recorded preload version, or -1 when the package has no entry or the stored text
     * can't be parsed.
     */
    public int getPreLoadVersion(String packageName) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            String str = preferences.getString("sp_name_pre_plugin_load", "");
            JSONObject json = new JSONObject(str);
            if (json.has(packageName)) {
                return json.getInt(packageName);
            }
        } catch (Exception e) {
            ErrorLogger.log(" error. ", e, "PluginManager");
        }
        return -1;
    }

    /**
     * When delDir is true, the recorded version's folder is also deleted. Callers pass false once
     * that version has become the installed one, because its files are still needed.
     */
    public void removePreLoadRecord(String packageName, boolean delDir) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            String str = preferences.getString("sp_name_pre_plugin_load", "");
            Log.d("PluginManager", "pre_load_plugin_str: " + str);
            if (!"".equals(str)) {
                JSONObject json = new JSONObject(str);
                if (json.has(packageName)) {
                    int version = json.getInt(packageName);
                    //删除插件文件
                    if (delDir) {
                        String path = PluginConstants.BASE_DIR + context.getPackageName()
                                + File.separator + "plugins_dir" + File.separator
                                + packageName + File.separator + version;
                        File file = new File(path);
                        if (file.exists()) {
                            FileUtils2.deleteFile(file);
                        }
                    }
                    json.remove(packageName);
                    editor.putString("sp_name_pre_plugin_load", json.toString());
                    editor.commit();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(":: delPreLoadPlugin error. ", e, "PluginManager");
        }
    }

    /**
     * Sums over every entity in the map, including finished and failed ones, so the bar shows
     * batch progress rather than a single package.
     */
    public static JSONObject calcDownloadProgress(PluginManager pluginManager, boolean preLoad) {
        long downloadSize = 0;
        long totalSize = 0;
        ConcurrentHashMap<String, PluginEntity> map = preLoad ? preloadMap : pluginMap;
        int size = map.size();
        if (size > 0) {
            Set<String> entityKeys = map.keySet();
            for (String entityKey : entityKeys) {
                PluginEntity pluginEntity = map.get(entityKey);
                long entityDownloadSize = pluginEntity.downloadedSize;
                long entityTotalSize = pluginEntity.totalSize;
                downloadSize += entityDownloadSize;
                totalSize  += entityTotalSize;
            }
        }
        JSONObject object = new JSONObject();
        try {
            object.put("downloadSize", downloadSize);
            object.put("totalSize", totalSize);
        } catch (Exception e) {
            ErrorLogger.log(":: calcDownloadProgress error. ", e, "PluginManager");
        }
        return object;
    }

    /**
     * Linear membership test against PluginConstants.KNOWN_STATES.
     */
    public final boolean isKnownState(int state) {
        boolean known = false;
        for (int otherState : PluginConstants.KNOWN_STATES) {
            if (state == otherState) {
                known = true;
                break;
            }
        }
        return known;
    }

    /**
     * Returns null for an empty map and otherwise a possibly empty list of entities whose state is
     * in KNOWN_STATES.
     */
    public List<PluginEntity> getLoadableEntities(boolean preLoad) {
        ConcurrentHashMap<String, PluginEntity> map = preLoad ? preloadMap : pluginMap;
        Set<String> keys = map.keySet();
        if (keys != null && keys.size() > 0) {
            ArrayList<PluginEntity> list = new ArrayList<>();
            for (String key : keys) {
                PluginEntity pluginEntity = map.get(key);
                int state = pluginEntity.state;
                boolean known = isKnownState(state);
                if (known) {
                    list.add(pluginEntity);
                }
            }
            return list;
        }
        return null;
    }

    public final void notifyErrorListeners(String packageName, boolean preload, int error, String saveDir) {
        // Any partly written version folder is passed to FileUtils2.deleteFile before listeners
        // hear of the error.
        if (saveDir != null && !saveDir.isEmpty()) {
            //插件加载失败后要删除
            FileUtils2.deleteFile(new File(saveDir));
        }
        List<PluginListener> listeners = null;
        PluginEntity pluginEntity = null;

        pluginEntity = getEntity(packageName, preload);
        if (pluginEntity != null) {
            listeners = pluginEntity.listeners;
            if (listeners != null && listeners.size() > 0) {
                for (PluginListener listener : listeners) {
                    listener.onPluginError(packageName, preload, error);
                }
            }
        }
        // Only preload entries are removed here; a failed normal entity stays in pluginMap with
        // its error state until handler calls removeLoadableEntities.
        if (preload) {
            preloadMap.remove(packageName);
        }
    }

    public PluginEntity getEntity(String packageName, boolean preload) {
        ConcurrentHashMap<String, PluginEntity> map = preload ? preloadMap : pluginMap;
        return map.get(packageName);
    }

    public static void removeLoadableEntities(PluginManager pluginManager, boolean preLoad) {
        ConcurrentHashMap<String, PluginEntity> map = preLoad ? preloadMap : pluginMap;
        // The keySet of a ConcurrentHashMap is weakly consistent, so removing entries while
        // iterating over it does not throw.
        Set<String> keys = map.keySet();
        if (keys != null && keys.size() > 0) {
            List list = new ArrayList();
            for (String key : keys) {
                PluginEntity pluginEntity = map.get(key);
                int state = pluginEntity.state;
                boolean known = pluginManager.isKnownState(state);
                if (known) {
                    map.remove(pluginEntity.packageName);
                }
            }
        }
    }

    /**
     * Listeners receive progress code 2 after download, 3 after unzip and 4 after loading.
     */
    public final void notifyListeners(String packageName, boolean preload, int state, JSONObject params) {
        PluginEntity pluginEntity = null;
        pluginEntity = getEntity(packageName, preload);
        if (pluginEntity != null) {
            List<PluginListener> listeners = pluginEntity.listeners;
            if (listeners != null && listeners.size() > 0) {
                for (PluginListener listener : listeners) {
                    listener.onPluginProgress(packageName, preload, state, params);
                }
            }
        }
    }

    public DexClassLoader loadDexClass(final String packageName, String dexPath, String odexPath, String libPath) {
        Log.d("PluginManager", "::loadDexClass dexPath = " + dexPath + ",odexDir = " + odexPath + ",libsDir = " + libPath);

        // The parent is the system class loader, not the app's loader, so plugin code resolves its
        // own classes and platform classes but not the host app's.
        ClassLoader parent = ClassLoader.getSystemClassLoader();
        DexClassLoader dexClassLoader = null;
        if (libPath == null || "".equals(libPath)) {
            dexClassLoader = new DexClassLoader(dexPath, odexPath, null, parent);
        } else {
            dexClassLoader = new DexClassLoader(dexPath, odexPath, libPath, parent);
        }

        // Only pluginMap is consulted; if no entity is registered, the loader is still created and
        // returned, but nothing is recorded or notified.
        PluginEntity entity = pluginMap.get(packageName);
        Log.d("PluginManager", "entity = " + entity);
        if (entity != null) {
            List<PluginListener> listeners = entity.listeners;
            // The loader and state 5 are set before message 5 is sent, so handler's isAllDexLoaded
            // and later loadPlugin calls see this plugin as ready.
            entity.classLoader = dexClassLoader;
            long currentTimeMillis = System.currentTimeMillis();
            entity.lastLoadTime = currentTimeMillis;
            entity.state = 5;
            String entityPackageName = entity.packageName;
            int versionCode = entity.versionCode;
            //写入到sp中
            try {
                SharedPreferences.Editor editor = preferences.edit();
                // Builds or updates {packageName: {versionCode: loadTime}}; loading version 7 of a
                // package records the key "7" with the current time. getSavedEntities later sorts
                // by these times.
                String val = preferences.getString("sp_name_plugin_load", "");
                if (!"".equals(val)) {
                    JSONObject json = new JSONObject(val);
                    if (json.has(entityPackageName)) {
                        JSONObject versionJson = json.getJSONObject(entityPackageName);
                        String key = versionCode + "";
                        versionJson.put(key, currentTimeMillis);
                    } else {
                        JSONObject versionJson = new JSONObject();
                        String key = versionCode + "";
                        versionJson.put(key, currentTimeMillis);
                        json.put(entityPackageName, versionJson);
                    }
                    editor.putString("sp_name_plugin_load", json.toString());
                    editor.commit();
                } else {
                    JSONObject versionJson = new JSONObject();
                    versionJson.put(versionCode + "", currentTimeMillis);
                    JSONObject json = new JSONObject();
                    json.put(entityPackageName, versionJson);
                    editor.putString("sp_name_plugin_load", json.toString());
                    editor.commit();
                }
            }catch (Exception e){
                // A corrupt record is replaced with an empty string, so every package loses its
                // load history.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("sp_name_plugin_load", "");
                editor.commit();
                Log.e("PluginManager", ":: recordDexLoadInfo error. " + e);
            }
            PluginManager.this.sendDownloadMessage(5, entity.packageName);
            PluginManager.this.notifyListeners(packageName, entity.preLoad, 4, null);
            if (listeners != null) {
                for (PluginListener listener : listeners) {
                    listener.onPluginLoaded(packageName, entity.preLoad, entity.pluginType, dexClassLoader);
                }
            }
            //启动线程对文件进行检查
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    String packagePath = ErrorLogger.join(new StringBuilder().append(PluginConstants.BASE_DIR)
                            .append(context.getPackageName()).append(File.separator)
                            .append("plugins_dir"), File.separator, packageName);
                    File packageFile = new File(packagePath);
                    int preLoadVersion = getPreLoadVersion(packageName);
                    if (packageFile.exists()) {
                        //只保留3个记录中的版本号
                        File[] otherVersionFiles = packageFile.listFiles(new VersionDiffFilter(PluginManager.this, preLoadVersion));
                        // Nothing is deleted until more than three folders are listed.
                        if (otherVersionFiles != null && otherVersionFiles.length > 3) {
                            //先找出最近加载的三个版本的插件，其他版本的插件都删除
                            PluginEntity[] entities = getSavedEntities(packageName);
                            for (File plugFile : otherVersionFiles) {
                                int version = Integer.parseInt(plugFile.getName());
                                boolean contains = false;
                                if (entities != null) {
                                    for (int i = 0; i < Math.min(3, entities.length); i++) {
                                        int saveVersionCode = entities[i].versionCode;
                                        if (saveVersionCode == version) {
                                            contains = true;
                                            break;
                                        }
                                    }
                                }
                                if(!contains){
                                    //删除指定路径的文件
                                    try {
                                        // The folder and its load-time entry are removed together,
                                        // so the record never lists a version whose files are
                                        // gone.
                                        FileUtils2.deleteFile(plugFile);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        String val = preferences.getString("sp_name_plugin_load", "");
                                        if(!"".equals(val)){
                                            JSONObject json = new JSONObject(val);
                                            if(json.has(packageName)){
                                                JSONObject versionJson = json.getJSONObject(packageName);
                                                if(versionJson.has(String.valueOf(version))){
                                                    versionJson.remove(String.valueOf(version));
                                                    editor.putString("sp_name_plugin_load", json.toString());
                                                    editor.commit();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }
            });
            t.start();
        }
        return dexClassLoader;
    }

    /**
     * 该插件已记录的各版本，按最近加载时间倒序排列
     * @param packageName
     * @return
     */
    public PluginEntity[] getSavedEntities(String packageName) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            String val = preferences.getString("sp_name_plugin_load", "");
            JSONObject json = new JSONObject(val);
            if (json.has(packageName)) {
                JSONObject value = json.getJSONObject(packageName);
                Iterator<String> iterator = value.keys();
                ArrayList<PluginEntity> list = new ArrayList<>();
                while (iterator.hasNext()) {
                    String versionCodeStr = iterator.next();
                    long lastRefreshTime = value.optLong(versionCodeStr);
                    PluginEntity pluginEntity = new PluginEntity();
                    pluginEntity.packageName = packageName;
                    int versionCode = Integer.parseInt(versionCodeStr);
                    pluginEntity.versionCode = versionCode;
                    pluginEntity.versionCodeMin = versionCode;
                    pluginEntity.versionCodeMax = versionCode;
                    pluginEntity.lastLoadTime = lastRefreshTime;
                    list.add(pluginEntity);
                }
                PluginEntity[] pluginEntities = new PluginEntity[list.size()];
                list.toArray(pluginEntities);
                Arrays.sort(pluginEntities, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        PluginEntity entity1 = (PluginEntity) o1;
                        PluginEntity entity2 = (PluginEntity) o2;
                        long lastRefreshTime1 = entity1.lastLoadTime;
                        long lastRefreshTime2 = entity2.lastLoadTime;
                        // Larger times sort first, giving descending order by last load time.
                        if (lastRefreshTime1 > lastRefreshTime2) {
                            return -1;
                        } else if (lastRefreshTime1 < lastRefreshTime2) {
                            return 1;
                        }
                        return 0;
                    }
                });
                return pluginEntities;
            }
        } catch (Exception e) {
            ErrorLogger.log(" error. ", e, "PluginManager");
        }
        // Null when the package has no record or the stored JSON can't be parsed.
        return null;
    }
}
