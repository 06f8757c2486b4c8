/*
 * Keeps each JS engine revision in its own folder under the app files directory, holding a
 * libs/armeabi-v7a folder that is either linked to a source or marked to use the apk native
 * libraries. Core revisions link to getDir and store getRevision, so touching a core also calls
 * updateAccessTime here. The static root path, the checked-revision map and the once-per-process
 * cleanup flag are kept separate from the core's own.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.util.Log;

import app.shared.text.util.PathJoiner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// fs/jsview-v8/${jsc_engine_revision}
public class LocalJscEngineDirs {
    public static final String TAG = "LocalJscEngineDirs";

    public static final String DIR_JSENGINE = "jsview-v8";

    public static final String LIBS_DIR_NAME = "libs/armeabi-v7a";

    public static String sJscEngineDir;
    public static String sJscEngineDirName = DIR_JSENGINE;

    public static void changeRootDirName(String dirName) {
        // Renaming after the root path is resolved would desync paths, so it is refused; a null or
        // empty name is ignored.
        if (sJscEngineDir != null) {
            Log.e(TAG, "Error: must before hasRevision() or constructor()");
            return;
        }
        if (dirName == null || dirName.isEmpty()) {
            return;
        }
        sJscEngineDirName = dirName;
    }

    public static void ensureV8Dir(Context context) {
        // Resolved once from the first context; later calls keep that path.
        if (sJscEngineDir == null) {
            sJscEngineDir = new File(context.getFilesDir(), sJscEngineDirName).getAbsolutePath();
        }
    }

    public static String getRootDirName() {
        return sJscEngineDirName;
    }

    public static int getRevisionNumberFromSoFileName(String so)
    {
        //例如：libxxx.23.so ver = 23
        try {
            // The name must split into exactly three dot-separated parts. For example
            // "libxxx.23.so" gives 23, "libxxx.so" gives -1, and "libxxx.a.so" throws, which is
            // caught and gives -1.
            String[] values = so.split("\\.");
            if (values.length == 3) {
                return Integer.parseInt(values[1]);
            }
            return -1;
        } catch(Exception e) {
            Log.e(TAG, "Error: getRevisionFromFileName:", e);
            return -1;
        }
    }

    /**
     * Shared cache of check results for engine revisions, filled by createDoneFile and cleared on
     * deletion.
     */
    public static Map<String, LocalSdkCacheDirs.RevisionInfo> sCheckedRevisions = new HashMap<>();
    public static boolean sApkChangeChecked = false;

    public static boolean hasRevision(Context context, String revision) {
        ensureV8Dir(context);
        return LocalSdkCacheDirs.checkRevision(context, sJscEngineDir, revision, sCheckedRevisions);
    }

    public static boolean isStandAlone(Context context, String revision) {
        ensureV8Dir(context);
        return LocalSdkCacheDirs.isStandAlone(context, sJscEngineDir, revision, sCheckedRevisions);
    }

    public static ArrayList<String> listRevisions(final Context context) {
        ensureV8Dir(context);
        // Same rule as the core listing: the text before the first underscore must be a positive
        // integer, and the revision must pass hasRevision.
        return LocalSdkCacheDirs.listRevisionDirs(context, sJscEngineDir, (ctx, revision) -> {
            try {
                // 如果revision开始带"_",需要从中提取出数字
                String tmp = revision;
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
        // Runs at most once per process; the core cleanup also calls this.
        if (sApkChangeChecked) {
            return;
        }
        ensureV8Dir(context);
        // 全局互斥
        LocalSdkCacheDirs.runExclusive(context, sJscEngineDir, () -> {
            // 版本与apk版本不对应的只能删除
            ArrayList<String> revisions = listRevisions(context);
            if (revisions != null) {
                for (String r : revisions) {
                    try {
                        // Stand-alone revisions survive; every other listed revision is removed
                        // from disk and from the cache.
                        if (LocalJscEngineDirs.isStandAlone(context, r)) {
                            // marked as stand alone, skip delete
                            continue;
                        }
                        FileUtils.rm(sJscEngineDir + "/" + r);
                        sCheckedRevisions.remove(r);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Error: folder format error: ver=" + r);
                    }
                }
            }
        });
        // Set after the exclusive pass, so a second call in the same process returns immediately.
        sApkChangeChecked = true;
    }

    public static long getAccessTime(Context context, String revision) {
        return LocalSdkCacheDirs.checkRevision(context, sJscEngineDir, revision, sCheckedRevisions) ? sCheckedRevisions.get(revision).accessTime : 0;
    }

    public static void updateAccessTime(Context context, String revision) {
        LocalSdkCacheDirs.updateAccessTime(context, sJscEngineDir, revision, sCheckedRevisions);
    }

    public Context mContext;
    public String mRevision = null;

    public File mBaseDir;

    public LocalJscEngineDirs(Context context, String revision) {
        ensureV8Dir(context);
        mContext = context;
        mRevision = revision;
        mBaseDir = new File(sJscEngineDir + "/" + revision);
    }

    public void createDirs(boolean standAlone) {
        String dir = mBaseDir.getAbsolutePath() + "/" + LIBS_DIR_NAME;
        FileUtils.mkdir(dir);

        if (standAlone) {
            // The marker makes getDir return the apk native library directory instead of this
            // folder.
            FileUtils.writeToFile(dir + "/use_app_libs", "ready");
        }
    }

    public void linkDirs(String libLinkSrc) {
        String libsDir = mBaseDir.getAbsolutePath() + "/" + LIBS_DIR_NAME;
        // Cleared first so that a link from an earlier attempt does not block the new one.
        LocalSdkCacheDirs.clearDir(libsDir);
        LocalSdkCacheDirs.linkDir(libLinkSrc, libsDir);
    }

    public void createDoneFile(boolean success) {
        LocalSdkCacheDirs.writeDoneFile(mBaseDir.getAbsolutePath(), success, mRevision);
        // Records the result with access time 0 so later checks use the cache.
        sCheckedRevisions.put(mRevision, new LocalSdkCacheDirs.RevisionInfo(success, 0));
    }

    public String getRevision() {
        return mRevision;
    }

    // 存在use_app_libs标记时使用apk的native库目录
    public String getDir() {
        String bdr = mBaseDir.getAbsolutePath() + "/" + LIBS_DIR_NAME;
        // If the use_app_libs marker is present, the apk native library directory is returned;
        // otherwise the revision's own libs folder is returned.
        if ((new File(PathJoiner.appendPath(bdr, "/use_app_libs"))).exists()) {
            return mContext.getApplicationInfo().nativeLibraryDir;
        }
        return bdr;
    }
};
