package com.fenmemex;

import android.content.res.Resources;

import com.obnevo.worldpuzzlenmc.Game;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Makes textures from drawable resources and releases them. Releases may come from any thread; the
 * GL names are deleted on the render thread at the next frame.
 */
public class TextureEngine {
    private final Resources resources;
    private final ArrayList<Integer> released = new ArrayList<>();

    public TextureEngine(Resources resources) {
        this.resources = resources;
    }

    /** A texture of the drawable; half-resolution mode loads it at half its size. */
    public Texture loadTexture(int resourceId) {
        // The sample size is fixed when the Texture is made. A later change to halfResolution
        // affects only textures made after it.
        return new Texture(resources, resourceId, Game.halfResolution ? 2 : 1);
    }

    public void releaseTexture(Texture texture) {
        if (texture == null) {
            return;
        }
        synchronized (Texture.loaded) {
            Texture.loaded.remove(texture);
        }
        synchronized (released) {
            // Only a loaded texture has a GL name to delete.
            if (texture.textureId > 0) {
                released.add(texture.textureId);
            }
        }
        // Set to -1 so any later use loads the texture again.
        texture.textureId = -1;
    }

    void deleteReleased(GL10 gl) {
        synchronized (released) {
            if (released.isEmpty()) {
                return;
            }
            // The queue is copied and cleared, then deleted in one call while the lock is still
            // held.
            int[] names = new int[released.size()];
            for (int n = 0; n < names.length; n++) {
                names[n] = released.get(n);
            }
            released.clear();
            gl.glDeleteTextures(names.length, names, 0);
        }
    }
}
