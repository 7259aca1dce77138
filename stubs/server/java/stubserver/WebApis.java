// Stand-in for the web APIs the app names by host (places, photo search, photo files, network time), used by tests and the start command.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebApis implements HttpHandler {

    private static final Path DATA = StubServer.DIR.resolve("data");
    private static final Pattern ICON = Pattern.compile("/maps/api/place/icons/([\\w-]+)\\.png");
    private static final Pattern PHOTO = Pattern.compile("/([^/]+)/([^/_]+)_([^/_.]+)\\.jpg");
    private static final double EARTH_RADIUS = 6371009;

    private final JsonArray places;
    private final JsonArray photos;

    WebApis() throws IOException {
        places = JsonParser.parseString(Files.readString(DATA.resolve("places.json"))).getAsJsonArray();
        photos = JsonParser.parseString(Files.readString(DATA.resolve("photos.json"))).getAsJsonArray();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(ex);
        Matcher icon = ICON.matcher(path);
        Matcher photo = PHOTO.matcher(path);
        byte[] bytes = null;
        if (host.equals("maps.googleapis.com") && path.equals("/maps/api/place/nearbysearch/json")) {
            StubServer.json(ex, 200, nearby(q));
            return;
        } else if (host.equals("maps.googleapis.com") && icon.matches()) {
            bytes = StubServer.file(DATA.resolve("icons/" + icon.group(1) + ".png"));
        } else if (host.equals("api.flickr.com") && path.matches("/services/rest/?")) {
            String json = search(q).toString();
            // Here format=json always gets the jsonFlickrApi( ) wrapper, even with
            // nojsoncallback=1, which makes Flickr answer bare JSON; any other format gets bare
            // JSON, where Flickr's default rest format is XML.
            boolean jsonp = "json".equals(q.get("format"));
            StubServer.send(ex, 200, jsonp ? "text/javascript; charset=utf-8" : "application/json; charset=utf-8",
                    (jsonp ? "jsonFlickrApi(" + json + ")" : json).getBytes(StandardCharsets.UTF_8));
            return;
        } else if (host.equals("farm1.staticflickr.com") && photo.matches()) {
            for (JsonElement e : photos) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("server").getAsString().equals(photo.group(1)) && p.get("id").getAsString().equals(photo.group(2))
                        && p.get("secret").getAsString().equals(photo.group(3))) {
                    bytes = StubServer.file(DATA.resolve("photos/" + photo.group(2) + ".jpg"));
                }
            }
        } else if (host.equals("currentmillis.com") && path.equals("/time/minutes-since-unix-epoch.php")) {
            StubServer.send(ex, 200, "text/plain; charset=utf-8",
                    Long.toString(System.currentTimeMillis() / 60000).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (bytes == null) {
            StubServer.send(ex, 404, "text/plain", ("not found: " + host + path).getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
        }
    }

    /** The seed places within radius metres (great circle) of location whose types hold the asked type. */
    private JsonObject nearby(Map<String, String> q) {
        // The key parameter is never read, so a request without one still gets results, while the
        // Places service answers REQUEST_DENIED when no valid key is sent. All matches also come
        // back in one response with no next_page_token, where the Places service gives at most 20
        // results per page.
        JsonObject out = new JsonObject();
        JsonArray results = new JsonArray();
        out.add("results", results);
        String[] location = q.getOrDefault("location", "").split(",");
        double lat;
        double lng;
        double radius;
        try {
            if (location.length != 2) {
                throw new NumberFormatException("location is lat,lng");
            }
            lat = Double.parseDouble(location[0]);
            lng = Double.parseDouble(location[1]);
            radius = Double.parseDouble(q.getOrDefault("radius", ""));
        } catch (NumberFormatException e) {
            out.addProperty("status", "INVALID_REQUEST");
            return out;
        }
        String type = q.getOrDefault("types", "");
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            double plat = p.get("lat").getAsDouble();
            double plng = p.get("lng").getAsDouble();
            if (distance(lat, lng, plat, plng) <= radius
                    && (type.isEmpty() || p.getAsJsonArray("types").contains(new JsonPrimitive(type)))) {
                JsonObject r = new JsonObject();
                JsonObject geometry = new JsonObject();
                JsonObject loc = new JsonObject();
                loc.addProperty("lat", plat);
                loc.addProperty("lng", plng);
                geometry.add("location", loc);
                r.add("id", p.get("id"));
                r.add("place_id", p.get("id"));
                r.add("name", p.get("name"));
                r.add("vicinity", p.get("vicinity"));
                r.add("geometry", geometry);
                r.add("reference", p.get("id"));
                r.addProperty("icon", "https://maps.googleapis.com/maps/api/place/icons/" + p.get("icon").getAsString() + ".png");
                results.add(r);
            }
        }
        out.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return out;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** flickr.photos.search over the seed photos inside bbox=minx,miny,maxx,maxy; a page past the last answers the last. */
    private JsonObject search(Map<String, String> q) {
        JsonObject out = new JsonObject();
        String[] box = q.getOrDefault("bbox", "").split(",");
        double[] b = new double[4];
        int perPage;
        int asked;
        try {
            // The api_key parameter is never checked, while Flickr fails a call that lacks a valid
            // key.
            if (!"flickr.photos.search".equals(q.get("method")) || box.length != 4) {
                throw new NumberFormatException("flickr.photos.search with bbox=minx,miny,maxx,maxy only");
            }
            for (int i = 0; i < 4; i++) {
                b[i] = Double.parseDouble(box[i]);
            }
            perPage = Math.max(1, Math.min(500, Integer.parseInt(q.getOrDefault("per_page", "100"))));
            asked = Integer.parseInt(q.getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            // A failure here carries only stat and message, without the numeric code that Flickr
            // puts in each fail response.
            out.addProperty("stat", "fail");
            out.addProperty("message", e.getMessage());
            return out;
        }
        List<JsonObject> inside = new ArrayList<>();
        for (JsonElement e : photos) {
            JsonObject p = e.getAsJsonObject();
            double lat = p.get("lat").getAsDouble();
            double lng = p.get("lng").getAsDouble();
            if (lng >= b[0] && lat >= b[1] && lng <= b[2] && lat <= b[3]) {
                inside.add(p);
            }
        }
        int pages = (inside.size() + perPage - 1) / perPage;
        int page = Math.max(1, Math.min(pages, asked));
        JsonArray list = new JsonArray();
        for (JsonObject p : inside.subList((page - 1) * perPage, Math.min(inside.size(), page * perPage))) {
            JsonObject r = new JsonObject();
            for (String key : new String[]{"id", "secret", "server", "farm", "title"}) {
                r.add(key, p.get(key));
            }
            list.add(r);
        }
        JsonObject result = new JsonObject();
        result.addProperty("page", page);
        result.addProperty("pages", pages);
        result.addProperty("perpage", perPage);
        result.addProperty("total", inside.size());
        result.add("photo", list);
        out.add("photos", result);
        out.addProperty("stat", "ok");
        return out;
    }
}
