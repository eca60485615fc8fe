/*
 * Stand-in for the servers behind the SogouPlus statistics part (com.evrovan.plus):
 *  - the statistics server behind BaseReporter.baseUrl: /api/v1/signup, /api/v1/signin, /api/v1/event,
 *    /api/v1/exception and any other path an app gives to SogouPlus.httpGet/httpPost (ApiService);
 *  - the HttpDNS servers HttpDnsResolver asks: GET / on its resolver host answers the IP of the lookup
 *    server, GET /domain/<host> answers a RecommendList of that host's addresses.
 * Answers have the shape of com.evrovan.plus.model.Response: {"status": 200|401|403|404, "error": .., "data": ..}.
 * Everything is computed from what the SDK sends; every request is kept so tests can check it.
 */
package stubs.stats;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs an HTTP server on a free loopback port that stores every request (method, path, decoded
 * query and body) in a shared list, which received and await read under its lock. Each answer is
 * JSON with the outcome in its status field, while the HTTP status is always 200. Checks run in
 * this order: a forbidden appId gets 403, signup issues a new udId and token, an unknown udId gets
 * 404, signin renews the token, a token mismatch gets 401, event and exception return the body
 * length, and any other path is echoed back. startDns binds port 80, retrying every 100 ms until
 * the 600th retry fails.
 */
public class StatsServer {

    /** One request as the server received it. */
    public static class Req {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Req(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private HttpServer dns;
    /** udId -> current token of each signed-up device */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Set<String> forbiddenApps = ConcurrentHashMap.newKeySet();
    private final List<Req> received = new ArrayList<>();

    private StatsServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handleStats);
        http.start();
    }

    public static StatsServer start() throws IOException {
        return new StatsServer();
    }

    /** Base URL to give BaseReporter.baseUrl, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Starts the HttpDNS part on 127.0.0.1:80 (the resolver host reaches it through the hosts file);
     * waits while another program holds the port.
     */
    public void startDns() throws IOException, InterruptedException {
        for (int i = 0; dns == null; i++) {
            try {
                dns = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            } catch (BindException busy) {
                if (i == 600) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        dns.createContext("/", this::handleDns);
        dns.start();
    }

    public void close() {
        http.stop(0);
        if (dns != null) {
            dns.stop(0);
        }
    }

    /** Signup and signin of this app are refused with 403 from now on. */
    public void forbidApp(String appId) {
        forbiddenApps.add(appId);
    }

    /** The device's token is no longer valid: its next request gets 401. */
    public void expireToken(String udId) {
        devices.replace(udId, "");
    }

    /** The device is unknown from now on: its next request gets 404. */
    public void forgetDevice(String udId) {
        devices.remove(udId);
    }

    public List<Req> received(String path) {
        List<Req> result = new ArrayList<>();
        synchronized (received) {
            for (Req req : received) {
                if (req.path.equals(path)) {
                    result.add(req);
                }
            }
        }
        return result;
    }

    /** Waits up to timeoutMs until count requests to path arrived; returns those received. */
    public List<Req> await(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (received(path).size() < count && System.currentTimeMillis() < end) {
                received.wait(50);
            }
        }
        return received(path);
    }

    private void handleStats(HttpExchange ex) throws IOException {
        Req req = record(ex);
        Map<String, Object> resp = new LinkedHashMap<>();
        String udId = req.query.get("udId");
        String appId = req.query.get("appId");
        if (appId != null && forbiddenApps.contains(appId)) {
            answer(ex, 403, "app " + appId + " forbidden", null);
        } else if (req.path.equals("/api/v1/signup")) {
            String newUdId = UUID.randomUUID().toString().replace("-", "");
            devices.put(newUdId, newToken());
            answer(ex, 200, null, auth(newUdId));
        } else if (udId == null || !devices.containsKey(udId)) {
            answer(ex, 404, "device not found: " + udId, null);
        } else if (req.path.equals("/api/v1/signin")) {
            devices.put(udId, newToken());
            answer(ex, 200, null, auth(udId));
        } else if (!devices.get(udId).equals(req.query.get("token"))) {
            answer(ex, 401, "token expired", null);
        } else if (req.path.equals("/api/v1/event") || req.path.equals("/api/v1/exception")) {
            resp.put("received", req.body.length());
            answer(ex, 200, null, resp);
        } else {
            // any other path: what was asked, so the app sees its own request come back
            resp.put("method", req.method);
            resp.put("path", req.path);
            resp.put("query", req.query);
            resp.put("body", req.body);
            answer(ex, 200, null, resp);
        }
    }

    private void handleDns(HttpExchange ex) throws IOException {
        Req req = record(ex);
        String out;
        if (req.path.startsWith("/domain/")) {
            String host = req.path.substring("/domain/".length());
            List<String> ips = new ArrayList<>();
            try {
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    if (address.getAddress().length == 4) {
                        ips.add(address.getHostAddress());
                    }
                }
            } catch (IOException unknownHost) {
                // an unknown host gets an empty list
            }
            Map<String, Object> list = new LinkedHashMap<>();
            list.put("recommend", ips);
            out = gson.toJson(list);
        } else {
            // the lookup server is this one: the address the resolver reached
            out = ex.getLocalAddress().getAddress().getHostAddress();
        }
        send(ex, out);
    }

    private Map<String, String> auth(String udId) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("udId", udId);
        data.put("token", devices.get(udId));
        return data;
    }

    private static String newToken() {
        return UUID.randomUUID().toString();
    }

    private Req record(HttpExchange ex) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        Req req = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), query,
                new String(body.toByteArray(), StandardCharsets.UTF_8));
        synchronized (received) {
            received.add(req);
            received.notifyAll();
        }
        return req;
    }

    private void answer(HttpExchange ex, int status, String error, Object data) throws IOException {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("status", status);
        resp.put("error", error);
        resp.put("data", data);
        send(ex, gson.toJson(resp));
    }

    private static void send(HttpExchange ex, String out) throws IOException {
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
