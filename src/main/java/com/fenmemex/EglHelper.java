/*
 * Wraps one EGL10 display, config, context and window surface. initialize sets up the first three,
 * createSurface attaches a surface to a SurfaceHolder and makes it current, swapBuffers presents
 * frames, and destroy releases everything in reverse order. Calls must follow that order, since
 * each step uses fields set by the one before.
 */
package com.fenmemex;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

class EglHelper {
    EGL10 egl;
    EGLDisplay eglDisplay;
    EGLConfig eglConfig;
    EGLContext eglContext;
    EGLSurface eglSurface;

    public GL createSurface (SurfaceHolder holder) {
        // A surface left from an earlier call is unbound from the context before it is destroyed,
        // so the new surface replaces it instead of staying allocated.
        if (eglSurface != null) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(eglDisplay, eglSurface);
        }
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder, null);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        // Returns the GL interface of the context that was just made current on the calling
        // thread.
        return eglContext.getGL();
    }

    public void destroy () {
        // Teardown runs in this order: unbind, destroy the surface, destroy the context, then
        // terminate the display. Each field is nulled, so a second call does nothing.
        if (eglSurface != null) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = null;
        }
        if (eglContext != null) {
            egl.eglDestroyContext(eglDisplay, eglContext);
            eglContext = null;
        }
        if (eglDisplay != null) {
            egl.eglTerminate(eglDisplay);
            eglDisplay = null;
        }
    }

    public void initialize (final int[] configAttribs) {
        egl = (EGL10)EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(eglDisplay, version);

        EGLConfig[] configs = new EGLConfig[1];
        int[] num_config = new int[1];
        // Asks for at most one config, so configs[0] is the first match for configAttribs.
        egl.eglChooseConfig(eglDisplay, configAttribs, configs, 1, num_config);
        eglConfig = configs[0];
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig , EGL10.EGL_NO_CONTEXT, null);
        // No surface exists yet, so createSurface must run before swapBuffers.
        eglSurface = null;
    }

    public boolean swapBuffers () {
        egl.eglSwapBuffers(eglDisplay, eglSurface);
        // Returns false only when EGL_CONTEXT_LOST is the error left by the swap; any other error
        // still gives true.
        return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
    }

}
