package com.fenmemex;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * The game's surface. It owns the render thread, which calls step and drawFrame each frame, and
 * holds the root object, to which it hands touch and key events. Statics screenWidth and
 * screenHeight are the surface size, scaleX the horizontal scale against a 1024 wide screen,
 * scaleY the vertical one against 768.
 */
public class AngleSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public static int screenWidth;
    public static int screenHeight;
    public static float scaleX = 1;
    public static float scaleY = 1;

    public SceneObject root = new SceneObject();
    private final RenderThread renderThread;
    private final TextureEngine textureEngine;

    public AngleSurfaceView(Context context) {
        super(context);
        textureEngine = new TextureEngine(context.getResources());
        renderThread = new RenderThread(this);
        getHolder().addCallback(this);
    }

    public TextureEngine getTextureEngine() {
        return textureEngine;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Drops a destroy that surfaceDestroyed requested, so a surface made again soon after is
        // not torn down.
        renderThread.cancelSurfaceDestroy();
        renderThread.setVisible(true);
        // A thread may be started only once, so later surfaces find it alive and reuse it.
        if (!renderThread.isAlive()) {
            renderThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        renderThread.setSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        renderThread.setVisible(false);
        renderThread.requestSurfaceDestroy();
    }

    public void onPause() {
        renderThread.pauseRendering();
    }

    public void onResume() {
        renderThread.resumeRendering();
    }

    /** Ends the render thread; the view is not used again. */
    public void onDestroy() {
        // requestExit is sent only to a running thread.
        if (renderThread.isAlive()) {
            renderThread.requestExit();
        }
    }

    /** A new GL context: the 2D state the drawing code needs, and every texture to be loaded again. */
    public void onSurfaceCreated(GL10 gl) {
        // GL names from the old context mean nothing in the new one, so every texture loads again
        // on its next use.
        Texture.invalidateAll();
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_DITHER);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glClearColor(0, 0, 0, 1);
    }

    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // Example: a 1280x800 surface gives scaleX 1.25 and scaleY about 1.042.
        scaleX = width / 1024f;
        scaleY = height / 768f;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // One unit is one pixel, with the origin at the bottom left and y going up.
        gl.glOrthof(0, width, 0, height, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The sizes are passed down first. Then the whole tree is marked dirty, so drawFrame draws
        // even though nothing else changed.
        root.onSizeChanged();
        root.requestRedraw();
    }

    public void onSurfaceDestroyed(GL10 gl) {
        Texture.invalidateAll();
    }

    /**
     * step, drawFrame and the input handlers share the view's lock, so an event never changes the
     * tree halfway through a frame.
     */
    public synchronized void step(float timeDelta) {
        root.update(timeDelta);
    }

    /** Draws the root when anything in it is busy; true when it drew. */
    public synchronized boolean drawFrame(GL10 gl) {
        // Released names are deleted before the busy check, so they are freed even on frames that
        // draw nothing.
        textureEngine.deleteReleased(gl);
        if (!root.isBusy()) {
            return false;
        }
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        root.draw(gl);
        return true;
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        return root.onTouchEvent(event);
    }

    public synchronized boolean onKeyEvent(KeyEvent event) {
        return root.onKeyEvent(event);
    }
}
