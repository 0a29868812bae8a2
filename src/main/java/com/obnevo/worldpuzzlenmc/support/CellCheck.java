/*
 * Single-method boolean check over a frame, position, delta, id and a Sprite.
 */
package com.obnevo.worldpuzzlenmc.support;

import com.obnevo.worldpuzzlenmc.puzzle.Sprite;

public interface CellCheck {

    boolean test(int frame, float x, float y, float dx, float dy, int id, Sprite sprite);
}
