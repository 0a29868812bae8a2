package com.obnevo.worldpuzzlenmc.support;

/**
 * An error's number and text, carried by GameException; the text is the exception's message.
 */
public class ErrorInfo {
    final int size;
    final String code;

    public ErrorInfo(int size, String code) {
        this.size = size;
        this.code = code;
    }

    public String getMessage() {
        return code;
    }
}
