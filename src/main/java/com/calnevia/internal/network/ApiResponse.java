/*
 * Immutable result made through its Builder, which hands over body, status and error once, at
 * build. Later calls on the same Builder do not touch responses already built. Success needs both
 * no error and a status from 200 to 299.
 */
package com.calnevia.internal.network;

/**
 * What a request got back: the status and body, or the error that kept it from an answer.
 */
public class ApiResponse {

    private final String body;
    private final int statusCode;
    private final Throwable error;

    private ApiResponse(Builder builder) {
        this.body = builder.body;
        this.statusCode = builder.statusCode;
        this.error = builder.error;
    }

    /** A 2xx answer. */
    public boolean isSuccess() {
        // A 204 with no error counts as success, but a 200 that carries an error does not.
        return error == null && statusCode >= 200 && statusCode < 300;
    }

    public String getBody() {
        return body;
    }

    /** 0 when no answer came. */
    public int getStatusCode() {
        return statusCode;
    }

    public Throwable getError() {
        return error;
    }

    public String getErrorMessage() {
        // With no error, the message is built from status and body, for example "HTTP 500: oops".
        // A response with nothing set reads "HTTP 0: null".
        return error != null ? error.getMessage() : "HTTP " + statusCode + ": " + body;
    }

    public static class Builder {

        private String body;
        private int statusCode;
        private Throwable error;

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder setError(Throwable error) {
            this.error = error;
            return this;
        }

        public ApiResponse build() {
            return new ApiResponse(this);
        }
    }
}
