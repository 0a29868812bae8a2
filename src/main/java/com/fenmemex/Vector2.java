/*
 * A mutable 2D point whose fields are set in place, plus the straight-line distance from it or
 * between any two points.
 */
package com.fenmemex;

/** A 2D vector. */
public class Vector2 {
    public float x;
    public float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        set(x, y);
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Distance from this point to (x, y). */
    public float distance(float x, float y) {
        return distance(this.x, this.y, x, y);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        // The squared coordinate differences are summed under one root: from (0, 0) to (3, 4) this
        // gives 5.
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }
}
