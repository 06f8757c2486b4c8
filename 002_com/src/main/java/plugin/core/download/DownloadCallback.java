package plugin.core.download;

/**
 * Progress of one DownloadTask; preLoad is the flag the task was given.
 */
public interface DownloadCallback {

    void onDownloadStart(String url, long downloadedSize, long totalSize, String saveDir, String fileName, boolean preLoad);

    void onDownloading(String url, long downloadedSize, long totalSize, String saveDir, String fileName, boolean preLoad);

    void onDownloadFinished(String url, long totalSize, String saveDir, String fileName, boolean preLoad);

    /**
     * Failure gives packageName where the others give fileName, and no sizes.
     */
    void onDownloadFailed(String url, String saveDir, String packageName, boolean preLoad, int errorCode);
}
