package com.dallaren.joyn;

import com.dallaren.joyn.stub.JoynServer;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One backend stand-in per test JVM (per Robolectric sandbox): BuildConfig.API_URL reads the
 * joyn.api.url property once, so the server starts before the app's first request and stays up.
 */
public final class TestBackend {
    private static JoynServer server;

    private TestBackend() {
    }

    public static synchronized JoynServer get() {
        if (server == null) {
            try {
                server = JoynServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("joyn.api.url", server.baseUrl());
        }
        return server;
    }
}
