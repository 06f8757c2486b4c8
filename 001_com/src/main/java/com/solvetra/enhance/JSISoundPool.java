/*
 * Exposes a ChannelHost sound pool to JavaScript for loading sounds with completion callbacks and
 * for controlling playback streams. onPlatformCreate builds the pool on the main thread from its
 * arguments and attaches a SoundPoolLoadListener, which completes the callbacks that load stores
 * in functions. load posts to the main thread, which starts a new worker thread per call to
 * download http sources and load the result into the pool. Every playback method locks
 * soundPoolLock and does nothing, or play returns -1, while the pool is null, that is before the
 * posted create has run or after release.
 */
package com.solvetra.enhance;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.media.ChannelHost;
import app.media.DownloadManagerProxy;
import app.media.MediaLoader;

public class JSISoundPool extends JSIExtraAdvance {

    private DownloadManagerProxy appContext;
    /**
     * Main-looper handler; pool creation, release and the start of each load go through it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps a sound id returned by ChannelHost.load to the JS callback awaiting its load result;
     * guarded by functionLock, and each entry is removed once the listener fires it.
     */
    Map<Integer, AbstractLayer.Extra.Function> functions = new HashMap<>();
    Object functionLock = new Object();

    private JSIEnhanceContext enhanceContext = null;

    private ChannelHost soundPool;

    /**
     * Guards every read and change of soundPool across the JS, worker and main threads.
     */
    private Object soundPoolLock = new Object();

    private File downloadFile(String url, String cacheDir) {
        // A fresh loader per call; the caller treats a null getFile() result as a failed download.
        MediaLoader downloader = new MediaLoader(appContext);
        downloader.load(url, null, cacheDir, true, 0);
        return downloader.getFile();
    }

    @JavascriptInterface
    public void autoPause() {
        synchronized (soundPoolLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.pauseAll();
        }
    }

    @JavascriptInterface
    public void autoResume() {
        synchronized (soundPoolLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.resumeAll();
        }
    }

    @JavascriptInterface
    public void load(String path, String cacheDir, int priority, AbstractLayer.Extra.Function callback) {
        mainHandler.post(() -> {
            Thread networkThread = new Thread(() -> {
                // Stays -1 unless the pool returns an id, and -1 selects the failure callback
                // below.
                int soundId = -1;
                if (path == null || path.trim().isEmpty()) {
                    Log.e("JSISoundPool", "source path is empty");
                    if (callback != null) {
                        // Empty or blank paths fail right away, passing -1 for both the id and the
                        // status.
                        invokeFunction(true, callback, -1, -1);
                    }
                    return;
                }
                Log.d("JSISoundPool", "load " + path + " " + priority);
                String targetPath = path;
                //下载
                if (path.indexOf("http") == 0) {
                    final String url = path;
                    File f = downloadFile(url, cacheDir);
                    //retry
                    if (f == null) {
                        Log.d("JSISoundPool", "retry download " + url);
                        f = downloadFile(url, cacheDir);
                    }

                    if (f != null) {
                        targetPath = f.getAbsolutePath();
                    } else {
                        targetPath = "";
                    }
                }

                //从本地加载
                // functionLock is held from load() until the callback is registered, so a
                // completion event that comes first waits for it instead of finding no entry.
                synchronized (functionLock) {
                if (targetPath.isEmpty() == false) {
                    synchronized (soundPoolLock) {
                        // A pool that is already released or not yet created leaves soundId at -1.
                        if(soundPool != null) {
                            soundId = soundPool.load(targetPath, priority);
                            Log.d("JSISoundPool", "load sound. soundId=" + soundId + " " + targetPath);
                        }
                    }

                }

                if (callback != null) {
                    if (soundId != -1) {
                        // Stored rather than called: the result arrives later through
                        // SoundPoolLoadListener.onLoadComplete with this same id.
                        functions.put(Integer.valueOf(soundId), callback);
                    } else {
                        Log.e("JSISoundPool", "source load failed." + path);
                        invokeFunction(true, callback, -1, -1);
                    }
                }
                }
            });
            networkThread.start();
        });
    }

    @JavascriptInterface
    @Override
    public void onPlatformCreate(Object... args) {
        super.onPlatformCreate(args);
        // Posted, so the pool exists only after the main looper runs this; bridge calls arriving
        // earlier see null and do nothing.
        mainHandler.post(() -> {
            // args[0] must be a JSIEnhanceContext and args[1] an Integer, or these casts throw.
            JSIEnhanceContext jc = ((JSIEnhanceContext) args[0]);
            enhanceContext = jc;
            appContext = jc.getObserver();
            // args[1] is passed as the first ChannelHost argument.
            soundPool = new ChannelHost(((Integer) args[1]).intValue(), 3, 0);
            soundPool.setListener(new SoundPoolLoadListener(JSISoundPool.this));
        });
        Integer id = (Integer) args[1];
        Log.d("JSISoundPool", "register listener " + id.intValue());
    }

    @JavascriptInterface
    public void pause(int streamId) {
        synchronized (soundPoolLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.pause(streamId);
        }
    }

    @JavascriptInterface
    public int play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        synchronized (soundPoolLock) {
            if (soundPool == null) {
                // -1 tells the caller no stream was started because there is no pool.
                return -1;
            }
            return soundPool.play(soundId, leftVolume, rightVolume, priority, loop, rate);
        }
    }

    @JavascriptInterface
    public void release() {
        // Posted to the main thread like creation, so a release requested right after create still
        // runs after it; once soundPool is null every other method becomes a no-op.
        mainHandler.post(() -> {
            synchronized (soundPoolLock) {
                if (soundPool == null) {
                    return;
                }
                soundPool.release();
                soundPool = null;
            }
        });
    }

    @JavascriptInterface
    public void resume(int streamId) {
        synchronized (soundPoolLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.resume(streamId);
        }
    }

    @JavascriptInterface
    public void setLoop(int streamId, int loop) {
        synchronized (soundPoolLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.setLoop(streamId, loop);
        }
    }

    @JavascriptInterface
    public void setPriority(int streamId, int priority) {
        synchronized (soundPoolLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.setPriority(streamId, priority);
        }
    }

    @JavascriptInterface
    public void setRate(int streamId, float rate) {
        synchronized (soundPoolLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.setRate(streamId, rate);
        }
    }

    @JavascriptInterface
    public void setVolume(int streamId, float leftVolume, float rightVolume) {
        synchronized (soundPoolLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.setVolume(streamId, leftVolume, rightVolume);
        }
    }

    @JavascriptInterface
    public void stop(int streamId) {
        synchronized (soundPoolLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.stop(streamId);
        }
    }

    @JavascriptInterface
    public void unload(int soundId) {
        synchronized (soundPoolLock) {
            if (soundPool == null) {
                return;
            }
            soundPool.unload(soundId);
        }
    }
}
