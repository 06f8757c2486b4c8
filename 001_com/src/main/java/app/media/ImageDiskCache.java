package app.media;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Files in one directory, named by cache key and capped in total size: adding a file removes the
 * least recently used ones until the rest fit.
 */
public class ImageDiskCache {

    private final File directory;

    private final long maxBytes;

    private long size = 0;

    // key -> file size, in order of use, the least recently used first
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);

    private ImageDiskCache(File directory, long maxBytes) {
        this.directory = directory;
        this.maxBytes = maxBytes;
    }

    /**
     * Files already in the directory are kept, ranked by their modification time.
     */
    public static ImageDiskCache open(File directory, long maxBytes) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create cache directory " + directory);
        }

        ImageDiskCache cache = new ImageDiskCache(directory, maxBytes);
        File[] files = directory.listFiles();
        // Sorted oldest first, so after the loop the access order follows modification time and
        // trim drops the oldest files first.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : files) {
            // Uncommitted downloads (see tempFile) are deleted and never counted.
            if (f.getName().endsWith(".tmp")) {
                f.delete();
            } else {
                cache.entries.put(f.getName(), f.length());
                cache.size += f.length();
            }
        }
        // Null spares nothing: a directory that is already over maxBytes is trimmed right away.
        cache.trim(null);
        return cache;
    }

    /**
     * Returns the cached file of the key, or null.
     */
    public synchronized File get(String key) {
        File file = new File(directory, key);
        // A get on the access-ordered map also marks the key as most recently used.
        if (entries.get(key) == null) {
            return null;
        }

        // A file deleted outside the cache drops its entry and its size.
        if (!file.exists()) {
            size -= entries.remove(key);
            return null;
        }

        // Touching the file keeps the modification-time ranking that open rebuilds from.
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    /**
     * Where a download for the key is written before it is committed.
     */
    public File tempFile(String key) {
        // The thread id keeps concurrent downloads of one key apart, and the .tmp suffix lets open
        // delete leftovers.
        return new File(directory, key + "." + Thread.currentThread().getId() + ".tmp");
    }

    /**
     * Moves a finished download into the cache under the key.
     */
    public synchronized File commit(String key, File temp) throws IOException {
        File file = new File(directory, key);
        // Removing first keeps size right on replacement, and re-inserting puts the key last, as
        // the most recent.
        Long old = entries.remove(key);
        if (old != null) {
            size -= old;
        }

        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Can't move " + temp + " to " + file);
        }

        entries.put(key, file.length());
        size += file.length();
        // The new file is spared even if it alone exceeds maxBytes, so size may stay above the
        // cap.
        trim(key);
        return file;
    }

    /**
     * Removes the least recently used files, except the one of the given key, until the rest fit.
     */
    private void trim(String keep) {
        // Walks a copy so the map can be changed during the walk, least recently used first.
        Iterator<Map.Entry<String, Long>> it = new ArrayList<>(entries.entrySet()).iterator();
        while (size > maxBytes && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            if (eldest.getKey().equals(keep)) {
                continue;
            }
            new File(directory, eldest.getKey()).delete();
            entries.remove(eldest.getKey());
            size -= eldest.getValue();
        }
    }
}
