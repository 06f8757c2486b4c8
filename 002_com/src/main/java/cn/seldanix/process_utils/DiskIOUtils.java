package cn.seldanix.process_utils;

import android.system.ErrnoException;
import android.system.Os;

import com.solvetra.jsi.FileUtils2;

import java.io.File;

/**
 * File and directory helpers of this package: recursive delete, directory creation and file mode.
 */
public class DiskIOUtils {

    /**
     * Deletes a file, or a directory with everything under it; a null or absent path does nothing.
     */
    public static void deleteFileOrDir(String path) {
        FileUtils2.deleteFileOrDir2(path);
    }

    /**
     * Creates the directory and its missing parents.
     * @return true when the directory exists afterwards
     */
    public static boolean createDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Sets the file's mode bits, e.g. 0777.
     */
    public static void chmod(File file, int mode) throws ErrnoException {
        Os.chmod(file.getAbsolutePath(), mode);
    }
}
