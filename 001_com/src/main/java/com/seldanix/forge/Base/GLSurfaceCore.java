package com.seldanix.forge.Base;

import android.opengl.GLDebugHelper;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * The EGL side of a GLViewThread: display, config, context and the window surface on a
 * SurfaceTexture, set up as its Config asks (like GLSurfaceView's own EGL helper).
 */
public class GLSurfaceCore {
    /**
     * Wraps the GL that the renderer gets, inside any debug wrapper.
     */
    public interface GLWrapper {
        GL wrap(GL gl);
    }

    /**
     * EGL 1.4 values that EGL10 does not define.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Settings taken before the render thread starts.
     */
    public static class Config {
        /**
         * Only debug flags and the wrapper take effect after start, at the next createSurface. The
         * chooser and version are read once, when the context is made.
         */
        int debugFlags;
        int clientVersion;
        GLSurfaceView.EGLConfigChooser configChooser;
        GLWrapper glWrapper;

        public void setDebugFlags(int debugFlags) {
            this.debugFlags = debugFlags;
        }

        public void setEGLConfigChooser(int redSize, int greenSize, int blueSize,
                                        int alphaSize, int depthSize, int stencilSize) {
            // The chooser reads clientVersion when start runs, so the order against
            // setEGLContextClientVersion does not matter.
            setEGLConfigChooser(new ComponentSizeChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize));
        }

        public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
            this.configChooser = configChooser;
        }

        public void setEGLContextClientVersion(int version) {
            this.clientVersion = version;
        }

        public void setGLWrapper(GLWrapper glWrapper) {
            this.glWrapper = glWrapper;
        }

        /**
         * The first config with exactly these colour sizes and at least these depth and stencil
         * sizes.
         */
        private class ComponentSizeChooser implements GLSurfaceView.EGLConfigChooser {
            private final int red, green, blue, alpha, depth, stencil;

            ComponentSizeChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
                this.red = red;
                this.green = green;
                this.blue = blue;
                this.alpha = alpha;
                this.depth = depth;
                this.stencil = stencil;
            }

            @Override
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                // ES 2 asks for ES2-renderable configs. Other versions keep EGL's default
                // renderable type.
                int[] spec = clientVersion == 2
                        ? new int[]{EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
                        EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
                        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE}
                        : new int[]{EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
                        EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
                        EGL10.EGL_NONE};
                int[] num = new int[1];
                // The first call only counts matches. eglChooseConfig treats sizes as minimums,
                // hence the exact check below.
                if (!egl.eglChooseConfig(display, spec, null, 0, num) || num[0] <= 0) {
                    throw new IllegalArgumentException("No configs match configSpec");
                }
                EGLConfig[] configs = new EGLConfig[num[0]];
                egl.eglChooseConfig(display, spec, configs, num[0], num);
                for (EGLConfig config : configs) {
                    // Colour sizes must match exactly, while depth and stencil may be larger. For
                    // example, asking for 8,8,8,0 skips an 8,8,8,8 config.
                    if (attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= depth
                            && attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= stencil
                            && attrib(egl, display, config, EGL10.EGL_RED_SIZE) == red
                            && attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == green
                            && attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == blue
                            && attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alpha) {
                        return config;
                    }
                }
                return null;
            }

            private int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
                int[] value = new int[1];
                // A failed query reads as 0.
                return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
            }
        }
    }

    private final Config config = new Config();
    private EGL10 egl;
    private EGLDisplay display;
    private EGLConfig eglConfig;
    private EGLContext context;
    private EGLSurface surface;

    public Config getConfig() {
        return config;
    }

    public EGLConfig getEglConfig() {
        return eglConfig;
    }

    /**
     * Opens the display and creates the context, once.
     */
    public void start() {
        // A second call keeps the existing display, config and context. After finish, a call
        // builds them anew.
        if (context != null) {
            return;
        }
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
            throw new RuntimeException("eglInitialize failed");
        }
        if (config.configChooser == null) {
            // Default: 8-bit RGB, no alpha, 16-bit depth, no stencil.
            config.setEGLConfigChooser(8, 8, 8, 0, 16, 0);
        }
        eglConfig = config.configChooser.chooseConfig(egl, display);
        // Version 0 passes no attribute list, leaving EGL's default client version.
        int[] attribs = config.clientVersion != 0
                ? new int[]{EGL_CONTEXT_CLIENT_VERSION, config.clientVersion, EGL10.EGL_NONE} : null;
        context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribs);
        if (context == null || context == EGL10.EGL_NO_CONTEXT) {
            // Cleared so that a later start tries again instead of returning early.
            context = null;
            throw new RuntimeException("eglCreateContext failed: " + egl.eglGetError());
        }
    }

    /**
     * Makes a window surface on the native window (a SurfaceTexture) current and returns its GL,
     * or null when EGL refuses the window.
     */
    public GL createSurface(Object nativeWindow) {
        // Only one window surface exists at a time; the old one goes first.
        destroySurface();
        surface = egl.eglCreateWindowSurface(display, eglConfig, nativeWindow, null);
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
            Log.e("GLSurfaceCore", "eglCreateWindowSurface failed: " + egl.eglGetError());
            surface = null;
            return null;
        }
        // The context must be current on this thread for the renderer's GL calls.
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
            Log.e("GLSurfaceCore", "eglMakeCurrent failed: " + egl.eglGetError());
            return null;
        }
        GL gl = context.getGL();
        // The custom wrapper is applied first and the debug wrapper goes outside it.
        if (config.glWrapper != null) {
            gl = config.glWrapper.wrap(gl);
        }
        if ((config.debugFlags & (GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS)) != 0) {
            // DEBUG_LOG_GL_CALLS alone wraps with no error check and a null log writer.
            int flags = (config.debugFlags & GLSurfaceView.DEBUG_CHECK_GL_ERROR) != 0 ? GLDebugHelper.CONFIG_CHECK_GL_ERROR : 0;
            gl = GLDebugHelper.wrap(gl, flags, null);
        }
        return gl;
    }

    /**
     * Returns false when the context was lost and everything must be made again.
     */
    public boolean swap() {
        if (!egl.eglSwapBuffers(display, surface)) {
            // Any error other than EGL_CONTEXT_LOST reports true, and drawing carries on.
            return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
        }
        return true;
    }

    public boolean hasSurface() {
        return surface != null;
    }

    public void destroySurface() {
        if (surface != null) {
            // The surface is made non-current before it is destroyed.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            surface = null;
        }
    }

    /**
     * Order is surface, then context, then display. A later start makes them all again.
     */
    public void finish() {
        destroySurface();
        if (context != null) {
            egl.eglDestroyContext(display, context);
            context = null;
        }
        if (display != null) {
            egl.eglTerminate(display);
            display = null;
        }
    }
}
