/*
 * Checked exception that holds only a message string and no cause.
 */
package com.obnevo.worldpuzzlenmc.support;

public class PuzzleException extends Exception {
    public PuzzleException(String info){
        super(info);
    }
}
