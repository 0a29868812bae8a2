package com.fenmemex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A texture: a drawable resource or a bitmap that is loaded into GL on first use. textureId is its GL
 * name, 0 or less while it is not loaded; width is the width in pixels of the image it loaded.
 */
public class Texture {
    /** The textures loaded into the current GL context, to be loaded again when it is lost. */
    static final ArrayList<Texture> loaded = new ArrayList<>();

    /**
     * Any value of 0 or less means not loaded; -1 is the value used to mark that.
     */
    public int textureId = -1;
    public int width;
    private final Resources resources;
    private final int resourceId;
    private final int sampleSize;
    private final Bitmap bitmap;

    Texture(Resources resources, int resourceId, int sampleSize) {
        this.resources = resources;
        this.resourceId = resourceId;
        this.sampleSize = sampleSize;
        this.bitmap = null;
    }

    Texture(Bitmap bitmap) {
        this.resources = null;
        this.resourceId = 0;
        this.sampleSize = 1;
        this.bitmap = bitmap;
    }

    /** Loads the texture into GL and sets textureId to its name. */
    public void load(GL10 gl) {
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        Bitmap image = bitmap;
        if (image == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoded at the stored pixel size, not scaled for density. sampleSize 2 halves each
            // side.
            options.inScaled = false;
            options.inSampleSize = sampleSize;
            image = BitmapFactory.decodeResource(resources, resourceId, options);
        }
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
        width = image.getWidth();
        // Only a decoded resource is recycled. A bitmap passed in is kept, so it can be loaded
        // again after the context is lost.
        if (image != bitmap) {
            image.recycle();
        }
        textureId = names[0];
        // Locked because releaseTexture may change the list from another thread.
        synchronized (loaded) {
            loaded.add(this);
        }
    }

    /** The GL context was lost: every texture is loaded again on its next use. */
    static void invalidateAll() {
        synchronized (loaded) {
            for (Texture texture : loaded) {
                // The names are not deleted; they went away with the old context.
                texture.textureId = -1;
            }
            loaded.clear();
        }
    }
}
