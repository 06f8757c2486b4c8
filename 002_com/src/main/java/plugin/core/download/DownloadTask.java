/*
 * Downloads one URL into saveDir/fileName and reports start, progress, finish and failure to an
 * optional DownloadCallback. call() checks the cancelled flag once before connecting and again
 * after each chunk is read. It sends any WebView cookie for the URL and reads Content-Length from
 * the headers. It then empties saveDir and streams the body into the file through a 1 MiB buffer.
 */
package plugin.core.download;

import app.plugin.util.FileUtils2;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class DownloadTask implements Callable {

    public String url;
    public long downloadedSize;
    public long contentLength;
    public String saveDir;
    public String fileName;
    /**
     * Set from outside to stop the task; a cancellation during download deletes the partial file.
     */
    public boolean cancelled = false;
    public DownloadCallback listener;
    public boolean overwrite;

    public DownloadTask(String url, String saveDir, String fileName, boolean overwrite, final DownloadCallback listener) {
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.listener = listener;
        this.overwrite = overwrite;
    }

    // Returns 3 on success, -11 when cancelled and -4 on failure.
    @Override
    public Object call() {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        RandomAccessFile rfile = null;
        // Reset on every call, so running the same task again counts its progress from zero.
        downloadedSize = 0;
        if (cancelled) {
            if (listener != null) {
                listener.onDownloadFailed(url, saveDir, fileName, overwrite, -11);
            }
            return -11;
        }
        try {
            URL realUrl = new URL(url);
            conn = (HttpURLConnection) realUrl.openConnection();
            conn.setRequestMethod("GET");
            String cookie = null;
            try {
                cookie = CookieManager.getInstance().getCookie(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cookie != null && !cookie.isEmpty()) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.connect();

            int code = conn.getResponseCode();
            Log.d("DownloadTask", "code = " + code);
            if (HttpURLConnection.HTTP_OK == code) {
                String hKey;
                contentLength = 0;
                // Walks header keys from index 1 until the first null key and takes the first
                // exact, case-sensitive "Content-Length". If none is found, contentLength stays 0.
                for (int i = 1; (hKey = conn.getHeaderFieldKey(i)) != null; i++) {
                    if (hKey.equals("Content-Length")) {
                        contentLength = Long.parseLong(conn.getHeaderField(i));
                        break;
                    }
                }
                if (listener != null) {
                    listener.onDownloadStart(url, downloadedSize, contentLength, saveDir, fileName, overwrite);
                }

                // The whole directory, including any other files in it, is removed and recreated,
                // so each download starts from an empty folder.
                File dirF = new File(saveDir);
                if (dirF.exists()) {
                    FileUtils2.deleteFile(dirF);
                }
                dirF.mkdirs();
                String filePath = saveDir + File.separator + fileName;
                File file = new File(filePath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // A fresh "rw" file starts writing at position 0, so chunks are laid down in the
                // order they are read.
                rfile = new RandomAccessFile(filePath, "rw");
                inputStream = conn.getInputStream();
                byte[] buffer = new byte[1 * 1024 * 1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) > 0) {
                    // Checked after a read but before writing it, so the chunk just read is
                    // discarded along with the deleted file.
                    if (cancelled) {
                        file.delete();
                        if (listener != null) {
                            listener.onDownloadFailed(url, saveDir, fileName, overwrite, -11);
                        }
                        return -11;
                    }
                    rfile.write(buffer, 0, len);
                    downloadedSize += len;
                    if (listener != null) {
                        listener.onDownloading(url, downloadedSize, contentLength, saveDir, fileName, overwrite);
                    }
                }
                if (listener != null) {
                    // Without a length header, the finished size is the byte count: reads of
                    // 1048576, 1048576 and 500 report 2097652.
                    if (contentLength <= 0) {
                        listener.onDownloadFinished(url, downloadedSize, saveDir, fileName, overwrite);
                    } else {
                        listener.onDownloadFinished(url, contentLength, saveDir, fileName, overwrite);
                    }
                }
                return 3;
            } else {
                // With no listener this branch falls through to the final return of -4.
                if (listener != null) {
                    listener.onDownloadFailed(url, saveDir, fileName, overwrite, -3);
                    return -4;
                }
            }

        } catch (Exception e) {
            Log.e("DownloadTask", "error. " + e);
            if (listener != null) {
                listener.onDownloadFailed(url, saveDir, fileName, overwrite, -3);
            }
            return -4;
        } finally {
            try {
                if (rfile != null)
                    rfile.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {

            }
        }
        return -4;
    }


}
