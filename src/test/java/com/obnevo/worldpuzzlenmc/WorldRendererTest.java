/*
 * Drives WorldRenderer with a RecordingGL and compares the recorded call strings. On a surface
 * change it expects a viewport, then a perspective frustum in the projection matrix, then a switch
 * back to the modelview identity. Each frame it expects a clear followed by an identity load.
 */
package com.obnevo.worldpuzzlenmc;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gl.RecordingGL;

@RunWith(RobolectricTestRunner.class)
public class WorldRendererTest {
    @Test
    public void surfaceChangeSetsViewportAndPerspective() {
        RecordingGL gl = new RecordingGL();
        new WorldRenderer(null).onSurfaceChanged(gl, 800, 400);
        assertEquals(Arrays.asList("glViewport(0, 0, 800, 400)", "glMatrixMode(" + GL10.GL_PROJECTION + ")",
                "glLoadIdentity()"), gl.calls.subList(0, 3));
        // gluPerspective gives a frustum whose right / top is the aspect, 800 / 400.
        String[] frustum = gl.calls.get(3).replaceAll("^glFrustumf\\(|\\)$", "").split(", ");
        // For 800 by 400, right / top must be 800 / 400 = 2, to within 1e-4.
        assertEquals(2f, Float.parseFloat(frustum[1]) / Float.parseFloat(frustum[3]), 1e-4f);
        // Near and far are compared as Float text, so 0.1 and 100 must be exactly these floats.
        assertEquals(Arrays.asList("0.1", "100.0"), Arrays.asList(frustum).subList(4, 6));
        assertEquals(Arrays.asList("glMatrixMode(" + GL10.GL_MODELVIEW + ")", "glLoadIdentity()"),
                gl.calls.subList(4, 6));
    }

    @Test
    public void eachFrameClearsAndLoadsIdentity() {
        RecordingGL gl = new RecordingGL();
        WorldRenderer renderer = new WorldRenderer(null);
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        // Entries 0 and 1 come from the first frame. The counts of 2 show that the second frame
        // repeats the same calls.
        assertEquals("glClear(" + (GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT) + ")", gl.calls.get(0));
        assertEquals("glLoadIdentity()", gl.calls.get(1));
        assertEquals(2, gl.count("glClear"));
        assertEquals(2, gl.count("glLoadIdentity"));
    }
}
