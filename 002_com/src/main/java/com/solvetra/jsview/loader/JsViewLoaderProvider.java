/*
 * Serves files from a fixed set of app and system folders to other processes as read-only
 * descriptors, found through a content URI, while query, insert, update and delete all throw.
 * onCreate stores the context that openFile and isServed later use for the package name and folder
 * paths. openFile turns the URI into a file path, and isServed checks that path against the
 * allowed roots before any descriptor is opened.
 */
package com.solvetra.jsview.loader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.common_tools.LocalJscEngineDirs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class JsViewLoaderProvider extends ContentProvider {
    /**
     * Set in onCreate, and openFile and isServed both read it, so they rely on onCreate having run
     * first.
     */
    public Context context;

    @Override
    public boolean onCreate() {
        context = getContext();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every URI, whatever file it names.
        return "application/pdf";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        String replace = "content://" + context.getPackageName() + ".shareJsvFile";
        String uriPath = uri.toString().replaceAll(replace, "");
        File privateFile = new File(uriPath);
        // A missing file and one outside the roots raise the same exception, so callers cannot
        // tell them apart.
        if (!privateFile.exists() || !isServed(privateFile)) {
            throw new FileNotFoundException(uri.getPath());
        }
        Log.d(TAG, "open file...");
        // The descriptor is read-only whatever mode was requested.
        return ParcelFileDescriptor.open(privateFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Only the files of the folders that CoreManager hands out are served: the core and engine
     * roots, the app's native libraries and the system's.
     */
    private boolean isServed(File file) throws FileNotFoundException {
        String[] roots = {new File(context.getFilesDir(), LocalCoreDirs.getRootDirName()).getPath(),
                new File(context.getFilesDir(), LocalJscEngineDirs.getRootDirName()).getPath(),
                context.getApplicationInfo().nativeLibraryDir, "/system/lib"};
        try {
            String path = file.getCanonicalPath();
            for (String root : roots) {
                // Canonical paths resolve .. and links, so files/core/../x becomes files/x and
                // fails. The appended separator stops a sibling such as files/coreX from matching
                // files/core, and it also excludes the root folder itself.
                if (root != null && path.startsWith(new File(root).getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A path that cannot be resolved is reported as not found.
            throw new FileNotFoundException(e.getMessage());
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    private final static String TAG = "JsViewLoaderProvider";
}
