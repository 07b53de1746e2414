package com.calnevia.internal.network;

import com.calnevia.internal.models.config.PureConfig;

import java.util.Map;

/**
 * One request for HttpRequestTask. When encrypted is set, the body is sent gzipped, and encrypted
 * too if the config has a public key.
 */
public class HttpRequest {

    private final HttpMethod method;
    private final String url;
    private final boolean encrypted;
    private final String body;
    private final Map<String, String> headers;
    private final PureConfig config;

    public HttpRequest(HttpMethod method, String url, boolean encrypted, String body, Map<String, String> headers, PureConfig config) {
        this.method = method;
        this.url = url;
        this.encrypted = encrypted;
        this.body = body;
        this.headers = headers;
        this.config = config;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public PureConfig getConfig() {
        return config;
    }
}
