// Stand-in for the two servers the app calls, which cannot be had here: the app's own traffic
// server (the Config URLs under /api/) and the Google geocoding and directions web services
// (under /maps/api/). One small HTTP server on this machine does the real work of both on what the
// app sends it, plus an optional events file given at its start (the feed's own XML format):
//   java stubserver.StubServer [port] [events.xml]
// Runs and tests point the app at it with the system properties eds.server and eds.google.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves one local HTTP endpoint. handle merges the query string and form body into one map. Paths
 * under /maps/api/geocode and /maps/api/directions get answers built from the fixed PLACES table.
 * Paths under /api go to api, after an init handshake hands out a time hash and each later call
 * has that hash checked; api reads and changes the shared synchronized lists and maps of events,
 * route segments, raw points and push routes. Events start from an optional XML file of Placemark
 * elements and are served back in that form. Unlike Google's services, it knows only the seventeen
 * listed towns and draws routes as straight lines between stops.
 */
public class StubServer {

    /** Slovak towns: name, region (as the app's region list names it), latitude, longitude, and a street and number where known. */
    static final String[][] PLACES = {
            {"Bratislava", "Bratislavský kraj", "48.1486", "17.1077", "Hlavné námestie", "1"},
            {"Senec", "Bratislavský kraj", "48.2189", "17.4004", "Lichnerova", "10"},
            {"Malacky", "Bratislavský kraj", "48.4361", "17.0238", "", ""},
            {"Pezinok", "Bratislavský kraj", "48.2892", "17.2664", "", ""},
            {"Trnava", "Trnavský kraj", "48.3774", "17.5872", "Hlavná", "5"},
            {"Piešťany", "Trnavský kraj", "48.5918", "17.8272", "", ""},
            {"Trenčín", "Trenčiansky kraj", "48.8945", "18.0444", "Mierové námestie", "2"},
            {"Nitra", "Nitriansky kraj", "48.3069", "18.0864", "Štefánikova trieda", "3"},
            {"Komárno", "Nitriansky kraj", "47.7631", "18.1203", "", ""},
            {"Žilina", "Žilinský kraj", "49.2231", "18.7394", "Mariánske námestie", "4"},
            {"Martin", "Žilinský kraj", "49.0636", "18.9214", "", ""},
            {"Banská Bystrica", "Banskobystrický kraj", "48.7395", "19.1535", "Námestie SNP", "6"},
            {"Zvolen", "Banskobystrický kraj", "48.5762", "19.1371", "", ""},
            {"Prešov", "Prešovský kraj", "48.9984", "21.2339", "Hlavná", "7"},
            {"Poprad", "Prešovský kraj", "49.0614", "20.2980", "", ""},
            {"Košice", "Košický kraj", "48.7164", "21.2611", "Hlavná", "8"},
            {"Michalovce", "Košický kraj", "48.7543", "21.9195", "", ""},
    };
    /** Names of the report kinds 2..12 (the report form's button tag + 2). */
    static final String[] KIND_NAMES = {"Hliadka", "Nehoda", "Obmedzenie", "Mobilná hliadka", "Mobilný radar", "Radar",
            "Uzávierka", "Nebezpečenstvo šmyku", "Neupravené cesty", "Kolóna", "Práca na ceste"};
    static final double PLACE_RANGE_M = 30000, ROUTE_FEED_RANGE_M = 50000;
    static final long TIME_TOLERANCE_S = 300;

    public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> segments = Collections.synchronizedList(new ArrayList<>());
    public final List<Object> rawPoints = Collections.synchronizedList(new ArrayList<>());
    public final Set<Integer> noLongerCurrent = Collections.synchronizedSet(new HashSet<>());
    /** Route ids with pushes on, and the saved route ids of the last sync, per push token. */
    public final Map<String, Set<String>> activePushes = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, List<String>> syncedRoutes = Collections.synchronizedMap(new HashMap<>());
    private final HttpServer http;
    private int nextEventId = 1;

    public StubServer(int port, File eventsFile) throws Exception {
        if (eventsFile != null) readEvents(eventsFile);
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println("stand-in servers at " + server.url() + " (" + server.events.size() + " events)");
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
            q.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath();
            // No key or other Google parameter is checked, so a request without a key succeeds
            // here, where Google refuses it. Any path under /maps/api/geocode, an xml output path
            // included, gets JSON here, whereas Google answers its xml paths in XML.
            if (path.startsWith("/maps/api/geocode")) {
                answer = geocode(q);
            } else if (path.startsWith("/maps/api/directions")) {
                answer = directions(q);
            } else if (!path.startsWith("/api")) {
                status = 404;
                answer = json("errorMessage", "unknown path");
            } else if ("init".equals(q.get("action"))) {
                answer = json("result", map("th", timeHash(System.currentTimeMillis() / 1000)));
            } else if (!timeIsValid(q.get("th"))) {
                status = 403;
                answer = json("errorMessage", "invalid time hash");
            } else {
                answer = api(q);
            }
        } catch (Exception e) {
            status = 400;
            answer = json("errorMessage", String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("<") ? "text/xml; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String api(Map<String, String> q) throws Exception {
        String action = String.valueOf(q.get("action"));
        switch (action) {
            case "events":
                return eventsFeed();
            case "routes":
                return routesFeed(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")));
            case "sendEvent":
                addReport(q);
                return json("errorMessage", "");
            case "noActual":
                int id = Integer.parseInt(q.get("event"));
                synchronized (events) {
                    for (Map<String, Object> event : events) {
                        if (event.get("id").equals(id)) {
                            noLongerCurrent.add(id);
                            return json("errorMessage", "");
                        }
                    }
                }
                return json("errorMessage", "unknown event " + id);
            case "sendRouteSegments":
                for (Map<String, Object> s : new JSONDeserializer<List<Map<String, Object>>>().deserialize(q.get("route"))) {
                    Map<String, Object> first = (Map<String, Object>) s.get("firstPoint");
                    segments.add(map("id", segments.size() + 1, "time", ((Number) s.get("timestamp")).longValue(),
                            "speed_id", ((Number) s.get("speedId")).intValue(), "polyline", s.get("polyline"),
                            "latitude", ((Number) first.get("latitude")).doubleValue(), "longitude", ((Number) first.get("longitude")).doubleValue()));
                }
                return json("errorMessage", "");
            case "sendRoute":
                rawPoints.addAll(new JSONDeserializer<List<Object>>().deserialize(q.get("route")));
                return json("errorMessage", "");
            case "activate":
            case "deactivate":
            case "sync":
                String token = q.get("push_token");
                if (token == null || token.isEmpty()) return json("errorMessage", "no push token");
                Set<String> active = activePushes.computeIfAbsent(token, t -> Collections.synchronizedSet(new HashSet<>()));
                if (action.equals("sync")) {
                    List<String> ids = new ArrayList<>();
                    for (String routeId : q.getOrDefault("route_ids", "").split(",")) if (!routeId.isEmpty()) ids.add(routeId);
                    syncedRoutes.put(token, ids);
                } else if (q.get("route_id") == null || q.get("route_id").isEmpty()) {
                    return json("errorMessage", "no route");
                } else if (action.equals("activate")) {
                    active.add(q.get("route_id"));
                } else {
                    active.remove(q.get("route_id"));
                }
                return json("errorMessage", "");
            default:
                return json("errorMessage", "unknown action " + action);
        }
    }

    // --- the event feed

    private void readEvents(File file) throws Exception {
        NodeList placemarks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("Placemark");
        for (int i = 0; i < placemarks.getLength(); i++) {
            Element p = (Element) placemarks.item(i);
            String[] coordinates = text(p, "coordinates").split(",");
            int id = Integer.parseInt(text(p, "id"));
            nextEventId = Math.max(nextEventId, id + 1);
            events.add(event(id, text(p, "type"), Integer.parseInt(text(p, "type_id")), text(p, "name"), text(p, "region"),
                    text(p, "location"), text(p, "description"), text(p, "styleUrl"), Long.parseLong(text(p, "dateUpdate")),
                    Double.parseDouble(coordinates[1].trim()), Double.parseDouble(coordinates[0].trim())));
        }
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static Map<String, Object> event(int id, String type, int typeId, String name, String region, String location,
                                             String description, String styleUrl, long dateUpdate, double lat, double lng) {
        return map("id", id, "type", type, "type_id", typeId, "name", name, "region", region, "location", location,
                "description", description, "styleUrl", styleUrl, "dateUpdate", dateUpdate, "lat", lat, "lng", lng);
    }

    /** A report of the app's form: its values come URL-encoded once more by the app. */
    private void addReport(Map<String, String> q) throws Exception {
        double lat = Double.parseDouble(twice(q, "positionData[latitude]"));
        double lng = Double.parseDouble(twice(q, "positionData[longitude]"));
        int kind = Integer.parseInt(twice(q, "kind"));
        String street = twice(q, "positionData[ulica]"), number = twice(q, "positionData[cisloUlice]"), city = twice(q, "positionData[mesto]");
        String[] place = nearestPlace(lat, lng, Double.MAX_VALUE);
        String location = (street + " " + number).trim();
        location = location.isEmpty() ? city : city.isEmpty() ? location : location + ", " + city;
        synchronized (events) {
            events.add(event(nextEventId++, "Aktuálne", 1, kind >= 2 && kind - 2 < KIND_NAMES.length ? KIND_NAMES[kind - 2] : "Udalosť",
                    place[1], location, twice(q, "moreInfo"), "#kind" + kind, System.currentTimeMillis() / 1000, lat, lng));
        }
    }

    private static String twice(Map<String, String> q, String name) throws Exception {
        return URLDecoder.decode(q.get(name), "UTF-8");
    }

    private String eventsFeed() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml><Document>\n");
        synchronized (events) {
            for (Map<String, Object> e : events) {
                xml.append("<Placemark>");
                for (String field : new String[]{"id", "type", "type_id", "name", "region", "location", "description", "styleUrl", "dateUpdate"}) {
                    xml.append('<').append(field).append('>').append(escape(String.valueOf(e.get(field)))).append("</").append(field).append('>');
                }
                xml.append("<Point><coordinates>").append(e.get("lng")).append(',').append(e.get("lat")).append("</coordinates></Point></Placemark>\n");
            }
        }
        return xml.append("</Document></kml>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String routesFeed(double lat, double lng) {
        List<Map<String, Object>> near = new ArrayList<>();
        synchronized (segments) {
            for (Map<String, Object> s : segments) {
                if (distance(lat, lng, (Double) s.get("latitude"), (Double) s.get("longitude")) <= ROUTE_FEED_RANGE_M) {
                    near.add(map("id", s.get("id"), "time", s.get("time"), "speed_id", s.get("speed_id"), "polyline", s.get("polyline")));
                }
            }
        }
        return json("result", near);
    }

    // --- the time sync: a random salt, then the time xor-ed with the salt, each in Base64

    static String timeHash(long time) {
        String salt = "";
        Random random = new Random();
        for (int i = 0; i < 4; i++) salt += (char) ('a' + random.nextInt(26));
        return base64(salt + base64(xor(String.valueOf(time), salt)));
    }

    static boolean timeIsValid(String hash) {
        try {
            // the app sends the hash unescaped in the URL, so its "+" arrive as spaces
            String text = new String(Base64.getMimeDecoder().decode(hash.replace(' ', '+')), StandardCharsets.UTF_8);
            String salt = text.substring(0, 4);
            String time = xor(new String(Base64.getMimeDecoder().decode(text.substring(4)), StandardCharsets.UTF_8), salt);
            return Math.abs(Long.parseLong(time) - System.currentTimeMillis() / 1000) <= TIME_TOLERANCE_S;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String xor(String text, String key) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) out.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
        return out.toString();
    }

    // --- the Google web services

    private String geocode(Map<String, String> q) {
        if (q.containsKey("address")) {
            // Forward geocoding matches only a listed town's exact name, ignoring case and outer
            // spaces, so a street address gives ZERO_RESULTS where Google would resolve it. A
            // match carries only formatted_address and geometry.location.
            String[] place = placeNamed(q.get("address"));
            if (place == null) return json("status", "ZERO_RESULTS", "results", new ArrayList<>());
            return json("status", "OK", "results", Collections.singletonList(map("formatted_address", place[0],
                    "geometry", map("location", map("lat", Double.parseDouble(place[2]), "lng", Double.parseDouble(place[3]))))));
        }
        String[] latlng = q.get("latlng").split(",");
        // Reverse geocoding gives at most one result: the nearest listed town within 30 km, with
        // street and number components only for towns that have a street in PLACES. Google usually
        // returns several results, down to the nearest address.
        String[] place = nearestPlace(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]), PLACE_RANGE_M);
        if (place == null) return json("status", "ZERO_RESULTS", "results", new ArrayList<>());
        List<Object> components = new ArrayList<>();
        if (!place[4].isEmpty()) {
            components.add(map("long_name", place[5], "short_name", place[5], "types", Collections.singletonList("street_number")));
            components.add(map("long_name", place[4], "short_name", place[4], "types", Collections.singletonList("route")));
        }
        components.add(map("long_name", place[0], "short_name", place[0], "types", List.of("locality", "political")));
        components.add(map("long_name", place[1], "short_name", place[1], "types", List.of("administrative_area_level_1", "political")));
        String address = (place[4].isEmpty() ? "" : place[4] + " " + place[5] + ", ") + place[0] + ", Slovensko";
        return json("status", "OK", "results", Collections.singletonList(map("address_components", components, "formatted_address", address)));
    }

    private String directions(Map<String, String> q) {
        List<String> stops = new ArrayList<>();
        stops.add(q.get("origin"));
        if (q.get("waypoints") != null) Collections.addAll(stops, q.get("waypoints").split("\\|"));
        stops.add(q.get("destination"));
        List<double[]> points = new ArrayList<>();
        for (String stop : stops) {
            double[] point = locate(stop);
            if (point == null) return json("status", "NOT_FOUND", "routes", new ArrayList<>());
            points.add(point);
        }
        List<Object> legs = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            // Each leg is one straight great-circle hop, with its distance rounded to meters and
            // no duration or steps, unlike Google's road routes. For example, Bratislava to Trnava
            // comes out at about 44 km here.
            long meters = Math.round(distance(a[0], a[1], b[0], b[1]));
            legs.add(map("distance", map("value", meters, "text", String.format("%.1f km", meters / 1000.0)),
                    "start_location", map("lat", a[0], "lng", a[1]), "end_location", map("lat", b[0], "lng", b[1])));
        }
        // The overview polyline joins the stops directly, so it has exactly one point per stop
        // rather than following roads.
        return json("status", "OK", "routes", Collections.singletonList(map("legs", legs, "overview_polyline", map("points", encodePolyline(points)))));
    }

    /** "lat,lng" or a place's name. */
    private static double[] locate(String stop) {
        String[] parts = stop.split(",");
        try {
            if (parts.length == 2) return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (NumberFormatException e) {
            // a name
        }
        String[] place = placeNamed(stop);
        return place == null ? null : new double[]{Double.parseDouble(place[2]), Double.parseDouble(place[3])};
    }

    private static String[] placeNamed(String name) {
        for (String[] place : PLACES) if (place[0].equalsIgnoreCase(name.trim())) return place;
        return null;
    }

    private static String[] nearestPlace(double lat, double lng, double range) {
        String[] nearest = null;
        double best = range;
        for (String[] place : PLACES) {
            double d = distance(lat, lng, Double.parseDouble(place[2]), Double.parseDouble(place[3]));
            if (d <= best) {
                best = d;
                nearest = place;
            }
        }
        return nearest;
    }

    /** Google's encoded polyline: zigzag deltas of 1e-5 degrees in 5-bit chunks plus 63. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // --- helpers

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String json(Object... keysAndValues) {
        return new JSONSerializer().exclude("*.class").deepSerialize(map(keysAndValues));
    }

    private static Map<String, String> form(String encoded) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
