/*
 * Draws a button from an atlas rect or from a text label, and turns touches on it into a shade
 * change and a listener call. The constructor picks the mode: with a rect the size follows the
 * screen's horizontal scale on every call, while a text button measures its label once. A press
 * darkens or recolours the button until the finger lifts, and a lift inside it calls the listener
 * with the button's id.
 */
package com.obnevo.worldpuzzlenmc;

import android.view.MotionEvent;

import com.fenmemex.AngleSurfaceView;
import com.fenmemex.GameFont;
import com.fenmemex.TextLine;

import javax.microedition.khronos.opengles.GL10;

/**
 * A button: either a rect of a texture atlas ({x, bottom, width, -height}) drawn at baseScale times
 * the screen scale, or a line of text. A release inside the button tells its listener.
 */
public class GameButton extends TouchPanel {
    public float baseScale = 1;
    final int id;
    final ButtonListener listener;
    private int[] rect;
    private com.fenmemex.Texture texture;
    private TextLine label;
    private int padding;
    private boolean pressed;

    public GameButton(int[] rect, int id, ButtonListener listener) {
        this(rect, id, listener, 0);
    }

    /** textureIndex 1 draws from Game.menuTexture, any other from Game.texture. */
    public GameButton(int[] rect, int id, ButtonListener listener, int textureIndex) {
        this.rect = rect;
        this.id = id;
        this.listener = listener;
        // The texture is read from Game's statics when the button is made, so they must already be
        // set.
        this.texture = textureIndex == 1 ? Game.menuTexture : Game.texture;
    }

    /** A text button: its size is the text's with padding on every side; wrap wraps at the screen width. */
    public GameButton(int align, int id, String text, ButtonListener listener, boolean enabled, int padding,
                      int textScale, GameFont font, boolean wrap) {
        this.id = id;
        this.listener = listener;
        this.padding = padding;
        label = new TextLine(font, text, 0, 0, align);
        label.scale = textScale;
        if (wrap) {
            // The screen width is read once here; it is 0 until the surface has a size, and 0
            // means no wrapping.
            label.wrapWidth = AngleSurfaceView.screenWidth;
        }
        // With scale 2 and padding 5, text measuring 40 pixels at scale 1 gives width 80 + 10 =
        // 90.
        width = label.getWidth() + padding * 2;
        height = label.getHeight() + padding * 2;
        setEnabled(enabled);
    }

    @Override
    public float getWidth() {
        // Rect width 100 on a 2048-wide screen, so scaleX 2, with baseScale 1.5 gives 300.
        return rect == null ? width : rect[2] * AngleSurfaceView.scaleX * baseScale;
    }

    @Override
    public float getHeight() {
        // Height is scaled by scaleX as well, so both sides grow by the same factor and the rect
        // keeps its proportions.
        return rect == null ? height : -rect[3] * AngleSurfaceView.scaleX * baseScale;
    }

    @Override
    public void draw(GL10 gl) {
        // Returns before super.draw, so a disabled button draws nothing here.
        if (!isEnabled()) {
            return;
        }
        if (rect != null) {
            GlHelper.bindTexture(texture, gl, GL10.GL_LINEAR);
            float shade = pressed ? 0.6f : 1.0f;
            gl.glColor4f(shade, shade, shade, 1.0f);
            GlHelper.drawRect(gl, rect, left, top, getWidth(), getHeight());
            gl.glColor4f(1, 1, 1, 1);
        } else {
            // Dark grey at rest, pale yellow while pressed.
            label.setColor(pressed ? 1.0f : 0.2f, pressed ? 1.0f : 0.2f, pressed ? 0.4f : 0.2f, 1.0f);
            // For one line the height less the descent is the ascent, so the glyph tops land at
            // top + padding.
            label.position.set(left + padding, top + padding + label.getHeight() - label.getDescent());
            label.draw(gl);
        }
        super.draw(gl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                // A release counts only inside the button; sliding off before lifting just clears
                // the press.
                if (containsPoint(event.getX(), event.getY()) && listener != null) {
                    listener.onButtonPressed(id, this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
            default:
                break;
        }
        // Each touch marks the button for redraw so the shade change reaches the screen, and the
        // event is reported as handled.
        dirty = true;
        return true;
    }
}
