package com.pelravo.js_view_app.util.http;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Writes a download's body to its file, reporting progress, success and failure on the handler's
 * thread. The download can be paused, resumed and cancelled while it runs.
 */
public class DownLoadFileCallBack implements Callback {
    public final Handler mHandler;
    public final File mFile;
    public final ReqProgressCallBack<File> mCallBack;
    public Call mCall;
    public boolean mPaused;
    public boolean mCancelled;

    public DownLoadFileCallBack(Handler handler, File file, ReqProgressCallBack<File> callBack) {
        mHandler = handler;
        mFile = file;
        mCallBack = callBack;
    }

    /**
     * The flag is set first so the failure a cancelled call reports stays silent, and notifyAll
     * wakes a paused writer so it can return.
     */
    public synchronized void cancel() {
        mCancelled = true;
        if (mCall != null) {
            mCall.cancel();
        }
        notifyAll();
    }

    public synchronized void pause() {
        mPaused = true;
    }

    public synchronized void resume() {
        mPaused = false;
        notifyAll();
    }

    /**
     * Blocks the download thread while paused; false once cancelled, which ends the copy with
     * neither success nor failure reported.
     */
    private synchronized boolean waitWhilePaused() throws InterruptedException {
        while (mPaused && !mCancelled) {
            wait();
        }
        return !mCancelled;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (!isCancelled()) {
            mHandler.post(() -> mCallBack.onFail(e));
        }
    }

    private synchronized boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public void onResponse(Call call, Response response) {
        synchronized (this) {
            // Kept so cancel() can stop the call; before a response arrives, cancel only sets the
            // flag.
            mCall = call;
        }
        try (Response r = response) {
            ResponseBody body = r.body();
            // A failed status or missing body goes to onFail through onFailure, unless cancelled.
            if (!r.isSuccessful() || body == null) {
                throw new IOException("response code:" + r.code());
            }
            // -1 when the length is unknown; onProgress gets it unchanged as total.
            final long total = body.contentLength();
            long current = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(mFile)) {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    if (!waitWhilePaused()) {
                        return;
                    }
                    out.write(buffer, 0, len);
                    current += len;
                    final long done = current;
                    mHandler.post(() -> mCallBack.onProgress(total, done));
                }
            }
            // Posted only after the file stream has been closed.
            mHandler.post(() -> mCallBack.onSuccess(mFile));
        } catch (IOException | InterruptedException e) {
            onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }
}
