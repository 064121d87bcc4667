/*
 * Stand-in for the OpenWeatherMap server (not reachable here): a small HTTP server on 127.0.0.1
 * answering the current-weather (/data/2.5/weather) and 5-day/3-hour forecast (/data/2.5/forecast)
 * queries by lat and lon from the places in owm-places.csv, the nearest place winning; forecast
 * times step by 3 hours from now. A query without a valid position gets 400, any other path 404.
 * Start it from Java with start(), or on its own: java owmserver.OpenWeatherMapServer [port].
 */
package owmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads every place from the CSV resource once in the constructor, then start binds an HttpServer
 * whose one root context sends each request through answer. answer parses the query by hand, picks
 * the nearest place by great-circle angle and builds the JSON body with String.format in
 * Locale.US, so decimals always use a dot. Places are only read after construction. stop needs
 * start to have run first, since server stays null until then.
 */
public class OpenWeatherMapServer {
    /**
     * In seconds, 10800, to match the Unix-second timestamps written as dt.
     */
    private static final long THREE_HOURS = 3 * 60 * 60;

    /**
     * One CSV line; each forecast entry is an [icon, temperature] pair for one 3-hour step, in
     * file order.
     */
    private static class Place {
        String name, icon;
        double latitude, longitude, temperature, humidity, pressure, windSpeed, windDirection, rain, snow;
        final List<String[]> forecast = new ArrayList<>();
    }

    private final List<Place> places = new ArrayList<>();
    private HttpServer server;

    public OpenWeatherMapServer() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(OpenWeatherMapServer.class.getResourceAsStream("/owm-places.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with # are skipped, so the resource may carry
                // comments.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Fields in order: name, latitude, longitude, icon, temperature, humidity,
                // pressure, wind speed, wind direction, rain, snow, then the forecast entries.
                final String[] fields = line.split(";");
                final Place place = new Place();
                place.name = fields[0];
                place.latitude = Double.parseDouble(fields[1]);
                place.longitude = Double.parseDouble(fields[2]);
                place.icon = fields[3];
                place.temperature = Double.parseDouble(fields[4]);
                place.humidity = Double.parseDouble(fields[5]);
                place.pressure = Double.parseDouble(fields[6]);
                place.windSpeed = Double.parseDouble(fields[7]);
                place.windDirection = Double.parseDouble(fields[8]);
                place.rain = Double.parseDouble(fields[9]);
                place.snow = Double.parseDouble(fields[10]);
                // Trimmed, then split on runs of spaces, so "01d/21.5  02d/19" gives two entries,
                // ["01d","21.5"] and ["02d","19"].
                for (String entry : fields[11].trim().split(" +")) {
                    place.forecast.add(entry.split("/"));
                }
                places.add(place);
            }
        }
    }

    /**
     * Starts serving on 127.0.0.1 at the port (0 for any free one) and returns the base URL of
     * the API, the one that the app's setting takes.
     */
    public String start(int port) throws IOException {
        // Bound to loopback only; a backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The single context at "/" catches every path, and answer does the routing.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        // getPort gives the port actually bound, which differs from the argument when 0 asked for
        // any free port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> query = new HashMap<>();
        // Values stay raw, not URL-decoded: "lat=50.1&lon=14.4" gives lat 50.1 and lon 14.4, a
        // pair with no '=' or with an empty key is dropped, and a repeated key keeps its last
        // value.
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        int code;
        String body;
        if (!path.equals("/data/2.5/weather") && !path.equals("/data/2.5/forecast")) {
            code = 404;
            body = "{\"cod\":\"404\",\"message\":\"Internal error\"}";
        } else {
            try {
                // A missing lat or lon reaches parseDouble as null, which throws
                // NullPointerException, so that case is caught below as the same 400.
                final double latitude = Double.parseDouble(query.get("lat"));
                final double longitude = Double.parseDouble(query.get("lon"));
                // Throwing NumberFormatException routes an out-of-range position to the same 400
                // answer as an unparsable one.
                if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                    throw new NumberFormatException("out of range");
                }
                // With no places loaded nearest gives null, and the NullPointerException from
                // building the body also ends in the 400 answer.
                final Place place = nearest(latitude, longitude);
                code = 200;
                body = path.endsWith("weather") ? currentWeather(place) : forecast(place, System.currentTimeMillis() / 1000);
            } catch (NumberFormatException | NullPointerException e) {
                code = 400;
                body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
            }
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is the UTF-8 byte count, not the character count, since place names may be
        // non-ASCII.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Place nearest(double latitude, double longitude) {
        Place nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Place place : places) {
            // Haversine central angle; the nearest place has the smallest.
            final double dLat = Math.toRadians(place.latitude - latitude);
            final double dLon = Math.toRadians(place.longitude - longitude);
            final double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(place.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
            // Only the angle is compared, since the Earth radius is a common factor; two points 1
            // degree apart on the equator give about 0.01745.
            final double distance = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            // Strict comparison keeps the earlier place in file order on a tie.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = place;
            }
        }
        return nearest;
    }

    /**
     * Gives the weather, main and wind members without enclosing braces for the caller to wrap;
     * rain and snow appear only when above zero, so an absent key means none.
     */
    private static String reading(Place place, String icon, double temperature) {
        String json = String.format(Locale.US, "\"weather\":[{\"icon\":\"%s\"}],\"main\":{\"temp\":%.2f,\"pressure\":%.1f,\"humidity\":%.0f},\"wind\":{\"speed\":%.1f,\"deg\":%.0f}",
                icon, temperature, place.pressure, place.humidity, place.windSpeed, place.windDirection);
        if (place.rain > 0) {
            json += String.format(Locale.US, ",\"rain\":{\"3h\":%.1f}", place.rain);
        }
        if (place.snow > 0) {
            json += String.format(Locale.US, ",\"snow\":{\"3h\":%.1f}", place.snow);
        }
        return json;
    }

    private static String currentWeather(Place place) {
        return String.format(Locale.US, "{\"coord\":{\"lat\":%.4f,\"lon\":%.4f},\"name\":\"%s\",%s,\"cod\":200}",
                place.latitude, place.longitude, place.name, reading(place, place.icon, place.temperature));
    }

    private static String forecast(Place place, long nowSeconds) {
        final StringBuilder list = new StringBuilder();
        // The first slot is the next multiple of three hours strictly after now: nowSeconds 10000
        // gives 10800, and exactly 10800 gives 21600.
        long time = (nowSeconds / THREE_HOURS + 1) * THREE_HOURS;
        for (String[] entry : place.forecast) {
            if (list.length() > 0) {
                list.append(',');
            }
            // Only icon and temperature come from the entry; pressure, humidity, wind, rain and
            // snow repeat the place's current values in every slot.
            list.append("{\"dt\":").append(time).append(',').append(reading(place, entry[0], Double.parseDouble(entry[1]))).append('}');
            time += THREE_HOURS;
        }
        // cnt is the number of forecast entries; cod is written as the string "200" here, while
        // currentWeather writes it as the number 200.
        return String.format(Locale.US, "{\"cod\":\"200\",\"city\":{\"name\":\"%s\",\"coord\":{\"lat\":%.4f,\"lon\":%.4f}},\"cnt\":%d,\"list\":[%s]}",
                place.name, place.latitude, place.longitude, place.forecast.size(), list);
    }

    public static void main(String[] args) throws IOException {
        // The first argument is the port; without one, 0 picks any free port, and the printed URL
        // shows which.
        final String baseUrl = new OpenWeatherMapServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("OpenWeatherMap stand-in serving " + baseUrl);
    }
}
