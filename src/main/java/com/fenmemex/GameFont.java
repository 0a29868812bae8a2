package com.fenmemex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * A font rendered from a typeface the machine has into one glyph texture: Latin, Cyrillic and
 * common punctuation, plus the extra characters a locale needs.
 */
public class GameFont {
    private static final int ATLAS_WIDTH = 1024;

    public Texture texture;
    public float size;
    /** Height of a line, and the part of it above and below the baseline. */
    final float lineHeight;
    final float ascent;
    final float descent;
    private final HashMap<Character, int[]> glyphs = new HashMap<>();

    public GameFont(Typeface typeface, float size, char[] extraChars) {
        this.size = size;
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float top = -metrics.ascent;
        float bottom = metrics.descent;
        // Fallback when the metrics give no height. Example: size 24 gives ascent 19.2, descent
        // 4.8 and lineHeight 24.
        if (top + bottom <= 0) {
            top = size * 0.8f;
            bottom = size * 0.2f;
        }
        ascent = top;
        descent = bottom;
        lineHeight = top + bottom;
        // The height is rounded up so that rows, placed cellHeight + 1 apart, never overlap.
        int cellHeight = (int) Math.ceil(lineHeight);

        StringBuilder chars = new StringBuilder();
        for (char c = ' '; c <= '~'; c++) {
            chars.append(c);
        }
        for (char c = '\u0401'; c <= '\u0451'; c++) {
            chars.append(c);
        }
        chars.append("\u2013\u2014\u2018\u2019\u201c\u201d\u2026\u00ab\u00bb\u2116");
        if (extraChars != null) {
            chars.append(extraChars);
        }

        // Lays the glyphs out in rows, each glyph one pixel apart, then draws them in one pass.
        int x = 0;
        int y = 0;
        float[] widths = new float[1];
        for (int n = 0; n < chars.length(); n++) {
            char c = chars.charAt(n);
            // A character that appears twice, such as an extra already in the base set, keeps its
            // first rect.
            if (glyphs.containsKey(c)) {
                continue;
            }
            paint.getTextWidths(String.valueOf(c), widths);
            // A glyph with zero width still gets 1 pixel, so its rect has some width.
            int w = Math.max(1, (int) Math.ceil(widths[0]));
            // A glyph never straddles the right edge; it starts a new row instead.
            if (x + w > ATLAS_WIDTH) {
                x = 0;
                y += cellHeight + 1;
            }
            // The rect starts at the bottom row of the cell and has a negative height. This is the
            // crop rect form that TextLine.draw passes to GL.
            glyphs.put(c, new int[]{x, y + cellHeight, w, -cellHeight});
            x += w + 1;
        }
        int height = 1;
        // Rounded up to a power of two. Example: rows ending at pixel 130 give a 256-high atlas.
        while (height < y + cellHeight) {
            height *= 2;
        }
        Bitmap atlas = Bitmap.createBitmap(ATLAS_WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(atlas);
        for (java.util.Map.Entry<Character, int[]> glyph : glyphs.entrySet()) {
            int[] rect = glyph.getValue();
            // The baseline sits descent above the bottom of the cell.
            canvas.drawText(String.valueOf(glyph.getKey()), rect[0], rect[1] - descent, paint);
        }
        texture = new Texture(atlas);
    }

    /** The atlas rect {x, bottom, width, -height} of a character, or null when it has no glyph. */
    int[] glyph(char c) {
        return glyphs.get(c);
    }

    /** Width of the text in pixels at scale 1; characters without a glyph take no room. */
    float measure(CharSequence text) {
        float width = 0;
        for (int n = 0; n < text.length(); n++) {
            int[] rect = glyphs.get(text.charAt(n));
            if (rect != null) {
                width += rect[2];
            }
        }
        return width;
    }
}
