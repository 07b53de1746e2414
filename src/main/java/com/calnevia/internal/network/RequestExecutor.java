package com.calnevia.internal.network;

import com.calnevia.internal.models.config.PureConfig;

import java.util.HashMap;

/**
 * Sends a JSON body and calls onSuccess for a 2xx answer, onFailure for anything else.
 */
public interface RequestExecutor {

    void execute(String url, String body, HashMap<String, String> headers, PureConfig config,
                 ResponseCallback onSuccess, ResponseCallback onFailure);
}
