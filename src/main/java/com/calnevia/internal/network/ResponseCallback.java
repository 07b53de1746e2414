package com.calnevia.internal.network;

/**
 * Told the answer to a request.
 */
public interface ResponseCallback {

    void onResponse(HttpRequest request, ApiResponse response);
}
