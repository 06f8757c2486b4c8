/*
 * Uses a directory listing as a walk. Each entry offered to accept goes with the filter and root
 * directory to FileUtils.deleteMatching, and false is returned so the listing itself comes back
 * empty.
 */
package app.sync.cleanup;

import com.solvetra.jsview.common_tools.FileUtils;

import java.io.File;
import java.io.FilenameFilter;

public final class DeleteFilenameFilter implements FilenameFilter {
    private final FileUtils.DeleteFilter filter;
    private final String rootDir;

    public DeleteFilenameFilter(FileUtils.DeleteFilter filter, String rootDir) {
        this.filter = filter;
        this.rootDir = rootDir;
    }

    @Override
    public final boolean accept(File file, String filename) {
        FileUtils.deleteMatching(this.filter, this.rootDir, file, filename);
        return false;
    }
}
