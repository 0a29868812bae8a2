/*
 * Checked exception carrying an ErrorInfo whose message becomes the exception message, with every
 * constructor ending in the two-argument one.
 */
package com.obnevo.worldpuzzlenmc.support;

public class GameException extends Exception {
    ErrorInfo info;

    public GameException(int size, String message){
        this(new ErrorInfo(size, message));
    }

    public GameException(int size, String message, Exception ex){
        this(new ErrorInfo(size, message), ex);
    }

    public GameException(ErrorInfo info){
        this(info, null);
    }

    public GameException(ErrorInfo info, Exception ex){
        // Reads info before storing it, so a null ErrorInfo throws NullPointerException.
        super(info.getMessage(), ex);
        this.info = info;
    }

    public ErrorInfo getInfo(){
        return info;
    }
}
