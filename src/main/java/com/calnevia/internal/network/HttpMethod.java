package com.calnevia.internal.network;

/**
 * The HTTP verb of a request; every SDK request sends a body.
 */
public enum HttpMethod {
    POST
}
