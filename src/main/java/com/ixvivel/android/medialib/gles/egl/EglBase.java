/*
 * Sets up an EGL14 display, picks one config from an attribute list and creates an OpenGL ES 2
 * context on it, optionally sharing another EglBase's context. A caller then creates a single
 * surface, either a 1x1 pbuffer or a window surface for a Surface or SurfaceTexture. It calls
 * makeCurrent before GL work on its thread, swapBuffers after drawing to a window surface, and
 * release at the end. The surface field is the only mutable state: it starts as EGL_NO_SURFACE,
 * checkNoSurface refuses a second surface, and release sets it back.
 */
package com.ixvivel.android.medialib.gles.egl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL14 display, config and OpenGL ES 2 context with at most one surface. Every failing EGL
 * call throws a RuntimeException.
 */
public class EglBase {

    /**
     * Public so a caller can pass it to create(Context, int[]) for an off-screen context; its
     * EGL_PBUFFER_BIT is what createDummyPbufferSurface needs from the config.
     */
    public static final int[] CONFIG_PIXEL_BUFFER = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
    };

    /**
     * EGL_SURFACE_TYPE is left at its default, EGL_WINDOW_BIT.
     */
    private static final int[] CONFIG_WINDOW = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
    };

    /**
     * The context that another EglBase shares, and that frame consumers sample the output with.
     */
    public static class Context {
        /**
         * Only the handle is wrapped: the Context does not own it, and it stops naming a live
         * context once the EglBase that made it destroys it in release.
         */
        private final EGLContext eglContext;

        /**
         * Private, so a Context can only be obtained from getEglBaseContext.
         */
        private Context(EGLContext eglContext) {
            this.eglContext = eglContext;
        }

        public EGLContext getEGLContext() {
            return eglContext;
        }
    }

    private final EGLDisplay eglDisplay;
    private final EGLConfig eglConfig;
    private final EGLContext eglContext;
    /**
     * Set by one of the surface-creating methods and reset by release; makeCurrent and
     * checkNoSurface test it against EGL_NO_SURFACE.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * configAttributes is an EGL_NONE-terminated key/value list; a null sharedContext gives a
     * context that shares nothing.
     */
    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase(sharedContext, configAttributes);
    }

    /**
     * For a window surface, created by {@link #createSurface(Surface)}.
     */
    public static EglBase create(Context sharedContext) {
        return create(sharedContext, CONFIG_WINDOW);
    }

    private EglBase(Context sharedContext, int[] configAttributes) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw eglError("eglGetDisplay");
        }
        // eglInitialize writes the major version into version[0] and the minor into version[1];
        // neither is used afterwards.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw eglError("eglInitialize");
        }
        // Only one config is asked for; a zero count means nothing matched, which is treated as a
        // failure like a false return.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0) {
            throw eglError("eglChooseConfig");
        }
        eglConfig = configs[0];
        // Client version 2 makes an OpenGL ES 2 context, matching the EGL_OPENGL_ES2_BIT that both
        // config lists require.
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        EGLContext shared = sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext.getEGLContext();
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, shared, contextAttributes, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            throw eglError("eglCreateContext");
        }
    }

    /**
     * The 1x1 pbuffer only gives makeCurrent a surface; the config must include EGL_PBUFFER_BIT,
     * as CONFIG_PIXEL_BUFFER does, or eglCreatePbufferSurface fails and this throws.
     */
    public void createDummyPbufferSurface() {
        checkNoSurface();
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttributes, 0);
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw eglError("eglCreatePbufferSurface");
        }
    }

    public void createSurface(Surface surface) {
        createWindowSurface(surface);
    }

    public void createSurface(SurfaceTexture surfaceTexture) {
        createWindowSurface(surfaceTexture);
    }

    /**
     * Takes Object because eglCreateWindowSurface does; the two public overloads limit the
     * argument to a Surface or a SurfaceTexture.
     */
    private void createWindowSurface(Object surface) {
        checkNoSurface();
        int[] surfaceAttributes = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, surfaceAttributes, 0);
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw eglError("eglCreateWindowSurface");
        }
    }

    /**
     * Each call wraps the same handle in a new Context, so two results are distinct objects naming
     * one context.
     */
    public Context getEglBaseContext() {
        return new Context(eglContext);
    }

    /**
     * Binds the surface for both drawing and reading on the calling thread; without a surface it
     * throws rather than calling EGL.
     */
    public void makeCurrent() {
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("No EGLSurface - can't make current");
        }
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw eglError("eglMakeCurrent");
        }
    }

    /**
     * With no surface or a failed swap, eglSwapBuffers returns false and this throws.
     */
    public void swapBuffers() {
        if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
            throw eglError("eglSwapBuffers");
        }
    }

    /**
     * Unbinding first lets the surface and context be destroyed now instead of staying alive while
     * current. Return values are ignored here, so release never throws on EGL errors; after
     * eglTerminate every EGL field is stale and the object must not be used again.
     */
    public void release() {
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(eglDisplay);
    }

    private void checkNoSurface() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
    }

    /**
     * eglGetError returns and clears the calling thread's last EGL error, so this must be built
     * right after the failing call.
     */
    private static RuntimeException eglError(String call) {
        return new RuntimeException(call + " failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
    }
}
