/*
 * Stands in for the app's own server (https://www.tourplanner.example/navappapi), which cannot be
 * had. It answers every call of RouteApi / RouteApiClient under the same base path, on 127.0.0.1
 * and a free port: form-encoded requests in, JSON answers out, in the field names and formats the
 * app's answer classes read. The routes, tracks and favourites a user uploads are kept in memory for
 * as long as the server runs.
 * Events and their routes come from stubserver/events.json.
 *
 * It is also the licence server here and refuses: no trial, no subscription (navstatus 0, empty
 * ending) and no purchase it can verify.
 *
 * In-process: NavAppApiServer.start() gives the base URL, stop() ends it. Alone: run main, which
 * prints the base URL and serves until the process is ended.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NavAppApiServer {
    private static final String BASE_PATH = "/navappapi";

    private static final ObjectMapper JSON = new ObjectMapper();
    /** The app reads dates as this text in Amsterdam time (APIDateDeserializer). */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.of("Europe/Amsterdam"));
    /** Avoid items as the app sends them in the prefs text; the same names are the answer's keys. */
    private static final String[] AVOIDS = {"tollroad", "motorway", "boatFerry", "dirtRoad", "tunnel"};
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern BY_ID = Pattern.compile("/(route/route|track/track|route|favorite|track)/(\\d+)");

    private static NavAppApiServer running;

    private final HttpServer http;
    private final String baseUrl;
    /** Ids start above the app's local row ids, as on a server many users share. */
    private int nextId = 1001;
    private final Map<String, User> users = new HashMap<>();
    private final Map<Integer, Item> routes = new LinkedHashMap<>();
    private final Map<Integer, Item> tracks = new LinkedHashMap<>();
    private final Map<Integer, Item> favorites = new LinkedHashMap<>();
    private final ArrayNode events;

    /** A user account; the token is made at registration and handed out again at each login. */
    private static final class User {
        int id;
        String password, token;
    }

    /** A stored route, track or favourite: its list row, and a route's or track's points, POIs and path. */
    private static final class Item {
        ObjectNode row;
        ArrayNode points;
        ArrayNode pois = JSON.createArrayNode();
        String path;
    }

    /** An answer sent with HTTP 400, which the app reads as "rejected". */
    private static final class Rejected extends RuntimeException {
        final ObjectNode answer;

        Rejected(int error, String message) {
            answer = JSON.createObjectNode().put("status", "failed").put("error", error).put("errormsg", message);
        }
    }

    /** Starts the server if it is not running and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (running == null)
            running = new NavAppApiServer();
        return running.baseUrl;
    }

    /** Stops the server; what was uploaded is gone with it. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start());
    }

    private NavAppApiServer() throws IOException {
        events = loadEvents();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext(BASE_PATH, this::handle);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + BASE_PATH;
    }

    // ---- transport

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
            if (path.equals("/support")) {
                // The page /info points to; the app opens it in a browser tab, without a token.
                type = "text/html;charset=UTF-8";
                body = "<html><body><h1>Support</h1><p>Stand-in server: no support desk behind it.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                Map<String, String> query = form(exchange.getRequestURI().getRawQuery(), true);
                Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), false);
                JsonNode answer;
                try {
                    answer = answer(exchange.getRequestMethod() + " " + path, query, fields,
                            exchange.getRequestHeaders().getFirst("X-MRA-Authentication"));
                } catch (Rejected r) {
                    status = 400;
                    answer = r.answer;
                } catch (IllegalArgumentException e) {
                    answer = failed("request");
                }
                if (answer == null) {
                    status = 404;
                    answer = failed("notfound");
                }
                body = JSON.writeValueAsBytes(answer);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = JSON.writeValueAsBytes(failed("server"));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Form fields or a query string; a key without '=' has a null value. Spring leaves '+' as is in
     * query values (a space is %20), while form bodies encode a space as '+'.
     */
    private static Map<String, String> form(String text, boolean query) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty())
            return map;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq), query), eq < 0 ? null : decode(pair.substring(eq + 1), query));
        }
        return map;
    }

    private static String decode(String text, boolean query) {
        return URLDecoder.decode(query ? text.replace("+", "%2B") : text, StandardCharsets.UTF_8);
    }

    // ---- calls

    /** Answers a call, or null for one the server does not have. */
    private ObjectNode answer(String call, Map<String, String> query, Map<String, String> f, String token) {
        switch (call) {
            case "GET /user": return login(query);
            case "POST /user": return register(f);
            case "POST /validateemail": return validateEmail(f.get("email"));
            case "POST /password": return JSON.createObjectNode().put("status", users.containsKey(key(f.get("email"))) ? "success" : "failed");
        }
        User user = null;
        for (User u : users.values())
            if (u.token.equals(token))
                user = u;
        if (user == null)
            return failed("http401");
        switch (call) {
            case "GET /routelist": return list("routes", routes.values(), user.id);
            case "GET /eventroutelist": return eventRoutes(integer(query.get("event")));
            case "PUT /route": return putRoute(user, f);
            case "GET /favoritelist": return list("favorites", favorites.values(), user.id);
            case "POST /favorite": return saveFavorite(user, null, f);
            case "PUT /favorite": return saveFavorite(user, integer(f.get("favorite")), f);
            case "GET /tracklist": return list("tracks", tracks.values(), user.id);
            case "POST /track": return uploadTrack(user, f);
            case "POST /moment": return uploadMoment(user, f);
            case "GET /events": return success().set("events", events);
            case "POST /navigationsession": return uploadSession(f);
            case "GET /userstatus": return licence(success().put("ID", user.id));
            case "GET /info": return success().put("url", baseUrl + "/support");
            case "POST /purchase": return purchase(f);
        }
        Matcher m = BY_ID.matcher(call.substring(call.indexOf(' ') + 1));
        if (!m.matches())
            return null;
        int id = Integer.parseInt(m.group(2));
        switch (call.substring(0, call.indexOf(' ')) + " " + m.group(1)) {
            case "GET route/route": return getRoute(user, id);
            case "GET track/track": return getTrack(user, id);
            case "DELETE route": return delete(routes, id, user);
            case "DELETE favorite": return delete(favorites, id, user);
            case "DELETE track": return delete(tracks, id, user);
        }
        return null;
    }

    private ObjectNode login(Map<String, String> q) {
        User user = users.get(key(q.get("email")));
        if (user == null || !user.password.equals(q.get("password")))
            return failed("login");
        // No trial is started at login either.
        return licence(success().put("ID", user.id).put("token", user.token).put("trialactivated", false));
    }

    private ObjectNode validateEmail(String email) {
        if (email == null || !EMAIL.matcher(email.trim()).matches())
            throw new Rejected(1, "invalid email address");
        if (users.containsKey(key(email)))
            throw new Rejected(2, "email address already registered");
        return success();
    }

    private ObjectNode register(Map<String, String> f) {
        validateEmail(f.get("email"));
        if (blank(f.get("displayname")) || blank(f.get("password")))
            throw new Rejected(3, "name and password are required");
        User user = new User();
        user.id = nextId++;
        user.password = f.get("password");
        user.token = UUID.randomUUID().toString().replace("-", "");
        users.put(key(f.get("email")), user);
        // Registration grants no trial: the account starts without a licence.
        return licence(success().put("error", 0).put("ID", user.id).put("token", user.token));
    }

    /** The licence fields: never a trial (1) or subscription (2), no ending, not recurring. */
    private static ObjectNode licence(ObjectNode answer) {
        return answer.put("navstatus", 0).put("recurring", false).put("ending", "");
    }

    /** No store is reachable from here, so no purchase can be verified and none is valid. */
    private static ObjectNode purchase(Map<String, String> f) {
        return licence(failed(blank(f.get("token")) ? "token" : "purchase"));
    }

    // ---- routes

    private ObjectNode eventRoutes(int event) {
        ArrayNode list = JSON.createArrayNode();
        for (Item route : routes.values())
            if (route.row.path("EventID").asInt(-1) == event)
                list.add(route.row);
        return success().set("routes", list);
    }

    private ObjectNode putRoute(User user, Map<String, String> f) {
        Integer id = f.get("ID") == null ? null : integer(f.get("ID"));
        Item old = id == null ? null : routes.get(id);
        if (id != null && old == null)
            return failed("db");
        if (old != null && old.row.path("UserID").asInt() != user.id)
            return failed("owner");
        if (f.get("name") == null)
            return failed("name");
        Item route = new Item();
        ArrayNode sent = array(f.get("waypoints"));
        route.points = JSON.createArrayNode();
        if (id == null)
            id = nextId++;
        route.row = JSON.createObjectNode().put("ID", id).putNull("GroupID").putNull("EventID")
                .put("Name", f.get("name")).put("Description", f.get("description"))
                .put("Mode", integer(f.get("mode"))).put("Distance", number(f.get("distance")))
                .put("Duration", number(f.get("duration"))).putNull("ConnectorKey")
                .put("Privacy", integer(f.get("privacy"))).put("UserID", user.id)
                .put("Last_updated", date(f.get("lastUpdated"))).put("Created_on", date(f.get("createdOn")));
        route.row.set("Prefs", prefs(f.get("prefs")));
        for (JsonNode w : sent) {
            JsonNode via = w.path("ViaWaypoint");
            route.points.addObject().put("ID", nextId++).put("Name", w.path("Name").asText(null))
                    .put("Longitude", w.path("Longitude").asDouble()).put("Latitude", w.path("Latitude").asDouble())
                    .put("RouteID", id).put("Order", w.path("Order").asInt())
                    .put("Color", w.path("Color").asText("blue").toLowerCase())
                    .put("Note", w.path("Note").asText(null))
                    .put("ViaWaypoint", via.isBoolean() ? (via.asBoolean() ? 1 : 0) : via.asInt());
        }
        store(routes, id, route);
        return success().put("route", id);
    }

    /** Keeps a route in waypoint order and gives it a path through its waypoints. */
    private void store(Map<Integer, Item> map, int id, Item route) {
        List<JsonNode> ordered = new ArrayList<>();
        route.points.forEach(ordered::add);
        ordered.sort(Comparator.comparingInt(w -> w.path("Order").asInt()));
        route.points.removeAll();
        route.points.addAll(ordered);
        route.path = polyline(route.points);
        map.put(id, route);
    }

    /** The app sends {"Avoid":"tollroad;boatFerry"} and reads back all five avoid flags. */
    private static ObjectNode prefs(String text) {
        List<String> chosen = List.of(text == null ? new String[0] : tree(text).path("Avoid").asText("").split(";"));
        ObjectNode avoid = JSON.createObjectNode();
        for (String item : AVOIDS)
            avoid.put(item, chosen.contains(item));
        ObjectNode prefs = JSON.createObjectNode();
        prefs.set("Avoid", avoid);
        return prefs;
    }

    private ObjectNode getRoute(User user, int id) {
        Item route = routes.get(id);
        if (route == null)
            return failed("db");
        if (!readable(route.row, user))
            return failed("owner");
        ObjectNode answer = success().put("ID", id).put("path", route.path);
        answer.putObject("route").<ObjectNode>set("waypoints", route.points).set("pointsOfInterest", route.pois);
        return answer;
    }

    /** Own items, event routes and public items (privacy 0) can be read. */
    private static boolean readable(ObjectNode row, User user) {
        return row.path("UserID").asInt() == user.id || row.path("EventID").isInt() || row.path("Privacy").asInt() == 0;
    }

    /** Google's encoded polyline of the waypoints: straight lines, as this server plans no roads. */
    private static String polyline(ArrayNode points) {
        StringBuilder text = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (JsonNode p : points) {
            long lat = Math.round(p.path("Latitude").asDouble() * 1e5), lng = Math.round(p.path("Longitude").asDouble() * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5)
                    text.append((char) ((0x20 | (v & 0x1f)) + 63));
                text.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return text.toString();
    }

    // ---- favourites

    private ObjectNode saveFavorite(User user, Integer id, Map<String, String> f) {
        Item favorite = id == null ? null : favorites.get(id);
        if (id != null && favorite == null)
            return failed("db");
        if (favorite != null && favorite.row.path("UserID").asInt() != user.id)
            return failed("owner");
        if (favorite == null) {
            favorite = new Item();
            favorite.row = JSON.createObjectNode().put("ID", nextId++);
            favorite.row.put("Created_on", date(f.get("created")));
        }
        favorite.row.put("Longitude", number(f.get("longitude"))).put("Latitude", number(f.get("latitude")))
                .put("Name", f.get("name")).put("UserID", user.id).put("Last_updated", date(f.get("updated")));
        favorites.put(favorite.row.get("ID").asInt(), favorite);
        return success().set("favorite", favorite.row);
    }

    // ---- tracks, moments, sessions

    private ObjectNode uploadTrack(User user, Map<String, String> f) {
        int id = nextId++;
        Item track = new Item();
        track.points = JSON.createArrayNode();
        double distance = 0;
        long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
        // The app sends lower-case keys and "time"; it reads capitalised keys and "Timestamp".
        for (JsonNode p : array(f.get("trackpoints"))) {
            ObjectNode point = track.points.addObject().put("Start", p.path("start").asBoolean() ? 1 : 0)
                    .put("Longitude", p.path("longitude").asDouble()).put("Latitude", p.path("latitude").asDouble())
                    .put("Speed", p.path("speed").asDouble());
            point.set("Altitude", p.path("altitude").isNumber() ? p.get("altitude") : JSON.nullNode());
            point.set("Timestamp", p.path("time").isNumber() ? p.get("time") : JSON.nullNode());
            point.put("Distance", p.path("distance").asDouble()).put("TrackID", id);
            distance += p.path("distance").asDouble();
            if (p.path("time").isNumber()) {
                first = Math.min(first, p.get("time").asLong());
                last = Math.max(last, p.get("time").asLong());
            }
        }
        track.row = JSON.createObjectNode().put("ID", id);
        if (f.get("route") != null)
            track.row.put("RouteID", integer(f.get("route")));
        track.row.put("UserID", user.id).put("Name", f.get("name")).put("Mode", integer(f.get("mode")))
                .put("Recommended", integer(f.get("recommended"))).put("Privacy", integer(f.get("privacy")))
                .put("Duration", last < first ? 0 : (int) (last - first)).put("Distance", distance).putNull("Prefs")
                .put("Last_updated", date(f.get("lastUpdated"))).put("CreatedOn", date(f.get("createdOn")));
        tracks.put(id, track);
        return success().put("updated", track.row.get("Last_updated").asText()).put("track", id);
    }

    private ObjectNode getTrack(User user, int id) {
        Item track = tracks.get(id);
        if (track == null)
            return failed("db");
        if (!readable(track.row, user))
            return failed("owner");
        return success().set("track", track.row.deepCopy().set("trackpoints", track.points));
    }

    private ObjectNode uploadMoment(User user, Map<String, String> f) {
        Item track = tracks.get(integer(f.get("track")));
        if (track == null || track.row.path("UserID").asInt() != user.id)
            return failed("track");
        if (Base64.getDecoder().decode(f.get("moment") == null ? "" : f.get("moment")).length == 0)
            return failed("moment");
        return success();
    }

    /** route is a server route ID, 0 (a route the server does not have) or -1 (none). */
    private ObjectNode uploadSession(Map<String, String> f) {
        int route = integer(f.get("route"));
        if (route > 0 && !routes.containsKey(route))
            return failed("route");
        return success();
    }

    // ---- shared

    private static ObjectNode list(String name, Iterable<Item> items, int userId) {
        ArrayNode list = JSON.createArrayNode();
        for (Item item : items) {
            if (item.row.path("UserID").asInt() == userId)
                list.add(item.row);
        }
        return success().set(name, list);
    }

    /** On the app's side "db" (no such item) and "owner" (someone else's) both count as deleted. */
    private static ObjectNode delete(Map<Integer, Item> map, int id, User user) {
        Item item = map.get(id);
        if (item == null)
            return failed("db");
        if (item.row.path("UserID").asInt() != user.id)
            return failed("owner");
        map.remove(id);
        return success();
    }

    private ArrayNode loadEvents() throws IOException {
        try (InputStream in = NavAppApiServer.class.getResourceAsStream("events.json")) {
            ArrayNode list = (ArrayNode) JSON.readTree(in).get("events");
            for (JsonNode event : list) {
                for (JsonNode r : ((ObjectNode) event).remove("routes")) {
                    Item route = new Item();
                    int id = nextId++;
                    route.row = ((ObjectNode) r).put("ID", id).putNull("GroupID").put("EventID", event.get("ID").asInt())
                            .putNull("ConnectorKey").put("UserID", 0);
                    route.points = (ArrayNode) route.row.remove("waypoints");
                    route.pois = (ArrayNode) route.row.remove("pointsOfInterest");
                    for (JsonNode p : route.points)
                        ((ObjectNode) p).put("ID", nextId++).put("RouteID", id);
                    for (JsonNode p : route.pois)
                        ((ObjectNode) p).put("ID", nextId++).put("RouteID", id);
                    store(routes, id, route);
                }
            }
            return list;
        }
    }

    private static ObjectNode success() {
        return JSON.createObjectNode().put("status", "success");
    }

    private static ObjectNode failed(String error) {
        return JSON.createObjectNode().put("status", "failed").put("error", error);
    }

    /** Epoch seconds as sent (or "null": now) to the date text the app reads. */
    private static String date(String seconds) {
        long s = seconds == null || seconds.equals("null") ? Instant.now().getEpochSecond() : Long.parseLong(seconds.trim());
        return DATE.format(Instant.ofEpochSecond(s));
    }

    private static int integer(String text) {
        return Integer.parseInt(text == null ? "" : text.trim());
    }

    private static double number(String text) {
        return Double.parseDouble(text == null ? "" : text.trim());
    }

    private static JsonNode tree(String text) {
        try {
            return JSON.readTree(text);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static ArrayNode array(String text) {
        JsonNode node = tree(text == null ? "" : text);
        if (!node.isArray())
            throw new IllegalArgumentException("not a JSON array");
        return (ArrayNode) node;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }
}
