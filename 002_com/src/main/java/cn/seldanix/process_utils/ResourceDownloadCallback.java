/*
 * Receives the outcome of one resource download and records the file in the fetch task's
 * preferences only after its MD5 matches the expected value.
 */
package cn.seldanix.process_utils;

import android.util.Log;

public class ResourceDownloadCallback implements HttpDownload.StatusCallback{

    public final ResourceDownloadTask downloadTask;
    public ResourceDownloadCallback(ResourceDownloadTask task){
        downloadTask = task;
    }
    @Override
    public void onDone() {
        Log.i(ConfigurableResourceUpdate.TAG, "file download done");
        boolean bMd5 = MD5Util.checkMd5sum(downloadTask.filePath, downloadTask.md5);
        // On a mismatch nothing is stored, so the saved md5 still differs from the server value
        // and the next fetch downloads again; the file stays on disk.
        if(bMd5) {
            downloadTask.fetchTask.preferences.edit().putString(ConfigurableResourceUpdate.FILE_NAME,downloadTask.filePath).commit();
            downloadTask.fetchTask.preferences.edit().putString(ConfigurableResourceUpdate.MD5,downloadTask.md5).commit();
        }
    }
    @Override
    public void onError(int error_code) {
        Log.i(ConfigurableResourceUpdate.TAG, "file download error, error_code="+error_code);
        // Deletes the partial file and leaves the preferences as they were.
        DiskIOUtils.deleteFileOrDir(downloadTask.filePath);
    }
    @Override
    public void onProgress(double progress) {
        Log.i(ConfigurableResourceUpdate.TAG, "file downloading");

    }
}
