package com.calnevia.internal.models.config;

import org.json.JSONObject;

/**
 * Which log entries are kept and sent to the logs endpoint.
 */
public class LogPolicy {

    private final int logLevel;

    LogPolicy(JSONObject json) {
        // ERROR (6), as the Logger assumes when there is no policy.
        logLevel = json == null ? 6 : json.optInt("logLevel", 6);
    }

    /** An android.util.Log priority, 2 (VERBOSE) to 6 (ERROR). */
    public int getLogLevel() {
        return logLevel;
    }
}
