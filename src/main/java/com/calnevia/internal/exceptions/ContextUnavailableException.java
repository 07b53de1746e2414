package com.calnevia.internal.exceptions;

/**
 * Thrown when the SDK needs the application context before initialization has stored it.
 */
public class ContextUnavailableException extends RuntimeException {

    public ContextUnavailableException(String message) {
        super(message);
    }
}
