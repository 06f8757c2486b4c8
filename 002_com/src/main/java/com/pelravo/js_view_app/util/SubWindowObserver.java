package com.pelravo.js_view_app.util;

import android.os.FileObserver;
import android.util.Log;

import com.solvetra.jsview.JsPromise;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Watches the result file of a window opened with a promise (cacheDir/window_observer/KEY). The
 * opened window's onWindowResult writes "JSViewSDK://" + result there, from any process, and the
 * result resolves the opener's promise once.
 */
public class SubWindowObserver extends FileObserver {
    public static final String TAG = "SubWindowObserver";
    public static final String RESULT_PREFIX = "JSViewSDK://";
    public final String mPath;
    public JsPromise mPromise;

    public SubWindowObserver(String path, JsPromise promise) {
        super(path, FileObserver.MODIFY | FileObserver.CLOSE_WRITE);
        mPath = path;
        mPromise = promise;
    }

    @Override
    public void onEvent(int event, String path) {
        // The whole file is reread on every event; an unreadable file or content without the
        // prefix leaves the promise waiting for a later event.
        String content = readResult();
        JsPromise promise;
        synchronized (this) {
            promise = mPromise;
            if (promise == null || content == null || !content.startsWith(RESULT_PREFIX)) {
                return;
            }
            // Cleared under the lock so the promise resolves only once even when MODIFY and
            // CLOSE_WRITE both fire; resolve runs outside the lock.
            mPromise = null;
        }
        promise.resolve(content.substring(RESULT_PREFIX.length()));
    }

    private String readResult() {
        File file = new File(mPath);
        try (FileInputStream in = new FileInputStream(file)) {
            // Sized by the length before reading; an early end of stream keeps only the bytes
            // read.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "read result failed", e);
            return null;
        }
    }

    /** Drops the promise and deletes the result file. */
    public synchronized void release() {
        // Later events then find no promise and do nothing.
        mPromise = null;
        new File(mPath).delete();
    }
}
