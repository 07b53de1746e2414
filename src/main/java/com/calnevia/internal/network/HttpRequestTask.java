/*
 * Runs one HTTP request off the main thread and turns the result into an ApiResponse.
 * performRequest stores the request in a field, then opens a connection whose timeouts come from
 * that request's send policy. For a request marked encrypted, it gzips the body, encrypts it when
 * a public key is configured, sets the headers and writes the body. It then reads the status and
 * body. Any exception becomes an ApiResponse carrying only an error, so callers always receive a
 * response object.
 */
package com.calnevia.internal.network;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.calnevia.internal.Logger;
import com.calnevia.internal.PureConfigManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * AsyncTask runs doInBackground on a worker thread; performRequest can also be called directly,
 * for example to run a request synchronously.
 */
public class HttpRequestTask extends AsyncTask<HttpRequest, Void, ApiResponse> {

    private static String TAG = "HttpTask";
    /**
     * Used both to encode the body into bytes and in the gzip Content-Type header.
     */
    private static String CHARSET = "UTF-8";

    /**
     * @param httpRequests the HttpRequest object containing config info
     * @return ApiResponse an api response including http status and body
     */
    @Override
    protected ApiResponse doInBackground(HttpRequest... httpRequests) {
        return performRequest(httpRequests);
    }

    /**
     * @param httpRequests the HttpRequest object containing config info
     * @return ApiResponse an api response including http status and body
     */
    protected ApiResponse performRequest(HttpRequest... httpRequests) {
            // Renames whichever worker thread runs this, which makes the request easy to spot in
            // thread dumps.
            Thread.currentThread().setName("PureSdkHttpTask");
        ApiResponse response;
        // Must be set before openConnection, which reads the timeout from this field.
        request = httpRequests[0];
        HttpRequest httpRequest = request;
        HttpMethod method = httpRequest.getMethod();
        try {
            URL url = new URL(httpRequest.getUrl());
            HttpURLConnection urlConnection = openConnection(url, method);
            // Only this branch writes a body and sets the custom headers.
            if (httpRequest.isEncrypted()) {
                enableGzipBody(urlConnection);
                String key = null;

                // Without a current config, the key stays null and buildBody leaves the gzipped
                // bytes unencrypted.
                if(PureConfigManager.getCurrent()!=null && PureConfigManager.getCurrent().getConfig()!=null)
                    key =  PureConfigManager.getCurrent().getConfig().getPublicEncryptionKey();
                else
                    key = null;

                // Passing true forces gzip of any non-empty body, matching the Content-Encoding
                // set just above.
                EncryptedBody body = buildBody(httpRequest.getBody().getBytes(CHARSET), key,true);
                Map<String, String> headers = httpRequest.getHeaders();
                // The secret travels as a header only when encryption produced one.
                if (body.getSecret() != null) {
                    headers.put("encrypted_secret", body.getSecret());
                }
                // applyHeaders runs after enableGzipBody, so its plain application/json
                // Content-Type replaces the charset variant.
                applyHeaders(urlConnection, headers);
                // Writing to the output stream already connects, so the connect call after this
                // has no further effect in this branch.
                writeBody(urlConnection.getOutputStream(),body.getBody());
            }
            urlConnection.connect();

            // readResponseBody queries the status code itself, so the status is fetched before
            // setStatusCode runs.
            response = new ApiResponse.Builder()
                    .setBody(readResponseBody(urlConnection))
                    .setStatusCode(urlConnection.getResponseCode())
                    .build();
        } catch (IOException ex) {
            // Error responses carry no status code, only the exception message.
            response = new ApiResponse.Builder()
                    .setError(new Error(ex.getMessage()))
                    .build();
        } catch (Exception e) {
            response = new ApiResponse.Builder()
                    .setError(new Error(e.getMessage()))
                    .build();
        }

        return response;
    }

    /**
     * @param urlConnection the connection to read from
     * @return the response body as a string
     */
    private String readResponseBody(HttpURLConnection urlConnection) {
        String response = null;
        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        InputStream inputStream = null;
        try {
            int status = urlConnection.getResponseCode();
            // 2xx responses are read from the input stream and anything else from the error
            // stream, so error bodies are still captured.
            if (status >= 200 && status < 300) {
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                reader = new BufferedReader(new InputStreamReader(inputStream));
            }
            else {
                inputStream = new BufferedInputStream(urlConnection.getErrorStream());
                reader = new BufferedReader(new InputStreamReader(inputStream));
            }


            String line;
            // readLine drops line breaks, so a multi-line body comes back joined into one line.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            response = buffer.toString();
        } catch (Exception e){
            Logger.info(TAG, "Error reading InputStream");
            // Any read failure, including a missing error stream, yields an empty string rather
            // than null.
            response = "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.info(TAG, "Error closing InputStream");
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.info(TAG, "Error closing BufferedReader");
                }
            }
        }

        return response;
    }

    /**
     * @param urlConnection the connection to apply headers to
     * @param headers the headers to apply
     */
    private void applyHeaders(HttpURLConnection urlConnection, Map<String,String> headers) {
        // These defaults are set first, so the caller's headers override them when they use the
        // same key.
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");

        if (null == headers) {
            return;
        }

        for(Map.Entry<String, String> entry : headers.entrySet()) {
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * @param urlConnection the connection to apply headers to
     */
    private void enableGzipBody(HttpURLConnection urlConnection) {
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-Encoding", "gzip");
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=" + CHARSET);
    }

    /**
     * @param payload payload to gzip
     * @return gzipped payload bytes as byte[]
     */
    static byte[] gzipBytes(byte[] payload) {
        GZIPOutputStream gzipStream = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            gzipStream = new GZIPOutputStream(bos);
            gzipStream.write(payload);
            gzipStream.flush();
            // The stream must be closed before toByteArray, because close writes the gzip trailer;
            // the second close in finally has no effect. On failure the method returns null.
            gzipStream.close();
            return bos.toByteArray();
        } catch (Exception e) {
            Logger.error(TAG, "Error in gzip", e);
        } finally {
            try {
                if (gzipStream != null) {
                    gzipStream.close();
                }
            } catch (Exception e) {
                // swallow
            }
        }
        return null;
    }

    /**
     * @param payload payload to encrypt
     * @param encryptionKey The key to use
     * @param isEncrypted whether to gzip the payload first
     * @return the payload as an EncryptedBody Object, encrypted when a key is given
     */
    private EncryptedBody buildBody(byte[] payload, String encryptionKey,boolean isEncrypted) throws IOException {
        byte[] bodyBytes = payload;
        // An empty payload skips gzip, so the body stays zero bytes long.
        if (bodyBytes.length > 0 && isEncrypted) {
            bodyBytes = gzipBytes(bodyBytes);
        }
        EncryptedBody encryptedBody;
        // Encryption happens only for a non-empty body and a non-empty key; otherwise the bytes
        // pass through with a null secret.
        if (bodyBytes.length > 0  && encryptionKey != null && !encryptionKey.isEmpty()) {
            encryptedBody = Encryptor.encrypt(encryptionKey, bodyBytes);
        } else {
            encryptedBody = new EncryptedBody(null,bodyBytes);
        }
        return encryptedBody;
    }

    /**
     * @param outputStream the stream to write to
     * @param payload payload to write
     */
    private void writeBody(OutputStream outputStream, byte[] payload) throws IOException {
        outputStream.write(payload);
        outputStream.flush();
    }

    /**
     * @param url the url to open
     * @param method the HTTP method
     */
    private HttpURLConnection openConnection(URL url, HttpMethod method) throws IOException {
        // FirebasePerfUrlConnection.instrument wraps the connection so Firebase Performance
        // Monitoring records it.
        HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        // One value, in milliseconds, serves as both the read timeout and the connect timeout.
        Integer timeout = request.getConfig().getSendPolicy().getRequestTimeout();
        urlConnection.setRequestMethod(method.toString());
        urlConnection.setReadTimeout(timeout);
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setDoInput(true);

        return urlConnection;
    }

    /**
     * Set by performRequest for each call and read by openConnection.
     */
    HttpRequest request;

    static byte[] identity(byte[] b) {
        return b;
    }

}
