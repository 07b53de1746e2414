// Stand-in for the location SDK's servers: the config server (BuildConfig.CONFIG_URL) and the
// events, logs, device info, metadata, custom event and live event endpoints that its config names.
package com.calnevia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Listens on 127.0.0.1. POST takes a JSON body (gzipped when Content-Encoding says so), keeps it
 * under its path and answers 200; a body that is not JSON gets 400. POST /config answers the
 * config, which names this server's endpoints. GET of any path shows all it has kept, by path.
 */
public class PureServerStub {

    public static final String CONFIG_PATH = "/config";
    public static final String EVENTS_PATH = "/events";
    public static final String LOGS_PATH = "/logs";
    public static final String METADATA_PATH = "/metadata";

    private final HttpServer server;
    private final JSONObject config = new JSONObject();
    private final Map<String, List<JSONObject>> received = new LinkedHashMap<>();

    /** Port 0 takes a free one. */
    public PureServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        try {
            config.put("killSwitch", false).put("endpoints", new JSONObject()
                    .put("events", url(EVENTS_PATH))
                    .put("logs", url(LOGS_PATH))
                    .put("metadata", url(METADATA_PATH))
                    .put("deviceInfo", url("/deviceinfo"))
                    .put("customEvent", url("/customevent"))
                    .put("liveEvent", url("/liveevent")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The config answered at /config; changes apply to the next fetch. */
    public JSONObject config() {
        return config;
    }

    /** The bodies posted to path, oldest first. */
    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> bodies = received.get(path);
        return bodies == null ? new ArrayList<JSONObject>() : new ArrayList<>(bodies);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            respond(exchange, 200, shown());
            return;
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        JSONObject body;
        try {
            body = new JSONObject(read(in));
        } catch (JSONException | IOException e) {
            respond(exchange, 400, "{\"error\":\"body is not JSON\"}");
            return;
        }
        synchronized (this) {
            if (!received.containsKey(path)) {
                received.put(path, new ArrayList<JSONObject>());
            }
            received.get(path).add(body);
        }
        respond(exchange, 200, CONFIG_PATH.equals(path) ? config.toString() : "{\"status\":\"ok\"}");
    }

    private synchronized String shown() {
        JSONObject all = new JSONObject();
        try {
            for (Map.Entry<String, List<JSONObject>> entry : received.entrySet()) {
                all.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
            return all.toString(2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the stand-in on the given port (default 8090) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        PureServerStub stub = new PureServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("SDK server stand-in: -Dcalnevia.config.url=" + stub.url(CONFIG_PATH)
                + " -Dcalnevia.log.url=" + stub.url(LOGS_PATH));
    }
}
