package com.calnevia.internal.models.config;

import com.calnevia.internal.Logger;

import org.json.JSONObject;

/**
 * Which log entries are kept and sent to the logs endpoint.
 */
public class LogPolicy {

    private final int logLevel;

    LogPolicy(JSONObject json) {
        // ERROR, as the Logger assumes when there is no policy.
        logLevel = json == null ? Logger.LogLevel.ERROR : json.optInt("logLevel", Logger.LogLevel.ERROR);
    }

    /** An android.util.Log priority, 2 (VERBOSE) to 6 (ERROR). */
    public int getLogLevel() {
        return logLevel;
    }
}
