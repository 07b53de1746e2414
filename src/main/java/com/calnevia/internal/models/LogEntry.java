/*
 * Captures one log line at the moment it is built. The throwable is reduced to its toString text,
 * its class name and message, so no stack trace is kept.
 */
package com.calnevia.internal.models;

/**
 * One log line kept for the logs endpoint.
 */
public class LogEntry {

    private final String tag;
    private final int level;
    private final String message;
    private final String error;
    private final long timestamp = System.currentTimeMillis();

    public LogEntry(String tag, int level, String message) {
        this(tag, level, message, null);
    }

    public LogEntry(String tag, int level, String message, Throwable throwable) {
        this.tag = tag;
        this.level = level;
        this.message = message;
        this.error = throwable == null ? null : throwable.toString();
    }
}
