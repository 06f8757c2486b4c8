/*
 * Static file helpers: recursive size measurement, recursive deletion, a directory copy that
 * shells out to cp, and an existence check. A null path returns 0, false or nothing after an info
 * log.
 */
package com.solvetra.jsi;

import android.util.Log;

import java.io.File;

public class FileUtils2 {
    /**
     * Sums the lengths of all regular files below the given directory by recursing into each
     * non-file entry; a null or missing input gives 0.
     */
    public static long getFolderSize(File file) {
        if (file == null) {
            Log.i("FileUtils", "getFolderSize(File): parameter is null");
            return 0;
        }

        long size = 0;

        if (false == file.exists()) {
            Log.d("FileUtils", "Fold is not existed");
            return 0;
        }

        // listFiles returns null for a plain file or an unreadable directory; a plain file
        // counts as its own length.
        File[] fileList = file.listFiles();
        if (fileList == null) {
            return file.isFile() ? file.length() : 0;
        }
        for (File theFile : fileList) {
            if (theFile.isFile()) {
                size = size + theFile.length();
            } else {
                size = size + getFolderSize(theFile);
            }
        }

        return size;
    }

    /**
     * Deletes depth first, removing children before the directory itself, because File.delete()
     * only removes empty directories. Errors are logged and not rethrown.
     */
    public static void deleteFileOrDir(String dirPath) {
        if(null == dirPath) {
            Log.i("FileUtils", "deleteFileOrDir(): parameter is null");
            return;
        }

        File dir = new File(dirPath);

        try {
            if (dir.isDirectory()) {
                String[] childFile = dir.list();
                for (int i = 0; i < childFile.length; i++) {
                    deleteFileOrDir(dirPath + "/" + childFile[i]);
                }
            }

            dir.delete();
        } catch (Exception e) {
            Log.e("FileUtils", "deleteFileOrDir() got error");
        }
    }

    /**
     * Runs an external cp -r and blocks until it exits. The result is true only for exit status 0,
     * while any exception, such as an interrupted wait, yields false. The elapsed time is logged
     * either way.
     */
    public static boolean copyDirectory(String fromPath, String toPath) {
        long start = System.currentTimeMillis();
        boolean ret = false;
        int waitFor = -1;
        try {
            String[] cmd = {"cp", "-r", fromPath, toPath};
            Process p = Runtime.getRuntime().exec(cmd);
            waitFor = p.waitFor();
            if (waitFor == 0) {
                ret = true;
            }
        } catch (Exception e) {
            Log.e("FileUtils", "FileUtils.cp() failed", e);
        }
        if (!ret) {
            Log.w("FileUtils", "FileUtils.cp() failed, from="+fromPath+" to="+toPath);
        }
        long end = System.currentTimeMillis();
        Log.d("FileUtils", "FileUtils.cp() copy '"+fromPath+"' cost "+(end-start)+"ms");

        return ret;
    }

    public static boolean exists(String localPath) {
        if (null == localPath) {
            Log.i("FileUtils", "FileUtils.exists(): parameter is null");
            return false;
        }

        File local = new File(localPath);

        return local.exists();
    }

    /**
     * Path variant of getFolderSize(); a null path gives 0.
     */
    public static long getFolderSizeByPath(String folderPath) {
        if(null == folderPath) {
            Log.i("FileUtils", "getFolderSize(String): parameter is null");
            return 0;
        }

        File file = new File(folderPath);
        return getFolderSize(file);
    }
}
