/*
 * Keeps each downloaded core revision in its own folder under the app files directory. The static
 * side resolves the root folder once and keeps a per-process map of checked revisions that the
 * existence, listing, deletion and done-file methods all share. An instance is bound to one
 * revision: createDirs or linkDirs build its dex, odex, js and forge-libs subfolders,
 * linkV8CacheDir points it at an engine revision and records that revision, and createDoneFile
 * marks it complete. changeRootDirName only has an effect before the first call that resolves
 * sCoreDir.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.util.Log;

import app.shared.text.util.PathJoiner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Core 存储目录结构:
 * ```
 * fs
 *   jsview-core/
 *     ${core_version}/
 *       dex/
 *       odex/
 *       js/jsviewcore/
 *       forge-libs/armeabi-v7a/
 *       v8-libs/armeabi-v7a/
 *       linkedV8
 *   jsview-v8/
 *     ${jsc_engine_revision}/
 * ```
 */
public class LocalCoreDirs {
    public static final String TAG = "LocalJsViewCoreDirs";

    public static final String DIR_JSVIEWCORE = "jsview-core";

    public static final String V8_LIBS_DIR_NAME = "v8-libs/armeabi-v7a";
    public static final String FORGE_LIBS_DIR_NAME = "forge-libs/armeabi-v7a";
    public static final String FILE_LINK_V8 = "linkedV8";

    //////////////////////////////////////////////////////////////////////////////////////////////

    public static String sCoreDir;
    /**
     * Default root folder name; it can only be replaced while sCoreDir is still unresolved.
     */
    public static String sCoreDirName = DIR_JSVIEWCORE;

    /** * 此方法用于改名 **/
    public static void changeRootDirName(String dirName) {
        // Once sCoreDir is built from the old name, renaming would leave paths pointing at the old
        // folder, so the call is refused.
        if (sCoreDir != null) {
            Log.e(TAG, "Error: must before hasRevision() or constructor()");
            return;
        }
        // A null or empty name keeps the current name.
        if (dirName == null || dirName.isEmpty()) {
            return;
        }
        sCoreDirName = dirName;
    }

    public static void ensureCoreDir(Context context) {
        // Resolved only once, from the first context passed in; later calls reuse the cached
        // absolute path.
        if (sCoreDir == null) {
            sCoreDir = new File(context.getFilesDir(), sCoreDirName).getAbsolutePath();
        }
    }

    public static String getRootDirName() {
        return sCoreDirName;
    }

    /**
     * sCacheExpiredChecked makes the apk-change cleanup run once per process. sCheckedRevisions
     * caches check results by revision: createDoneFile adds entries, and every deletion path
     * removes them.
     */
    public static boolean sCacheExpiredChecked = false;
    public static Map<String, LocalSdkCacheDirs.RevisionInfo> sCheckedRevisions = new HashMap<>();

    public static boolean hasRevision(Context context, String revision) {
        ensureCoreDir(context);
        boolean has = LocalSdkCacheDirs.checkRevision(context, sCoreDir, revision, sCheckedRevisions);
        if (has) {
            LocalCoreDirs d = new LocalCoreDirs(context, revision);
            // A revision that passes the cached check but has no libforge .so file is deleted. It
            // is also dropped from the map so the stale positive result is not reused.
            if (!d.simpleCheckFileValid()) {
                // 本地文件被损坏的情况下, 需要删除
                Log.w(TAG, "Warning: core expired(" + revision +")");
                d.removeLocalFiles();
                sCheckedRevisions.remove(revision);
                return false;
            }
        }
        return has;
    }

    public static boolean isStandAlone(Context context, String revision) {
        ensureCoreDir(context);
        return LocalSdkCacheDirs.isStandAlone(context, sCoreDir, revision, sCheckedRevisions);
    }

    public static ArrayList<String> listRevisions(final Context context) {
        ensureCoreDir(context);
        return LocalSdkCacheDirs.listRevisionDirs(context, sCoreDir, (ctx, revision) -> {
            try {
                // 如果revision开始带"_",需要从中提取出数字
                String tmp = revision;
                // The text before the first underscore must be a positive integer. For example
                // "12_x" gives 12 and passes on to hasRevision, "0" is rejected, and "abc" throws
                // and is rejected. Note that hasRevision may delete a broken folder while listing.
                if (revision.contains("_")) {
                    tmp = revision.substring(0, revision.indexOf("_"));
                }
                int rev = Integer.parseInt(tmp);
                if (rev <= 0) {
                    return false;
                }
                return hasRevision(context, revision);
            } catch (NumberFormatException e) {
                return false;
            }
        });
    }

    public static void removeForApkChanged(Context context) {
        ensureCoreDir(context);
        // Guarded so the scan and deletion happen at most once per process, even when several
        // callers start up.
        if (!sCacheExpiredChecked) {
            // 全局互斥
            LocalSdkCacheDirs.runExclusive(context, sCoreDir, () -> {
                // 版本与apk版本不对应的只能删除
                ArrayList<String> revisions = listRevisions(context);
                if (revisions != null) {
                    for (String r : revisions) {
                        // Stand-alone revisions are kept; every other listed revision is deleted
                        // and dropped from the cache.
                        if (LocalCoreDirs.isStandAlone(context, r)) {
                            // marked as stand alone, skip delete
                            continue;
                        }
                        FileUtils.rm(sCoreDir + "/" + r);
                        sCheckedRevisions.remove(r);
                    }
                }
            });
            // 顺便需要处理v8的缓存, 那是和Core相关的
            LocalJscEngineDirs.removeForApkChanged(context);
            sCacheExpiredChecked = true;
        }
    }

    public static void cleanExpireCache(Context context, String revision) {
        ensureCoreDir(context);
        // Deletes the folder for the revision whether or not it passed any check.
        FileUtils.rm(sCoreDir + "/" + revision);
        sCheckedRevisions.remove(revision);
    }

    public static long getAccessTime(Context context, String revision) {
        // Returns 0 when the revision fails the check; otherwise it reads the access time from the
        // cached map entry.
        return LocalSdkCacheDirs.checkRevision(context, sCoreDir, revision, sCheckedRevisions) ? sCheckedRevisions.get(revision).accessTime : 0;
    }

    public Context mContext;
    public String mCoreRevision = null;
    /**
     * Engine revision read lazily from the linkedV8 file by updateAccessTime and then reused.
     */
    public String mV8RevisionCache = null;

    public File mBaseDir;

    public LocalCoreDirs(Context context, String revision) {
        ensureCoreDir(context);
        if (revision == null) {
            // A null revision maps to a fixed fallback folder, so mBaseDir is never built from
            // null.
            revision = "unknownVersion";  // default dir
        }
        mContext = context;
        mCoreRevision = revision;
        mBaseDir = new File(sCoreDir + "/" + revision);
    }

    /** * 更新此版本的访问时间, 以及其链接的v8版本的访问时间 **/
    public void updateAccessTime() {
        // The core access time is updated first. If the linked engine revision cannot be read, the
        // method returns before the engine is touched.
        LocalSdkCacheDirs.updateAccessTime(mContext, sCoreDir, mCoreRevision, sCheckedRevisions);
        if (mV8RevisionCache == null || mV8RevisionCache.isEmpty()) {
            try {
                mV8RevisionCache = FileUtils.readToString(mBaseDir.getAbsolutePath() + "/" + FILE_LINK_V8);
                if (mV8RevisionCache == null) {
                    Log.e(TAG, "Error: updateAccessTime failed of version=" + mBaseDir.getAbsolutePath() + "/" +FILE_LINK_V8);
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error: Get local v8 failed,", e);
                return;
            }
        }
        // 顺便将对应的v8版本也更新了
        LocalJscEngineDirs.updateAccessTime(mContext, mV8RevisionCache);
    }

    /** * standAlone时forge库使用apk自带的native库目录; debug时链接系统库 **/
    public void createDirs(boolean standAlone, boolean debug) {
        String baseDir = mBaseDir.getAbsolutePath();
        FileUtils.mkdir(baseDir + "/dex");
        FileUtils.mkdir(baseDir + "/odex");
        FileUtils.mkdir(baseDir + "/js/jsviewcore");

        String forgeLibsDir = baseDir + "/" + FORGE_LIBS_DIR_NAME;
        // Without debug, a real folder is created, and stand-alone mode writes the use_app_libs
        // marker that redirects getForgeLibsDir to the apk native library directory. With debug,
        // the folder is cleared and linked to /system/lib/.
        if (!debug) {
            FileUtils.mkdir(forgeLibsDir);
            if (standAlone) {
                FileUtils.writeToFile(forgeLibsDir + "/use_app_libs", "ready");
            }
        } else {
            Log.w(TAG, "Warning: use systemlib as forge library, may cause version mismatch error");
            LocalSdkCacheDirs.clearDir(forgeLibsDir);
            LocalSdkCacheDirs.linkDir("/system/lib/", forgeLibsDir);
        }
    }

    public void linkDirs(String dexSrcDir, String jsSrcDir, String libLinkSrc) {
        String dir = mBaseDir.getAbsolutePath();
        // Unlike js and libs, the dex target is not cleared before linking, and odex is only
        // ensured to exist.
        FileUtils.mkdir(dir);

        LocalSdkCacheDirs.linkDir(dexSrcDir, dir + "/dex");
        FileUtils.mkdir(dir + "/odex"); // 空目录
        String jsDir = dir + "/js/jsviewcore";
        LocalSdkCacheDirs.clearDir(jsDir);
        LocalSdkCacheDirs.linkDir(jsSrcDir, jsDir);

        String libsDir = dir + "/" + FORGE_LIBS_DIR_NAME;
        LocalSdkCacheDirs.clearDir(libsDir);
        LocalSdkCacheDirs.linkDir(libLinkSrc, libsDir);
    }

    public void linkV8CacheDir(LocalJscEngineDirs cacheDir) {
        String baseDir = mBaseDir.getAbsolutePath();
        String v8Dir = baseDir + "/" + V8_LIBS_DIR_NAME;
        LocalSdkCacheDirs.clearDir(v8Dir);
        // If the folder still exists after clearing, the link is treated as already present;
        // neither the link nor linkedV8 is rewritten.
        if (new File(v8Dir).exists()) {
            Log.e(TAG, "Error: v8 link is already set.");
            return;
        }
        LocalSdkCacheDirs.linkDir(cacheDir.getDir(), v8Dir);
        // 记录一下此缓存所用到的v8
        FileUtils.writeToFile(mBaseDir.getAbsolutePath() + "/" + FILE_LINK_V8, cacheDir.getRevision());
    }

    public void createDoneFile(boolean success) {
        LocalSdkCacheDirs.writeDoneFile(mBaseDir.getAbsolutePath(), success, mCoreRevision);
        // Caches the result with access time 0, so later checks of this revision do not need to
        // look at the disk again.
        sCheckedRevisions.put(mCoreRevision, new LocalSdkCacheDirs.RevisionInfo(success, 0));
    }

    public String getDexDir() {
        return mBaseDir.getAbsolutePath() + "/dex";
    }

    public String getOdexDir() {
        return mBaseDir.getAbsolutePath() + "/odex";
    }

    public String getJsDir() {
        return mBaseDir.getAbsolutePath() + "/js/jsviewcore";
    }

    public void removeLocalFiles() {
        FileUtils.rm(mBaseDir.getAbsolutePath());
    }

    /** * 存在use_app_libs标记时使用apk的native库目录 **/
    public String getForgeLibsDir() {
        String dir = mBaseDir.getAbsolutePath() + "/" + FORGE_LIBS_DIR_NAME;
        // The marker written by createDirs in stand-alone mode switches the result to the apk
        // native library directory.
        if ((new File(PathJoiner.appendPath(dir, "/use_app_libs"))).exists()) {
            return mContext.getApplicationInfo().nativeLibraryDir;
        }
        return dir;
    }

    /** * 存在use_app_libs标记时使用apk的native库目录 **/
    public String getV8LibsDir() {
        String bdr = mBaseDir.getAbsolutePath() + "/" + V8_LIBS_DIR_NAME;
        // Same marker rule applied inside the v8 libs folder.
        if ((new File(PathJoiner.appendPath(bdr, "/use_app_libs"))).exists()) {
            return mContext.getApplicationInfo().nativeLibraryDir;
        }
        return bdr;
    }

    public boolean simpleCheckFileValid() {
        File libsDir = new File(getForgeLibsDir());
        // Valid only when the resolved forge libs directory holds at least one file named like
        // libforge.23.so; in stand-alone mode the apk native directory is the one checked.
        return libsDir.isDirectory()
                   && libsDir.list((parent, name) -> name.startsWith("libforge.") && name.endsWith(".so")).length > 0;
    }
};
