package com.calnevia.internal.exceptions;

/**
 * Thrown when a call needs the SDK initialized and it is not yet.
 */
public class SdkNotInitializedException extends RuntimeException {

    public SdkNotInitializedException(String message) {
        super(message);
    }
}
