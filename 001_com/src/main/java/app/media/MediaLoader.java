/*
 * Runs one download task through start, seek, load and stop, then keeps the task's file and status
 * for later reads through the getters. cancel stops the current task, and any load that begins
 * after it returns without creating one. The lock covers only the cancel check, task creation and
 * start; seeking, loading, reading the results and stopping happen outside it.
 */
package app.media;

import java.io.File;

public class MediaLoader {
    private DownloadManagerProxy factory;

    private DownloadTask source = null;
    /**
     * Set by cancel(). It is read and written only while holding lock, which never changes.
     */
    private Integer cancelled = 0;
    private final Object lock = new Object();
    private File file = null;
    private int status = -1;

    public MediaLoader(DownloadManagerProxy factory) {
        this.factory = factory;
    }

    public void cancel() {
        synchronized (lock) {
            cancelled = 1;
            if (source != null) {
                source.stop();
            }
        }
    }

    public void seek(final int seekTime) {
        synchronized (lock) {
            if (source != null) {
                // seek
                source.seek(seekTime);
            }
        }
    }

    /**
     * Returns at once after a cancel, so getFile then stays null and getStatus stays -1.
     */
    public void load(final String uriString, final String sessionId, final String extra, final boolean appearing, int seekTime) {
        synchronized (lock) {
            if (cancelled > 0) {
                return;
            }
            source = factory.createTask(uriString, sessionId, extra, appearing);
            // start
            source.start();
        }

        // seek
        source.seek(seekTime);

        // load
        source.load();
        file = source.getFile();
        status = source.status;

        // stop
        source.stop();
    }

    public int getStatus() {
        return status;
    }

    public File getFile() {
        return file;
    }
}
