package com.fenmemex;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * A line of text drawn with a font. t is the baseline of its first line in screen pixels (y down),
 * m the text, A the wrap width (0 for none), J the scale, r the font. The alignment puts t.a at the
 * left (0), the centre (1) or the right (2) of each line.
 */
public class h {
    public String m;
    public l t = new l();
    public int A;
    public float J = 1;
    public GameFont r;
    private final int align;
    private float red = 1, green = 1, blue = 1, alpha = 1;

    public h(GameFont font, String text, float x, float y, int align) {
        this.r = font;
        this.m = text;
        this.align = align;
        t.c(x, y);
    }

    public h(GameFont font, String text, float x, float y, int align, float red, float green, float blue, float alpha) {
        this(font, text, x, y, align);
        a(red, green, blue, alpha);
    }

    public void a(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public void b(String text) {
        m = text;
    }

    /** Height of all lines. */
    public float h() {
        return lines().size() * r.lineHeight * J;
    }

    /** How far the text reaches below the baseline of its last line. */
    public float i() {
        return r.descent * J;
    }

    /** Width of the widest line. */
    public float j() {
        float widest = 0;
        for (String line : lines()) {
            widest = Math.max(widest, r.measure(line) * J);
        }
        return widest;
    }

    /** The text split at line breaks, and wrapped between words where a line is wider than A. */
    private ArrayList<String> lines() {
        ArrayList<String> lines = new ArrayList<>();
        if (m == null || m.length() == 0) {
            return lines;
        }
        for (String paragraph : m.split("\n", -1)) {
            if (A <= 0 || r.measure(paragraph) * J <= A) {
                lines.add(paragraph);
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String longer = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && r.measure(longer) * J > A) {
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

    public void a(GL10 gl) {
        ArrayList<String> lines = lines();
        if (lines.isEmpty()) {
            return;
        }
        if (r.a.b <= 0) {
            r.a.a(gl);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, r.a.b);
        gl.glColor4f(red, green, blue, alpha);
        float baseline = t.b;
        for (String line : lines) {
            float x = t.a;
            if (align == 1) {
                x -= r.measure(line) * J / 2;
            } else if (align == 2) {
                x -= r.measure(line) * J;
            }
            for (int n = 0; n < line.length(); n++) {
                int[] rect = r.glyph(line.charAt(n));
                if (rect == null) {
                    continue;
                }
                float w = rect[2] * J;
                float glyphHeight = -rect[3] * J;
                float top = baseline - r.ascent * J;
                ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
                ((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.k - top - glyphHeight, 0, w, glyphHeight);
                x += w;
            }
            baseline += r.lineHeight * J;
        }
        gl.glColor4f(1, 1, 1, 1);
    }
}
