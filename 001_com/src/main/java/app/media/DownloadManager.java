/*
 * Keeps one shared instance that holds a map of download tasks and a disk image cache of up to 30
 * MB in the app cache directory. Tasks are keyed by CacheKeys.keyFor of the URI, so obtainTask
 * hands back the existing task for a URI already present and creates and registers one otherwise,
 * and removeTask drops it. TaskQueues and QueueEntry only hold state here: fixed slot arrays, a
 * waiting list, a shared SynchronizedInt counter and a lock.
 */
package app.media;

import android.content.Context;
import android.util.Log;

import com.solvetra.enhance.SynchronizedInt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {

    private static DownloadManager instance;

    private Map<String, DownloadTask> tasks;

    ImageDiskCache diskCache;

    private DownloadManager(Context context) {
        tasks = new HashMap<>();

        String cacheDir = context.getCacheDir().getAbsolutePath() + "/jsview_image_cache";
        File cacheFile = new File(cacheDir);
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }

        try {
            // 1024L * 1024 * 30 = 31,457,280 bytes. If open throws, diskCache stays null, so
            // callers of getDiskCache must handle null.
            diskCache = ImageDiskCache.open(cacheFile, 1024L * 1024 * 30);
        } catch(Exception e) {
            Log.e("DownloadManager", "create lru cache error", e);
        }
    }

    /**
     * Synchronized on the class, so only one instance is built; only the first caller's context
     * sets the cache directory.
     */
    public static synchronized DownloadManager getInstance(Context context) {

        if (instance == null) {
            instance = new DownloadManager(context);
        }

        return instance;
    }

    /**
     * Found by key alone: when a task for the URI already exists, this call's config, fileName,
     * dir and isPrivate are ignored.
     */
    public synchronized DownloadTask obtainTask(DownloadManagerProxy config, final String uriString, String fileName, String dir, boolean isPrivate) {

        String key = CacheKeys.keyFor(uriString);
        DownloadTask task = null;

        if (tasks.containsKey(key)) {
            task = tasks.get(key);
        } else {
            task = new DownloadTask(config, uriString, fileName, dir, isPrivate);
            tasks.put(key, task);
        }

        return task;
    }

    public ImageDiskCache getDiskCache() {
        return diskCache;
    }

    /**
     * The key must be in the form CacheKeys.keyFor produces, or nothing is removed.
     */
    public synchronized void removeTask(String key) {
        tasks.remove(key);
    }

    public static class TaskQueues {

        public DownloadTask[] primaryTasks;

        public DownloadTask[] secondaryTasks;

        public DownloadTask[] bulkTasks;

        public ArrayList<QueueEntry> waitingEntries;

        SynchronizedInt limiter;

        final Object lock = new Object();

        /**
         * There is one primary slot, one secondary slot and two bulk slots, and the counter starts
         * at 0.
         */
        public TaskQueues() {
            this.primaryTasks = new DownloadTask[1];
            this.secondaryTasks = new DownloadTask[1];
            this.bulkTasks = new DownloadTask[2];
            this.waitingEntries = new ArrayList<>();
            this.limiter = new SynchronizedInt(0);
        }
    }

    public static class QueueEntry {
        int index;

        public int priority;

        public SynchronizedInt limiter;

        public QueueEntry(int priority, SynchronizedInt limiter) {
            // index starts at -1, not 0.
            this.index = -1;

            this.priority = priority;
            this.limiter = limiter;
        }
    }
}
