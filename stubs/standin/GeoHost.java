// Stand-in for the location services the app asks, which can't be had here: GeoNames
// (secure.geonames.org: searchJSON, a city by name inside a bounding box, and findNearbyJSON, the
// city nearest a point) on the cities in geo.json, and ipstack (api.ipstack.com/check), which
// answers with what geo.json holds for the caller's address.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GeoHost implements HttpHandler {
    private final List<JSONObject> cities = new ArrayList<>();
    private final JSONObject addresses;

    GeoHost(File data) throws IOException, JSONException {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONArray list = all.getJSONArray("cities");
        for (int i = 0; i < list.length(); i++) {
            cities.add(list.getJSONObject(i));
        }
        addresses = all.getJSONObject("ipstack");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandInServer.fields(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        try {
            String reply;
            if (path.equals("/check")) {
                String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
                // A missing key and an unknown address both give invalid_address here. ipstack
                // reports a missing key as missing_access_key and answers for any public address.
                reply = query.getOrDefault("access_key", "").isEmpty() || !addresses.has(caller)
                        ? new JSONObject().put("success", false).put("error", new JSONObject().put("type", "invalid_address")).toString()
                        : addresses.getJSONObject(caller).toString();
            } else if (query.getOrDefault("username", "").isEmpty()) {
                reply = new JSONObject().put("status", new JSONObject().put("message", "user account not enabled").put("value", 10)).toString();
            } else if (path.equals("/searchJSON")) {
                reply = search(query);
            } else if (path.equals("/findNearbyJSON")) {
                reply = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
            } else {
                StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StandInServer.send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            StandInServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Cities named name_equals inside north/south/east/west, maxRows at most. */
    private String search(Map<String, String> query) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject city : cities) {
            double lat = city.getDouble("lat");
            double lng = city.getDouble("lng");
            // The box bounds are parsed only after a name matches, so missing bounds throw (and
            // handle answers 400) only when some city has that name. GeoNames treats the box as
            // optional.
            if (city.getString("name").equalsIgnoreCase(query.get("name_equals"))
                    && lat <= number(query, "north") && lat >= number(query, "south")
                    && lng <= number(query, "east") && lng >= number(query, "west")
                    && found.length() < Integer.parseInt(query.getOrDefault("maxRows", "100"))) {
                found.put(wire(city, null));
            }
        }
        return new JSONObject().put("totalResultsCount", found.length()).put("geonames", found).toString();
    }

    /** The nearest city, with its distance in km. */
    private String nearest(double lat, double lng) throws JSONException {
        // GeoNames findNearbyJSON honours radius and maxRows and may find no place. This stub
        // ignores both and always returns the single nearest city, however far it is, unless no
        // cities are loaded.
        JSONObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JSONObject city : cities) {
            double km = distanceKm(lat, lng, city.getDouble("lat"), city.getDouble("lng"));
            if (km < bestKm) {
                bestKm = km;
                best = city;
            }
        }
        JSONArray found = new JSONArray();
        if (best != null) found.put(wire(best, String.format(Locale.US, "%.5f", bestKm)));
        return new JSONObject().put("geonames", found).toString();
    }

    private static JSONObject wire(JSONObject city, String distance) throws JSONException {
        JSONObject out = new JSONObject().put("geonameId", city.getInt("geonameId")).put("name", city.getString("name"))
                .put("countryCode", city.getString("countryCode")).put("lat", city.getString("lat")).put("lng", city.getString("lng"))
                .put("adminCodes1", new JSONObject().put("ISO3166_2", city.getString("region")));
        return distance == null ? out : out.put("distance", distance);
    }

    /** A coordinate of the query, with a decimal point. */
    private static double number(Map<String, String> query, String key) {
        return Double.parseDouble(query.get(key));
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
