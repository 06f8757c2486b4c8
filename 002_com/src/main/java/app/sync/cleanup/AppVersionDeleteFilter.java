/*
 * Stateless delete filter, shared through INSTANCE, that matches file names starting with
 * "AppVer_" case-sensitively: "AppVer_3" matches, "appver_3" does not.
 */
package app.sync.cleanup;

import com.solvetra.jsview.common_tools.FileUtils;

public final class AppVersionDeleteFilter implements FileUtils.DeleteFilter {
    public static final AppVersionDeleteFilter INSTANCE = new AppVersionDeleteFilter();

    private AppVersionDeleteFilter() {
    }

    @Override
    public final boolean filterFile(String filename) {
        return filename.startsWith("AppVer_");
    }
}
