/*
 * A stand-in for the app's servers, for local runs and tests: NOT the real services. One process
 * answers for the feed server, Google Places, the Twitter timeline, OpenWeatherMap and Parse from
 * the data file given as first argument, kept in memory, on ip:443 (TLS) and ip:80 (plain HTTP),
 * dispatching on the Host header, then the path. Usage: stub.StubServer <data.json> [ip]
 */
package stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import org.json.*;

public final class StubServer {
    private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter TWEETED = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
    private static final DateTimeFormatter PARSE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** Icon colours by OpenWeatherMap condition group (the code's digits); night codes are darker. */
    private static final Map<String, Integer> ICON_COLOURS = Map.of("01", 0xF5B700, "02", 0x7FB8E6, "03", 0x9E9E9E,
            "04", 0x616161, "09", 0x3A7BD5, "10", 0x1E4FA8, "11", 0x7E3FBF, "13", 0x4FC3D9, "50", 0xA1887F);
    private static final Pattern ICON = Pattern.compile("/img/w/(\\d\\d)([dn])\\.png");

    /** One request: query and form (or multipart) fields in params, file parts in files. */
    record Request(String method, String path, Map<String, String> params, Map<String, byte[]> files, byte[] body) {
        String route() {
            return method + " " + path;
        }

        String get(String name) {
            return params.getOrDefault(name, "").trim();
        }

        String required(String name) {
            if (get(name).isEmpty()) throw fail(400, name + " is required");
            return get(name);
        }

        int integer(String name, int fallback) {
            try {
                return get(name).isEmpty() ? fallback : Integer.parseInt(get(name));
            } catch (NumberFormatException e) {
                throw fail(400, name + " must be a whole number");
            }
        }

        double number(String name) {
            return parseNumber(required(name), name);
        }
    }

    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(UTF_8));
        }
    }

    /** Thrown by the handlers to answer with a status and a JSON body. */
    static final class Fail extends RuntimeException {
        final int status;
        final JSONObject body;

        Fail(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    static final class User {
        String id, first, last, email, password, avatar = "";
    }

    static final class Event {
        int id, reports;
        String userId, text, created, status = "unverified", placeName, placeAddress; // placeName null: no place
        Double lat, lng; // null: no coordinates
        byte[] media;
        boolean deleted;
        final Set<String> supporters = new HashSet<>(), hiddenBy = new HashSet<>();
    }

    record Remark(int id, int eventId, String userId, String text, String created) {}

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // access token -> user id
    private final TreeMap<Integer, Event> events = new TreeMap<>();
    private final List<Remark> remarks = new ArrayList<>();
    private final JSONArray subscriptions;
    private final List<JSONObject> places, cities, tweets; // as in the data file; tweets newest first
    private final Map<String, String> avatars = new HashMap<>(); // lower-case screen name -> avatar
    private final Map<String, JSONObject> installations = new LinkedHashMap<>();
    private final JSONArray pushes = new JSONArray();
    private final SecureRandom random = new SecureRandom();

    private StubServer(JSONObject data) throws JSONException {
        for (JSONObject u : objects(data.getJSONArray("users"))) {
            User user = new User();
            user.id = u.getString("id");
            user.first = u.getString("first_name");
            user.last = u.getString("last_name");
            user.email = u.getString("email");
            user.password = u.getString("password");
            user.avatar = u.optString("profile_image_url");
            users.put(user.id, user);
            tokens.put(u.getString("access_token"), user.id);
        }
        for (JSONObject e : objects(data.getJSONArray("events"))) {
            Event event = new Event();
            event.id = e.getInt("id");
            event.userId = e.getString("user_id");
            event.text = e.getString("text");
            event.created = e.getString("created");
            event.status = e.optString("status", event.status);
            JSONObject place = e.optJSONObject("place");
            if (place != null) {
                event.placeName = place.optString("name");
                event.placeAddress = place.optString("address");
                event.lat = place.has("lat") ? place.getDouble("lat") : null;
                event.lng = place.has("lng") ? place.getDouble("lng") : null;
            }
            events.put(event.id, event);
        }
        for (JSONObject m : objects(data.getJSONArray("remarks"))) {
            remarks.add(new Remark(m.getInt("id"), m.getInt("event_id"), m.getString("user_id"),
                    m.getString("text"), m.getString("created")));
        }
        subscriptions = data.getJSONArray("subscriptions");
        places = objects(data.getJSONArray("places"));
        cities = objects(data.getJSONArray("cities"));
        tweets = objects(data.getJSONArray("tweets"));
        tweets.sort(Comparator.comparing((JSONObject t) -> ZonedDateTime.parse(t.optString("created_at"), TWEETED)));
        Collections.reverse(tweets);
        for (JSONObject t : tweets) avatars.put(t.getString("screen_name").toLowerCase(Locale.ROOT), "");
        for (JSONObject s : objects(subscriptions)) {
            avatars.put(s.getString("screen_name").toLowerCase(Locale.ROOT), s.optString("avatar"));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stub.StubServer <data.json> [ip]");
            System.exit(2);
        }
        StubServer stub = new StubServer(new JSONObject(Files.readString(Path.of(args[0]))));
        String ip = args.length > 1 ? args[1] : "127.0.0.1";
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stub.keystore", "target/net/server.jks")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        var pool = Executors.newFixedThreadPool(4);
        for (HttpServer server : List.of(https, HttpServer.create(new InetSocketAddress(ip, 80), 0))) {
            server.createContext("/", stub::handle);
            server.setExecutor(pool);
            server.start();
        }
        log("stub server on " + ip + ":443 (https) and " + ip + ":80 (http)");
    }

    // ----- plumbing

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            log(exchange.getRequestMethod() + " " + host + " " + exchange.getRequestURI().getPath());
            Reply reply;
            try {
                Request r = read(exchange);
                synchronized (this) {
                    Object result = switch (host) {
                        case "api.events.example", "api.disaster-feed.example" -> feed(r);
                        case "maps.googleapis.com" -> places(r);
                        case "api.twitter.com" -> twitter(r);
                        case "api.openweathermap.org" -> weather(r);
                        case "openweathermap.org" -> icon(r);
                        case "api.parse.com" -> parse(r);
                        default -> throw fail(404, "unknown host " + host);
                    };
                    reply = result instanceof Reply given ? given : Reply.json(200, result);
                }
            } catch (Fail f) {
                reply = Reply.json(f.status, f.body);
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.json(500, obj("error", "internal error: " + e));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } catch (Exception e) {
            log("could not answer: " + e);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), UTF_8, params);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) parseMultipart(body, type, params, files);
        else if (!type.toLowerCase(Locale.ROOT).contains("json")) {
            Charset charset = charset(type, ISO_8859_1);
            parseForm(new String(body, charset), charset, params);
        }
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        return new Request(method, exchange.getRequestURI().getPath(), params, files, body);
    }

    /** Decodes url-encoded pairs in the charset, names too (geo%5Blat%5D is geo[lat]). */
    private static void parseForm(String text, Charset charset, Map<String, String> params) {
        if (text == null) return;
        try {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
            }
        } catch (IllegalArgumentException e) {
            throw fail(400, "badly encoded form");
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");

    /**
     * The charset a Content-Type declares, else the fallback: ISO-8859-1 for a url-encoded body (HttpClient's
     * UrlEncodedFormEntity encodes in it and names no charset), UTF-8 for a multipart text part.
     */
    private static Charset charset(String type, Charset fallback) {
        Matcher charset = CHARSET.matcher(type);
        try {
            return charset.find() ? Charset.forName(charset.group(1)) : fallback;
        } catch (IllegalArgumentException e) {
            throw fail(400, "unknown charset " + charset.group(1));
        }
    }

    /** Splits multipart/form-data: parts with a filename go to files, the others to params. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        Matcher boundary = BOUNDARY.matcher(type);
        if (!boundary.find()) throw fail(400, "multipart without boundary");
        String text = new String(body, ISO_8859_1); // one char per byte, so file bytes survive
        String delimiter = "\r\n--" + boundary.group(1).trim();
        int pos = text.indexOf(delimiter.substring(2));
        if (pos < 0) throw fail(400, "bad multipart body");
        pos += delimiter.length() - 2;
        while (!text.startsWith("--", pos)) {
            int headersEnd = text.indexOf("\r\n\r\n", pos);
            int end = headersEnd < 0 ? -1 : text.indexOf(delimiter, headersEnd + 4);
            if (end < 0) throw fail(400, "bad multipart body");
            String headers = text.substring(pos, headersEnd);
            byte[] content = text.substring(headersEnd + 4, end).getBytes(ISO_8859_1);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) files.put(name.group(1), content);
                else params.put(name.group(1), new String(content, charset(headers, UTF_8)));
            }
            pos = end + delimiter.length();
        }
    }

    // ----- feed server (both feed host names)

    private Object feed(Request r) {
        if (r.method().equals("GET") && r.path().matches("/media/\\d+\\.jpg")) {
            Event e = events.get(Integer.valueOf(r.path().replaceAll("\\D", "")));
            if (e == null || e.deleted || e.media == null) throw fail(404, "no such media");
            return new Reply(200, "image/jpeg", e.media);
        }
        String viewer = tokens.get(r.get("access_token")); // null: none or unknown token
        return switch (r.route().replaceFirst(" /disaster/1/", " ")) {
            case "GET feeds/all.json" -> page(r, viewer);
            case "GET feeds/places.json" -> {
                double lat = r.number("lat"), lng = r.number("lng"), radius = r.number("radius");
                JSONArray near = new JSONArray();
                events.values().stream()
                        .filter(e -> visible(e, viewer) && e.lat != null && distance(lat, lng, e.lat, e.lng) <= radius)
                        .sorted(Comparator.comparingDouble(e -> distance(lat, lng, e.lat, e.lng)))
                        .forEach(e -> near.put(eventJson(e, viewer)));
                yield obj("places", near);
            }
            case "GET feeds/show.json" -> eventJson(event(r), viewer);
            case "GET feeds/remarks.json" -> {
                Event e = event(r);
                JSONArray list = new JSONArray();
                remarks.stream().filter(m -> m.eventId() == e.id).forEach(m -> list.put(remarkJson(m)));
                yield list;
            }
            case "GET subscriptions.json" -> subscriptions;
            case "POST feeds/create.json" -> create(r, auth(r), false);
            case "POST feeds/create_with_media.json" -> create(r, auth(r), true);
            case "POST feeds/support.json" -> {
                User user = auth(r);
                Event e = event(r);
                switch (r.get("support")) {
                    case "1" -> e.supporters.add(user.id);
                    case "0" -> e.supporters.remove(user.id);
                    default -> throw fail(400, "support must be 1 or 0");
                }
                yield obj("id", "" + e.id, "likes", likes(e, user.id));
            }
            case "POST feeds/hide.json" -> {
                User user = auth(r);
                Event e = event(r);
                e.hiddenBy.add(user.id);
                yield obj("id", "" + e.id, "hidden", true);
            }
            case "POST feeds/report.json" -> {
                auth(r);
                Event e = event(r);
                yield obj("id", "" + e.id, "reports", ++e.reports);
            }
            case "POST feeds/delete.json" -> {
                Event e = ownEvent(r);
                e.deleted = true;
                yield obj("id", "" + e.id, "deleted", true);
            }
            case "POST feeds/update.json" -> {
                Event e = ownEvent(r);
                e.text = r.required("message");
                yield eventJson(e, e.userId);
            }
            case "POST feeds/remarks/create.json" -> {
                User user = auth(r);
                Event e = event(r);
                int id = remarks.stream().mapToInt(Remark::id).max().orElse(0) + 1;
                Remark remark = new Remark(id, e.id, user.id, r.required("message"), CREATED.format(Instant.now()));
                remarks.add(remark);
                yield remarkJson(remark);
            }
            case "POST users/signup.json" -> {
                User user = new User();
                user.first = r.required("first_name");
                user.last = r.required("last_name");
                user.email = r.required("email");
                user.password = r.required("password");
                if (byEmail(user.email) != null) throw fail(409, "email is already taken");
                user.id = "" + (users.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
                users.put(user.id, user);
                yield session(user);
            }
            case "POST users/signin.json" -> {
                User user = byEmail(r.required("email"));
                if (user == null || !user.password.equals(r.required("password"))) {
                    throw fail(401, "wrong email or password");
                }
                yield session(user);
            }
            case "POST users/update.json" -> {
                User user = auth(r);
                String first = r.required("first_name"), last = r.required("last_name");
                user.first = first;
                user.last = last;
                yield obj("user", userJson(user, true));
            }
            case "POST users/update_email.json" -> {
                User user = auth(r), other = byEmail(r.required("email"));
                if (other != null && other != user) throw fail(409, "email is already taken");
                user.email = r.get("email");
                yield obj("user", userJson(user, true));
            }
            case "POST users/update_password.json" -> {
                User user = auth(r);
                if (!user.password.equals(r.get("current_password"))) throw fail(401, "current password is wrong");
                user.password = r.required("new_password");
                yield obj("user", userJson(user, true));
            }
            default -> throw fail(404, "no such endpoint: " + r.route());
        };
    }

    /** Newest first, at most count, ids above since_id and below max_id (each when > 0). */
    private JSONArray page(Request r, String viewer) {
        int count = r.integer("count", 20), sinceId = r.integer("since_id", 0), maxId = r.integer("max_id", 0);
        if (count < 1) throw fail(400, "count must be positive");
        JSONArray page = new JSONArray();
        for (Event e : events.descendingMap().values()) {
            if (page.length() == count) break;
            if (visible(e, viewer) && (sinceId <= 0 || e.id > sinceId) && (maxId <= 0 || e.id < maxId)) {
                page.put(eventJson(e, viewer));
            }
        }
        return page;
    }

    private JSONObject create(Request r, User user, boolean withMedia) {
        Event e = new Event();
        e.text = r.required("message");
        e.media = withMedia ? r.files().get("media") : null;
        if (withMedia && (e.media == null || e.media.length == 0)) throw fail(400, "media is required");
        String lat = r.get("geo[lat]"), lng = r.get("geo[lng]");
        if (lat.isEmpty() != lng.isEmpty()) throw fail(400, "geo[lat] and geo[lng] go together");
        e.lat = lat.isEmpty() ? null : parseNumber(lat, "geo[lat]");
        e.lng = lng.isEmpty() ? null : parseNumber(lng, "geo[lng]");
        if (!lat.isEmpty() || !r.get("geo[name]").isEmpty()) {
            e.placeName = r.get("geo[name]");
            e.placeAddress = r.get("geo[address]");
        }
        e.id = events.isEmpty() ? 1 : events.lastKey() + 1;
        e.userId = user.id;
        e.created = CREATED.format(Instant.now());
        events.put(e.id, e);
        return eventJson(e, user.id);
    }

    /** Signs the user in with a new random access token. */
    private JSONObject session(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, user.id);
        return obj("access_token", token, "user", userJson(user, true));
    }

    private User byEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    /** The token's user; 401 when the token is missing or unknown. */
    private User auth(Request r) {
        String id = tokens.get(r.get("access_token"));
        if (id == null) throw fail(401, "missing or wrong access_token");
        return users.get(id);
    }

    /** The event named by id: 400 when missing, 404 when unknown or deleted. */
    private Event event(Request r) {
        int id = r.integer("id", -1);
        if (id < 0) throw fail(400, "id is required");
        Event e = events.get(id);
        if (e == null || e.deleted) throw fail(404, "no such event: " + id);
        return e;
    }

    /** The event, if the token's user owns it (else 401, 400, 404 or 403). */
    private Event ownEvent(Request r) {
        User user = auth(r);
        Event e = event(r);
        if (!e.userId.equals(user.id)) throw fail(403, "not the owner of event " + e.id);
        return e;
    }

    private static boolean visible(Event e, String viewer) {
        return !e.deleted && !e.hiddenBy.contains(viewer);
    }

    private JSONObject eventJson(Event e, String viewer) {
        JSONObject coordinates = e.lat == null ? null : obj("coordinates", obj("lat", "" + e.lat, "lng", "" + e.lng));
        return obj("id", "" + e.id, "user", userJson(users.get(e.userId), false), "created", e.created,
                "text", e.text, "status", e.status,
                "files", e.media == null ? null : obj("link", "https://api.events.example/media/" + e.id + ".jpg"),
                "place", e.placeName == null ? null
                        : obj("name", e.placeName, "address", e.placeAddress, "location", coordinates),
                "likes", likes(e, viewer));
    }

    private static JSONObject likes(Event e, String viewer) {
        return obj("total", "" + e.supporters.size(), "liked", e.supporters.contains(viewer) ? "1" : "0");
    }

    private JSONObject remarkJson(Remark m) {
        return obj("id", "" + m.id(), "user", userJson(users.get(m.userId()), false),
                "text", m.text(), "created", m.created());
    }

    /** The user; the email only in the users endpoints' answers. */
    private static JSONObject userJson(User u, boolean withEmail) {
        return obj("id", u.id, "first_name", u.first, "last_name", u.last, "email", withEmail ? u.email : null,
                "profile_image_url", u.avatar);
    }

    // ----- Google Places

    private JSONObject places(Request r) {
        JSONArray results = new JSONArray();
        switch (r.route()) {
            case "GET /maps/api/place/nearbysearch/json" -> {
                // The real Places API answers a missing or malformed location with HTTP 200 and
                // status INVALID_REQUEST, and needs an API key; this stub asks for no key and
                // answers HTTP 400 with an error object.
                String[] at = r.required("location").split(",", 2);
                double lat = parseNumber(at[0], "location"), lng = parseNumber(at.length < 2 ? "" : at[1], "location");
                double radius = r.number("radius");
                // Every place in range comes back in one answer, while the real nearby search
                // gives at most 20 per page plus a next_page_token.
                places.stream()
                        .filter(p -> distance(lat, lng, p.optDouble("lat"), p.optDouble("lng")) <= radius)
                        .sorted(Comparator.comparingDouble(p -> distance(lat, lng, p.optDouble("lat"), p.optDouble("lng"))))
                        .forEach(p -> results.put(placeJson(p, "vicinity")));
            }
            case "GET /maps/api/place/textsearch/json" -> {
                String query = r.required("query").toLowerCase(Locale.ROOT);
                // Matches only a case-insensitive substring of the name, where the real text
                // search also matches addresses and place types.
                places.stream()
                        .filter(p -> p.optString("name").toLowerCase(Locale.ROOT).contains(query))
                        .forEach(p -> results.put(placeJson(p, "formatted_address")));
            }
            default -> throw fail(404, "no such endpoint: " + r.route());
        }
        return obj("status", results.length() > 0 ? "OK" : "ZERO_RESULTS", "results", results);
    }

    private JSONObject placeJson(JSONObject p, String addressKey) {
        return obj("name", p.optString("name"), addressKey, p.optString("vicinity"),
                "reference", "ref-" + (places.indexOf(p) + 1),
                "geometry", obj("location", obj("lat", p.optDouble("lat"), "lng", p.optDouble("lng"))));
    }

    // ----- Twitter

    /** A user's tweets, newest first; id_str counts up with time over all tweets. */
    private JSONArray twitter(Request r) {
        // No OAuth credentials are checked, though the real v1.1 API requires them on every
        // request.
        if (!r.route().equals("GET /1.1/statuses/user_timeline.json")) throw fail(404, "no such endpoint: " + r.route());
        String screenName = r.required("screen_name");
        String avatar = avatars.get(screenName.toLowerCase(Locale.ROOT));
        if (avatar == null) throw fail(404, "no such user: " + screenName);
        // count has no upper bound here, while the real timeline returns at most 200 tweets per
        // request.
        int count = r.integer("count", 20);
        if (count < 1) throw fail(400, "count must be positive");
        JSONArray timeline = new JSONArray();
        for (int i = 0; i < tweets.size() && timeline.length() < count; i++) {
            JSONObject t = tweets.get(i);
            if (!t.optString("screen_name").equalsIgnoreCase(screenName)) continue;
            String media = t.optString("media_url");
            // id_str is a small counter, not a real 64-bit tweet id: with 5 tweets the newest is
            // "5" and the oldest "1". Each tweet also carries far fewer fields than the real API
            // gives.
            timeline.put(obj("id_str", "" + (tweets.size() - i), "text", t.optString("text"),
                    "created_at", t.optString("created_at"),
                    "user", obj("name", t.optString("name"), "screen_name", t.optString("screen_name"),
                            "profile_image_url", avatar),
                    "entities", media.isEmpty() ? obj() : obj("media", new JSONArray().put(obj("media_url", media)))));
        }
        return timeline;
    }

    // ----- OpenWeatherMap

    private JSONObject weather(Request r) {
        String route = r.route();
        // No appid is checked, while the real OpenWeatherMap answers 401 without a valid key.
        if (!route.equals("GET /data/2.5/weather") && !route.equals("GET /data/2.5/forecast/daily")) {
            throw fail(404, "no such endpoint: " + route);
        }
        // The country after the comma is dropped, so cities that share a name in the data resolve
        // to the first one; the real service uses the country to choose.
        String q = r.get("q").split(",")[0].trim(); // "Manila,PH" names Manila
        Optional<JSONObject> found;
        if (!q.isEmpty()) {
            found = cities.stream().filter(c -> c.optString("name").equalsIgnoreCase(q)).findFirst();
        } else {
            double lat = r.number("lat"), lon = r.number("lon");
            found = cities.stream()
                    .min(Comparator.comparingDouble(c -> distance(lat, lon, c.optDouble("lat"), c.optDouble("lon"))));
        }
        JSONObject c = found.orElseThrow(() -> new Fail(404, obj("cod", "404", "message", "city not found")));
        JSONArray conditions = new JSONArray().put(obj("main", c.optString("main"),
                "description", c.optString("description"), "icon", c.optString("icon")));
        if (route.endsWith("/weather")) {
            // temp is always Kelvin and the units parameter is ignored; the real service gives
            // Celsius for units=metric.
            return obj("weather", conditions, "main", obj("temp", c.optDouble("temp_kelvin"), "humidity", c.optInt("humidity")),
                    "wind", obj("speed", c.optDouble("wind")), "dt", Instant.now().getEpochSecond(),
                    "sys", obj("country", c.optString("country")), "name", c.optString("name"));
        }
        if (r.integer("cnt", 7) < 1) throw fail(400, "cnt must be positive");
        // Day temperatures come out as stored, in Celsius, whatever units says; the real service
        // gives Kelvin when units is absent.
        JSONArray days = c.optJSONArray("forecast"), list = new JSONArray(); // day temperatures, Celsius
        long noon = LocalDate.now(ZoneOffset.UTC).atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
        for (int i = 0; days != null && i < Math.min(r.integer("cnt", 7), days.length()); i++) {
            list.put(obj("dt", noon + i * 86400L, "temp", obj("day", days.optDouble(i)), "weather", conditions));
        }
        return obj("list", list);
    }

    /** An icon (openweathermap.org/img/w/<code>.png): a plain disc in its condition group's colour. */
    private static Reply icon(Request r) throws IOException {
        Matcher code = ICON.matcher(r.path());
        if (!r.method().equals("GET") || !code.matches() || !ICON_COLOURS.containsKey(code.group(1))) {
            throw fail(404, "no such icon: " + r.path());
        }
        int rgb = ICON_COLOURS.get(code.group(1));
        if (code.group(2).equals("n")) rgb = (rgb >> 1) & 0x7F7F7F;
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 50; y++) {
                if (Math.hypot(x - 24.5, y - 24.5) <= 20) image.setRGB(x, y, 0xFF000000 | rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    // ----- Parse

    private Object parse(Request r) throws JSONException {
        String now = PARSE_TIME.format(Instant.now()), prefix = "/1/classes/_Installation/";
        // No X-Parse-Application-Id or REST key header is checked, unlike the real Parse API.
        if (r.route().equals("POST /1/classes/_Installation")) {
            String id = "";
            while (id.length() < 10) id += Character.forDigit(random.nextInt(36), 36);
            JSONObject installation = merge(obj("objectId", id, "createdAt", now, "updatedAt", now), body(r));
            installations.put(id, installation);
            log("parse installation created: " + installation);
            return Reply.json(201, obj("objectId", id, "createdAt", now));
        }
        if (r.method().equals("PUT") && r.path().startsWith(prefix)) {
            JSONObject installation = installations.get(r.path().substring(prefix.length()));
            if (installation == null) throw new Fail(404, obj("code", 101, "error", "object not found for update"));
            merge(installation, body(r)).put("updatedAt", now);
            log("parse installation updated: " + installation);
            return obj("updatedAt", now);
        }
        switch (r.route()) {
            case "POST /1/push":
                JSONObject push = body(r);
                pushes.put(push);
                log("parse push: " + push);
                return obj("result", true);
            case "GET /1/installations": return new JSONArray(installations.values());
            case "GET /1/pushes": return pushes;
            default:
                // Any other /1/ request gets 200 with an empty object, where the real Parse API
                // answers each endpoint in its own way.
                if (!r.path().startsWith("/1/")) throw fail(404, "no such endpoint: " + r.route());
                log("parse request answered with {}: " + r.route());
                return obj();
        }
    }

    private static JSONObject body(Request r) {
        try {
            return new JSONObject(new String(r.body(), UTF_8));
        } catch (JSONException e) {
            throw fail(400, "body is not a JSON object");
        }
    }

    /** Sets the changed fields into target; {"__op": "AddUnique" or "Remove", "objects": [..]} edits an array. */
    private static JSONObject merge(JSONObject target, JSONObject changes) throws JSONException {
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject change = changes.optJSONObject(key);
            String op = change == null ? "" : change.optString("__op");
            // Only AddUnique and Remove are applied. Other Parse operators such as Increment, Add
            // or Delete are stored verbatim, so {"__op": "Increment", "amount": 1} becomes the
            // field's value instead of raising it by one.
            if (!op.equals("AddUnique") && !op.equals("Remove")) {
                target.put(key, changes.get(key));
                continue;
            }
            List<Object> values = new ArrayList<>();
            JSONArray current = target.optJSONArray(key), objects = change.optJSONArray("objects");
            for (int i = 0; current != null && i < current.length(); i++) values.add(current.get(i));
            for (int i = 0; objects != null && i < objects.length(); i++) {
                String value = objects.get(i).toString();
                if (op.equals("Remove")) values.removeIf(v -> v.toString().equals(value));
                else if (values.stream().noneMatch(v -> v.toString().equals(value))) values.add(objects.get(i));
            }
            target.put(key, new JSONArray(values));
        }
        return target;
    }

    // ----- helpers

    static Fail fail(int status, String message) {
        return new Fail(status, obj("error", message));
    }

    /** A JSON object from name, value pairs; pairs with a null value are left out. */
    static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** The objects of an array (android's JSONArray is not Iterable). */
    static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    static double parseNumber(String value, String name) {
        try {
            double d = Double.parseDouble(value.trim());
            if (Double.isFinite(d)) return d;
        } catch (NumberFormatException e) {
            // answered below
        }
        throw fail(400, name + " must be a number");
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
