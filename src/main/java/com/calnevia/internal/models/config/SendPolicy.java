package com.calnevia.internal.models.config;

import org.json.JSONObject;

/**
 * How stored entries are sent: batch size, number of sends per batch and request timeout.
 */
public class SendPolicy {

    private final JSONObject json;

    SendPolicy(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public int getMaxEventsOnWifi() {
        return json.optInt("maxEventsOnWifi", 100);
    }

    public int getRetryLimit() {
        return json.optInt("retryLimit", 3);
    }

    /** In milliseconds. */
    public Integer getRequestTimeout() {
        return json.optInt("requestTimeout", 15000);
    }
}
