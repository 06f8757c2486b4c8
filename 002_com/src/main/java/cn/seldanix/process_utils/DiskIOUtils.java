package cn.seldanix.process_utils;

import com.solvetra.jsi.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * File and directory helpers of this package: recursive delete, directory creation and file mode.
 */
public class DiskIOUtils {

    /**
     * Deletes a file, or a directory with everything under it; a null or absent path does nothing.
     */
    public static void deleteFileOrDir(String path) {
        FileUtils2.deleteFileOrDir(path);
    }

    /**
     * Creates the directory and its missing parents.
     * @return true when the directory exists afterwards
     */
    public static boolean createDir(String dirPath) {
        File dir = new File(dirPath);
        // An existing directory counts as success. mkdirs returns false when the path is a file or
        // creation fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Sets the file's permission bits, e.g. 0777 (owner, group, others: read, write, execute).
     */
    public static void chmod(File file, int mode) throws IOException {
        // PosixFilePermission lists owner, group, others, each read, write, execute: bit 0400 down to 01
        PosixFilePermission[] bits = PosixFilePermission.values();
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < bits.length; i++) {
            // With the bit 0400 >> i, 0755 gives every owner permission plus read and execute for
            // group and others. Bits above 0777 are ignored.
            if ((mode & (0400 >> i)) != 0) {
                permissions.add(bits[i]);
            }
        }
        // Replaces the file's whole permission set rather than adding to it.
        Files.setPosixFilePermissions(file.toPath(), permissions);
    }
}
