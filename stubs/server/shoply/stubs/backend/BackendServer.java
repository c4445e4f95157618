// Stand-in for the app's backend (services.storefront.example), run by the tests and the start.
package shoply.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Stand-in for the app's own backend (NetworkManager: http://host/shoply23/SERVICE?params). Serves
 * refreshContent, getLocation, userProfile, claimGift and registerActivity from data.json plus
 * in-memory state, the images the data names under /shoply23/images/, and the partner pixels the
 * coupons name under /shoply23/spotzot/. Every answer uses the
 * app envelope {"Status":code,"Response":...}; HTTP itself is 200 unless the path is unknown.
 * Data is read from stubs/server/shoply/stubs/backend relative to the working directory.
 */
public final class BackendServer {

    public static final String DATA_DIR = "stubs/server/shoply/stubs/backend";
    private static final String ROOT = "/shoply23/";
    private static final String IMAGES = "images/";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final double METERS_PER_MILE = 1609.344;
    // ShoplyConstants.GEOFENCE_RANGE: 25 miles, used when a location query names no distance.
    private static final double DEFAULT_RANGE_METERS = 40233.6;

    private static BackendServer running;

    private final HttpServer server;
    private final long startMillis = System.currentTimeMillis();
    private final Map<String, Object> data;
    private final List<String> requests = new ArrayList<>();
    private final Map<Long, Map<String, Object>> profiles = new LinkedHashMap<>();
    private final Map<String, Integer> claimCounts = new LinkedHashMap<>();
    private final List<String> activityLogs = new ArrayList<>();
    private long nextProfileId = 1001;

    private BackendServer(int port) throws IOException {
        data = asMap(resolveDays(Json.parse(
                new String(Files.readAllBytes(Paths.get(DATA_DIR, "data.json")), StandardCharsets.UTF_8))));
        // Listens where the hosts file (stubs/server/hosts) points the backend's name.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("services.storefront.example"), port), 0);
        server.createContext(ROOT, this::handle);
        server.start();
    }

    /** Starts the server once per JVM; later calls return the running instance. */
    public static synchronized BackendServer start(int port) {
        if (running == null) {
            try {
                running = new BackendServer(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public void stop() {
        synchronized (BackendServer.class) {
            server.stop(0);
            if (running == this) {
                running = null;
            }
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** One line per service call: "service[ decodedQuery][ body]". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Stored profiles by id, in the flat shape the app sends. */
    public synchronized Map<Long, Map<String, Object>> profiles() {
        return new LinkedHashMap<>(profiles);
    }

    /** Granted claims by giveaway id. */
    public synchronized Map<String, Integer> claimCounts() {
        return new LinkedHashMap<>(claimCounts);
    }

    /** Activity log entries received through registerActivity. */
    public synchronized List<String> activityLogs() {
        return new ArrayList<>(activityLogs);
    }

    public static void main(String[] args) {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("Shoply backend stand-in on port " + backend.port());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (path.startsWith(IMAGES)) {
            serveImage(exchange, path.substring(IMAGES.length()));
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseQuery(query);
        String host = exchange.getRequestHeaders().getFirst("Host");
        String imageBase = "http://" + (host != null ? host : "localhost:" + port()) + ROOT + IMAGES;
        int status = 200;
        Object response;
        synchronized (this) {
            requests.add(path + (query == null ? "" : " " + URLDecoder.decode(query, StandardCharsets.UTF_8))
                    + (body.isEmpty() ? "" : " " + body));
            try {
                if (!body.isEmpty()) {
                    // A POSTed JSON object carries the parameters; nested values stay JSON text.
                    for (Map.Entry<String, Object> entry : Json.parseObject(body).entrySet()) {
                        Object value = entry.getValue();
                        params.put(entry.getKey(), value instanceof String || value == null ? (String) value : Json.write(value));
                    }
                }
                switch (path) {
                    case "refreshContent":
                        response = refreshContent(params, imageBase);
                        break;
                    case "getLocation":
                        response = getLocation(params, imageBase);
                        break;
                    case "userProfile":
                        response = userProfile(params);
                        break;
                    case "claimGift":
                        response = claimGift(params);
                        break;
                    case "registerActivity":
                        response = registerActivity(params);
                        break;
                    default:
                        if (path.startsWith("spotzot/")) {
                            // a partner pixel a coupon names (szClickPixel, tpClickPixel, szUserAcURL)
                            response = new LinkedHashMap<String, Object>();
                            break;
                        }
                        send(exchange, 404, "text/plain", ("no service " + path).getBytes(StandardCharsets.UTF_8));
                        return;
                }
            } catch (NoSuchElementException e) {
                status = 404;
                response = e.getMessage();
            } catch (IllegalStateException e) {
                status = 500;
                response = e.getMessage();
            } catch (RuntimeException e) {
                status = 400;
                response = String.valueOf(e.getMessage());
            }
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("Status", status);
        envelope.put("Response", response);
        send(exchange, 200, "application/json; charset=utf-8", Json.write(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private void serveImage(HttpExchange exchange, String name) throws IOException {
        Path file = Paths.get(DATA_DIR, "images", name);
        if (name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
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

    // ---------------------------------------------------------------- refreshContent

    private Map<String, Object> refreshContent(Map<String, String> params, String imageBase) {
        Date since = parseDate(params.get("lastSyncDate"));
        Map<String, Object> profile = profiles.get(parseLong(params.get("profileId"), -1));
        Double lat = parseDouble(params.get("lat"));
        Double lon = parseDouble(params.get("lon"));
        double range = rangeMeters(params);

        List<Object> coupons = new ArrayList<>();
        for (Map<String, Object> coupon : list("coupons")) {
            // In-store coupons only for retailers with a store in range; online coupons everywhere.
            boolean inReach = lat == null || lon == null || num(coupon.get("onlineFlag")) == 1
                    || nearestStoreMeters(String.valueOf(coupon.get("retailerID")), lat, lon) <= range;
            if (changedSince(coupon, since) && inReach) {
                coupons.add(withImageUrls(coupon, imageBase));
            }
        }

        List<Object> retailers = new ArrayList<>();
        for (Map<String, Object> retailer : list("retailers")) {
            if (changedSince(retailer, since)) {
                Map<String, Object> copy = new LinkedHashMap<>(retailer);
                copy.remove("stores");
                Map<String, Object> favourite = findFavourite(profile, String.valueOf(retailer.get("retailerID")));
                copy.put("isFavourite", favourite != null);
                if (favourite != null && favourite.get("dateAdded") != null) {
                    copy.put("dateAdded", favourite.get("dateAdded"));
                }
                retailers.add(copy);
            }
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("coupons", coupons);
        response.put("retailers", retailers);
        response.put("configParameters", changed(list("configParameters"), since, null));
        response.put("giveaways", changed(list("giveaways"), since, imageBase));
        response.put("contests", changed(list("contests"), since, imageBase));
        Map<String, Object> welcome = asMap(data.get("welcomeMessage"));
        if (changedSince(welcome, since)) {
            response.put("welcomeMessage", welcome);
        }
        Date profileSeen = parseDate(params.get("profileLastUpdateDate"));
        if (profile != null && changedSince(profile, profileSeen)) {
            response.put("profile", nestedUser(profile));
        }
        response.put("syncDate", format(new Date()));
        return response;
    }

    private List<Object> changed(List<Map<String, Object>> items, Date since, String imageBase) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (changedSince(item, since)) {
                result.add(imageBase == null ? item : withImageUrls(item, imageBase));
            }
        }
        return result;
    }

    private static boolean changedSince(Map<String, Object> item, Date since) {
        if (since == null) {
            return true;
        }
        Date modified = parseDate((String) item.get("modifiedDatetime"));
        return modified == null || modified.after(since);
    }

    // ---------------------------------------------------------------- getLocation

    // category "stores" (default): stores within distance, of one retailer with retailerId;
    // "mallCoupons": live coupons of the retailers with a store in the malls within distance;
    // "geofences": the mall geofences within distance. Distances are metres, nearest first.
    private List<Object> getLocation(Map<String, String> params, String imageBase) {
        Double lat = parseDouble(params.get("lat"));
        Double lon = parseDouble(params.get("lon"));
        if (lat == null || lon == null) {
            throw new IllegalArgumentException("lat and lon are required");
        }
        double range = rangeMeters(params);
        String retailerId = params.get("retailerId");
        String category = params.get("category") == null ? "stores" : params.get("category");
        List<Object> result = new ArrayList<>();

        if (category.equals("geofences") || category.equals("mallCoupons")) {
            // A mall is within range when the edge of its fence is.
            List<Object> mallIds = new ArrayList<>();
            for (Map<String, Object> mall : sortedByDistance(list("malls"), "centerCoordinate", lat, lon)) {
                double meters = (Double) mall.get("distance") * METERS_PER_MILE;
                if (meters - Double.parseDouble((String) mall.get("radius")) <= range) {
                    result.add(mall);
                    mallIds.add(mall.get("mallID"));
                }
            }
            if (category.equals("geofences")) {
                return result;
            }
            result.clear();
            List<String> retailerIds = new ArrayList<>();
            for (Map<String, Object> retailer : list("retailers")) {
                for (Object store : (List<?>) retailer.get("stores")) {
                    if (mallIds.contains(asMap(store).get("mallID"))) {
                        retailerIds.add(String.valueOf(retailer.get("retailerID")));
                    }
                }
            }
            for (Map<String, Object> coupon : list("coupons")) {
                String couponRetailer = String.valueOf(coupon.get("retailerID"));
                if (retailerIds.contains(couponRetailer) && num(coupon.get("couponStatus")) == 3
                        && (retailerId == null || retailerId.equals(couponRetailer))) {
                    result.add(withImageUrls(coupon, imageBase));
                }
            }
            return result;
        }

        if (!category.equals("stores")) {
            throw new IllegalArgumentException("unknown category " + category);
        }
        List<Map<String, Object>> stores = new ArrayList<>();
        for (Map<String, Object> retailer : list("retailers")) {
            if (retailerId == null || retailerId.equals(String.valueOf(retailer.get("retailerID")))) {
                for (Object store : (List<?>) retailer.get("stores")) {
                    Map<String, Object> copy = new LinkedHashMap<>(asMap(store));
                    copy.put("retailerID", retailer.get("retailerID"));
                    stores.add(copy);
                }
            }
        }
        for (Map<String, Object> store : sortedByDistance(stores, "coordinate", lat, lon)) {
            if ((Double) store.get("distance") * METERS_PER_MILE <= range) {
                result.add(store);
            }
        }
        return result;
    }

    // Copies the items, adds "distance" in miles from (lat, lon) to the coordinate under key, and
    // sorts nearest first.
    private static List<Map<String, Object>> sortedByDistance(List<Map<String, Object>> items, String key,
                                                              double lat, double lon) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> copy = new LinkedHashMap<>(item);
            Map<String, Object> point = asMap(item.get(key));
            double miles = distanceMeters(lat, lon, num(point.get("lat")), num(point.get("lon"))) / METERS_PER_MILE;
            // The app drops entries at 0 or less, so a store right here counts as 0.01 mi.
            copy.put("distance", Math.max(0.01, Math.round(miles * 100) / 100.0));
            result.add(copy);
        }
        result.sort((a, b) -> Double.compare((Double) a.get("distance"), (Double) b.get("distance")));
        return result;
    }

    private double nearestStoreMeters(String retailerId, double lat, double lon) {
        double nearest = Double.MAX_VALUE;
        for (Map<String, Object> retailer : list("retailers")) {
            if (retailerId.equals(String.valueOf(retailer.get("retailerID")))) {
                for (Object store : (List<?>) retailer.get("stores")) {
                    Map<String, Object> point = asMap(asMap(store).get("coordinate"));
                    nearest = Math.min(nearest, distanceMeters(lat, lon, num(point.get("lat")), num(point.get("lon"))));
                }
            }
        }
        return nearest;
    }

    private static double rangeMeters(Map<String, String> params) {
        Double distance = parseDouble(params.get("distance"));
        return distance != null ? distance : DEFAULT_RANGE_METERS;
    }

    /** Great-circle (haversine) distance in metres. */
    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ---------------------------------------------------------------- userProfile

    private Map<String, Object> userProfile(Map<String, String> params) {
        String json = params.get("profile");
        if (json == null || json.isEmpty()) {
            throw new IllegalArgumentException("profile is required");
        }
        Map<String, Object> incoming = Json.parseObject(json);
        long id = (long) num(incoming.getOrDefault("profileID", -1L));
        Map<String, Object> profile = profiles.get(id);
        if (profile == null && "Facebook".equals(incoming.get("profileType"))) {
            // A Facebook sign-in on a new device reaches the account that facebookID already has.
            for (Map<String, Object> existing : profiles.values()) {
                Object facebookId = incoming.get("facebookID");
                if (facebookId != null && !"".equals(facebookId) && facebookId.equals(existing.get("facebookID"))) {
                    profile = existing;
                }
            }
        }
        if (profile == null) {
            profile = new LinkedHashMap<>();
            profile.put("profileID", nextProfileId++);
            profile.put("devices", new LinkedHashMap<String, Object>());
            profiles.put((Long) profile.get("profileID"), profile);
        }
        for (Map.Entry<String, Object> entry : incoming.entrySet()) {
            if (!entry.getKey().equals("profileID") && !entry.getKey().equals("modifiedDatetime")) {
                profile.put(entry.getKey(), entry.getValue());
            }
        }
        if (params.get("identifer") != null) {
            profile.put("identifer", params.get("identifer"));
        }
        String deviceId = (String) incoming.get("deviceID");
        if (deviceId != null) {
            Map<String, Object> device = new LinkedHashMap<>();
            device.put("deviceID", deviceId);
            device.put("fenceSetFlag", incoming.getOrDefault("fenceSetFlag", "N"));
            device.put("pushTokenID", incoming.getOrDefault("pushTokenID", ""));
            // re-inserted so the device that sent the profile last is the last deviceInfo entry
            asMap(profile.get("devices")).remove(deviceId);
            asMap(profile.get("devices")).put(deviceId, device);
        }
        profile.put("modifiedDatetime", format(new Date()));
        return nestedUser(profile);
    }

    // Builds the nested user that VOShoplyUser(JSONObject) reads.
    private static Map<String, Object> nestedUser(Map<String, Object> profile) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("basicInfo", pick(profile, "profileType", "avatarType", "profileID", "modifiedDatetime"));
        user.put("deviceInfo", new ArrayList<>(asMap(profile.get("devices")).values()));
        user.put("facebookRegistration", pick(profile, "dateOfBirth", "email", "facebookID", "gender", "fullName",
                "currentCity", "maritalStatus"));
        for (String key : new String[]{"loyaltyCards", "giftCards", "favoriteRetailers", "starredCoupons"}) {
            user.put(key, profile.getOrDefault(key, new ArrayList<>()));
        }
        user.put("settings", pick(profile, "dailyHotDeals", "nearByAlert", "expiryReminder", "connectBeacon"));
        Map<String, Object> rewards = new LinkedHashMap<>();
        rewards.put("rewardBalance", profile.getOrDefault("rewardBalance", 0L));
        user.put("rewards", rewards);
        return user;
    }

    private static Map<String, Object> pick(Map<String, Object> source, String... keys) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : keys) {
            if (source.get(key) != null) {
                result.put(key, source.get(key));
            }
        }
        return result;
    }

    private static Map<String, Object> findFavourite(Map<String, Object> profile, String retailerId) {
        if (profile != null && profile.get("favoriteRetailers") instanceof List) {
            for (Object favourite : (List<?>) profile.get("favoriteRetailers")) {
                if (retailerId.equals(String.valueOf(asMap(favourite).get("retailerID")))) {
                    return asMap(favourite);
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- claimGift

    // A granted claim puts a new gift card of the giveaway's retailer into the profile and answers
    // with the user; a giveaway at its maxLimit (or not live) is refused with Status 500.
    private Map<String, Object> claimGift(Map<String, String> params) {
        String claimId = params.get("claimID");
        Map<String, Object> giveaway = null;
        for (Map<String, Object> candidate : list("giveaways")) {
            if (String.valueOf(candidate.get("giveAwayId")).equals(claimId)) {
                giveaway = candidate;
            }
        }
        if (giveaway == null) {
            throw new NoSuchElementException("no giveaway " + claimId);
        }
        long profileId = parseLong(params.get("profileID"), -1);
        Map<String, Object> profile = profiles.get(profileId);
        if (profile == null) {
            throw new NoSuchElementException("no profile " + profileId);
        }
        int count = claimCounts.getOrDefault(claimId, 0);
        if (count >= Integer.parseInt(String.valueOf(giveaway.get("maxLimit")))
                || !"3".equals(giveaway.get("giveAwayStatus"))) {
            throw new IllegalStateException("no gift cards left");
        }
        count++;
        claimCounts.put(claimId, count);
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("dateAdded", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        card.put("cardNumber", String.format("60%s%04d%06d", claimId, count, profileId % 1000000));
        card.put("retailerID", String.valueOf(giveaway.get("retailerId")));
        card.put("symbology", "CODE128");
        List<Object> giftCards = new ArrayList<>((List<?>) profile.getOrDefault("giftCards", new ArrayList<>()));
        giftCards.add(card);
        profile.put("giftCards", giftCards);
        profile.put("modifiedDatetime", format(new Date()));
        return nestedUser(profile);
    }

    // ---------------------------------------------------------------- registerActivity

    private Map<String, Object> registerActivity(Map<String, String> params) {
        String log = params.get("activityLog");
        if (log == null || log.isEmpty()) {
            throw new IllegalArgumentException("activityLog is required");
        }
        int received = 0;
        Object parsed = log.startsWith("[") ? Json.parse(log) : log;
        for (Object entry : parsed instanceof List ? (List<?>) parsed : List.of(log)) {
            activityLogs.add(String.valueOf(entry));
            received++;
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("received", received);
        response.put("total", activityLogs.size());
        return response;
    }

    // ---------------------------------------------------------------- data helpers

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) data.get(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    // Turns every "xDays" offset into "xDatetime" relative to the server start; drops "_" keys.
    private Object resolveDays(Object value) {
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : asMap(value).entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("_")) {
                    continue;
                }
                if (key.endsWith("Days") && entry.getValue() instanceof Number) {
                    long millis = startMillis + (long) (((Number) entry.getValue()).doubleValue() * DAY_MILLIS);
                    result.put(key.substring(0, key.length() - 4) + "Datetime", format(new Date(millis)));
                } else {
                    result.put(key, resolveDays(entry.getValue()));
                }
            }
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(resolveDays(item));
            }
            return result;
        }
        return value;
    }

    // Image names without a scheme become URLs on this server.
    private static Map<String, Object> withImageUrls(Map<String, Object> item, String imageBase) {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        for (String key : new String[]{"retailerCouponImage", "interstitialImage", "bannerImage"}) {
            if (copy.get(key) instanceof String) {
                copy.put(key, imageUrl((String) copy.get(key), imageBase));
            }
        }
        if (copy.get("coverImage") instanceof List) {
            List<Object> urls = new ArrayList<>();
            for (Object name : (List<?>) copy.get("coverImage")) {
                urls.add(imageUrl(String.valueOf(name), imageBase));
            }
            copy.put("coverImage", urls);
        }
        return copy;
    }

    private static String imageUrl(String name, String imageBase) {
        return name.isEmpty() || name.contains("://") ? name : imageBase + name;
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    // Accepts the app's date layouts ("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", a bare date)
    // or epoch milliseconds; null or unreadable gives null.
    static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        if (value.matches("\\d{10,}")) {
            return new Date(Long.parseLong(value));
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(value);
            } catch (ParseException e) {
                // try the next layout
            }
        }
        return null;
    }

    private static double num(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value));
    }

    private static Double parseDouble(String text) {
        try {
            return text == null || text.isEmpty() ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long parseLong(String text, long fallback) {
        Double value = parseDouble(text);
        return value == null ? fallback : value.longValue();
    }
}
