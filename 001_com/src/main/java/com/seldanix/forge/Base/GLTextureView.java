/*
 * Hosts OpenGL rendering inside a TextureView by driving a GLViewThread. The TextureView's surface
 * listener callbacks pass the SurfaceTexture, size changes, frame updates and destruction to that
 * thread. The thread's callback calls back into the subclass's onDrawFrame and onSurfaceLost. EGL
 * settings go to the thread's surface config and are accepted only until setRenderer, which stores
 * the renderer and starts the thread. The view needs a renderer before it is attached to a window.
 * Detaching asks the thread to exit, and a later attach starts a replacement built from the old
 * thread.
 */
package com.seldanix.forge.Base;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;

public abstract class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public interface Renderer extends GLSurfaceView.Renderer {}

    // region view thread logics
    private GLViewThread renderThread;

    /**
     * Creates the render thread without starting it, mapping its draw callback to onDrawFrame and
     * its release callback to onSurfaceLost. It then registers this view as its own
     * SurfaceTextureListener so surface events reach the thread.
     */
    private void initRenderThread() {
        renderThread = new GLViewThread("GTViewThread",
                new GLViewThread.Callback() {
                    @Override
                    public void onDraw() {
                        onDrawFrame();
                    }

                    @Override
                    public void onRelease() {
                        onSurfaceLost();
                    }
                });

        registerSurfaceListener();
    }

    private void registerSurfaceListener() {
        this.setSurfaceTextureListener(this);
    }

    protected abstract void onDrawFrame();

    protected abstract void onSurfaceLost();

    /**
     * Setting a renderer closes configuration: each EGL setter and setRenderer itself call this
     * guard, so they throw IllegalStateException once renderer is non-null and must run before
     * setRenderer.
     */
    private void checkRendererNotSet() {
        if (renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
    }

    public GLTextureView(Context context) {
        super(context);

        initRenderThread();
    }

    /**
     * Installs an outside SurfaceTexture on the view and hands it to the thread with -1 for width
     * and height, unlike onSurfaceTextureAvailable which supplies the real size, then asks for a
     * frame.
     */
    public void attachSurfaceTexture(SurfaceTexture st) {
        setSurfaceTexture(st);

        renderThread.setSurface(st, -1, -1);
        renderThread.requestRender();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (renderThread != null) {
                renderThread.requestExit();
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Log.d("GLTextureView2", "onAttachedToWindow reattach =" + detached);
        // setRenderer must come first, since it is also what starts the render thread; attaching
        // without it throws.
        if (renderer == null) {
            throw new IllegalStateException("Need setRenderer() before add to view");
        }
        if (detached) {
            // The render thread exited on detach: a new one takes over its settings.
            renderThread = new GLViewThread(renderThread);
            renderThread.start();
        }
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("GLTextureView2", "onDetachedFromWindow");
        // Detaching asks the render thread to exit; onAttachedToWindow starts a new one.
        if (renderThread != null) {
            renderThread.requestExit();
        }
        detached = true;
        super.onDetachedFromWindow();
    }

    // region surface handle
    boolean detached;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        renderThread.setSurface(surface, width, height);
        renderThread.requestRender();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        renderThread.surfaceDestroyed();
        // Returning true tells TextureView it may release the SurfaceTexture itself once this
        // callback returns.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d("GLTextureView2", "onSurfaceTextureSizeChanged w=" + width + " h=" + height);
        renderThread.onWindowResize(width, height);
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // From API 21 the frame notification is posted to the main looper instead of reaching the
        // thread on the caller's stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mainHandler.post(() -> renderThread.onFrameUpdated());
        } else {
            renderThread.onFrameUpdated();
        }
    }

    // endregion

    public void setDebugFlags(int debugFlags) {
        checkRendererNotSet();
        renderThread.getGLSurface().getConfig().setDebugFlags(debugFlags);
    }

    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize,
                                    int alphaSize, int depthSize, int stencilSize) {
        checkRendererNotSet();
        renderThread.getGLSurface().getConfig().setEGLConfigChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
    }

    public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser chooser) {
        checkRendererNotSet();
        renderThread.getGLSurface().getConfig().setEGLConfigChooser(chooser);
    }

    public void setEGLContextClientVersion(int version) {
        checkRendererNotSet();
        renderThread.getGLSurface().getConfig().setEGLContextClientVersion(version);
    }

    public void setGLWrapper(GLSurfaceCore.GLWrapper glWrapper) {
        checkRendererNotSet();
        renderThread.getGLSurface().getConfig().setGLWrapper(glWrapper);
    }

    /**
     * Unlike the EGL setters this has no renderer guard, so the mode can change while the thread
     * runs.
     */
    public void setRenderMode(int renderMode) {
        renderThread.setRenderMode(renderMode);
    }

    /**
     * Returns false instead of throwing when no render thread exists; otherwise the thread's own
     * result is passed back.
     */
    protected boolean queueEvent(Runnable r) {
        if (renderThread != null) {
            return renderThread.queueEvent(r);
        }
        return false;
    }

    protected Renderer renderer = null;

    /**
     * May be called only once per instance, and because it starts the thread, every configuration
     * setter must come before it.
     */
    public void setRenderer(Renderer renderer) {
        checkRendererNotSet();
        this.renderer = renderer;
        renderThread.setRenderer(renderer);
        renderThread.start();
    }

    public void requestRender() {
        renderThread.requestRender();
    }
    // endregion
}
