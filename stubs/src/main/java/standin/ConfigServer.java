/*
 * Stand-in for the remote-config server: HTTP on 127.0.0.1 speaking the config protocol. It
 * checks each fetch's sign, answers POST /v1/remote-config/get and /debug with the template given
 * for that app id and template code (data = Base64 of gzip of the JSON, signed with the
 * timestamp), answers GET /v1/remote-config/config with the system config given for the app,
 * can be told to answer errors, and keeps every request it got.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.thinkingdata.core.utils.MessageDigestUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class ConfigServer implements AutoCloseable {
    static final String SALT = "thinkingdata-remote-config";

    /** One request as received. */
    public static class Received {
        public final String path;
        public final Map<String, String> headers;
        public final String body;
        public final boolean signValid;

        Received(String path, Map<String, String> headers, String body, boolean signValid) {
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.signValid = signValid;
        }

        /** The posted JSON body. */
        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** A reply the next fetch gets instead of its template. */
    public static class Reply {
        final int status;
        final String body;
        final boolean badSign;
        final boolean noSign;

        private Reply(int status, String body, boolean badSign, boolean noSign) {
            this.status = status;
            this.body = body;
            this.badSign = badSign;
            this.noSign = noSign;
        }

        /** HTTP 200 with {"code": code, "msg": msg} and no data. */
        public static Reply code(int code, String msg) {
            return new Reply(200, "{\"code\":" + code + ",\"msg\":" + JSONObject.quote(msg) + "}", false, false);
        }

        /** The given HTTP status with a short text body. */
        public static Reply status(int status) {
            return new Reply(status, "error " + status, false, false);
        }

        /** HTTP 200 with a body that is not JSON. */
        public static Reply notJson() {
            return new Reply(200, "not json", false, false);
        }

        /** The template, with a sign that does not match. */
        public static Reply badSign() {
            return new Reply(200, null, true, false);
        }

        /** The template, without the timestamp and sign headers. */
        public static Reply noSign() {
            return new Reply(200, null, false, true);
        }
    }

    private final HttpServer server;
    private final Map<String, JSONObject> templates = new ConcurrentHashMap<>();
    private final Map<String, String> systemConfigs = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Reply> replies = new ConcurrentLinkedQueue<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();

    /** Starts on 127.0.0.1 at the given port, 0 for a free one. */
    public ConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ConfigServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Sets what fetches of this app id and template code get: {"config": {...}, "type": {...},
     * "templateInfo": {...}, "localUserId": "..."}.
     */
    public void setTemplate(String appId, String templateCode, JSONObject data) {
        templates.put(appId + "/" + templateCode, data);
    }

    /** Sets the system-config object answered for this app id. */
    public void setSystemConfig(String appId, String json) {
        systemConfigs.put(appId, json);
    }

    /** Queues a reply for the next fetch. */
    public void enqueue(Reply reply) {
        replies.add(reply);
    }

    /** The requests received on this path, oldest first. */
    public List<Received> requests(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> headers = new ConcurrentHashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String sign = headers.get("sign");
        boolean signValid = sign != null && sign.equals(MessageDigestUtils.calculateSHA256(headers.get("timestamp") + body + SALT));
        received.add(new Received(path, headers, body, signValid));

        if ("GET".equals(exchange.getRequestMethod()) && path.equals("/v1/remote-config/config")) {
            String appId = query != null && query.startsWith("appid=") ? query.substring(6) : "";
            String config = systemConfigs.get(appId);
            send(exchange, 200, config == null ? "{}" : config);
        } else if ("POST".equals(exchange.getRequestMethod())
                && (path.equals("/v1/remote-config/get") || path.equals("/v1/remote-config/debug"))) {
            answerFetch(exchange, headers, signValid);
        } else {
            send(exchange, 404, "not found");
        }
    }

    private void answerFetch(HttpExchange exchange, Map<String, String> headers, boolean signValid) throws IOException {
        if (!signValid) {
            send(exchange, 403, "sign illegal");
            return;
        }
        Reply reply = replies.poll();
        if (reply != null && reply.body != null) {
            send(exchange, reply.status, reply.body);
            return;
        }
        String templateCode = headers.get("template_code");
        JSONObject template = templates.get(headers.get("appid") + "/"
                + (templateCode == null || templateCode.isEmpty() ? "default" : templateCode));
        if (template == null) {
            send(exchange, 404, "template not found");
            return;
        }
        String data = gzipBase64(template.toString());
        if (reply == null || !reply.noSign) {
            String timestamp = String.valueOf(System.currentTimeMillis());
            String sign = MessageDigestUtils.calculateSHA256(timestamp + data + SALT);
            exchange.getResponseHeaders().add("timestamp", timestamp);
            exchange.getResponseHeaders().add("sign", reply != null && reply.badSign ? sign.substring(1) + "0" : sign);
        }
        send(exchange, 200, "{\"code\":0,\"msg\":\"success\",\"data\":" + JSONObject.quote(data) + "}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
