/*
 * Carries a numeric error code with either a message or a wrapped cause, plus an HTTP status that
 * callers set afterwards.
 */
package com.teltavo.exception;

/**
 * An error from the SDK or the server. The code is the server's errorCode, or one of the SDK's
 * own codes (0 for a wrapped cause).
 */
public class LASException extends Exception {
    private static final long serialVersionUID = 1L;

    private int code;
    /**
     * Stays 0 until setHttpStatusCode is called.
     */
    private int httpStatusCode;

    public LASException(int code, String message) {
        super(message);
        this.code = code;
    }

    public LASException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
}
