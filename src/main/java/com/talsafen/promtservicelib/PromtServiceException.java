package com.talsafen.promtservicelib;

/**
 * A failure of the translation service. The code tells the callers what went wrong: 404 means the
 * server could not be reached (no network), 4001 means the language data needs an update; other
 * codes are the HTTP status the server answered with.
 */
public class PromtServiceException extends Exception {
    private final int code;

    public PromtServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public PromtServiceException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
