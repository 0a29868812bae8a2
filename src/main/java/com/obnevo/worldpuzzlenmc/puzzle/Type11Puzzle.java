package com.obnevo.worldpuzzlenmc.puzzle;

import com.obnevo.worldpuzzlenmc.ControlMode;
import com.obnevo.worldpuzzlenmc.Game;
import com.obnevo.worldpuzzlenmc.GameScreen;
import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.R;

import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

/**
 * Level type 11. It has no rules of its own: it loads its texture and properties and shows a
 * fixed screen framed like its siblings. The level list names no level of this type.
 */
public class Type11Puzzle extends SpriteScreen {

    public Type11Puzzle(int type, int id, GameScreen screen, Properties properties) {
        super(type, id, 11, screen, properties);
    }

    @Override
    public void drawSprites(GL10 gl) {
        // Its own backdrop and full colour are set before the inherited sprites draw.
        GlHelper.bindTexture(backdrop, gl, GL10.GL_LINEAR);
        gl.glColor4f(1f, 1f, 1f, 1f);
        super.drawSprites(gl);
    }

    @Override
    public boolean loadProperties() {
        backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_1);
        if (!super.loadProperties()) return false;

        // The bounds reach 5 units past the design area on every side. A design of 800 x 480 gives
        // x from -5 to 805 and y from -5 to 485.
        dragMinX = -5f;
        restMinX = -5f;
        dragMinY = -5f;
        restMinY = -5f;
        extentX = designWidth + 5;
        extentY = designHeight + 5;
        zoom = 0.9f;
        fitMode = 0;
        world.setViewMode(ControlMode.FixedScreen);
        return true;
    }

    @Override
    public void initLayout() {
        // Pairs with updateLayout, which loads the backdrop again after this release.
        Game.instance.surfaceView.getTextureEngine().releaseTexture(backdrop);
    }

    @Override
    public void updateLayout() {
        backdrop = surfaceView.getTextureEngine().loadTexture(R.drawable.data_1);
    }
}
