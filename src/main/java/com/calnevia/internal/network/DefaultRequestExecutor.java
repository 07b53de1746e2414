package com.calnevia.internal.network;

import android.os.AsyncTask;

import com.calnevia.internal.models.config.PureConfig;

import java.util.HashMap;

/**
 * Posts the body through an HttpRequestTask and waits for its answer, so the callbacks run on the
 * caller's thread, one of the SDK's pool threads.
 */
public class DefaultRequestExecutor implements RequestExecutor {

    @Override
    public void execute(String url, String body, HashMap<String, String> headers, PureConfig config,
                        ResponseCallback onSuccess, ResponseCallback onFailure) {
        HttpRequest request = new HttpRequest(HttpMethod.POST, url, true, body, headers, config);
        ApiResponse response;
        try {
            response = new HttpRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request).get();
        } catch (Exception e) {
            response = new ApiResponse.Builder().setError(e).build();
        }
        if (response.isSuccess()) {
            onSuccess.onResponse(request, response);
        } else {
            onFailure.onResponse(request, response);
        }
    }
}
