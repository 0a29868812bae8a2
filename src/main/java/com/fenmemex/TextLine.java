package com.fenmemex;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * A line of text drawn with a font. position is the baseline of its first line in screen pixels
 * (y down), wrapWidth the wrap width (0 for none). The alignment puts position.x at the
 * left (0), the centre (1) or the right (2) of each line.
 */
public class TextLine {
    public String text;
    public Vector2 position = new Vector2();
    public int wrapWidth;
    public float scale = 1;
    public GameFont font;
    private final int align;
    private float red = 1, green = 1, blue = 1, alpha = 1;

    public TextLine(GameFont font, String text, float x, float y, int align) {
        this.font = font;
        this.text = text;
        this.align = align;
        position.set(x, y);
    }

    public TextLine(GameFont font, String text, float x, float y, int align, float red, float green, float blue, float alpha) {
        this(font, text, x, y, align);
        setColor(red, green, blue, alpha);
    }

    public void setColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Height of all lines. */
    public float getHeight() {
        // Example: 3 lines with lineHeight 30 at scale 2 give 180. Empty or null text gives 0.
        return lines().size() * font.lineHeight * scale;
    }

    /** How far the text reaches below the baseline of its last line. */
    public float getDescent() {
        return font.descent * scale;
    }

    /** Width of the widest line. */
    public float getWidth() {
        float widest = 0;
        for (String line : lines()) {
            widest = Math.max(widest, font.measure(line) * scale);
        }
        return widest;
    }

    /** The text split at line breaks, and wrapped between words where a line is wider than wrapWidth. */
    private ArrayList<String> lines() {
        ArrayList<String> lines = new ArrayList<>();
        if (text == null || text.length() == 0) {
            return lines;
        }
        // The -1 limit keeps trailing empty strings, so "a\n" makes two lines.
        for (String paragraph : text.split("\n", -1)) {
            if (wrapWidth <= 0 || font.measure(paragraph) * scale <= wrapWidth) {
                lines.add(paragraph);
                continue;
            }
            StringBuilder line = new StringBuilder();
            // A word wider than wrapWidth is never broken; it gets a line of its own.
            for (String word : paragraph.split(" ")) {
                String longer = line.length() == 0 ? word : line + " " + word;
                // The first word of a line is always taken, so no line is ever empty because of
                // wrapping.
                if (line.length() > 0 && font.measure(longer) * scale > wrapWidth) {
                    lines.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(longer);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public void draw(GL10 gl) {
        ArrayList<String> lines = lines();
        if (lines.isEmpty()) {
            return;
        }
        // The font loads on its first draw, and again after invalidateAll sets textureId back to
        // -1.
        if (font.texture.textureId <= 0) {
            font.texture.load(gl);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, font.texture.textureId);
        gl.glColor4f(red, green, blue, alpha);
        float baseline = position.y;
        for (String line : lines) {
            float x = position.x;
            if (align == 1) {
                x -= font.measure(line) * scale / 2;
            } else if (align == 2) {
                x -= font.measure(line) * scale;
            }
            for (int n = 0; n < line.length(); n++) {
                int[] rect = font.glyph(line.charAt(n));
                if (rect == null) {
                    continue;
                }
                float w = rect[2] * scale;
                float glyphHeight = -rect[3] * scale;
                float top = baseline - font.ascent * scale;
                ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
                ((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.screenHeight - top - glyphHeight, 0, w, glyphHeight);
                x += w;
            }
            baseline += font.lineHeight * scale;
        }
        // White is restored so later draws are not tinted.
        gl.glColor4f(1, 1, 1, 1);
    }
}
