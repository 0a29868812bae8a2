package com.fenmemex;

/** A 2D vector: a is x, b is y. */
public class l {
    public float a;
    public float b;

    public l() {
    }

    public l(float x, float y) {
        c(x, y);
    }

    public void c(float x, float y) {
        a = x;
        b = y;
    }

    /** Distance from this point to (x, y). */
    public float a(float x, float y) {
        return a(a, b, x, y);
    }

    public static float a(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }
}
