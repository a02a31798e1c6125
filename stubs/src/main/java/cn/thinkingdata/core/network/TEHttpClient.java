/*
 * Stand-in for the core library's TEHttpClient: HTTP over HttpURLConnection, synchronous
 * (execute) or on a background thread (enqueue). Every HTTP status gives a response.
 */
package cn.thinkingdata.core.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TEHttpClient {
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "TEHttpClient.async");
        thread.setDaemon(true);
        return thread;
    });
    private final int readTimeout;
    private final int connectTimeout;

    private TEHttpClient(Builder builder) {
        this.readTimeout = builder.readTimeout;
        this.connectTimeout = builder.connectTimeout;
    }

    public Call newCall(Request request) {
        return new Call(request);
    }

    public static class Builder {
        private int readTimeout = 15000;
        private int connectTimeout = 15000;

        public Builder readTimeout(int millis) {
            this.readTimeout = millis;
            return this;
        }

        public Builder connectTimeout(int millis) {
            this.connectTimeout = millis;
            return this;
        }

        public TEHttpClient build() {
            return new TEHttpClient(this);
        }
    }

    public class Call {
        private final Request request;

        Call(Request request) {
            this.request = request;
        }

        public TDNetResponse execute() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.url).openConnection();
                connection.setReadTimeout(readTimeout);
                connection.setConnectTimeout(connectTimeout);
                connection.setRequestMethod(request.method);
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (request.body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                TDNetResponse response = new TDNetResponse();
                response.statusCode = connection.getResponseCode();
                response.msg = connection.getResponseMessage();
                InputStream in = response.statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                response.responseData = in == null ? "" : read(in);
                response.responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        response.responseHeaders.put(header.getKey(), header.getValue());
                    }
                }
                return response;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public void enqueue(final TEHttpCallback callback) {
            ASYNC.execute(() -> {
                TDNetResponse response;
                try {
                    response = execute();
                } catch (Exception e) {
                    callback.onFailure(-1, String.valueOf(e.getMessage()));
                    return;
                }
                callback.onSuccess(response);
            });
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
