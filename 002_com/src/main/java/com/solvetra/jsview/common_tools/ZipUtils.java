/*
 * Extracts the entries of a zip archive whose names fully match a regular expression into a target
 * directory, returning 0 when the loop completes and -1 on any exception. Directory entries are
 * created with FileUtils.mkdir, and file entries are copied through copyStream and synced to
 * storage. An entry whose canonical destination lies outside the target directory is silently
 * skipped.
 */
package com.solvetra.jsview.common_tools;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
    public static final String TAG = "ZipUtils";

    /**
     * Copies in 512 KiB chunks until read returns -1, writing only the bytes actually read;
     * neither stream is closed here.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024 * 512;
        byte[] bytes = new byte[buffer_size];
        int count;
        while ((count = is.read(bytes)) != -1) {
            os.write(bytes, 0, count);
        }
    }

    public static int unzip(String zipFile, String targetDir, String zipEntryFilter) {
        FileUtils.mkdir(targetDir, 755);
        // A null filter matches every entry; matches() requires the whole entry name to match, not
        // just a substring.
        Pattern zipEntryPattern = Pattern.compile(zipEntryFilter != null ? zipEntryFilter : ".*");
        InputStream is;
        final long startMs = System.currentTimeMillis();
        ZipFile zip = null;
        FileOutputStream fos = null;
        try {
            zip = new ZipFile(zipFile);
            // 用于防止条目路径跳出目标目录
            String targetCanonical = new File(targetDir).getCanonicalPath() + File.separator;
            for (Enumeration entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                Matcher matcher = zipEntryPattern.matcher(entry.getName());
                if (!matcher.matches()) { //跳过不匹配过滤规则的条目
                    continue;
                }

                String entryDestination = targetDir + "/" + entry.getName();
                // For example, an entry named ../x resolves to a path in the target's parent,
                // which does not start with the target path plus the separator, so it is skipped.
                if (!(new File(entryDestination).getCanonicalPath() + File.separator).startsWith(targetCanonical)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    FileUtils.mkdir(entryDestination, 755);
                } else {
                    fos = new FileOutputStream(new File(entryDestination));
                    is = zip.getInputStream(entry);
                    copyStream(is, fos);
                    is.close();
                    // sync flushes the written data to the device before the stream is closed.
                    fos.getFD().sync();
                    fos.close();
                }
            }
            Log.v(TAG, "ZipUtils.unzip() Done to unzip file " + zipFile);
            final long totalMs = System.currentTimeMillis() - startMs;
            Log.d(TAG, "ZipUtils.unzip() costTime=" + totalMs + "ms. Done to unzip file " + zipFile);
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "ZipUtils.unzip() Failed to unzip file " + zipFile, e);
            return -1;
        } finally {
            // Close errors are ignored here, so they cannot replace the return value.
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
