/*
 * Hosts an OpenGL ES 2 view inside a FrameLayout and acts as its renderer, driving a native
 * rendering runtime. initialize builds either a GLTextureView subclass for viewMode 0 or a
 * GLSurfaceView, both drawing only on request. When the GL surface is created, onSurfaceCreated
 * registers the canvas in HandleRegistry, creates the native runtime and its TouchEventProxy, and
 * runs any task parked by takeHandlers. Each onDrawFrame calls native draw with the surface size
 * and a timestamp; bit 0 of the result asks for a JS render, which scheduleJsRender holds back
 * until handlers are ready. The canvas also hosts the IME view, takes screenshots on the GL
 * thread, notifies pause listeners and derives a base path from the source URL.
 */
package com.seldanix.forge.Compontents;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Trace;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.seldanix.forge.Base.GLTextureView;
import com.seldanix.forge.Base.PlatformUtils;
import com.seldanix.forge.Base.TouchEventProxy;
import com.seldanix.forge.NativeBridge.HandleRegistry;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.solvetra.enhance.JSIMessageSubject;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import app.media.DownloadManagerProxy;
import app.media.ImeAdapter;
import app.media.ImeInputType;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgeCanvas extends FrameLayout implements GLTextureView.Renderer {

    public interface DrawListener {
        void onFrameDrawn();
    }

    /**
     * The GL child added to the layout; after initialize exactly one of textureView and
     * surfaceView is set.
     */
    private View view = null;
    private CustomGLTextureView textureView = null;
    private GLSurfaceView surfaceView = null;
    /**
     * Task from takeHandlers that arrived before the native handles existed; it runs once in
     * onSurfaceCreated.
     */
    private Runnable pendingTask = null;
    /**
     * Guards canvasHandle, pendingTask, handlersReady and pendingJsRender between caller threads
     * and the GL thread's onSurfaceCreated.
     */
    private Object lock = new Object();
    /**
     * Set when a JS render is asked for before handlersReady; flushPendingRender sends it once the
     * handlers task has run.
     */
    private boolean pendingJsRender = false;
    private TouchEventProxy touchProxy = null;
    private VSyncTimeProvider frameTimer = null;
    private ImeView imeView = null;
    /**
     * Once set by markUrlInvalid it is never cleared, so every later frame skips native drawing.
     */
    private boolean urlInvalid = false;

    /**
     * Keyed by a caller-chosen string, so adding a listener under an existing key replaces the
     * earlier one.
     */
    private Map<String, PauseListener> listeners = new HashMap<String, PauseListener>();

    public interface PauseListener {
        void onPausedChanged(boolean isPaused);
    }

    private boolean paused = false;

    private int getDisplayFps() {
        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            float refreshRate = display.getRefreshRate();
            // Reduces the refresh rate to 60 or 50: 90 Hz or 60 Hz gives 60, while 50 Hz or less
            // gives 50. Without an activity the result is 60.
            return refreshRate > 50.0f ? 60 : 50;
        }
        return 60;
    }

    /**
     * Listeners are told only about real changes; setting the same value twice notifies once.
     */
    public void setPaused(final boolean paused) {
        if (this.paused != paused) {
            this.paused = paused;
            if (listeners != null) {
                for (PauseListener listener : listeners.values()) {
                    listener.onPausedChanged(paused);
                }
            }
        }
    }

    public void addListener(final String key, final PauseListener listener) {
        listeners.put(key, listener);
    }

    public boolean isAbsolutePath(){
        return relativePath.startsWith("/");
    }

    /**
     * Native runtime pointer from NativeCreateForgeRT; 0 before the GL surface is created and
     * after detach.
     */
    private long frtHandle = 0;
    /**
     * HandleRegistry handle of this canvas; a nonzero value means onSurfaceCreated has run, which
     * takeHandlers tests.
     */
    private long canvasHandle = 0;

    public long getFrtNativeHandle() {
        return frtHandle;
    }

    /**
     * Both values are 0 before the surface exists, so callers get real values only from a
     * takeHandlers task or later.
     */
    public String getHandlersJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("frtNativeHandle", frtHandle);
            jsonObject.put("canvasNativeHandle", canvasHandle);
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.e("ForgeCanvas", "JSON error", e);
            return "{}";
        }
    }

    public void notifyScreenHidden() {
        NativeBridge.NativeForgeRTOnScreenHidden(frtHandle);
    }

    /**
     * The work is posted to the main thread because it adds, removes and focuses child views;
     * nativeViewId decides which edit field owns the single ImeView.
     */
    public void updateImeAdapter(final int nativeViewId, final int input_type, final int contentOffY, final String text, final int selectionStart, final int selectionEnd, final int compositionStart, final int compositionEnd, final boolean showImeIfNeeded, boolean isFullScreenMode, final ImeAdapter.ImeDelegate delegate) {
        PlatformUtils.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A hide request from a field that no longer owns the IME view is ignored, so
                    // it cannot close the view another field opened.
                    if (input_type == ImeInputType.NONE && imeView != null && imeView.viewId != nativeViewId) {
                        Log.d("ImeView","removeView mImeView.mNativeViewId："+ imeView.viewId + ", nativeViewId:" + nativeViewId);
                        return;
                    }
                    // A different field taking the IME gets a fresh ImeView rather than reusing
                    // the previous field's view.
                    if (imeView != null && imeView.viewId != nativeViewId) {
                        removeView(imeView);
                        Log.d("ImeView","removeView nativeViewId:" + nativeViewId);
                        imeView = null;
                    }
                    if(imeView == null) {
                        imeView = new ImeView(context, nativeViewId);
                        Log.d("ImeView","addView nativeViewId:" + nativeViewId);
                        addView(imeView);
                    }
                    // Focus is requested only when showing an input type, so the ImeView becomes
                    // the target of key input.
                    if(input_type != ImeInputType.NONE) {
                        imeView.requestFocus();
                    }
                    imeView.updateImeAdapter(input_type, 0, 0, text, compositionStart, compositionEnd, selectionStart, selectionEnd, showImeIfNeeded, isFullScreenMode, delegate);
                    // After the update a NONE request removes the view and returns focus to the
                    // parent view.
                    if(input_type == ImeInputType.NONE) {
                        removeView(imeView);
                        Log.d("ImeView", "removeView2 nativeViewId:" + nativeViewId);
                        imeView = null;
                        if (getParent() != null) {
                            ((View) getParent()).requestFocus();
                        }
                    }
                } catch (Exception e) {
                    Log.e("ForgeCanvas", "error ", e);
                } finally {
                    Log.d("ForgeCanvas","ContentViewCore.updateImeAdapter");
                }
            }
        });
    }

    /**
     * Runs r on the GL thread of the view in use.
     */
    public void onEmptyCallback(Runnable r){
        // Uses whichever GL view initialize created; if there is neither, the runnable is dropped.
        // SequencedTaskRunner's GL mode posts through here.
        if (textureView != null) {
            textureView.runOnGLThread(r);
        } else if (surfaceView != null) {
            surfaceView.queueEvent(r);
        }
    }

    private boolean screenshotPending = false;
    private ScreenShotCallback screenshotCallback = null;
    /**
     * The pixels are read in the next onDrawFrame on the GL thread, after native drawing, and the
     * callback is called there once.
     */
    public void requestScreenshot(ScreenShotCallback callback) {
        screenshotPending = true;
        screenshotCallback = callback;
        requestRender();
    }

    private boolean     handlersReady = false;
    /**
     * Runs the task at once if the native handles exist, otherwise parks it for onSurfaceCreated.
     * Either way, running it marks handlers ready and sends any deferred JS render. Holding lock
     * keeps the surface callback from slipping between the check and the parking.
     */
    public void takeHandlers(Runnable task) {
        synchronized(lock) {
            if(canvasHandle != 0) {
                Log.d("ForgeCanvas","takeHandlers fullfilling");
                task.run();
                handlersReady = true;
                flushPendingRender();
            }else {
                Log.d("ForgeCanvas","save takeHandlers promise");
                // Only one task is parked; a second call before the surface exists replaces the
                // first.
                pendingTask = task;
            }
        }
    }

    /**
     * Only the texture mode keeps its surface across stop and start; with a GLSurfaceView both
     * calls do nothing.
     */
    public void onStart() {
        if (textureView != null) {
            textureView.restoreSurface();
        }
    }

    public void onStop() {
        if (textureView != null) {
            textureView.hideSurface();
        }
    }

    /**
     * Both GL views draw only on request, so any visible change needs this call to get a new
     * frame.
     */
    public void requestRender() {
        if (textureView != null) {
            textureView.requestRender();
        } else {
            surfaceView.requestRender();
        }
    }

    public void markUrlInvalid() {
        urlInvalid = true;
    }

    /**
     * Once handlers are ready the render is posted through messageSubject; earlier requests
     * collapse into a single flag.
     */
    public void scheduleJsRender() {
        synchronized (lock) {
            if (!handlersReady) {
                pendingJsRender = true;
            } else {
                messageSubject.postNotify("JsRender", "");
            }
        }
    }

    /**
     * Called only with lock held, from takeHandlers and onSurfaceCreated, right after
     * handlersReady becomes true.
     */
    private void flushPendingRender() {
        if (pendingJsRender) {
            messageSubject.dispatch("JsRender", "");
            pendingJsRender = false;
        }
    }

    private class CustomGLTextureView extends GLTextureView {

        /**
         * SurfaceTexture kept when the TextureView lets go of it, so restoreSurface can attach the
         * same texture again after a stop.
         */
        private SurfaceTexture savedTexture = null;

        public CustomGLTextureView(final Context context) {
            super(context);
        }

        /**
         * Runs on the GL thread, queued by hideSurface, and tells the native runtime the screen
         * went away.
         */
        protected void onScreenHidden() {
            Log.d("ForgeCanvas", "CustomGLTextureView.onScreenHidden");
            ((ForgeCanvas) renderer).notifyScreenHidden();
        }

        @Override
        protected void onDrawFrame() {
            // ForgeCanvas, the renderer, has drawn the frame already.
        }

        @Override
        protected void onSurfaceLost() {
            Log.d("ForgeCanvas", "onTextureViewClosed");
        }

        /**
         * Reattaches the texture saved in onSurfaceTextureDestroyed and then forgets it, so it is
         * attached only once.
         */
        public void restoreSurface() {
            Log.d("ForgeCanvas", "CustomGLTextureView.onStart() restore surface");
            if (savedTexture != null) {
                attachSurfaceTexture(savedTexture);
                savedTexture = null;
            }
        }

        public void runOnGLThread(Runnable r) {
            queueEvent(r);
        }

        /**
         * Queued rather than called directly so the native runtime is notified on the thread that
         * renders.
         */
        public void hideSurface() {
            queueEvent(() -> onScreenHidden());
            Log.d("ForgeCanvas", "onStop done");
        }

        @Override
        protected void onDetachedFromWindow() {
            Log.d("ForgeCanvas", "CustomGLTextureView.onDetachedFromWindow saved texture set to null");
            // Once the view leaves the window, the saved texture must not be attached again.
            savedTexture = null;
            super.onDetachedFromWindow();
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            super.onSurfaceTextureAvailable(surface, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            savedTexture = surfaceTexture;
            super.onSurfaceTextureDestroyed(surfaceTexture);
            Log.d("ForgeCanvas", "CustomGLTextureView.onSurfaceTextureDestroyed texture=" + savedTexture);
            // savedTexture was just set to the non-null texture, so this returns false, telling
            // TextureView not to release it because restoreSurface will reuse it.
            return savedTexture == null;
        }
    }

    private Context context;

    public ForgeCanvas(Context context) {
        this(context, null);
    }

    public ForgeCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        sharedViewEventPump = new SharedViewEventPump();
    }

    private JSIMessageSubject messageSubject = null;
    public void setJSIMessageSubject(JSIMessageSubject messageSubject) {
        this.messageSubject = messageSubject;
    }

    private SharedViewEventPump sharedViewEventPump = null;
    public SharedViewEventPump getSharedViewEventPump() {
        return sharedViewEventPump;
    }

    /**
     * 0 selects the GLTextureView path in initialize and the predicted-vsync timestamp in
     * onDrawFrame; any other value selects GLSurfaceView.
     */
    private int viewMode;

    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private boolean translucent = false;

    private FontRegistry canvasAttach;

    private DownloadManagerProxy downloadManager;

    /**
     * Asks EGL for an ES 2 config with 8-bit RGB, 16-bit depth, 8-bit stencil and 4x
     * multisampling, taking the first match; if nothing matches it logs and returns null.
     */
    private GLSurfaceView.EGLConfigChooser getMsaaConfigChooser() {
        return new GLSurfaceView.EGLConfigChooser() {
            @Override
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay eglDisplay) {

                int EGL_OPENGL_ES2_BIT = 4;
                int EGL_DEPTH_SIZE = 16;

                int[] configSpec = new int[]
                {
                        EGL10.EGL_LEVEL, 0,
                        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_DEPTH_SIZE, EGL_DEPTH_SIZE,
                        EGL10.EGL_STENCIL_SIZE, 8,
                        EGL10.EGL_SAMPLE_BUFFERS, 1,
                        EGL10.EGL_SAMPLES, 4,
                        EGL10.EGL_NONE
                };

                EGLConfig[] configs = new EGLConfig[1];
                int[] num = new int[1];
                // Only one config is asked for; num[0] reports how many matched, so 0 means no
                // config fits.
                egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, num);
                if(num[0] == 0)
                {
                    Log.e("ForgeCanvas", "Error: Get EGL config failed");
                    return null;
                }
                else
                {
                    return configs[0];
                }
            }
        };
    }

    /**
     * Must run once before the canvas is used. It creates the GL view that requestRender,
     * onEmptyCallback and setViewVisibility depend on, and stores the activity that getDisplayFps
     * reads.
     */
    public void initialize(int viewMode, boolean useMsaa, boolean translucent, int initialViewVisibility, Activity activity, DownloadManagerProxy downloadManager, FontRegistry canvasAttach) {
        this.viewMode = viewMode;
        this.translucent = translucent;
        this.activity = activity;
        this.downloadManager = downloadManager;
        this.canvasAttach = canvasAttach;
        View gl = null;
        if (viewMode == 0) {
            Log.d("ForgeCanvas", "ViewMode = TextureView");
            textureView = new CustomGLTextureView(context);
            textureView.setEGLContextClientVersion(2);
            GLSurfaceView.EGLConfigChooser configChooser = null;
            if (useMsaa) {
                configChooser = getMsaaConfigChooser();
            }
            // configChooser is null only when useMsaa is false, in which case the plain chooser
            // below is used.
            if (configChooser != null) {
                textureView.setEGLConfigChooser(configChooser);
            }
            else {
                // RGBA 8888 with a 16-bit depth buffer and an 8-bit stencil buffer, without
                // multisampling.
                textureView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
            }
            textureView.setRenderer(this);
            // 0 is RENDERMODE_WHEN_DIRTY: frames are drawn only after requestRender.
            textureView.setRenderMode(0);
            // Non-opaque so translucent pixels can show what lies behind the view.
            textureView.setOpaque(false);
            gl = textureView;
        } else {
            Log.d("ForgeCanvas", "ViewMode = SurfaceView");
            surfaceView = new GLSurfaceView(context);
            surfaceView.setEGLContextClientVersion(2);
            GLSurfaceView.EGLConfigChooser configChooser = null;
            if (useMsaa) {
                configChooser = getMsaaConfigChooser();
            }
            if (configChooser != null) {
                surfaceView.setEGLConfigChooser(configChooser);
            }
            else {
                surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
            }
            surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            surfaceView.setZOrderOnTop(false);
            // The media-overlay Z order keeps the surface behind the window's own views; the
            // translucent format lets see-through pixels show what is behind.
            surfaceView.setZOrderMediaOverlay(true);
            surfaceView.setRenderer(this);
            surfaceView.setRenderMode(0);
            gl = surfaceView;
        }

        view = gl;
        // Visibility is applied before the view is added, so it enters the layout already in its
        // initial state.
        if (initialViewVisibility != View.VISIBLE) {
            setViewVisibility(initialViewVisibility);
        }
        this.frameTimer = new VSyncTimeProvider();
        // -1 for both sizes is MATCH_PARENT, so the GL view fills the canvas.
        addView(view, new LayoutParams(-1, -1));
        setFocusable(true);
        setFocusableInTouchMode(true);

        Log.i("ForgeCanvas", "ForgeCanvas() ============================= ");
    }

    public void setViewVisibility(int visibility) {
        if (textureView != null) {
            textureView.setVisibility(visibility);
            return;
        }
        surfaceView.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("ForgeCanvas", "onDetachedFromWindow()");
        // The native runtime is freed while frtHandle still holds it, and only then are both
        // handles zeroed.
        NativeBridge.NativeReleaseForgeRT(frtHandle);
        HandleRegistry.getByHandle(canvasHandle);
        frtHandle = 0;
        canvasHandle = 0;

        super.onDetachedFromWindow();
    }

    public FontRegistry getCanvasAttach() {
        return canvasAttach;
    }

    public DownloadManagerProxy getDownloadManager() {
        return downloadManager;
    }

    /**
     * Runs on the GL thread; stores the size that onDrawFrame passes to native draw and uses for
     * screenshots.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("ForgeCanvas", "onSurfaceChanged() w=" + width + " h=" + height);
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("ForgeCanvas", "onSurfaceCreated() time=" + System.currentTimeMillis());
        // Runs on the GL thread. Holding lock means a takeHandlers call either sees the new
        // canvasHandle or leaves a task that is run here.
        synchronized (lock) {
            canvasHandle = HandleRegistry.toHandle(this);
            int nativeTranslucent = translucent ? 1 : 0;
            // translucent is passed as 1 or 0, together with the frame rate from getDisplayFps.
            frtHandle = NativeBridge.NativeCreateForgeRT(canvasHandle, nativeTranslucent, getDisplayFps());
            this.touchProxy = new TouchEventProxy(frtHandle);

            if (pendingTask != null) {
                pendingTask.run();
                pendingTask = null;
                handlersReady = true;
                flushPendingRender();
            }
        }
    }

    private Activity activity = null;
    private String relativePath = "/data/local/tmp";
    public String getRelativePath(){
        return relativePath;
    }

    /**
     * Accepts "file://", "http://" and "https://" URLs and keeps their directory part;
     * query and fragment are dropped from http(s) URLs.
     * */
    public void setSourcePath(String url){
        if(url != null && !url.isEmpty()){
            if(url.startsWith("file://")) {
                url = url.replace("file://", "");
            } else if(url.startsWith("http://") || url.startsWith("https://")){
                int queryIndex = url.lastIndexOf("?");
                if(queryIndex > 0){
                    url = url.substring(0, queryIndex);
                }
                // Cutting at the last '?' also drops any fragment after it; this pass handles URLs
                // that have a fragment but no query.
                int hashIndex = url.lastIndexOf("#");
                if(hashIndex > 0){
                    url = url.substring(0, hashIndex);
                }
            } else {
                // An unknown scheme leaves relativePath unchanged.
                Log.e("ForgeCanvas", "Unknown schema url=" + url);
                return;
            }
            int index = url.lastIndexOf("/");
            relativePath = url.substring(0, index);
            return;
        }
        Log.e("ForgeCanvas", "notifyJsSourcePath ERROR: home path is invalid!");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before onSurfaceCreated there is no proxy and events are dropped, yet they are still
        // reported as handled.
        if(touchProxy != null){
            touchProxy.dispatchEvent(event);
        }
        return true;
    }

    private DrawListener listener = null;
    public void setListener(DrawListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Each frame is wrapped in a trace section, and every return path closes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Trace.beginSection("ForgeCanvasDraw");
        }
        // With an invalid URL this frame skips native drawing, the screenshot and the draw
        // listener.
        if(urlInvalid) {
            Log.d("ForgeCanvas", "onDrawFrame the url is invalid!");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Trace.endSection();
            }
            return;
        }
        int nativeDrawResult = 0;
        // Timestamps are in units of 10 µs (nanoseconds divided by 10000), so 1,000,000,000 ns
        // gives 100000. Texture mode passes the vsync time predicted by frameTimer, surface mode
        // the current time.
        if (viewMode == 0) {
            nativeDrawResult = NativeBridge.NativeForgeRTOnDraw(frtHandle, surfaceWidth, surfaceHeight, frameTimer.predictVsyncTime(System.nanoTime()) / 10000L);
        } else {
            nativeDrawResult = NativeBridge.NativeForgeRTOnDraw(frtHandle, surfaceWidth, surfaceHeight, System.nanoTime() / 10000L);
        }

        if (screenshotPending && screenshotCallback != null) {
            // GL_RGBA with unsigned bytes packs each pixel's four channels into one int, so a
            // 1080x1920 surface needs 2,073,600 ints. Rows arrive bottom-up because glReadPixels
            // starts at the lower-left corner.
            IntBuffer buffer = IntBuffer.wrap(new int[(surfaceWidth * surfaceHeight)]);
            buffer.position(0);
            gl.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            screenshotCallback.onScreenShotDone(surfaceWidth, surfaceHeight, buffer);
            screenshotPending = false;
            screenshotCallback = null;
        }
        if (listener != null) {
            listener.onFrameDrawn();
        }
        // Bit 0 of the native result asks for a JS render; for example, a result of 3 schedules
        // one and a result of 2 does not.
        if ((nativeDrawResult & 1) != 0) {
            scheduleJsRender();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Trace.endSection();
        }
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        Log.d("ForgeCanvas", "Found size changed to w=" + newWidth + " h=" + newHeight);
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // Since drawing happens only on request, a real size change needs a new frame; an
        // unchanged size skips it.
        if (newWidth == oldWidth && newHeight == oldHeight) {
            return;
        }
        requestRender();
    }

}
