package com.obnevo.worldpuzzlenmc.support;

/**
 * An error's number and text, carried by GameException; the text is the exception's message.
 */
public class ErrorInfo {
    final int size;
    final String message;

    /**
     * Neither value is checked; a null message is kept as null.
     */
    public ErrorInfo(int size, String message) {
        this.size = size;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
