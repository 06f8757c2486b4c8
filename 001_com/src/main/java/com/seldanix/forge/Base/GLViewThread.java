package com.seldanix.forge.Base;

import android.graphics.SurfaceTexture;
import android.util.Log;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The render thread of a GLTextureView: it makes an EGL window surface on the view's
 * SurfaceTexture and drives the renderer on it (created, size changed, draw), like the thread
 * inside GLSurfaceView. Render mode 0 draws when asked, 1 draws again once the last frame was
 * shown. Queued events run on this thread between frames.
 */
public class GLViewThread extends Thread {
    public interface Callback {
        /** A frame was drawn and swapped. */
        void onDraw();

        /** The EGL surface the renderer drew on is gone. */
        void onRelease();
    }

    private final Object lock = new Object();
    private final Callback callback;
    private final GLSurfaceCore surfaceCore = new GLSurfaceCore();
    private final ArrayList<Runnable> events = new ArrayList<>();
    private GLTextureView.Renderer renderer;
    private GL10 gl;

    private SurfaceTexture surface;
    private boolean surfaceChanged;
    private boolean destroyRequested;
    private boolean surfaceReleased;
    private int width;
    private int height;
    private boolean sizeChanged;
    private boolean renderRequested;
    private boolean frameShown = true;
    private int renderMode = 1;
    private boolean exitRequested;

    public GLViewThread(String name, Callback callback) {
        super(name);
        this.callback = callback;
    }

    /**
     * A new thread, not started, that takes over an exited one's callback, renderer, render mode
     * and EGL settings.
     */
    public GLViewThread(GLViewThread exited) {
        this(exited.getName(), exited.callback);
        GLSurfaceCore.Config from = exited.surfaceCore.getConfig();
        GLSurfaceCore.Config to = surfaceCore.getConfig();
        to.debugFlags = from.debugFlags;
        to.clientVersion = from.clientVersion;
        to.configChooser = from.configChooser;
        to.glWrapper = from.glWrapper;
        renderer = exited.renderer;
        renderMode = exited.renderMode;
    }

    public GLSurfaceCore getGLSurface() {
        return surfaceCore;
    }

    public void setRenderer(GLTextureView.Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * A size below 0 keeps the last known size.
     */
    public void setSurface(SurfaceTexture surfaceTexture, int width, int height) {
        synchronized (lock) {
            surface = surfaceTexture;
            surfaceChanged = true;
            if (width >= 0 && height >= 0) {
                this.width = width;
                this.height = height;
            }
            lock.notifyAll();
        }
    }

    /**
     * Waits (a short while at most) until the thread has let go of the surface, so the caller may
     * release it.
     */
    public void surfaceDestroyed() {
        synchronized (lock) {
            surface = null;
            surfaceChanged = false;
            destroyRequested = true;
            surfaceReleased = false;
            lock.notifyAll();
            long until = System.currentTimeMillis() + 1000;
            while (!surfaceReleased && isAlive() && !exitRequested && System.currentTimeMillis() < until) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void onWindowResize(int width, int height) {
        synchronized (lock) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    public void onFrameUpdated() {
        synchronized (lock) {
            frameShown = true;
            lock.notifyAll();
        }
    }

    public void setRenderMode(int renderMode) {
        synchronized (lock) {
            this.renderMode = renderMode;
            lock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    public void requestExit() {
        synchronized (lock) {
            exitRequested = true;
            lock.notifyAll();
        }
    }

    /**
     * Returns false once the thread is asked to exit.
     */
    public boolean queueEvent(Runnable r) {
        synchronized (lock) {
            if (exitRequested) {
                return false;
            }
            events.add(r);
            lock.notifyAll();
            return true;
        }
    }

    @Override
    public void run() {
        try {
            loop();
        } catch (InterruptedException e) {
            Log.d("GLViewThread", "interrupted");
        } catch (RuntimeException e) {
            Log.e("GLViewThread", "render thread failed", e);
        } finally {
            releaseSurface();
            surfaceCore.finish();
        }
    }

    private void loop() throws InterruptedException {
        while (true) {
            Runnable event = null;
            SurfaceTexture attach = null;
            boolean detach = false;
            boolean resize = false;
            int w;
            int h;
            synchronized (lock) {
                while (true) {
                    if (exitRequested) {
                        return;
                    }
                    if (destroyRequested) {
                        destroyRequested = false;
                        detach = true;
                        break;
                    }
                    if (!events.isEmpty()) {
                        event = events.remove(0);
                        break;
                    }
                    if (surface != null && (surfaceChanged || sizeChanged || renderRequested || (renderMode == 1 && frameShown))) {
                        if (surfaceChanged) {
                            attach = surface;
                            surfaceChanged = false;
                        }
                        break;
                    }
                    lock.wait();
                }
                w = width;
                h = height;
                if (event == null && !detach) {
                    resize = sizeChanged;
                    sizeChanged = false;
                    renderRequested = false;
                    frameShown = false;
                }
            }
            if (event != null) {
                event.run();
                continue;
            }
            if (detach) {
                releaseSurface();
                synchronized (lock) {
                    surfaceReleased = true;
                    lock.notifyAll();
                }
                continue;
            }
            if (attach != null) {
                releaseSurface();
                surfaceCore.start();
                gl = (GL10) surfaceCore.createSurface(attach);
                if (gl == null) {
                    continue;
                }
                renderer.onSurfaceCreated(gl, surfaceCore.getEglConfig());
                resize = true;
            }
            if (gl == null) {
                continue;
            }
            if (resize) {
                renderer.onSurfaceChanged(gl, w, h);
            }
            renderer.onDrawFrame(gl);
            if (!surfaceCore.swap()) {
                // The context is lost: start again from a new context on the same surface.
                releaseSurface();
                surfaceCore.finish();
                synchronized (lock) {
                    surfaceChanged = surface != null;
                }
                continue;
            }
            callback.onDraw();
        }
    }

    private void releaseSurface() {
        if (gl != null) {
            surfaceCore.destroySurface();
            gl = null;
            callback.onRelease();
        }
    }
}
