package com.calnevia.internal.network;

/**
 * A request body and, when it is encrypted, the secret the server needs to read it.
 */
public class EncryptedBody {

    private final String secret;
    private final byte[] body;

    public EncryptedBody(String secret, byte[] body) {
        this.secret = secret;
        this.body = body;
    }

    public String getSecret() {
        return secret;
    }

    public byte[] getBody() {
        return body;
    }
}
