package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.util.Log;

import app.sync.cleanup.DeleteFilenameFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers of the core loader: directories, small text files, recursive removal and asset
 * copies.
 */
public class FileUtils {
    public static final String TAG = "FileUtils";

    /**
     * Tells by file name whether an entry is removed.
     */
    public interface DeleteFilter {
        boolean filterFile(String filename);
    }

    public static boolean mkdir(String path) {
        File dir = new File(path);
        // True when the directory already exists; a plain file at the path makes mkdirs return
        // false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * mode is written with its octal digits, e.g. 755; the last digit sets what others may do.
     */
    public static boolean mkdir(String path, int mode) {
        boolean ok = mkdir(path);
        File dir = new File(path);
        // Only the others digit is used: e.g. 755 gives 5, so read and execute for everyone and
        // write for the owner only. The return value is mkdir's alone.
        int others = mode % 10;
        dir.setReadable(true, (others & 4) == 0);
        dir.setWritable(true, (others & 2) == 0);
        dir.setExecutable(true, (others & 1) == 0);
        return ok;
    }

    public static boolean writeToFile(String path, String text) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error: write failed " + path, e);
            return false;
        }
    }

    /**
     * Copies the stream into the file; with sync the data is flushed to storage before closing.
     */
    public static boolean writeToFile(InputStream in, File file, boolean sync) throws FileNotFoundException {
        // Opened outside the try, so FileNotFoundException reaches the caller while other
        // IOExceptions, including a failed sync, give false.
        FileOutputStream out = new FileOutputStream(file);
        try {
            ZipUtils.copyStream(in, out);
            if (sync) {
                out.getFD().sync();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error: write failed " + file, e);
            return false;
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "Error: close failed " + file, e);
            }
        }
    }

    /**
     * Returns null when the file can not be read.
     */
    public static String readToString(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            // Null on any IOException, including a missing file; bytes are decoded as UTF-8.
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Error: read failed " + path, e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ZipUtils.copyStream(in, buf);
        return buf.toByteArray();
    }

    /**
     * Removes each entry of dir whose name the filter selects.
     */
    public static void deleteFileWithChecker(String dir, DeleteFilter filter) {
        // list() only walks the names of dir; its result is ignored.
        new File(dir).list(new DeleteFilenameFilter(filter, dir));
    }

    public static void deleteMatching(DeleteFilter filter, String rootDir, File dir, String filename) {
        if (filter.filterFile(filename)) {
            // A name the filter does not select is left alone.
            rm(rootDir + "/" + filename);
        }
    }

    /**
     * Removes a file or a directory tree. A symbolic link is removed itself, never what it points
     * to.
     */
    public static void rm(String path) {
        File f = new File(path);
        // Children are removed first, since only an empty directory can be deleted; a link to a
        // directory is not entered.
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            File[] subs = f.listFiles();
            if (subs != null) {
                for (File sub : subs) {
                    rm(sub.getAbsolutePath());
                }
            }
        }
        try {
            // A missing path is not an error; other failures are logged, not thrown, and the
            // siblings are still removed.
            Files.deleteIfExists(f.toPath());
        } catch (IOException e) {
            Log.e(TAG, "Error: rm failed " + path, e);
        }
    }

    public static boolean copyFileFromAssetsSync(Context context, String assetName, String dstPath) {
        try (InputStream in = context.getAssets().open(assetName)) {
            // A FileNotFoundException from opening dstPath is caught here too and gives false.
            return writeToFile(in, new File(dstPath), true);
        } catch (IOException e) {
            Log.e(TAG, "Error: copy asset failed " + assetName, e);
            return false;
        }
    }
}
