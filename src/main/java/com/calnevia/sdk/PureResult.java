package com.calnevia.sdk;

/**
 * Outcome of an SDK call: whether it succeeded, a message and one of the SDK's result codes.
 */
public class PureResult {

    private final boolean success;
    private final String message;
    private final int code;

    public PureResult(boolean success, String message, int code) {
        this.success = success;
        this.message = message;
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
