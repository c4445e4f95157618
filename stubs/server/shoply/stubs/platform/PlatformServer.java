// Stand-in for the bundled SDK's content platform (api.backend.example, config-api.backend.example).
package shoply.stubs.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import shoply.stubs.backend.Json;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the beacon-content platform the bundled SDK (com.briveto.sdk) talks to over HTTPS:
 * the config host (config-api.backend.example: /mobile/settings, /mobile/regions) and the api host
 * (api.backend.example: /mobile/login, beacon, content, log, optin, update_user_info,
 * update_device, plus the content_engine page named in the settings). Both hosts map to this one
 * server. Parameters come in the query string; success is {"error":0}. Settings, regions and login
 * check the application_key against data.json; the other calls need the session cookie that login
 * sets. Data is read from stubs/server/shoply/stubs/platform relative to the working directory.
 */
public final class PlatformServer {

    public static final String DATA_DIR = "stubs/server/shoply/stubs/platform";
    private static final String SESSION_COOKIE = "swirl_session";
    private static final double EARTH_RADIUS_MILES = 3958.8;

    // Platform.java error codes
    private static final int ERROR_NONE = 0;
    private static final int ERROR_INVALID_METHOD = 9001;
    private static final int ERROR_INVALID_APPLICATION = 9002;
    private static final int ERROR_MISSING_PROPERTY = 9003;
    private static final int ERROR_INVALID_USER_KEY = 9005;
    private static final int ERROR_INVALID_SESSION = 9008;
    private static final int ERROR_INVALID_PAYLOAD = 9201;
    private static final int ERROR_INVALID_BEACON = 9203;

    private static PlatformServer running;

    private final HttpsServer server;
    private final Map<String, Object> data;
    private final String enginePath;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private long nextImpression = 1;

    private static final class Session {
        final String userKey;
        final long expiresMillis;
        final Map<String, String> state = new LinkedHashMap<>();
        final List<Map<String, Object>> impressions = new ArrayList<>();

        Session(String userKey, long expiresMillis) {
            this.userKey = userKey;
            this.expiresMillis = expiresMillis;
        }
    }

    private PlatformServer(int port, String keystorePath, String password) throws IOException, GeneralSecurityException {
        data = Json.parseObject(new String(Files.readAllBytes(Paths.get(DATA_DIR, "data.json")), StandardCharsets.UTF_8));
        enginePath = URI.create((String) map(data.get("settings")).get("content_engine")).getPath();

        KeyStore keyStore = KeyStore.getInstance(new File(keystorePath), password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now, while its own providers come first: once Robolectric puts
        // Conscrypt first, their set-up fails on Conscrypt's EC parameters and every handshake is reset.
        ssl.createSSLEngine();

        // Listens where the hosts file (stubs/server/hosts) points the platform's names.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.backend.example"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per JVM; later calls return the running instance. */
    public static synchronized PlatformServer start(int port, String keystorePath, String password) {
        if (running == null) {
            try {
                running = new PlatformServer(port, keystorePath, password);
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("platform stand-in failed to start", e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** One line per request: "METHOD host/path?decodedQuery[ body]". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Port from args[0] (default 443); keystore from -Djavax.net.ssl.keyStore and keyStorePassword. */
    public static void main(String[] args) {
        PlatformServer platform = start(args.length > 0 ? Integer.parseInt(args[0]) : 443,
                System.getProperty("javax.net.ssl.keyStore"), System.getProperty("javax.net.ssl.keyStorePassword"));
        System.out.println("Platform stand-in on port " + platform.port());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String host = exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> params = parseQuery(query);
        String token = sessionCookie(exchange.getRequestHeaders().getFirst("Cookie"));
        Map<String, Object> result;
        synchronized (this) {
            // The request is logged before routing, so rejected and not-found requests also appear
            // in requests().
            requests.add(exchange.getRequestMethod() + " " + host + path
                    + (query == null ? "" : "?" + URLDecoder.decode(query, StandardCharsets.UTF_8))
                    + (body.isEmpty() ? "" : " " + body));
            if (path.equals(enginePath)) {
                send(exchange, 200, "text/html; charset=utf-8", enginePage(session(token)));
                return;
            }
            if (!path.startsWith("/mobile/")) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String method = path.substring("/mobile/".length());
            if (method.equals("login")) {
                result = login(exchange, params);
            } else if (method.equals("settings") || method.equals("regions")) {
                result = keyValid(params.get("application_key"))
                        ? (method.equals("settings") ? settings() : regions(params))
                        : error(ERROR_INVALID_APPLICATION);
            } else {
                result = api(method, params, body, session(token));
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", Json.write(result).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> api(String method, Map<String, String> params, String body, Session session) {
        if (session == null) {
            return error(ERROR_INVALID_SESSION);
        }
        switch (method) {
            case "beacon":
                return beacon(params);
            case "content":
                return content(params, session);
            case "log":
                return log(body);
            case "optin":
            case "update_user_info":
            case "update_device":
                // The timestamp is dropped so it never collects in the session state. Every other
                // parameter overwrites the value stored under the same name.
                params.remove("timestamp");
                session.state.putAll(params);
                return error(ERROR_NONE);
            default:
                return error(ERROR_INVALID_METHOD);
        }
    }

    // ---------------------------------------------------------------- config host

    private Map<String, Object> settings() {
        Map<String, Object> result = error(ERROR_NONE);
        result.put("application", data.get("settings"));
        return result;
    }

    private Map<String, Object> regions(Map<String, String> params) {
        Double lat = parseDouble(params.get("latitude"));
        Double lng = parseDouble(params.get("longitude"));
        if (lat == null || lng == null) {
            return error(ERROR_MISSING_PROPERTY);
        }
        double searchMiles = num(data.get("region_search_miles"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> region : list("regions")) {
            double miles = miles(lat, lng, num(region.get("latitude")), num(region.get("longitude")));
            if (miles <= searchMiles) {
                Map<String, Object> copy = new LinkedHashMap<>(region);
                copy.put("distance", miles);
                found.add(copy);
            }
        }
        found.sort((a, b) -> Double.compare((Double) a.get("distance"), (Double) b.get("distance")));
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("latitude", lat);
        location.put("longitude", lng);
        location.put("radius", searchMiles);
        Map<String, Object> result = error(ERROR_NONE);
        result.put("regions", found);
        result.put("location", location);
        result.put("updated", System.currentTimeMillis() / 1000.0);
        return result;
    }

    // ---------------------------------------------------------------- api host

    private Map<String, Object> login(HttpExchange exchange, Map<String, String> params) {
        if (!keyValid(params.get("application_key"))) {
            return error(ERROR_INVALID_APPLICATION);
        }
        String userKey = params.get("user_key");
        if (userKey == null || userKey.trim().isEmpty()) {
            return error(ERROR_INVALID_USER_KEY);
        }
        double seconds = num(data.get("session_seconds"));
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(userKey, System.currentTimeMillis() + (long) (seconds * 1000)));
        // No Domain attribute, so the client files the cookie under the exact request host.
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
        Map<String, Object> result = error(ERROR_NONE);
        result.put("request_retry_seconds", seconds);
        result.put("application", data.get("settings"));
        return result;
    }

    private Map<String, Object> beacon(Map<String, String> params) {
        for (Map<String, Object> beacon : list("beacons")) {
            Map<String, Object> match = map(beacon.get("match"));
            boolean matches = true;
            for (Map.Entry<String, Object> entry : match.entrySet()) {
                // Every match field must equal its query parameter, ignoring case. A missing
                // parameter fails the match, and an empty match accepts the first beacon.
                matches &= String.valueOf(entry.getValue()).equalsIgnoreCase(params.get(entry.getKey()));
            }
            if (!matches) {
                continue;
            }
            Map<String, Object> info = new LinkedHashMap<>(beacon);
            info.remove("match");
            info.put("tap_only", false);
            info.put("is_private", false);
            info.put("placement_overlapping", false);
            // The context the SDK sends back with content requests and hands to the engine page.
            Map<String, Object> context = new LinkedHashMap<>();
            context.put("beacon_id", beacon.get("id"));
            context.put("placement_id", beacon.get("placement_id"));
            context.put("store_location", beacon.get("store_location"));
            info.put("beacon", context);
            Map<String, Object> result = error(ERROR_NONE);
            result.put("beacon", info);
            return result;
        }
        return error(ERROR_INVALID_BEACON);
    }

    private Map<String, Object> content(Map<String, String> params, Session session) {
        Map<String, Object> content = null;
        String placementId = params.get("placement_id");
        if (placementId != null) {
            content = find("content", "placement_id", placementId);
        } else {
            Double lat = parseDouble(params.get("latitude"));
            Double lng = parseDouble(params.get("longitude"));
            double nearest = Double.MAX_VALUE;
            for (Map<String, Object> region : list("regions")) {
                if (lat == null || lng == null || !Boolean.TRUE.equals(region.get("has_content"))) {
                    continue;
                }
                double miles = miles(lat, lng, num(region.get("latitude")), num(region.get("longitude")));
                Map<String, Object> candidate = find("content", "region_id", region.get("id"));
                // A region counts only if has_content is true, the point lies inside its own
                // radius, and it has content. The closest region wins, and a tie keeps the earlier
                // one in data.json.
                if (miles <= num(region.get("radius")) && miles < nearest && candidate != null) {
                    nearest = miles;
                    content = candidate;
                }
            }
        }
        Map<String, Object> result = error(ERROR_NONE);
        result.put("request_lifetime", data.get("request_lifetime"));
        if (content == null) {
            return result;
        }
        String impressionId = "imp-" + nextImpression++;
        Map<String, Object> impression = new LinkedHashMap<>();
        impression.put("impression_id", impressionId);
        impression.put("content_id", content.get("id"));
        // This is null when the content was picked by location, so the page skips this offer
        // whenever its hash names a placement_id.
        impression.put("placement_id", placementId);
        impression.put("title", content.get("title"));
        impression.put("text", content.get("text"));
        session.impressions.add(impression);

        Map<String, Object> context = new LinkedHashMap<>();
        context.put("impression_id", impressionId);
        context.put("expiration", System.currentTimeMillis() / 1000.0 + num(data.get("content_expiration_seconds")));
        Map<String, Object> notification = new LinkedHashMap<>();
        notification.put("title", content.get("title"));
        notification.put("text", content.get("text"));
        result.put("context", context);
        result.put("notification", notification);
        return result;
    }

    private Map<String, Object> log(String body) {
        Map<String, Object> batch;
        try {
            batch = Json.parseObject(body);
        } catch (RuntimeException e) {
            return error(ERROR_INVALID_PAYLOAD);
        }
        if (!keyValid((String) batch.get("application_key"))) {
            return error(ERROR_INVALID_APPLICATION);
        }
        return batch.get("events") instanceof List ? error(ERROR_NONE) : error(ERROR_INVALID_PAYLOAD);
    }

    // Shows the offer named by the hash the SDK sets (impression_id, else the placement's newest,
    // else the session's newest); calls engineReady on load and hideContent on Close.
    private byte[] enginePage(Session session) {
        List<Map<String, Object>> offers = session != null ? session.impressions : new ArrayList<>();
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Offers</title></head>\n"
                + "<body><h1 id=\"title\"></h1><p id=\"text\"></p><button id=\"close\">Close</button>\n<script>\n"
                + "var OFFERS = " + Json.write(offers).replace("</", "<\\/") + ";\n"
                + "function call(args) { location.href = 'objc://bridge?' + encodeURIComponent(JSON.stringify(args)) + '&0'; }\n"
                + "function show() {\n"
                + "  var p = {};\n"
                + "  location.hash.substring(1).split('&').forEach(function (kv) {\n"
                + "    var i = kv.indexOf('=');\n"
                + "    if (i > 0) p[decodeURIComponent(kv.substring(0, i))] = decodeURIComponent(kv.substring(i + 1).replace(/\\+/g, ' '));\n"
                + "  });\n"
                + "  var o = null;\n"
                + "  for (var i = OFFERS.length - 1; i >= 0 && !o; i--) {\n"
                + "    var c = OFFERS[i];\n"
                + "    if (p.impression_id ? c.impression_id == p.impression_id : (!p.placement_id || c.placement_id == p.placement_id)) o = c;\n"
                + "  }\n"
                + "  document.getElementById('title').textContent = o ? o.title : 'No offers right now';\n"
                + "  document.getElementById('text').textContent = o ? o.text : '';\n"
                + "}\n"
                + "window.addEventListener('hashchange', show);\n"
                + "document.getElementById('close').onclick = function () { call(['Swirl.shared', 'hideContent']); };\n"
                + "show();\n"
                + "call(['Swirl.shared', 'engineReady']);\n"
                + "</script></body></html>\n";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- helpers

    private boolean keyValid(String key) {
        return key != null && key.equals(data.get("application_key"));
    }

    private Session session(String token) {
        Session session = token != null ? sessions.get(token) : null;
        // Expired sessions are removed only when they are looked up here, and the request is then
        // treated as having no session.
        if (session != null && session.expiresMillis < System.currentTimeMillis()) {
            sessions.remove(token);
            return null;
        }
        return session;
    }

    private static String sessionCookie(String header) {
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private Map<String, Object> find(String listKey, String field, Object value) {
        for (Map<String, Object> item : list(listKey)) {
            if (value.equals(item.get(field))) {
                return item;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) data.get(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> error(int code) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", code);
        return result;
    }

    private static double num(Object value) {
        return ((Number) value).doubleValue();
    }

    private static Double parseDouble(String value) {
        try {
            return value == null ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
