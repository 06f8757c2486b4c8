package app.plugin.util;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils2 {

    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static final Pattern MD5_PATTERN = Pattern.compile("[0-9a-fA-F]{32}");

    /**
     * The md5 a plugin URL carries: the last run of 32 hex digits in it (as in
     * ".../name_<md5>.zip"), in lower case, or "" when it has none.
     */
    public static String getMd5FromUrl(String url) {
        String md5 = "";
        if (url != null) {
            Matcher matcher = MD5_PATTERN.matcher(url);
            // Loops to keep the last match, so a hex run earlier in the URL loses. Matches don't
            // overlap, so a longer hex run yields only its first 32 digits.
            while (matcher.find()) {
                md5 = matcher.group().toLowerCase(Locale.ROOT);
            }
        }
        return md5;
    }

    /**
     * The lib/ folder name for this device's first ABI.
     */
    public static String getAbiDirName() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null && abis.length > 0) {
            return abis[0];
        }
        return Build.CPU_ABI;
    }

    /**
     * Unzips the file into destDir; an entry that would land outside destDir fails it.
     */
    public static void unzip(File zip, String destDir) throws IOException {
        File dest = new File(destDir);
        // The trailing separator stops "/x/dest" from accepting "/x/destination/..." as inside.
        String destPath = dest.getCanonicalPath() + File.separator;
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buf = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                // Canonical paths resolve ".." and symlinks. An entry that escapes fails the whole
                // unzip, and files extracted before it stay.
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("zip entry outside of target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // An entry may come without its folder entries, so its parents are made here.
                out.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        os.write(buf, 0, len);
                    }
                } finally {
                    os.close();
                    in.close();
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static boolean deleteFile(File file) {
        // listFiles is null for a plain file or an unreadable folder, which is then deleted
        // directly. The children's results are ignored; a folder that could not be emptied makes
        // the final delete return false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
