/*
 * Installs a bundled JS runtime core into app-private directories and reports where its parts
 * live. resolveEngine looks for a V8 shared library, first in the app's native library directory
 * and then in /system/lib/, and caches the result in the static engine field. extractSdk combines
 * that engine with the core version read from the assets to create or link the engine directories,
 * copy the dex and JS bundle, and write completion markers. getPathes answers only after
 * extractSdk has set extracted, and all of this state sits in static fields shared across the
 * process.
 */
package com.solvetra.jsview.CoreEmbedded;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.common_tools.LocalJscEngineDirs;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 现在是V1版本
 */
public class EmbeddedSdk {
    private static final String LOG_TAG = "EmbeddedSdk";

    /**
     * revision stays -1 until a library is found, and linkedToSystem is set true only when the
     * match came from /system/lib/.
     */
    public static class EngineInfo {
        public int revision;
        public boolean linkedToSystem;

        public EngineInfo() {
            this.revision = -1;
            this.linkedToSystem = false;
        }
    }

    /**
     * Set true by extractSdk both on a fresh install and when the core was already installed;
     * getPathes refuses to answer while it is false.
     */
    public static boolean extracted = false;
    public static int version = -1;
    public static EngineInfo engine = null;

    /**
     * 检查是否有特定格式的v8的so文件，并返回对应的revision，如果没有则返回-1
     *      正常格式类似：libv8.r7189.so，如果目标文件夹没有类似这样的文件则返回-1，否则返回和文件名对应的版本号
     */
    public static int findRevision(String dir) {
        try {
            // A name passes only with the libv8. prefix, the .so suffix and a revision the helper
            // can parse, since the helper returns -1 for names it cannot read.
            String[] files = new File(dir).list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.startsWith("libv8.") && filename.endsWith(".so")
                            && LocalJscEngineDirs.getRevisionNumberFromSoFileName(filename) != -1) {
                        return true;
                    }
                    return false;
                }
            });
            if (null != files && files.length > 0) {
                // If several files match, the first entry is used, and File.list does not promise
                // any order.
                return LocalJscEngineDirs.getRevisionNumberFromSoFileName(files[0]);
            } else {
                Log.d(LOG_TAG, "No v8 library in:" + dir);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error:", e);
        }

        return -1;
    }

    /**
     * 查找提供jse引擎的目录
     */
    public static EngineInfo resolveEngine(Context context) {
        // After the first success the search is skipped for the life of the process.
        if (null != engine) { // 已经决定了
            return engine;
        }

        // 在应用目录查找
        int revision = findRevision(context.getApplicationInfo().nativeLibraryDir);
        if (revision != -1) {
            engine = new EngineInfo();
            engine.revision = revision;
            return engine;
        }

        // 在系统目录查找
        revision = findRevision("/system/lib/");
        if (revision != -1) {
            engine = new EngineInfo();
            engine.revision = revision;
            engine.linkedToSystem = true;
            return engine;
        }

        // engine stays null on this path, so a later call searches both directories again.
        throw new RuntimeException("Fatal: no found v8 library");
    }

    /**
     * 同步地安装SDK
     *
     * 从asset目录拷贝dex和js，并连接应用目录下的library到SDK（EmbeddeSdk的V1版本）
     */
    public static void extractSdk(final Context context, String downloadDir, String installDir) {
        long tStart = System.currentTimeMillis();
        // Both root names are changed before resolveEngine runs and before the directory objects
        // below are built.
        if (null != installDir) {
            LocalJscEngineDirs.changeRootDirName(installDir);
        }
        if (null != downloadDir) {
            LocalCoreDirs.changeRootDirName(downloadDir);
        }

        EngineInfo engineInfo = resolveEngine(context);
        // getVersion may return null when no version_ asset exists, and that null is passed on
        // unchanged.
        LocalCoreDirs coreDirs = new LocalCoreDirs(context, EmbeddedSdk.getVersion(context));
        LocalJscEngineDirs v8Dirs = new LocalJscEngineDirs(context, "" + engineInfo.revision);

        // This check comes after resolveEngine, so a missing V8 library throws even when the core
        // is already installed.
        if (LocalCoreDirs.hasRevision(context, EmbeddedSdk.getVersion(context))) {
            extracted = true;
            return; // 已经安装过了SDK，无需安装
        }

        // v8库还不存在，需要创建目录并复制文件或简单连接
        if (!LocalJscEngineDirs.hasRevision(context, "" + engineInfo.revision)) {
            if (!engineInfo.linkedToSystem) { // 没在系统目录找到，在nativeLibraryDir
                v8Dirs.createDirs(true);
            } else { // 系统目录中找到了，连接到系统目录
                v8Dirs.linkDirs("/system/lib/");
            }
            // Written only after the engine directories have been created or linked.
            v8Dirs.createDoneFile(false);
        }

        // 创建core的运行的目录
        coreDirs.createDirs(true, engineInfo.linkedToSystem);

        // 装载文件
        FileUtils.copyFileFromAssetsSync(context, "jsview_core/dex/jsviewcore.dex",
                coreDirs.getDexDir() + "/jsviewcore.dex");
        // Both assets are copied before the cache link and the core completion file are created.
        FileUtils.copyFileFromAssetsSync(context, "jsview_core/js/jsviewcore/jsview.index.bundle.js",
                coreDirs.getJsDir() + "/jsview.index.bundle.js");

        // 连接v8缓存目录
        coreDirs.linkV8CacheDir(v8Dirs);

        // 创建完成文件
        coreDirs.createDoneFile(false);

        long tEnd = System.currentTimeMillis();
        Log.d(LOG_TAG, "extractSdk cost="+(tEnd-tStart));

        // An exception from any step above leaves this flag false, so getPathes keeps returning
        // null.
        extracted = true;
    }

    /**
     * 返回Bundle，包含有所有路径；尚未安装时返回null
     */
    public static Bundle getPathes(final Context context) {
        if (!extracted) {
            Log.e(LOG_TAG, "Error:getPathes() need call extract first!");
            return null;
        }

        Bundle b = new Bundle();
        // The directory object is rebuilt from the current version on each call instead of being
        // kept from extractSdk.
        LocalCoreDirs coreDirs = new LocalCoreDirs(context, EmbeddedSdk.getVersion(context));

        // 目录版本号
        b.putString("FormatVersion", "V1");

        // core目录
        b.putString("dexDir", coreDirs.getDexDir());
        b.putString("jsDir", coreDirs.getJsDir());

        // 依赖的其它目录
        b.putString("forgeDir", coreDirs.getForgeLibsDir());
        b.putString("v8Dir", coreDirs.getV8LibsDir());

        return b;
    }

    /**
     * 提取core的版本号, 没有时返回null
     */
    public static String getVersion(Context context) {
        // Only a found version is cached; while it is -1 every call lists the assets again, since
        // -1 doubles as "not yet read" and "not found".
        if (-1 != version) {
            // Once a version is cached, the assets are not listed again.
            return "" + version;
        }
        try {
            final String[] files = context.getAssets().list("jsview_core");
            for (String f : files) {
                if (f.startsWith("version_")) {
                    // A name like version_12 gives 12; a suffix that is not a whole number throws
                    // NumberFormatException, which the catch below logs, and null is returned
                    // without checking later entries.
                    int v = Integer.parseInt(f.substring("version_".length()));
                    Log.d(LOG_TAG, "Found version "+v);
                    version = v;
                    return "" + v;
                }
            }
            // 出错默认返回null
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error:", e);
        }

        // Reached when no asset name starts with version_, and also after any exception is logged.
        return null;
    }
}
