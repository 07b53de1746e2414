/*
 * Routes log entries at five severities to three places: a persistent sink, the platform log, and
 * listeners reached through the inherited emit. Each level method asks isLoggable whether the
 * entry goes to the sink. That check uses a per-tag threshold, then the current LogPolicy level,
 * or only errors before the SDK is initialized. The platform log and emit are gated by the debug
 * flag, except for errors, which always go to both. Entries dispatched before setSink or
 * setSinkAndPolicy is called wait in a bounded buffer and are replayed once a sink exists. Every
 * level method swallows exceptions and returns a level constant.
 */
package com.calnevia.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calnevia.internal.core.EventListener;
import com.calnevia.internal.storage.ProxManager;
import com.calnevia.internal.models.LogEntry;
import com.calnevia.internal.models.config.LogPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The static level methods use the single instance only as the target of emit.
 */
public class Logger extends EventListener {

    /**
     * Volatile so that the double-checked locking in getInstance hands a fully built Logger to
     * other threads.
     */
    private static volatile Logger instance;
    /**
     * Cap on entries buffered while no sink exists; once 200 are held, later entries are dropped
     * rather than queued.
     */
    private static int maxBufferedEntries = 200;
    /**
     * Volatile because dispatchEntry reads it without a lock from any logging thread while
     * setSinkAndPolicy writes it.
     */
    private static volatile ProxManager logSink;
    static LogPolicy logPolicy;
    /**
     * Guards pendingEntries and flushed together, so buffering and the one-time replay cannot
     * interleave.
     */
    static Object queueLock = new Object();
    /**
     * The list is not cleared after the replay; the flushed flag alone stops it from being
     * replayed again.
     */
    final static List<LogEntry> pendingEntries = new ArrayList<>();
    /**
     * Set once, under queueLock, after the buffer has been replayed into the sink; from then on
     * new entries skip the buffer.
     */
    static boolean flushed = false;
    /**
     * Per-tag thresholds that take precedence over the policy level in isLoggable; emptied
     * whenever the policy is replaced.
     */
    private static HashMap<String, Integer> tagLevels = new HashMap<String, Integer>();

    /**
     * The values equal the android.util.Log priority constants, so a higher number means more
     * severe and thresholds compare with >=.
     */
    public static class LogLevel {

        public static final int VERBOSE = 2;
        public static final int DEBUG = 3;
        public static final int INFO = 4;
        public static final int WARN = 5;
        public static final int ERROR = 6;
    }

    /**
     * Reads the volatile field once into a local so the common path costs a single volatile read;
     * the lock is taken only while no instance exists yet.
     */
    public static Logger getInstance() {
        Logger localInstance = instance;
        if (localInstance == null) {
            synchronized (Logger.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Logger();
                }
            }
        }
        return localInstance;
    }

    /**
     * Takes the policy from the current config, so PureConfigManager must already hold a config
     * when this is called.
     */
    public static void setSink(final ProxManager sink) {
        setSinkAndPolicy(sink, PureConfigManager.getInstance().getConfig().getLogPolicy());
    }

    public static void setSinkAndPolicy(
            final ProxManager sink,
            final LogPolicy logPolicyValue
    ) {
        logSink = sink;
        // Replacing the policy also empties tagLevels, so per-tag thresholds from before do not
        // survive a policy change.
        setLogPolicy(logPolicyValue);
    }

    public static void setLogPolicy(final LogPolicy policy) {
        logPolicy = policy;
        tagLevels.clear();
    }

    /**
     * Example: with policy level INFO (4), a debug entry (3) is rejected and a warn entry (5)
     * passes; with no policy, or before initialization, only error (6) passes.
     */
    private static boolean isLoggable(String tag, int level) {
        if (!PureInternal.isInitialized()) return level >= LogLevel.ERROR;
        final LogPolicy policy = logPolicy;
        final int defaultLevel = policy != null ?
                policy.getLogLevel() :
                LogLevel.ERROR;
        final int sinkLevel = tagLevels.containsKey(tag) ?
                tagLevels.get(tag) :
                defaultLevel;
        return level >= sinkLevel;
    }

    // Entries are buffered until a sink is set, then flushed once
    static void dispatchEntry(LogEntry entry) {
        // Reads the volatile sink once so that the null check and the call below use the same
        // reference.
        ProxManager sink = logSink;
        if (sink == null) {
            // Under the flush's lock, so an entry that comes after the flush goes to the sink.
            synchronized (queueLock) {
                if (flushed)
                    logSink.addLogEntry(entry);
                else if (pendingEntries.size() < maxBufferedEntries)
                    pendingEntries.add(entry);
            }
        } else {

            // The current entry is written before the buffered ones, so on the first dispatch
            // after a sink appears the sink receives the newest entry ahead of the older ones.
            sink.addLogEntry(entry);
            // The unlocked check keeps the lock off the common path after the replay; the second
            // check inside the lock stops two threads from replaying the buffer twice.
            if (!flushed) {
                synchronized (queueLock) {
                    if (!flushed) {
                        for (LogEntry pendingEntry : pendingEntries) {
                            logSink.addLogEntry(pendingEntry);
                        }
                        flushed = true;
                    }
                }

            }
        }
    }

    /**
     * The entry reaches the sink when isLoggable allows DEBUG; the platform log and listeners see
     * it only when debug output is enabled. Returns DEBUG, or ERROR if anything throws.
     */
    public static int debug(
            @NonNull final String tag,
            @NonNull final String message
    ) {
        try {
            if (isLoggable(tag, LogLevel.DEBUG)) {
                dispatchEntry(new LogEntry(tag, LogLevel.DEBUG, message));
            }
            if (PureConfigManager.isDebugEnabled()) {
                getInstance().emit(new LogEntry(tag, LogLevel.DEBUG, message));
                Log.d(tag, message);
            }
            return LogLevel.DEBUG;
        } catch (Exception ignore) {
            return LogLevel.ERROR;
        }

    }

    public static int error(
            @NonNull final String tag,
            @NonNull final String message,
            @Nullable final Throwable throwable
    ) {
        return error(tag, message, null, throwable);
    }

    /**
     * Unlike the other levels, errors go to the platform log and to listeners whatever the debug
     * flag, while the sink still depends on isLoggable. Returns ERROR both on success and when an
     * exception is swallowed.
     */
    public static int error(
            @NonNull final String tag,
            @NonNull String message,
            @Nullable String extra,
            @Nullable final Throwable throwable
    ) {
        try {
            if (isLoggable(tag, LogLevel.ERROR)) {
                dispatchEntry(new LogEntry(tag, LogLevel.ERROR, message, throwable));
            }
            Log.e(tag, message, throwable);
            getInstance().emit(new LogEntry(tag, LogLevel.ERROR, message, throwable));
            return LogLevel.ERROR;
        } catch (Exception ignore) {
            return LogLevel.ERROR;
        }
    }

    public static int warn(
            @NonNull final String tag,
            @NonNull final String message
    ) {
        return warn(tag, message, null, null);
    }

    public static int warn(
            @NonNull final String tag,
            @NonNull final String message,
            @Nullable final Throwable throwable
    ) {
        return warn(tag, message, null, throwable);
    }

    /**
     * Returns WARN both on success and when an exception is swallowed, so the return value does
     * not signal failure.
     */
    public static int warn(
            @NonNull final String tag,
            @NonNull final String message,
            @Nullable final String extra,
            @Nullable final Throwable throwable
    ) {
        try {
            if (isLoggable(tag, LogLevel.WARN)) {
                dispatchEntry(new LogEntry(tag, LogLevel.WARN, message, throwable));
            }
            if (PureConfigManager.isDebugEnabled()) {
                Log.w(tag, message, throwable);
                getInstance().emit(new LogEntry(tag, LogLevel.WARN, message, throwable));
            }
            return LogLevel.WARN;
        } catch (Exception ignore) {
            return LogLevel.WARN;
        }
    }

    public static int verbose(
            @NonNull final String tag,
            @NonNull final String message
    ) {
        return verbose(tag, message, null);
    }

    /**
     * Same gating as debug: sink by isLoggable, platform log and listeners by the debug flag; a
     * separate LogEntry is built for each path.
     */
    public static int verbose(
            @NonNull final String tag,
            @NonNull final String message,
            @Nullable final String extra
    ) {
        try {
            if (isLoggable(tag, LogLevel.VERBOSE)) {
                dispatchEntry(new LogEntry(tag, LogLevel.VERBOSE, message));
            }
            if (PureConfigManager.isDebugEnabled()) {
                Log.v(tag, message);
                getInstance().emit(new LogEntry(tag, LogLevel.VERBOSE, message));
            }
            return LogLevel.VERBOSE;
        } catch (Exception ignore) {
            return LogLevel.VERBOSE;
        }
    }

    public static int info(
            @NonNull final String tag,
            @NonNull final String message
    ) {
        return info(tag, message, null);
    }

    /**
     * Same gating as debug; the return value is INFO even when an exception was swallowed.
     */
    public static int info(
            @NonNull final String tag,
            @NonNull final String message,
            @Nullable final String extra
    ) {
        try {
            if (isLoggable(tag, LogLevel.INFO)) {
                dispatchEntry(new LogEntry(tag, LogLevel.INFO, message));
            }
            if (PureConfigManager.isDebugEnabled()) {
                Log.i(tag, message);
                getInstance().emit(new LogEntry(tag, LogLevel.INFO, message));
            }
            return LogLevel.INFO;
        } catch (Exception ignore) {
            return LogLevel.INFO;
        }

    }


}
