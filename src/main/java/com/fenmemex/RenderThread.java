/*
 * Runs the GL render loop on its own thread, and a static one-permit semaphore lets only one
 * instance's loop run at a time. UI-side setters change shared flags under this thread's monitor.
 * Each pass, the loop copies those flags, sleeps while the view is hidden, paused or has lost its
 * surface, rebuilds EGL state when needed, and then drives the view's surface callbacks, step and
 * drawFrame. requestExit blocks until the loop has torn down EGL.
 */
package com.fenmemex;

import android.os.SystemClock;
import android.util.Log;

import com.obnevo.worldpuzzlenmc.Game;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

public class RenderThread extends Thread  {
    /**
     * The semaphore is static, so a new thread waits in run until the previous thread has left its
     * loop and released EGL.
     */
    private static final Semaphore renderLock = new Semaphore(1);
    private AngleSurfaceView view;
    public static EglHelper eglHelper;
    private long lastFrameTime;
    public volatile boolean surfaceLost;
    public volatile boolean visible;
    public volatile boolean resumed;
    public volatile boolean paused;
    /**
     * Starts true so that the first pass calls onSurfaceChanged. setSize raises it again, and the
     * loop clears it.
     */
    private boolean sizeChanged = true;
    public volatile boolean exitRequested = false;
    public int width = 0;
    public int height = 0;

    public RenderThread (AngleSurfaceView view) {
        this.view = view;
        setName("RenderThread");
    }

    private void renderLoop () throws InterruptedException {
        int[] eglAttrs = new int [] {
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_NONE
        };

        eglHelper = new EglHelper();
        eglHelper.initialize(eglAttrs);
        // These locals shadow the fields. Each pass copies the fields in under the monitor, so the
        // rest of the pass works on one stable snapshot.
        boolean surfaceLost = false;
        boolean sizeChanged = true;
        boolean surfaceCreated = true;
        int width = 0;
        int height = 0;
        GL10 gl = null;
        while (!exitRequested) {
            if (exitRequested) {
                break;
            }
            synchronized (this) {
                surfaceLost = this.surfaceLost;
                // Teardown happens under the lock as soon as the loss is seen. The loop then waits
                // until cancelSurfaceDestroy clears the field.
                if (surfaceLost) {
                    eglHelper.destroy();
                }
                if (exitRequested) {
                    break;
                }
                sizeChanged = this.sizeChanged;
                width = this.width;
                height = this.height;
                // Clearing the field here means a size change that arrives during this pass is
                // handled on the next one.
                this.sizeChanged = false;
            }
            if (shouldWait()) {
                // Polls every 100 ms until the view is visible, resumed and not paused with a live
                // surface, or until exit is requested.
                while (shouldWait()) {
                    Thread.sleep(100);
                }
            }
            if (exitRequested) {
                break;
            }
            // The local copy is still true after the wait, so EGL is rebuilt and the new surface
            // and both callbacks follow.
            if (surfaceLost) {
                eglHelper.initialize(eglAttrs);
                surfaceCreated = true;
                sizeChanged = true;
            }
            if (sizeChanged) {
                // Creating the window surface also makes the context current, and returns the GL
                // that the callbacks and drawFrame use.
                gl = (GL10)eglHelper.createSurface(view.getHolder());
                Thread.sleep(100);
                sizeChanged = true;
            }
            if (surfaceCreated) {
                long t = SystemClock.uptimeMillis();
                view.onSurfaceCreated(gl);
                Log.d(Game.LOG_TAG, "Create Surface: " + (SystemClock.uptimeMillis() - t));
                surfaceCreated = false;
            }
            if (sizeChanged) {
                long t = SystemClock.uptimeMillis();
                view.onSurfaceChanged(gl, width, height);
                Log.d(Game.LOG_TAG, "Resize Surface: " + (SystemClock.uptimeMillis() - t));
                sizeChanged = false;
            }
            if (AngleSurfaceView.screenWidth > 0 && AngleSurfaceView.screenHeight > 0) {
                long time = SystemClock.uptimeMillis();
                float delta = 0;
                // The first frame steps with delta 0. After that, delta is seconds since the last
                // frame: 1016 ms after 1000 ms gives 0.016.
                if (lastFrameTime > 0) {
                    delta = ((float)(time - lastFrameTime)) / 1000;
                }
                lastFrameTime = time;
                view.step(delta);
                // Buffers are swapped only when drawFrame reports that something was drawn. A lost
                // context is rebuilt with a new surface, and both surface callbacks run again.
                if (view.drawFrame(gl) && !eglHelper.swapBuffers()) {
                    eglHelper.destroy();
                    eglHelper.initialize(eglAttrs);
                    surfaceCreated = true;
                    synchronized (this) {
                        this.sizeChanged = true;
                    }
                }
                Thread.sleep(5);
            }

        }
        // If the loop ended while the surface was lost, EGL is initialized again so that the
        // teardown below runs against a fresh display and context.
        if (surfaceLost) {
            eglHelper.initialize(eglAttrs);
        }
        if (gl != null) {
            view.onSurfaceDestroyed(gl);
        }
        eglHelper.destroy();
    }

    private boolean shouldWait() {
        return ((surfaceLost || !visible || !resumed || paused) && !exitRequested);
    }

    /**
     * Only raises the flag. The loop destroys EGL state on its next pass and then waits until
     * cancelSurfaceDestroy.
     */
    public void requestSurfaceDestroy () {
        synchronized (this) {
            surfaceLost = true;
        }
    }
    public void setSize(int width, int height) {
        synchronized (this) {
            this.width = width;
            this.height = height;
            this.sizeChanged = true;
        }
    }
    public void setVisible(boolean visible) {
        synchronized (this) {
            this.visible = visible;
            if (visible) {
                this.notify();
            }
        }
    }
    public void cancelSurfaceDestroy () {
        synchronized (this) {
            this.surfaceLost = false;
            this.notify();
        }
    }
    /**
     * Blocks the caller until run returns. If the caller is interrupted while joining, its
     * interrupt status is restored and it stops waiting.
     */
    public void requestExit() {
        synchronized (this) {
            exitRequested = true;
            this.notify();
        }
        try {
            this.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void resumeRendering() {
        synchronized (this) {
            this.resumed = true;
            this.paused = false;
            this.notify();
        }
    }

    /**
     * Pauses rendering.
     */
    public void pauseRendering() {
        // paused is left as it is. Clearing resumed alone makes shouldWait true, and
        // resumeRendering undoes both.
        synchronized (this) {
            this.resumed = false;
            this.notify();
        }
    }

    @Override
    public void run() {
        try {
            renderLock.acquire();
        } catch (InterruptedException e1) {
            return;
        }

        try {
            renderLoop();
        } catch (InterruptedException e) {
            // interrupted: leave the render loop
        } finally {
            // Released in finally, so the next render thread can start even if renderLoop throws.
            renderLock.release();
        }
    }
}
