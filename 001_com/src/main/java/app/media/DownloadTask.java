package app.media;

import android.util.Log;

import com.solvetra.enhance.SynchronizedInt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches one URI into a file once it holds a download slot of its proxy. The file goes to the
 * image disk cache, or, when dir names a directory, into that directory. A finished task answers
 * later loads with its file as long as the file is there.
 */
public class DownloadTask {

    static final int STATUS_OK = 0;
    static final int STATUS_CANCELLED = 1;
    static final int STATUS_HTTP_ERROR = 2;
    static final int STATUS_IO_ERROR = 3;

    private static final AtomicInteger tokens = new AtomicInteger(0);

    private final DownloadManagerProxy config;
    private final String uriString;
    private final String fileName;
    private final String dir;

    // Slot type 0 for private loads, 1 for the others
    private final int queueType;

    private final DownloadManager.QueueEntry entry;

    private volatile boolean stopped = false;

    private File file = null;

    /**
     * -1 before the first load, then one of the STATUS_ values.
     */
    public int status = -1;

    public DownloadTask(DownloadManagerProxy config, String uriString, String fileName, String dir, boolean isPrivate) {
        this.config = config;
        this.uriString = uriString;
        this.fileName = fileName;
        this.dir = dir;
        this.queueType = isPrivate ? 0 : 1;
        this.entry = new DownloadManager.QueueEntry(tokens.incrementAndGet(), new SynchronizedInt(0));
    }

    public void start() {
        stopped = false;
    }

    /**
     * Stops a waiting or running load, which then ends with STATUS_CANCELLED.
     */
    public void stop() {
        stopped = true;
        Object lock = config.getLock();
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Sets the sequence the task waits with: of the waiting tasks, the one whose sequence lies
     * nearest behind the proxy's takes the next free slot.
     */
    public void seek(int sequence) {
        entry.limiter.setValue(sequence);
    }

    public File getFile() {
        return file;
    }

    /**
     * Blocks until the file is there, the load failed or the task was stopped.
     */
    public synchronized void load() {
        if (file != null && file.exists()) {
            status = STATUS_OK;
            return;
        }

        file = null;
        String key = CacheKeys.keyFor(uriString);
        ImageDiskCache cache = config.getCurrentState();
        if (!hasOwnDir() && cache != null) {
            file = cache.get(key);
            if (file != null) {
                status = STATUS_OK;
                return;
            }
        }

        entry.index = queueType;
        config.enqueueWaitTask(entry);
        boolean acquired = false;
        Object lock = config.getLock();
        synchronized (lock) {
            boolean firstTry = true;
            while (!stopped && !(acquired = config.tryAcquireSlot(this, entry, firstTry))) {
                firstTry = false;
                try {
                    // Timed, so a stop is seen even when no slot is freed
                    lock.wait(3000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        config.dequeueWaitTask(entry, acquired);

        if (!acquired) {
            status = STATUS_CANCELLED;
            return;
        }

        try {
            status = fetch(key, cache);
        } finally {
            config.releaseSlot(this, entry, file != null);
        }
    }

    private boolean hasOwnDir() {
        return dir != null && new File(dir).isAbsolute();
    }

    private int fetch(String key, ImageDiskCache cache) {
        File temp;
        if (hasOwnDir()) {
            new File(dir).mkdirs();
            temp = new File(dir, (fileName != null ? fileName : key) + ".tmp");
        } else if (cache != null) {
            temp = cache.tempFile(key);
        } else {
            Log.e("DownloadTask", "no disk cache for " + uriString);
            return STATUS_IO_ERROR;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uriString).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e("DownloadTask", "download " + uriString + " answered " + code);
                return STATUS_HTTP_ERROR;
            }

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    if (stopped) {
                        return STATUS_CANCELLED;
                    }
                    out.write(buffer, 0, n);
                }
            }

            if (hasOwnDir()) {
                File target = new File(dir, fileName != null ? fileName : key);
                if (!temp.renameTo(target)) {
                    throw new IOException("Can't move " + temp + " to " + target);
                }
                file = target;
            } else {
                file = cache.commit(key, temp);
            }
            return STATUS_OK;
        } catch (IOException e) {
            Log.e("DownloadTask", "download " + uriString + " failed", e);
            return STATUS_IO_ERROR;
        } finally {
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
