// Stand-in for the Baidu map SDK's HTTP layer (com.baidu.mapapi.http), not served. This file:
// a GET request run on a background thread with HttpURLConnection.
package com.baidu.mapapi.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs requests off the calling thread; the callback hears on the request's thread.
 */
public class AsyncHttpClient {

    /** GETs the URL: the body on a 2xx answer, else SERVER_ERROR; NETWORK_ERROR when unreachable. */
    public void get(final String url, final HttpClient.ProtoResultCallback callback) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    callback.onFailed(HttpClient.HttpStateError.SERVER_ERROR);
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        body.write(buffer, 0, n);
                    }
                    callback.onSuccess(new String(body.toByteArray(), StandardCharsets.UTF_8));
                }
            } catch (IOException | IllegalArgumentException e) {
                callback.onFailed(HttpClient.HttpStateError.NETWORK_ERROR);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "AsyncHttpClient").start();
    }
}
