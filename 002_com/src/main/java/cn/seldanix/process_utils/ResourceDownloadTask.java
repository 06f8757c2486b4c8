/*
 * Carries the URL, target path and expected MD5 of one resource, and when run on the handler it
 * was posted to, starts an HttpDownload that reports to a ResourceDownloadCallback.
 */
package cn.seldanix.process_utils;

public class ResourceDownloadTask implements Runnable{
    public final ResourceFetchTask fetchTask;
    public final String url;
    public final String filePath;
    public final String md5;
    public ResourceDownloadTask(ResourceFetchTask task,String url,String filePath,String md5){
        this.fetchTask = task;
        this.url = url;
        this.filePath = filePath;
        this.md5 = md5;
    }
    @Override
    public void run() {
        new HttpDownload(url, filePath, false, new ResourceDownloadCallback(this));

    }
}
