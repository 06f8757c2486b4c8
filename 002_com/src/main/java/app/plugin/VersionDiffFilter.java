/*
 * Accepts only entries whose name parses as an integer different from versionCode. With
 * versionCode 5, "4" passes, while "5" and "tmp" are rejected, and "tmp" is also logged.
 */
package app.plugin;

import java.io.File;
import java.io.FileFilter;

import app.common.util.log.ErrorLogger;

public class VersionDiffFilter implements FileFilter {

    public final int versionCode;

    public VersionDiffFilter(PluginManager pluginManager, int versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public boolean accept(File pathname) {
        String dirName = pathname.getName();
        try {
            int dirVersion = Integer.parseInt(dirName);
            return dirVersion != versionCode;
        } catch (Exception e) {
            ErrorLogger.log("diffVersionCode error. ", e, "PluginManager");
        }
        return false;
    }
}
