package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

/**
 * Shared rules of the core and v8 cache roots: each revision is a sub directory, complete once its
 * DONE file exists; the DONE file tells whether the revision holds its own files (stand alone) or
 * links to files of the apk or the loader. The access time lives in the ACCESS file.
 */
public class LocalSdkCacheDirs {
    public static final String TAG = "LocalSdkCacheDirs";

    public static final String FILE_DONE = "DONE";
    public static final String FILE_ACCESS = "ACCESS";

    /**
     * Access time 0 means no ACCESS file, or one that did not parse as a number.
     */
    public static class RevisionInfo {
        public boolean standAlone;
        public long accessTime;

        public RevisionInfo(boolean standAlone, long accessTime) {
            this.standAlone = standAlone;
            this.accessTime = accessTime;
        }
    }

    public interface RevisionFilter {
        boolean accept(Context context, String revision);
    }

    /**
     * A revision is present once its DONE file is written; what was found is kept in checked.
     */
    public static boolean checkRevision(Context context, String root, String revision, Map<String, RevisionInfo> checked) {
        if (revision == null) {
            return false;
        }
        // A cached revision answers true without looking at disk again, so a DONE file removed
        // later goes unnoticed while this map is in use.
        if (checked.containsKey(revision)) {
            return true;
        }
        String dir = root + "/" + revision;
        // Only DONE marks a finished revision; without it the directory counts as absent, whatever
        // files it holds.
        String done = new File(dir, FILE_DONE).exists() ? FileUtils.readToString(dir + "/" + FILE_DONE) : null;
        if (done == null) {
            return false;
        }
        long accessTime = 0;
        String access = new File(dir, FILE_ACCESS).exists() ? FileUtils.readToString(dir + "/" + FILE_ACCESS) : null;
        if (access != null) {
            try {
                accessTime = Long.parseLong(access.trim());
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error: bad access time of " + dir);
            }
        }
        // writeDoneFile writes "1 <revision>" or "0 <revision>"; only the leading digit is read
        // back here.
        checked.put(revision, new RevisionInfo(done.startsWith("1"), accessTime));
        return true;
    }

    public static boolean isStandAlone(Context context, String root, String revision, Map<String, RevisionInfo> checked) {
        return checkRevision(context, root, revision, checked) && checked.get(revision).standAlone;
    }

    public static ArrayList<String> listRevisionDirs(Context context, String root, RevisionFilter filter) {
        ArrayList<String> ret = new ArrayList<>();
        File[] subs = new File(root).listFiles();
        if (subs == null) {
            return ret;
        }
        for (File sub : subs) {
            // Revisions without DONE are listed too, unless the filter drops them; the .lock file
            // is skipped because it is no directory.
            if (sub.isDirectory() && filter.accept(context, sub.getName())) {
                ret.add(sub.getName());
            }
        }
        return ret;
    }

    /**
     * Runs the task holding the lock file of root, so no other process changes it meanwhile.
     */
    public static void runExclusive(Context context, String root, Runnable task) {
        // A FileLock is held per process, and a second lock on the same file in this process
        // throws OverlappingFileLockException, so threads first queue on the class monitor.
        synchronized (LocalSdkCacheDirs.class) {
            FileUtils.mkdir(root);
            try (RandomAccessFile file = new RandomAccessFile(root + "/.lock", "rw");
                 FileLock lock = file.getChannel().lock()) {
                // An exception from the task passes out after the lock and file are closed; only
                // an IOException from opening or locking is caught.
                task.run();
            } catch (IOException e) {
                Log.e(TAG, "Error: lock failed " + root, e);
            }
        }
    }

    public static void updateAccessTime(Context context, String root, String revision, Map<String, RevisionInfo> checked) {
        long now = TimeOfWorld.getTimeMs();
        // A zero time is never written, and the cached time changes only when the write succeeds.
        if (now == 0 || !checkRevision(context, root, revision, checked)) {
            return;
        }
        if (FileUtils.writeToFile(root + "/" + revision + "/" + FILE_ACCESS, "" + now)) {
            checked.get(revision).accessTime = now;
        }
    }

    /**
     * Removes a real directory; a link is left in place.
     */
    public static void clearDir(String dir) {
        if (!Files.isSymbolicLink(new File(dir).toPath())) {
            FileUtils.rm(dir);
        }
    }

    /**
     * Makes dst a symbolic link to src, replacing an earlier link.
     */
    public static void linkDir(String src, String dst) {
        File target = new File(dst);
        FileUtils.mkdir(target.getParent());
        try {
            // Only an earlier link, dangling or not, is removed; a real file or directory at dst
            // makes the link fail with a logged error.
            if (Files.isSymbolicLink(target.toPath())) {
                Files.delete(target.toPath());
            }
            Files.createSymbolicLink(target.toPath(), new File(src).toPath());
        } catch (IOException | UnsupportedOperationException e) {
            Log.e(TAG, "Error: link " + dst + " to " + src + " failed", e);
        }
    }

    public static void writeDoneFile(String dir, boolean standAlone, String revision) {
        FileUtils.writeToFile(dir + "/" + FILE_DONE, (standAlone ? "1" : "0") + " " + revision);
    }

    public static boolean stringsEqual(String a, String b, boolean ignoreCase, int mask) {
        if (a == null) {
            return b == null;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }
}
