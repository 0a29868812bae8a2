/*
 * Holds a textured quad's position, size, tint, blend mode and frame grid, and advances either a
 * timed linear slide or a frame-by-frame animation. The constructor cuts sourceRect into frame
 * rectangles, draw renders the current frame's rectangle through GlHelper in the sprite's colour,
 * and update moves the slide or the frame counter and reports whether anything changed. onTouch
 * forwards touches, with the sprite itself, to a CellCheck listener when one is set.
 */
package com.obnevo.worldpuzzlenmc.puzzle;

import com.obnevo.worldpuzzlenmc.GlHelper;
import com.obnevo.worldpuzzlenmc.support.CellCheck;

import javax.microedition.khronos.opengles.GL10;

public class Sprite {
    public float width = 1.0F;
    public float height = 1.0F;
    public float offsetX;
    public float offsetY;
    public float pivotX;
    public float pivotY;
    public float scaleFactor = 1.0F;
    public float posX;
    public float posY;
    public boolean clickable = true;
    float red = 1.0F;
    float green = 1.0F;
    float blue = 1.0F;
    float opacity = 1.0F;
    boolean dirty = false;
    public int kind;
    private boolean visible = true;
    int[] sourceRect = null;
    int[][] frameRects;
    String name;
    int cols;
    int rows;
    SpriteScreen scene;
    int frame = 0;
    boolean additive = false;
    boolean sliding = false;
    com.fenmemex.Vector2 targetPos = new com.fenmemex.Vector2();
    com.fenmemex.Vector2 startPos = new com.fenmemex.Vector2();
    float slideTime;
    float slideDuration = 0.0F;
    float frameTimer;
    float frameDuration;
    int startFrame;
    int endFrame;
    int slot;
    CellCheck listener;

    public Sprite(int[] sourceRect, String name, int cols, int rows, float width, float height, int kind, final SpriteScreen scene) {
        this.sourceRect = sourceRect;
        this.name = name;
        this.cols = cols;
        this.rows = rows;
        this.kind = kind;
        this.scene = scene;
        this.width = width;
        this.height = height;
        // Frames are cut with rows splitting the width and cols splitting the negative height, and
        // frame j * rows + i is row j, column i. Example: sourceRect {0, 512, 256, -128} with cols
        // 1 and rows 2 gives two 128 by 128 frames, {0, 512, 128, -128} and {128, 512, 128, -128}.
        int frameWidth = this.sourceRect[2] / rows;
        int frameHeight = -this.sourceRect[3] / cols;
        this.frameRects = new int[cols * rows][4];
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                this.frameRects[j * rows + i] = new int[]{this.sourceRect[0] + i * frameWidth, this.sourceRect[1] + this.sourceRect[3] + (j + 1) * frameHeight, frameWidth, -frameHeight};
            }
        }
    }

    public Sprite copy(int kind) {
        return copyAt(kind, this.posX, this.posY);
    }

    public Sprite copyAt(int kind, float x, float y) {
        return copyWithVisibility(kind, x, y, true);
    }

    /**
     * The copy shares this sprite's sourceRect array and carries over tint, opacity, pivot and
     * additive blending, but not scale, offsets, frame, listener or slide state.
     */
    public Sprite copyWithVisibility(int kind, float x, float y, boolean draw) {
        Sprite result = new Sprite(sourceRect, name, cols, rows, width, height, kind, scene);
        result.setVisible(draw);
        result.posX = x;
        result.posY = y;
        result.opacity = opacity;
        result.red = red;
        result.green = green;
        result.pivotX = pivotX;
        result.pivotY = pivotY;
        result.blue = blue;
        result.additive = additive;
        return result;
    }

    /**
     * Starts a linear slide from the current position to (targetX, targetY) lasting slideTime
     * seconds; update advances it.
     */
    public void slideTo(float targetX, float targetY, float slideTime) {
        sliding = true;
        targetPos.set(targetX, targetY);
        startPos.set(posX, posY);
        slideDuration = slideTime;
        this.slideTime = slideTime;
    }

    public void setColor(float red, float green, float blue, float opacity) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.opacity = opacity;
    }

    public void setAnimation(int startFrame, int endFrame, float frameduration) {
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        frameDuration = frameduration;
        this.frameTimer = frameduration;
        this.frame = startFrame;
    }

    public void setListener(CellCheck listener) {
        this.listener = listener;
    }

    /**
     * Additive sprites switch to GL_ONE, GL_ONE_MINUS_SRC_ALPHA for this draw and then set
     * GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA afterwards. The visible flag is not checked here, and a
     * failing draw is printed and swallowed so the caller carries on with the next sprite.
     */
    public void draw(GL10 gl) {
        if (additive) gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(red, green, blue, opacity);
        try {
            GlHelper.drawSprite(gl, scene, frameRects[frame], posX + offsetX, posY + offsetY, width, height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (additive) gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Hook run once when a slide reaches its target; it does nothing here.
     */
    public void onSlideEnd() {

    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * True while sliding or while the frame has not reached endFrame; setFrame makes the two
     * equal.
     */
    public boolean isAnimating() {
        return sliding || frame != endFrame;
    }

    /**
     * A slide takes precedence over frame animation; the result is true when position or frame
     * changed this tick.
     */
    public boolean update(float timeDelta) {
        if (sliding) {
            slideTime -= timeDelta;
            // Once time runs out the sprite lands exactly on the target; a zero duration lands on
            // the first update without dividing by zero.
            if (slideTime <= 0) {
                posX = targetPos.x;
                posY = targetPos.y;
                sliding = false;
                onSlideEnd();
                return true;
            }
            // Linear interpolation by elapsed fraction: moving from 0 toward 100 over 0.1 s, with
            // 0.06 s left the fraction is 1 - 0.6 = 0.4, so x = 40.
            posX = startPos.x + (targetPos.x - startPos.x) * (1.0f - slideTime / slideDuration);
            posY = startPos.y + (targetPos.y - startPos.y) * (1.0f - slideTime / slideDuration);
            return true;
        }
        if (frame != endFrame) {
            frameTimer -= timeDelta;
            if (frameTimer <= 0) {
                // Steps one frame toward endFrame, backwards when startFrame is larger, and snaps
                // to endFrame on reaching it, frame 0 or frameRects.length.
                frame = startFrame > endFrame ? frame - 1 : frame + 1;
                frameTimer = frameDuration;
                if ((frame == frameRects.length) || (frame == 0) || (frame == endFrame))
                    frame = endFrame;
                return true;
            }
        }
        return false;
    }

    /**
     * Every point counts as a hit; position and size are not checked.
     */
    public boolean containsPoint(float x, float y) {
        return true;
    }

    /**
     * Passes the touch and this sprite to the listener; without one the touch is reported as
     * unhandled.
     */
    public boolean onTouch(int mode, float x, float y, float dX, float dY, int prevPointer) {
        if (listener != null) {
            return listener.test(mode, x, y, dX, dY, prevPointer, this);
        }
        return false;
    }

    public void moveTo(float x, float y) {
        posX = x;
        posY = y;
    }

    public void setBounds(float x, float y, float width, float height) {
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Also sets endFrame, so update does not animate away from this frame.
     */
    public void setFrame(int frame) {
        this.frame = frame;
        endFrame = frame;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return name;
    }

}
