/*
 * A minimal GLSurfaceView renderer that sets up GL state and a perspective projection but draws
 * nothing of its own. onSurfaceCreated sets the fixed state, onSurfaceChanged fits the viewport
 * and projection to the surface size, and onDrawFrame clears the buffers and resets the modelview
 * each frame.
 */
package com.obnevo.worldpuzzlenmc;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WorldRenderer implements GLSurfaceView.Renderer {

    /**
     * The context argument is not kept.
     */
    public WorldRenderer(Context context) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        gl.glTranslatef(0.0f, 0.0f, -5.0f);
        // The two translations add up, leaving the modelview moved to (1, 1, -6).
        gl.glTranslatef(1f, 1f, -1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.v("Tutorial", "onSurfaceChanged Triggered");
        // A zero height is raised to 1 so that the aspect ratio passed to gluPerspective stays
        // finite.
        if (height == 0) {
            height = 1;
        }
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 45.0f, (float) width / (float) height, 0.1f, 100.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.v("Tutorial", "onSurfaceCreated Triggered");

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_MULTISAMPLE);
        // Depth testing with GL_LEQUAL lets a fragment at the same depth as one already drawn
        // still pass, against a depth buffer cleared to 1.0 each frame.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }

}
