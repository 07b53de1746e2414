package com.calnevia.sdk;

/**
 * Receives the answer of an SDK call. The SDK calls it from its own thread pool, not the main
 * thread.
 */
public interface PureCallback<T> {

    void onCallback(T result);
}
