package com.obnevo.worldpuzzlenmc;

/** Told when a button is released over itself, or when a dialog closes (button then null). */
public interface ButtonListener {
    /**
     * Implementations must accept a null button.
     */
    void onButtonPressed(int id, GameButton button);
}
