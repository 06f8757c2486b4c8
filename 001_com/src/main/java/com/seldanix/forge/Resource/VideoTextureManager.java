/*
 * Connects media players, found by handle in HandleRegistry, to GL textures through SurfaceTexture
 * objects kept in a map keyed by texture id. createSurface builds the SurfaceTexture and its
 * Surface and gives the Surface to the player. The frame listener marks each new frame and runs
 * the caller's callback, and updateSurface later latches the newest frame into the texture.
 * releaseSurface detaches the player and releases the SurfaceTexture. The manager's public methods
 * each run under one shared lock.
 */
package com.seldanix.forge.Resource;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.seldanix.forge.NativeBridge.HandleRegistry;

import app.media.OffscreenMediaPlayer;

public class VideoTextureManager
{
    private Map<Integer, VideoTexture> textures;
    private String tag = "VideoTextureManager";

    private Object lock = new Object();

    /**
     * VideoTexture details class.
     */
    public class VideoTexture
    {
        public SurfaceTexture texture;          ///< SurfaceTexture for MediaPlayer
        private boolean frameAvailable;         ///< flag set when SurfaceTexture frame is available.
        private Runnable callback;              ///< callback to be passed with onFrameAvailable
        private long textureId;                 ///< handle of the media player owning this texture

        VideoTexture(long id, SurfaceTexture st, Surface s, Runnable cb) {
            texture = st;
            // frameListener is a field initializer, which runs before this constructor body, so it
            // is already set here.
            texture.setOnFrameAvailableListener(frameListener);
            callback = cb;
            textureId = id;
            frameAvailable = false;
        }

        private SurfaceTexture.OnFrameAvailableListener frameListener =
                new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        // The flag is guarded by the listener's monitor, the same one
                        // updateTexture takes, because frames are signalled from another thread.
                        synchronized (frameListener) {
                            frameAvailable = true;
                        }
                        synchronized (this) {
				            if (callback != null) {
                                callback.run();
                            }
                        }
                    }
                };

        /**
         * Reads and clears the flag together, so a frame that arrives afterwards stays flagged for
         * the next call. updateTexImage runs outside that lock and must be called on the thread
         * that owns the texture's GL context.
         */
        public boolean updateTexture() {
            boolean updated = false;
            synchronized (frameListener) {
                if (texture != null) {
                    updated = frameAvailable;
                    frameAvailable = false;
                }
            }

            if (updated) {
                texture.updateTexImage();
                return true;
            } else {
                return false;
            }
        }
    }

    public VideoTextureManager()
    {
        textures = new ConcurrentHashMap<Integer, VideoTexture>();
    }

    /**
     * @brief release Video Texture surface
     */
    public void releaseSurface(int texture_id)
    {
        synchronized (lock) {
            if (textures.containsKey(texture_id)) {
                VideoTexture tex = textures.remove(texture_id);
                // The player is detached from the surface before the SurfaceTexture is released.
                OffscreenMediaPlayer player = HandleRegistry.getByHandleAs(tex.textureId, OffscreenMediaPlayer.class);
                if (player != null) player.clearSurface();
                tex.texture.release();
            } else {
                Log.e(tag, "releaseSurface video texture not exist! texture_id:" + texture_id);
            }
        }
    }

    public void createSurface(long id, int texture_id, Runnable callback)
    {
        synchronized (lock) {
            // texture_id is the GL texture name that the SurfaceTexture streams frames into.
            SurfaceTexture st = new SurfaceTexture(texture_id);
            Surface s = new Surface(st);
            VideoTexture tex = new VideoTexture(id, st, s, callback);
            textures.put(texture_id, tex);
            OffscreenMediaPlayer player = HandleRegistry.getByHandleAs(id, OffscreenMediaPlayer.class);
            if (player != null) player.setSurface(s);
        }
    }

    /**
     * Finds the texture by player handle with a linear scan; returns false when no player is
     * registered, no texture matches or no new frame has arrived.
     */
    public boolean updateSurface(long id)
    {
        synchronized (lock) {
            OffscreenMediaPlayer player = HandleRegistry.getByHandleAs(id, OffscreenMediaPlayer.class);
            if (player == null) return false;
            for (VideoTexture texture : textures.values()) {
                if (texture.textureId == id) {
                    return texture.updateTexture();
                }
            }
        }
        return false;
    }
}
